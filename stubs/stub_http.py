"""Shared by the HTTP stand-in servers of stubs/: loads stubs/data.json and serves one answer
function on a loopback port. Python's standard library only."""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit


def load_data():
    with open(sys.argv[1], encoding="utf-8") as f:
        return json.load(f)


def json_answer(status, obj):
    return status, "application/json", json.dumps(obj)


def serve(answer):
    """answer(path, query) gives (status, content type, body); query maps a name to its values.
    An unknown path is a JSON error, since the library's JSON handlers read the error body too."""
    port = int(sys.argv[2])

    class Handler(BaseHTTPRequestHandler):
        def do_GET(self):
            url = urlsplit(self.path)
            try:
                status, content_type, body = answer(url.path, parse_qs(url.query))
            except (KeyError, ValueError) as e:
                status, content_type, body = json_answer(400, {"error": "bad query: %s" % e})
            data = body.encode("utf-8")
            self.send_response(status)
            self.send_header("Content-Type", content_type + "; charset=utf-8")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def log_message(self, fmt, *args):
            sys.stderr.write("[%s] %s\n" % (sys.argv[0].rsplit("/", 1)[-1], fmt % args))

    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()

"""Stand-in for the push server (PositionAPI.getAreaInfo).
Usage: push_server.py DATA.json PORT. Answers from the "areas" of the data file:
  /ServiceApi.asmx/GetPushContentByMapIdAndXY?mapId=U&x=X&y=Y   PushContent with the Note, and the Link
      and Image where it has them, of the first area of locate-server map U whose rectangle holds
      (X, Y); none when no area holds it."""
from xml.sax.saxutils import escape

from stub_http import load_data, serve

data = load_data()


def answer(path, query):
    if path != "/ServiceApi.asmx/GetPushContentByMapIdAndXY":
        return 404, "text/xml", "<Error>no such path</Error>"
    umap_id, x, y = int(query["mapId"][0]), float(query["x"][0]), float(query["y"][0])
    areas = [a for a in data["areas"] if a["umap_id"] == umap_id
             and a["left"] <= x <= a["right"] and a["top"] <= y <= a["bottom"]]
    content = ""
    if areas:
        a = areas[0]
        content = "<PushContent><Note>%s</Note>%s</PushContent>" % (escape(a["note"]), "".join(
            "<%s>%s</%s>" % (tag, escape(a[tag.lower()]), tag) for tag in ("Link", "Image") if tag.lower() in a))
    return 200, "text/xml", '<?xml version="1.0" encoding="utf-8"?><Result>%s</Result>' % content


serve(answer)

"""Stand-in for a locate server (PositionAPI.getTagStatus).
Usage: locate_server.py DATA.json PORT. Answers from the "tags" of the data file:
  /ServiceApi.asmx/GetTagStatus?tagmac=MAC   GetTagStatusResult with ErrorCode 0, the tag's MapId
                                             (this server's own map id), X, Y and IsAreaWarning;
                                             an unknown MAC gets ErrorCode 1."""
from stub_http import load_data, serve

data = load_data()


def answer(path, query):
    if path != "/ServiceApi.asmx/GetTagStatus":
        return 404, "text/xml", "<Error>no such path</Error>"
    mac = query["tagmac"][0].upper()
    tags = [t for t in data["tags"] if t["mac"].upper() == mac]
    if not tags:
        fields = "<ErrorCode>1</ErrorCode>"
    else:
        t = tags[0]
        fields = "<ErrorCode>0</ErrorCode><MapId>%d</MapId><X>%s</X><Y>%s</Y><IsAreaWarning>%s</IsAreaWarning>" % (
            t["umap_id"], t["x"], t["y"], "true" if t["area_warning"] else "false")
    return 200, "text/xml", ('<?xml version="1.0" encoding="utf-8"?><GetTagStatusResponse>'
                             '<GetTagStatusResult>%s</GetTagStatusResult></GetTagStatusResponse>' % fields)


serve(answer)

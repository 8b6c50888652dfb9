"""Stand-in for the beacon map server (BeaconWebService, PositionAPI's map server).
Usage: map_server.py DATA.json PORT. Answers from the "maps" and "pois" of the data file:
  /pois.json?type=beacon&map_id=M[&only[]=total]   the beacon POIs of map M, or their count
  /maps.json?beacons=ID,ID,...                      the maps holding any of those beacons
  /maps.json?umapid=U                               the maps whose locate-server map id is U
A beacon id is UUID_major_minor, with the UUID in upper case."""
from stub_http import json_answer, load_data, serve

data = load_data()


def beacon_id(poi):
    b = poi["beacon"]
    return "%s_%s_%s" % (b["uuid"].upper(), b["major"], b["minor"])


def map_json(m):
    return {k: m[k] for k in ("id", "width", "height", "real_width", "real_height")}


def answer(path, query):
    if path == "/pois.json":
        map_id = int(query["map_id"][0])
        pois = [p for p in data["pois"] if p["map_id"] == map_id
                and (query.get("type", [""])[0] != "beacon" or "beacon" in p)]
        if "total" in query.get("only[]", []):
            return json_answer(200, {"total": len(pois)})
        return json_answer(200, {"pois": [{k: p[k] for k in ("x", "y", "beacon") if k in p} for p in pois]})
    if path == "/maps.json":
        if "beacons" in query:
            wanted = set(query["beacons"][0].split(","))
            held = {p["map_id"] for p in data["pois"] if "beacon" in p and beacon_id(p) in wanted}
            maps = [m for m in data["maps"] if m["id"] in held]
        else:
            umap_id = int(query["umapid"][0])
            maps = [m for m in data["maps"] if m.get("umap_id") == umap_id]
        return json_answer(200, {"maps": [map_json(m) for m in maps]})
    return json_answer(404, {"error": "no such path: " + path})


serve(answer)

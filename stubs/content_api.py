"""Stand-in for the beacon content API (ProtocolHelper, ProtocolAPI).
Usage: content_api.py DATA.json PORT. Answers from the "nearables" and "spots" of the data file:
  /spots.json?beacon_uuids[]=U&window=now&onlined=true   the spots whose beacon has uuid U, each
                                                          with its nearable
  /nearables/ID.json                                      the pins of nearable ID
  /events/ID/spots.json                                   the booths (null for a spot without
                                                          one) and beacons of event ID"""
import re

from stub_http import json_answer, load_data, serve

data = load_data()
NEARABLE_FIELDS = ("id", "name", "url", "description", "cover_pin_url", "title_audio")


def nearable(nearable_id):
    found = [n for n in data["nearables"] if n["id"] == nearable_id]
    return found[0] if found else None


def answer(path, query):
    if path == "/spots.json":
        uuid = query["beacon_uuids[]"][0].upper()
        spots = [s for s in data["spots"] if s["beacon"]["uuid"].upper() == uuid]
        return json_answer(200, {"spots": [{"nearable": {k: nearable(s["nearable_id"])[k] for k in NEARABLE_FIELDS}}
                                           for s in spots]})
    m = re.fullmatch(r"/nearables/(\d+)\.json", path)
    if m:
        n = nearable(int(m.group(1)))
        if n is None:
            return json_answer(404, {"error": "no such nearable"})
        return json_answer(200, {"pins": n["pins"]})
    m = re.fullmatch(r"/events/(\d+)/spots\.json", path)
    if m:
        spots = [s for s in data["spots"] if s["event_id"] == int(m.group(1))]
        return json_answer(200, {"spots": [{"booth": s["booth_id"] and {"id": s["booth_id"]}, "beacon": s["beacon"]} for s in spots]})
    return json_answer(404, {"error": "no such path: " + path})


serve(answer)

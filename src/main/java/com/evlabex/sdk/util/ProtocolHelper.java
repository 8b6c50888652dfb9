/*
 * Talks to the content API over HTTP through ApiClient and turns its JSON into Nearable and Pin
 * objects. All requests are asynchronous and use whatever server holds at call time, since each
 * call builds a new ApiClient. The fetch methods report through callbacks, passing null on HTTP
 * failure or unreadable JSON. loadBoothsOfEvent has no callback: it fills the shared boothIds map,
 * which getModelId reads later. A lookup made before that response arrives falls back to the minor
 * value.
 */
package com.evlabex.sdk.util;

import com.evlabex.sdk.api.ProtocolAPI;
import com.evlabex.sdk.model.Nearable;
import com.evlabex.sdk.model.Pin;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProtocolHelper {

    /**
     * Maps keys in beaconKey form (uuid_major_minor) to booth ids. It is filled only by
     * loadBoothsOfEvent responses, and entries are added or overwritten but never removed.
     */
    private static final Map<String, Long> boothIds = new HashMap<String, Long>();

    /**
     * Base url of the content API, used until setServer is given a non-blank URL.
     */
    private static String server = "https://api.beacon-service.example";

    /**
     * A null, empty or whitespace-only url is ignored and the previous server is kept. Otherwise
     * the trimmed value is used by all later requests.
     */
    public static void setServer(String url) {
        if (url == null || url.trim().isEmpty())
            return;
        SdkLog.debug("ProtocolHelper", "setServer, " + url);
        server = url.trim();
    }

    /**
     * The whole beaconUuids string is sent as one beacon_uuids[] value, and only the first spot in
     * the response is used.
     */
    public static void fetchNearable(final String beaconUuids, final ProtocolAPI.NearableCallback callback) {

        ApiClient client = new ApiClient(server);
        RequestParams params = new RequestParams();
        params.put("beacon_uuids[]", beaconUuids);
        params.put("window", "now");
        params.put("onlined", true);

        client.get("/spots.json", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject data) {
                Nearable nearable = null;
                try {
                    // A missing spots array, or an empty one, makes getJSONArray or get(0) throw
                    // JSONException, which sends null to the callback.
                    JSONObject nearableJson = (JSONObject) data.getJSONArray("spots").get(0);
                    nearable = parseNearable((JSONObject) nearableJson.get("nearable"));
                } catch (JSONException e) {
                    SdkLog.error("ProtocolHelper", e.toString());
                    callback.onResult(null);
                    return;
                }

                // nearable can still be null here, because parseNearable returns null instead of
                // throwing when a field is missing.
                SdkLog.debug("ProtocolHelper", "fetch nearable success, %s %s", beaconUuids, nearable);
                callback.onResult(nearable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                SdkLog.warn("ProtocolHelper", "fetch nearable failure, " + errorResponse);
                callback.onResult(null);
            }
        });
    }

    /**
     * Asks the server to return only id, description and image_medium for each pin, which are
     * exactly the fields parsePin reads.
     */
    public static void fetchPins(final String nearableId, final ProtocolAPI.PinsCallback callback) {

        ApiClient client = new ApiClient(server);
        RequestParams params = new RequestParams();

        // add appends, so all three values go out under the same repeated key. put would keep only
        // the last one.
        params.add("only[pins][]", "id");
        params.add("only[pins][]", "description");
        params.add("only[pins][]", "image_medium");

        client.get("/nearables/"+nearableId+".json", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject data) {
                List<Pin> pins = new ArrayList<Pin>();
                try {
                    JSONArray array = data.getJSONArray("pins");
                    for (int i=0; i<array.length(); i++) {
                        // parsePin returns null for a malformed element, so the list may hold null
                        // entries, and those are counted in the size logged below.
                        Pin pin = parsePin((JSONObject)array.get(i));
                        pins.add(pin);
                    }

                } catch (JSONException e) {
                    SdkLog.error("ProtocolHelper", e.toString());
                    // Any JSONException drops the whole list, and the callback gets null rather
                    // than the pins parsed so far.
                    callback.onResult(null);
                    return;
                }

                SdkLog.debug("ProtocolHelper", "fetch nearable pins success, %s %d", nearableId, pins.size());
                callback.onResult(pins);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                SdkLog.warn("ProtocolHelper", "fetch nearable pins failure, " + errorResponse);
                callback.onResult(null);
            }
        });
    }

    /**
     * All six fields are required, and any missing or wrongly typed one gives null instead of a
     * partial Nearable. JSON url maps to webpage, cover_pin_url.image_medium maps to coverUrl, and
     * title_audio maps to audio.
     */
    public static Nearable parseNearable(JSONObject jsonObject) {
        try {
            Nearable nearable = new Nearable();
            nearable.id = jsonObject.getLong("id");
            nearable.name = jsonObject.getString("name");
            nearable.webpage = jsonObject.getString("url");
            nearable.description = jsonObject.getString("description");

            // initialize with cover_pin
            nearable.coverUrl =  jsonObject.getJSONObject("cover_pin_url").getString("image_medium");

            nearable.audio = jsonObject.getString("title_audio");
            return nearable;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Pin parsePin(JSONObject jsonObject) {

        try {
            Pin pin = new Pin();
            pin.id = jsonObject.getLong("id");
            pin.url =  jsonObject.getString("image_medium");
            pin.description = jsonObject.getString("description");
            return pin;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Example: "ABC", "1", "2" gives "ABC_1_2". The key is case-sensitive and no case conversion
     * is done here.
     */
    public static String beaconKey(String uuid, String major, String minor) {
        return uuid+ "_" + major + "_" + minor;
    }

    /**
     * Major and minor are read as strings so the key matches the text form getModelId receives.
     * Results show up only through getModelId once the response has been handled.
     */
    public static void loadBoothsOfEvent(final long eventId) {

        ApiClient client = new ApiClient(server);
        RequestParams params = new RequestParams();

        params.put("only[spottable][]", "id");
        params.add("only[beacon][]", "uuid");
        params.add("only[beacon][]", "major");
        params.add("only[beacon][]", "minor");

        client.get("/events/" + eventId + "/spots.json", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject data) {

                if (data != null) {
                    try {
                        JSONArray arr = data.getJSONArray("spots");
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject spot = arr.getJSONObject(i);
                            JSONObject booth = spot.optJSONObject("booth");
                            JSONObject beacon = spot.optJSONObject("beacon");
                            // Spots without both a booth and a beacon object are skipped, not
                            // treated as errors.
                            if (booth == null || beacon == null) {
                                continue;
                            }

                            SdkLog.debug("ProtocolHelper", "loading booth: %s %s", beacon, booth);
                            // beacon key to booth id
                            boothIds.put(beaconKey(beacon.getString("uuid"), beacon.getString("major"), beacon.getString("minor")), booth.getLong("id"));

                        }
                    } catch (JSONException e) {
                        // A JSONException ends the loop early, and entries stored before it stay
                        // in the map.
                        SdkLog.error("ProtocolHelper", e.toString());
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                SdkLog.warn("ProtocolHelper", "loadBoothsOfEvent fail, id: " + eventId + " err: " + errorResponse);

            }
        });
    }

    /**
     * Expects uid in beaconKey form. Example: "ABC_1_42" with no map entry falls back to 42. With
     * no underscore, lastIndexOf gives -1, so the whole string is parsed. A non-numeric tail makes
     * Long.valueOf throw NumberFormatException.
     */
    public static long getModelId(final String uid) {
        long id;
        if (boothIds.containsKey(uid)) {
            id = boothIds.get(uid);
        } else {
            SdkLog.warn("ProtocolHelper", "getModelId, not found for: " + uid);

            // fallback to minor value as the beacon model id
            String minorStr = uid.substring(uid.lastIndexOf("_")+1);
            id = Long.valueOf(minorStr);
        }
        return id;
    }
}

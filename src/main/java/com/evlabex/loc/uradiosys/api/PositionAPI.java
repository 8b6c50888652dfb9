/*
 * Static client for a positioning backend, configured through string setters and used by three
 * kinds of request. The setters parse their input into a map server URL, a list of locate server
 * URLs, UDP beacon server endpoints and a push server URL, all held in static fields shared by
 * every caller, so they should run before the requests that read them. getTagStatus asks each
 * locate server about a tag, parses the reply and hands it to fetchMapInfo, which asks the map
 * server for the matching map id before calling back. getAreaInfo asks the push server for content
 * at a tag's position, and reportBeacon sends the device's beacon scan as JSON over UDP to each
 * beacon server.
 */
package com.evlabex.loc.uradiosys.api;

import android.content.Context;
import android.content.res.Configuration;

import com.evlabex.loc.uradiosys.model.AreaInfo;
import com.evlabex.loc.uradiosys.model.DeviceStatus;
import com.evlabex.loc.uradiosys.model.TagStatus;
import com.evlabex.loc.uradiosys.util.ResultParser;
import com.evlabex.loc.util.ApiClient;
import com.evlabex.loc.util.Logger;
import com.evlabex.sdk.model.SimpleBeacon;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PositionAPI {

    /**
     * Shared asynchronous HTTP client; every result comes back through the handler passed with the
     * request.
     */
    private static ApiClient httpClient = new ApiClient();

    /**
     * Default map server base URL; only a non-blank setMapServer argument replaces it.
     */
    private static String mapServer = "http://maps.example";

    private static List<String> locateServers = new ArrayList<String>();

    /**
     * The raw string given to setLocateServer, sent unchanged as the ls_url parameter in
     * fetchMapInfo; it stays null until setLocateServer gets non-blank input.
     */
    private static String locateServerList;

    private static List<BeaconServer> beaconServers = new ArrayList<BeaconServer>();

    private static String pushServer;

    public static void setMapServer(String url) {
        // Null or blank input leaves the current value; otherwise the trimmed URL is stored.
        if (url == null || url.trim().isEmpty())
            return;
        Logger.verbose("PositionAPI", "setMapServer, " + url);
        mapServer = url.trim();
    }

    public static void setLocateServer(String urls) {
        if (urls == null || urls.trim().isEmpty())
            return;
        Logger.verbose("PositionAPI", "setLocateServer, " + urls);
        // Clearing first makes each call replace the list rather than add to it. Entries are
        // trimmed but not checked, so "a; b;" gives [a, b] because split drops the trailing empty
        // piece, while "a;;b" keeps an empty entry.
        locateServers.clear();
        String[] urlList = urls.split(";");
        for (String url : urlList) {
            locateServers.add(url.trim());
        }
        locateServerList = urls;
    }

    public static void setBeaconServer(String addrList) {
        if (addrList == null || addrList.trim().isEmpty())
            return;
        Logger.verbose("PositionAPI", "setBeaconServer, " + addrList);
        // The list is emptied before parsing, so a port that is not a number makes
        // Integer.parseInt throw out of this method, leaving only the entries parsed before it.
        beaconServers.clear();
        String[] addrs = addrList.split(";");
        for (String addr : addrs) {
            String[] parts = addr.split(":");
            if (parts == null || parts.length != 2)
                continue;
            beaconServers.add(new BeaconServer(parts[0].trim(), Integer.parseInt(parts[1]
                    .trim())));
        }
    }

    /**
     * Host and port of one UDP beacon receiver, with no setters; toString gives back the host:port
     * form it was parsed from.
     */
    public static class BeaconServer {
        private String ip;
        private int port;

        public BeaconServer(String ip, int port) {
            this.ip = ip;
            this.port = port;
        }

        public String getIp() {
            return ip;
        }

        public int getPort() {
            return port;
        }

        @Override
        public String toString() {
            return ip + ":" + port;
        }
    }

    public static void setPushServer(String url) {
        if (url == null || url.trim().isEmpty())
            return;
        Logger.verbose("PositionAPI", "setPushServer, " + url);
        pushServer = url.trim();
    }

    public static interface TagStatusCallback {
        public void onResult(TagStatus status);
    }

    /**
     * A null callback or an invalid mac returns without calling the callback, and an empty locate
     * server list sends no request, so the callback is never called then either.
     */
    public static void getTagStatus(String mac, final TagStatusCallback callback) {
        if (callback == null)
            return;
        if (locateServers == null)
            return;
        if (mac == null || mac.isEmpty()) {
            Logger.warn("PositionAPI", "getTagStatus, invalid mac");
            return;
        }
        final RequestParams param = new RequestParams();
        param.put("tagmac", mac.toUpperCase());
        // Requests go to all servers at once, so the callback can run once per server: with a
        // resolved status for each success whose map lookup works, and with null for each failure.
        for (final String server : locateServers) {

            // send the request to every locate server
            // to have the chance to hit one success
            Logger.verbose("PositionAPI", "trying locate server: " + server);
            httpClient.get(server + "/ServiceApi.asmx/GetTagStatus", param, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] data) {
                    TagStatus status = null;
                    try {
                        // A parsed status is not delivered here; fetchMapInfo sets its map id and
                        // calls the callback itself, and any parse exception reports null instead.
                        status = ResultParser.parseTagStatus(data);
                        fetchMapInfo(status, callback);
                    } catch (Exception err) {
                        Logger.error("PositionAPI", err.toString());
                        callback.onResult(null);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse,
                                      Throwable e) {
                    Logger.warn("PositionAPI", "getTagStatus failure: " + e);
                    callback.onResult(null);
                }
            });
        }
    }

    /**
     * Looks up the map whose umapid matches the status on the map server and stores that map's id
     * in the same status before passing it on. A null status or a uMapId of zero or less reports
     * null without any request.
     */
    private static void fetchMapInfo(final TagStatus status, final TagStatusCallback callback) {
        if (callback == null)
            return;
        if (status == null || status.getUMapId() <= 0) {
            Logger.warn("PositionAPI", "fetchMapInfo, invalid param");
            callback.onResult(null);
            return;
        }

        RequestParams param = new RequestParams();
        param.put("ls_url", locateServerList);
        param.put("umapid", String.valueOf(status.getUMapId()));
        // Asks the map server to return only the id field of each matching map.
        param.put("only[]", "id");
        httpClient.get(mapServer + "/maps.json", param, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response == null) {
                    Logger.warn("PositionAPI", "fetchMapInfo, response null");
                    callback.onResult(null);
                    return;
                }

                try {
                    JSONArray maps = response.getJSONArray("maps");
                    // Exactly one match is required; zero or several maps are reported as null.
                    if (maps == null || maps.length() != 1) {
                        Logger.warn("PositionAPI", "fetchMapInfo, invalid ret");
                        callback.onResult(null);
                        return;
                    }

                    // A missing maps array or id, or an id that cannot be read as a number, throws
                    // JSONException and ends in the catch below.
                    long mapId = maps.getJSONObject(0).getLong("id");
                    status.setMapId(mapId);

                    Logger.verbose("PositionAPI", "fetchMapInfo success, status: " + status);
                    callback.onResult(status);
                } catch (JSONException err) {
                    Logger.error("PositionAPI", err.toString());
                    callback.onResult(null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {
                Logger.warn("PositionAPI", "onFailure, " + errorResponse);
                callback.onResult(null);
            }
        });
    }

    public static interface AreaInfoCallback {
        public void onResult(AreaInfo info);
    }

    /**
     * Sends the tag's uMapId, not the resolved mapId, with its x and y. The callback gets null for
     * a null status, a parse error or a failed request, and otherwise whatever parseAreaInfo
     * returns, which may itself be null.
     */
    public static void getAreaInfo(TagStatus status,
                                   final AreaInfoCallback callback) {
        if (callback == null)
            return;

        if (status == null) {
            Logger.warn("PositionAPI", "getAreaInfo, tag null");
            callback.onResult(null);
            return;
        }

        RequestParams param = new RequestParams();
        param.put("mapId", status.getUMapId());
        param.put("x", status.getX());
        param.put("y", status.getY());
        httpClient.get(pushServer + "/ServiceApi.asmx/GetPushContentByMapIdAndXY", param, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] data) {
                AreaInfo info = null;
                try {
                    info = ResultParser.parseAreaInfo(data);
                } catch (Exception e) {
                    Logger.error("PositionAPI", e.toString());
                    callback.onResult(null);
                    return;
                }

                if (info != null)
                    Logger.verbose("PositionAPI", "getAreaInfo success, info: " + info);
                callback.onResult(info);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse,
                                  Throwable e) {
                Logger.warn("PositionAPI", "getAreaInfo failure: " + e);
                callback.onResult(null);
            }
        });
    }

    /**
     * The heading is truncated toward zero, so 359.7 becomes 359. Errors are only logged, and
     * because the catch wraps the whole loop, an exception for one server skips every server after
     * it.
     */
    public static void reportBeacon(Context context, String hwId, float degree,
                                    List<SimpleBeacon> beacons) {
        if (context == null || beaconServers == null)
            return;
        try {
            DeviceStatus deviceStatus = new DeviceStatus().hwType(isTablet(context)).hwId(hwId)
                    .degree((int) degree).beacons(beacons);
            for (BeaconServer svr : beaconServers) {
                Logger.verbose("PositionAPI", "trying beacon server: " + svr);
                // try-with-resources closes the socket after each send, so each server gets its
                // own socket, bound locally to that server's port number.
                try (DatagramSocket socket = new DatagramSocket(svr.getPort())) {
                    Logger.verbose("PositionAPI", "reportBeacon, " + deviceStatus.toJson().toString());
                    // getBytes uses the platform default charset, which is UTF-8 on Android.
                    byte[] buf = deviceStatus.toJson().toString().getBytes();
                    socket.send(new DatagramPacket(buf, buf.length, InetAddress.getByName(svr.getIp()),
                            svr.getPort()));
                }
            }
        } catch (Exception e) {
            Logger.warn("PositionAPI", e.toString());
        }
    }

    /**
     * A screen layout size class of large or xlarge counts as a tablet, reported as "Pad"; small,
     * normal and undefined sizes count as a phone.
     */
    private static boolean isTablet(Context context) {
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }
}

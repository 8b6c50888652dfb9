/*
 * Builds the JSON report that reportBeacon sends to the beacon servers. The constructor gives
 * every field a default and takes vendor and model from the running device's Build values. The
 * fluent setters hwType, hwId, degree and beacons then change a few fields and return the same
 * object for chaining. toJson writes all fields under fixed keys, converting each beacon and WiFi
 * entry through beacon2Json and wifi2Json.
 */
package com.evlabex.loc.uradiosys.model;

import android.os.Build;

import com.evlabex.loc.util.Logger;
import com.evlabex.sdk.model.SimpleBeacon;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceStatus {

    private String hwType;
    private String hwId;
    private String version;
    private String vendor;
    private String model;
    private int calMapId;
    private int calLocationId;
    private float calX;
    private float calY;
    private int mapId;
    private String map;
    private float posX, posY, posZ;
    private String location;
    private String scanTime;
    private int scanCount;
    private List<WifiScanData> wifiScans;
    private List<SimpleBeacon> beacons;
    private int moving;
    private int stepCount;
    private int degree;
    private int alarm;
    private String message;

    /**
     * One WiFi access point reading; wifiScans is only ever set to null, so toJson always writes
     * ScanData as an empty array.
     */
    public class WifiScanData {
        public int Rssi;
        public String APMac;
    }

    public DeviceStatus() {
        hwType = "Phone";
        hwId = "";
        version = "1.2";
        vendor = Build.MANUFACTURER;
        model = Build.MODEL;
        calMapId = 0;
        calLocationId = 0;
        calX = 0f;
        calY = 0f;
        mapId = 0;
        map = "";
        posX = posY = posZ = 0;
        location = "";
        scanTime = "";
        scanCount = 0;
        wifiScans = null;
        beacons = null;
        // -1 marks moving, stepCount, degree and alarm as unknown; only degree has a setter, so
        // the other three are always sent as -1.
        moving = -1;
        stepCount = -1;
        degree = -1;
        alarm = -1;
        message = "";
    }

    public DeviceStatus beacons(List<SimpleBeacon> beacons) {
        this.beacons = beacons;
        return this;
    }

    public DeviceStatus hwType(boolean pad) {
        hwType = pad ? "Pad" : "Phone";
        return this;
    }

    public DeviceStatus hwId(String id) {
        // A null id keeps the previous value, the empty string by default.
        if (id != null)
            hwId = id;
        return this;
    }

    public DeviceStatus degree(int degree) {
        this.degree = degree;
        return this;
    }

    public JSONObject toJson() {
        JSONObject ret = new JSONObject();

        // A null beacon list still produces an IBeacon key, holding an empty array.
        JSONArray beacons = new JSONArray();
        if (this.beacons != null) {
            for (SimpleBeacon b : this.beacons) {
                beacons.put(beacon2Json(b));
            }
        }

        JSONArray wifis = new JSONArray();
        if (wifiScans != null) {
            for (WifiScanData w : wifiScans) {
                wifis.put(wifi2Json(w));
            }
        }

        // If a put fails, the error is logged and the object built so far is returned, so the keys
        // after the failing one are missing.
        try {
            ret.put("HWType", hwType);
            ret.put("HWId", hwId);
            ret.put("Version", version);
            ret.put("Vendor", vendor);
            ret.put("Model", model);
            ret.put("CalMapId", calMapId);
            ret.put("CalLocationId", calLocationId);
            ret.put("CalX", calX);
            ret.put("CalY", calY);
            ret.put("MapId", mapId);
            ret.put("Map", map);
            ret.put("X", posX);
            ret.put("Y", posY);
            ret.put("Z", posZ);
            ret.put("Location", location);
            ret.put("ScanTime", scanTime);
            ret.put("ScanCount", scanCount);
            ret.put("ScanData", wifis);
            ret.put("IBeacon", beacons);
            ret.put("Moving", moving);
            ret.put("StepCount", stepCount);
            ret.put("Degree", degree);
            ret.put("Alarm", alarm);
            ret.put("Message", message);
        } catch (JSONException e) {
            Logger.warn("DeviceStatus", e.toString());
        }
        return ret;
    }

    public JSONObject beacon2Json(SimpleBeacon beacon) {
        JSONObject ret = new JSONObject();
        try {
            // The UUID is sent in upper case whatever case the beacon reports.
            ret.put("UUID", beacon.getUuid().toUpperCase());
            ret.put("Major", beacon.getMajor());
            ret.put("Minor", beacon.getMinor());
            ret.put("Rssi", beacon.getRssi());
            // Battery becomes a flag: 0 stays 0, and any other reading, such as 85, becomes 1.
            ret.put("Battery", (beacon.getBattery() == 0 ? 0 : 1));
        } catch (JSONException e) {
            Logger.warn("DeviceStatus", e.toString());
        }
        return ret;
    }

    public JSONObject wifi2Json(WifiScanData wifi) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("Rssi", wifi.Rssi);
            ret.put("APMac", wifi.APMac);
        } catch (JSONException e) {
            Logger.warn("DeviceStatus", e.toString());
        }
        return ret;
    }
}

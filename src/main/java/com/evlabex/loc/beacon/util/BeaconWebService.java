/*
 * Sends asynchronous GET requests to a beacon map server and passes the parsed results back
 * through callbacks: whether a map has any beacons, the beacons of a map with their positions, and
 * which single map matches a set of seen beacons. All three requests share the static serverUrl
 * and httpClient, so setMapServer only affects requests started after it. A null callback or
 * listener means no request is sent at all. Every other outcome, including a null body, a JSON
 * parse error or an HTTP failure, is reported as false or null to the callback instead of being
 * thrown.
 */
package com.evlabex.loc.beacon.util;

import android.graphics.PointF;

import com.evlabex.loc.beacon.api.BeaconLocator;
import com.evlabex.loc.beacon.model.Beacon;
import com.evlabex.loc.beacon.model.MapInfo;
import com.evlabex.loc.util.ApiClient;
import com.evlabex.loc.util.Logger;
import com.evlabex.sdk.model.SimpleBeacon;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BeaconWebService {
	
	public interface BeaconListCallback {
		void onResult(List<Beacon> beaconList);
	}
	
	public interface MapInfoCallback {
		void onResult(MapInfo map);
	}
	private static String serverUrl = "http://beacon-service.example";
	private static ApiClient httpClient = new ApiClient();
	
	public static void setMapServer(String server){
		// A null or blank server is ignored, so the previous URL stays in use; otherwise the
		// trimmed value is stored and each request path is appended to it.
		if(null == server || server.trim().isEmpty()){
			return;
		}
		Logger.verbose(BeaconWebService.class.getSimpleName(), "setMapServer, " + server);
		serverUrl = server.trim();
	}
	
	public static void checkBeaconLayout(final long mapId, final BeaconLocator.Listener listener){
		if(null == listener){
			return;
		}
		RequestParams params = new RequestParams();
		params.put("type", "beacon");
		params.put("map_id", String.valueOf(mapId));
		// Only the count is requested, so the listener gets true just when total is above zero.
		params.put("only[]", "total");

		httpClient.get(serverUrl + "/pois.json", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if(response == null){
					Logger.warn(BeaconWebService.class.getSimpleName(), "checkBeaconLayout, response null");
					listener.onResult(false);
					return;
				}
				try {
					// getInt throws if "total" is absent or not numeric, and the catch below then
					// reports false.
					int total = response.getInt("total");
					Logger.verbose(BeaconWebService.class.getSimpleName(), 
							"checkBeaconLayout, FLOOR<%d> -> %d ", mapId, total);
					listener.onResult(total > 0);
				} catch (JSONException e) {
					Logger.error(BeaconWebService.class.getSimpleName(), e.toString());
					listener.onResult(false);
				}
			}
			
			@Override
		    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errResponse) {
				Logger.warn(BeaconWebService.class.getSimpleName(), "checkBeaconLayout failure, " + errResponse);
				listener.onResult(false);
		    }
		});
	}
	
	public static void getBeaconInfo(final long mapId, final BeaconListCallback callback){
		if(null == callback){
			return;
		}
		RequestParams params = new RequestParams();
		params.put("type", "beacon");
		params.put("map_id", String.valueOf(mapId));
		// A very large page size keeps the whole list in one response, since no further pages are
		// requested.
		params.put("per_page", 1000000);
		// params.add is used for the repeated poiable key so each field is appended, whereas put
		// would replace the earlier value.
		params.put("only[0]", "x");
		params.put("only[1]", "y");
		params.add("only[poiable][]", "uuid");
		params.add("only[poiable][]", "major");
		params.add("only[poiable][]", "minor");

		httpClient.get(serverUrl + "/pois.json", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if(response == null){
					Logger.warn(BeaconWebService.class.getSimpleName(), "getBeaconInfo, response null");
					callback.onResult(null);
					return;
				}
				try {
					List<Beacon> beaconList = new ArrayList<Beacon>();
					// A missing "pois" key throws here, and the outer catch reports null for the
					// whole request.
					JSONArray infoArray = response.getJSONArray("pois");
					if(infoArray != null){
						for (int i = 0; i < infoArray.length(); i++) {
							JSONObject info = infoArray.getJSONObject(i);
							if(info != null) {
								JSONObject beaconInfo;
								// A POI with no "beacon" object is logged and skipped, and the
								// loop moves on to the next entry.
								try {
									beaconInfo = info.getJSONObject("beacon");
									if(null == beaconInfo){
										continue;
									}
								} catch (JSONException e) {
									Logger.warn(BeaconWebService.class.getSimpleName(), e.toString());
									continue;
								}
								// major and minor arrive as strings and are parsed to int; x and y
								// are narrowed to float as the map position. A JSONException on
								// any one entry's fields aborts the whole list, and the callback
								// receives null rather than a partial list.
								beaconList.add(new Beacon(
										beaconInfo.getString("uuid"),
										Integer.parseInt(beaconInfo.getString("major")),
										Integer.parseInt(beaconInfo.getString("minor")))
									.position(new PointF((float)info.getDouble("x"), (float)info.getDouble("y"))));
							}
						}
						Logger.verbose(BeaconWebService.class.getSimpleName(), "getBeaconInfo success, total: " + beaconList.size());
						// An empty list, when no POI has beacon data, is passed as-is and differs
						// from the null sent on errors.
						callback.onResult(beaconList);
					} else {
						callback.onResult(null);
					}
				} catch (JSONException e) {
					Logger.error(BeaconWebService.class.getSimpleName(), e.toString());
					callback.onResult(null);
				}
			}
			
			@Override
		    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errResponse) {
				Logger.warn(BeaconWebService.class.getSimpleName(), "getBeaconInfo failure, " + errResponse);
				callback.onResult(null);
		    }
				
		});
	}
	
	public static void locateMapWithBeacons(List<SimpleBeacon> beacons, final MapInfoCallback callback){
		if(null == beacons || beacons.isEmpty() || null == callback){
			return;
		}
		StringBuilder beaconInfo = new StringBuilder();
		// At most the first 10 beacons are sent. With 14 beacons, report is 10 and the ids are
		// joined as "a,b,...,j"; the comma is skipped after index 9, so there is no trailing
		// separator.
		int report = Math.min(beacons.size(), 10);
		for(int i = 0; i < report; i++){
			SimpleBeacon s = beacons.get(i);
			beaconInfo.append(s.getId());
			if(i != report - 1){
				beaconInfo.append(",");
			}
		}
		Logger.verbose(BeaconWebService.class.getSimpleName(), "locateMapWithBeacons, report: %d/%d",  report, beacons.size());
		
		RequestParams params = new RequestParams();
		params.put("beacons", beaconInfo.toString());
		params.add("only[]", "id");
		params.add("only[]", "width");
		params.add("only[]", "height");
		params.add("only[]", "real_width");
		params.add("only[]", "real_height");
		Logger.verbose(BeaconWebService.class.getSimpleName(), "params: %s", params.toString());
		
		httpClient.get(serverUrl + "/maps.json", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if(response == null){
					Logger.warn(BeaconWebService.class.getSimpleName(), "locateMapWithBeacons, response null");
					callback.onResult(null);
					return;
				}
				try {
					JSONArray infoArray = response.getJSONArray("maps");
					if(infoArray != null){
						// Exactly one matching map is required. Zero or several maps are treated
						// as no answer.
						if(infoArray.length() != 1){
							Logger.warn(BeaconWebService.class.getSimpleName(), "locateMapWithBeacons, total maps: %d", infoArray.length());
							callback.onResult(null);
							return;
						}
						JSONObject info = infoArray.getJSONObject(0);
						// The last argument is real size per pixel. For example, real_width 50.0
						// over width 1000 gives 0.05. The callback runs before the success log
						// line.
						callback.onResult(new MapInfo(info.getLong("id"), info.getInt("width"), info.getInt("height"), 
								(float)info.getDouble("real_width")/info.getInt("width")));
						Logger.verbose(BeaconWebService.class.getSimpleName(), "locateMapWithBeacons success, " + info.toString());
					} else {
						Logger.warn(BeaconWebService.class.getSimpleName(), "locateMapWithBeacons, maps null");
						callback.onResult(null);
					}
				} catch (JSONException e) {
					Logger.error(BeaconWebService.class.getSimpleName(), e.toString());
					callback.onResult(null);
				}
			}
			
			@Override
		    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errResponse) {
				Logger.warn(BeaconWebService.class.getSimpleName(), "locateMapWithBeacons failure, " + errResponse);
				callback.onResult(null);
		    }
		});
	}
}

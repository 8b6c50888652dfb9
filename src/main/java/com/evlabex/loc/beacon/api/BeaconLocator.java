/*
 * Turns beacon scans into a position on an indoor map. Each scan from the BeaconAPI is posted to
 * the handler and sent to BeaconWebService to identify the current map. Once a map is confirmed,
 * the scan is matched against that map's beacon positions, and up to three beacons are picked and
 * their distances trilaterated. The result is clamped to the map, filtered for sudden jumps and
 * handed to every registered TargetListener as a TargetStatus. Scanning is off after construction,
 * so start() must be called, and destroy() releases the scanner.
 */
package com.evlabex.loc.beacon.api;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;

import com.evlabex.loc.beacon.model.Beacon;
import com.evlabex.loc.beacon.model.MapInfo;
import com.evlabex.loc.beacon.model.TargetStatus;
import com.evlabex.loc.beacon.util.GeometryUtils;
import com.evlabex.loc.beacon.util.BeaconWebService;
import com.evlabex.loc.beacon.util.Trilateration;
import com.evlabex.loc.util.Logger;
import com.evlabex.sdk.api.BeaconAPI;
import com.evlabex.sdk.api.BeaconListener;
import com.evlabex.sdk.model.SimpleBeacon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BeaconLocator {

    private Context context;
    private BeaconAPI beaconAPI;

    private MapInfo mapInfo;
    /**
     * Map position of each beacon on the current map, keyed by Beacon.getId(). It is refilled in
     * onMapChange and also serves as the lock held around every locateTarget call.
     */
    private Map<String, PointF> beaconPositions = new HashMap<>();
    /**
     * The beacon positions and their distances, in map units, chosen for the latest fix. Each
     * locateTarget call clears and refills it, and getTriBeacons exposes it as is.
     */
    private Map<PointF, Float> beaconDistances = new HashMap<>();
    /**
     * Last accepted position in map units; null until the first fix and again after every map
     * change.
     */
    private PointF position;
    private List<TargetListener> listeners = new ArrayList<>();


    /**
     * Created on the constructing thread, so scan refreshes are processed on that thread's looper.
     */
    private Handler handler = new Handler();

    public BeaconLocator(Context c) {
        context = c;
        init(null);
    }

    public BeaconLocator(Context c, String uuid) {
        context = c;
        init(uuid);
    }

    private void init(String uuid) {
        Logger.verbose("BeaconLocator", "init, uuid: " + uuid);
        beaconAPI = new BeaconAPI(context, context.getPackageName(), uuid);
        // This range of 10 is the same figure onMapChange converts into map units for
        // Trilateration.
        beaconAPI.setDetectRange(10);
        beaconAPI.setBetweenScanPeriod(0); // between one scan to another
        beaconAPI.setScanPeriod(2000);
        beaconAPI.setDebug(true);// show debug info

        beaconAPI.addBeaconListener(beaconListener);
        // Discovery stays off until start() is called.
        beaconAPI.enableDiscovery(false);// do not start scan immediately
    }

    public interface TargetListener {
        void onTargetUpdate(TargetStatus status);
    }

    public void destroy() {
        // Detaches this locator's listener before releasing the scanner.
        beaconAPI.removeBeaconListener(beaconListener);
        beaconAPI.destroy();
    }

    public void setMapServer(String serverUrl) {
        // server url for map info/locator
        BeaconWebService.setMapServer(serverUrl);
    }

    public void setBeaconScanInterval(int ms) {
        // sets the scan period of the beacon API
        if (beaconAPI != null && ms > 0) {
            beaconAPI.setScanPeriod(ms);
        }
    }

    public void start() {
        if (beaconAPI != null) {
            beaconAPI.enableDiscovery(true);
        }
    }

    public void stop() {
        if (beaconAPI != null) {
            beaconAPI.enableDiscovery(false);
        }
    }

    /**
     * Static, so a map id can be checked without a locator; the answer arrives through the
     * Listener.
     */
    public static void checkAvailable(long mapId, Listener listener) {
        BeaconWebService.checkBeaconLayout(mapId, listener);
    }

    public interface Listener {
        void onResult(boolean available);
    }

    public void onMapChange(MapInfo newMapInfo, final List<SimpleBeacon> newBeacons) {
        if (newMapInfo == null) {
            return;
        }

        Logger.verbose("BeaconLocator", "onMapChange, %s", newMapInfo.toString());

        // Clears the last fix, so requestTargetStatus returns null until a fix on the new map is
        // made.
        position = null;
        mapInfo = newMapInfo;
        // Passes the 10 of the detect range, converted to map units by dividing by the scale, as
        // Trilateration's maximum distance; a scale of 0.05 gives 200.
        Trilateration.setMaxDistance(10f / mapInfo.getScale());

        // query new beacon positions
        BeaconWebService.getBeaconInfo(mapInfo.getId(), new BeaconWebService.BeaconListCallback() {
            @Override
            public void onResult(List<Beacon> beaconList) {
                // A null list keeps the previous positions and skips the immediate locate.
                if (beaconList != null) {
                    // Positions are replaced and the triggering scan is located under the same
                    // lock the refresh path uses, so locateTarget never sees a half-filled table.
                    synchronized (beaconPositions) {
                        beaconPositions.clear();
                        for (Beacon b : beaconList) {
                            beaconPositions.put(b.getId(), b.getPosition());
                        }

                        // immediate locate
                        locateTarget(newBeacons);
                    }
                }
            }
        });
    }

    /**
     * Returns the live map used for the last fix, not a copy; later fixes clear and refill it.
     */
    public Map<PointF, Float> getTriBeacons() {
        return beaconDistances;
    }

    /**
     * Null until a fix exists for the current map.
     */
    public TargetStatus requestTargetStatus() {
        if (mapInfo != null && position!=null) {
            return new TargetStatus(mapInfo.getId(), position);
        } else {
            return null;
        }
    }

    public void registerListener(TargetListener l) {
        // Duplicates are skipped, so each listener is called once per fix.
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public void unRegisterListener(TargetListener l) {
        listeners.remove(l);
    }

    /**
     * Listeners are called in registration order on whatever thread ran locateTarget.
     */
    private void notifyTargetUpdate(TargetStatus s) {
        for (TargetListener listener : listeners) {
            listener.onTargetUpdate(s);
        }
    }

    /**
     * Counts server answers that name a map other than the current one. It is reset when the
     * current map is confirmed or when a change is applied.
     */
    private int mapChangeCounter = 0;
    /**
     * Counts consecutive fixes that jumped more than 80 map units; reset whenever a fix is
     * accepted.
     */
    private int shakeCounter = 0;
    private BeaconListener beaconListener = new BeaconListener() {
        @Override
        public void onRefresh(final List<SimpleBeacon> beacons) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Each scan is sent to the web service to identify its map before any locating
                    // is done.
                    BeaconWebService.locateMapWithBeacons(beacons, new BeaconWebService.MapInfoCallback() {
                        @Override
                        public void onResult(MapInfo newMapInfo) {
                            if (newMapInfo == null) {
                                return;
                            }
                            // The first map ever identified is applied at once, without
                            // confirmation.
                            if (mapInfo == null) {
                                Logger.verbose("BeaconLocator", "locate map, init");
                                onMapChange(newMapInfo, beacons);
                                mapChangeCounter = 0;
                                return;
                            }
                            if (mapInfo.getId() == newMapInfo.getId()) {
                                Logger.verbose("BeaconLocator", "locate map, same");
                                mapChangeCounter = 0;
                                synchronized (beaconPositions) {
                                    locateTarget(beacons);
                                }
                                return;
                            }

                            // A different map must be reported three times without an intervening
                            // match before switching. With current map A, answers B, B, B raise
                            // the counter to 1, 2 and then 3, and the switch happens on the third.
                            mapChangeCounter++;
                            if (mapChangeCounter > 2) {
                                Logger.verbose("BeaconLocator", "locate map, change confirmed: %d->%d", mapInfo.getId(), newMapInfo.getId());
                                onMapChange(newMapInfo, beacons);
                                mapChangeCounter = 0;
                            } else {
                                Logger.verbose("BeaconLocator", "locate map, change counter: %d", mapChangeCounter);
                            }
                        }
                    });
                }
            });

        }
    };

    /**
     * Builds one fix from a scan. It keeps only beacons known on the current map, fills
     * beaconDistances with one, two or three of them, trilaterates, clamps, rejects a single large
     * jump and notifies listeners. Callers hold the beaconPositions lock.
     */
    private void locateTarget(List<SimpleBeacon> beacons) {
        if (mapInfo == null) {
            Logger.warn("BeaconLocator", "no map info..");
            return;
        }

        if (beacons==null || beacons.isEmpty()) {
            Logger.warn("BeaconLocator", "no beacon..");
            return;
        }

        // Beacons missing from the current map's position table are dropped.
        List<SimpleBeacon> validBeacons = new ArrayList<>();
        for (SimpleBeacon it : beacons) {
            PointF beaconPoint = beaconPositions.get(it.getId());
            if (beaconPoint != null) {
                validBeacons.add(it);
            }
        }

        Logger.verbose("BeaconLocator", "valid beacons: %d/%d", validBeacons.size(), beacons.size());

        if (validBeacons.isEmpty()) {
            Logger.warn("BeaconLocator", "no valid beacon..");
            return;
        }

        PointF validPosition = null;
        // With one or two beacons all of them are used. Distances are divided by the map scale
        // into map units; a reading of 3.0 at scale 0.05 becomes 60.
        beaconDistances.clear();
        if (validBeacons.size() == 1) {
            beaconDistances.put(beaconPositions.get(validBeacons.get(0).getId()), validBeacons.get(0).getDistanceF() / mapInfo.getScale());
            Logger.verbose("BeaconLocator", "beacon[1]: %s %.2f ", validBeacons.get(0).getId(), validBeacons.get(0).getDistanceF());
            validPosition = Trilateration.trilaterate(beaconDistances);

        } else {
            if (validBeacons.size() == 2) {
                beaconDistances.put(beaconPositions.get(validBeacons.get(0).getId()), validBeacons.get(0).getDistanceF() / mapInfo.getScale());
                beaconDistances.put(beaconPositions.get(validBeacons.get(1).getId()), validBeacons.get(1).getDistanceF() / mapInfo.getScale());
                Logger.verbose("BeaconLocator", "beacon[1]: %s %.2f ", validBeacons.get(0).getId(), validBeacons.get(0).getDistanceF());
                Logger.verbose("BeaconLocator", "beacon[2]: %s %.2f ", validBeacons.get(1).getId(), validBeacons.get(1).getDistanceF());
                validPosition = Trilateration.trilaterate(beaconDistances);

            } else {
                // Sorted by SimpleBeacon's natural order; the first two always go in and the rest
                // are tried, in order, as the third.
                Collections.sort(validBeacons);
                SimpleBeacon b1 = validBeacons.get(0);
                SimpleBeacon b2 = validBeacons.get(1);
                beaconDistances.put(beaconPositions.get(b1.getId()), b1.getDistanceF() / mapInfo.getScale());
                beaconDistances.put(beaconPositions.get(b2.getId()), b2.getDistanceF() / mapInfo.getScale());
                Logger.verbose("BeaconLocator", "beacon[1]: %s %.2f ", b1.getId(), b1.getDistanceF());
                Logger.verbose("BeaconLocator", "beacon[2]: %s %.2f ", b2.getId(), b2.getDistanceF());

                for (int i = 2; i < validBeacons.size(); i++) {
                    SimpleBeacon b3 = validBeacons.get(i);
                    // A candidate farther away than the first two distances combined is skipped.
                    if (b3.getDistanceF() > b1.getDistanceF() + b2.getDistanceF()) {
                        Logger.verbose("BeaconLocator", "ignore#distance: (%d-%d)[%.1f], (%d-%d)[%.1f], (%d-%d)[%.1f]",
                                b1.getMajor(), b1.getMinor(), b1.getDistanceF(),
                                b2.getMajor(), b2.getMinor(), b2.getDistanceF(),
                                b3.getMajor(), b3.getMinor(), b3.getDistanceF());

                    } else {
                        float map_a = GeometryUtils.distance(beaconPositions.get(b1.getId()), beaconPositions.get(b2.getId()));
                        float map_b = GeometryUtils.distance(beaconPositions.get(b1.getId()), beaconPositions.get(b3.getId()));
                        float map_c = GeometryUtils.distance(beaconPositions.get(b2.getId()), beaconPositions.get(b3.getId()));
                        // A candidate is also skipped when its map triangle with the first two is
                        // obtuse. The first candidate passing both checks is added and the search
                        // stops; if none passes, only two entries remain.
                        boolean isNotObtuseTriangle = GeometryUtils.isNotObtuseTriangle(map_a, map_b, map_c);
                        if (!isNotObtuseTriangle) {
                            Logger.verbose("BeaconLocator", "ignore#angle: (%d-%d), (%d-%d), (%d-%d)",
                                    b1.getMajor(), b1.getMinor(),
                                    b2.getMajor(), b2.getMinor(),
                                    b3.getMajor(), b3.getMinor());

                        } else {
                            beaconDistances.put(beaconPositions.get(b3.getId()), b3.getDistanceF() / mapInfo.getScale());
                            Logger.verbose("BeaconLocator", "beacon[3]: %s %.2f ", b3.getId(), b3.getDistanceF());
                            break;
                        }
                    }
                }

                validPosition = Trilateration.trilaterate(beaconDistances);
            }
        }

        // A null trilateration result, or a point more than 50 units outside the map, drops the
        // fix and keeps the old position.
        PointF clampedPosition = clampToMap(validPosition);
        if (clampedPosition == null) {
            Logger.warn("BeaconLocator", "ignore invalid: %s", validPosition);
            return;

        } else {
            float distance = GeometryUtils.distance(position, clampedPosition);
            // A jump over 80 map units is ignored once. If the next fix also jumps, the counter
            // reaches 2 and that fix is accepted, so a real move is delayed by one scan.
            if (distance > 80) {
                shakeCounter++;
                if (shakeCounter < 2) {
                    Logger.warn("BeaconLocator", "ignore shake distance:  %.1f, counter: %d", distance, shakeCounter);
                    return;
                }
            }

            Logger.verbose("BeaconLocator", "shake distance:  %.1f", distance);
            shakeCounter = 0;
            position = clampedPosition;
        }

        // Listeners receive the stored PointF itself; each accepted fix assigns a fresh one from
        // clampToMap.
        TargetStatus s = new TargetStatus(mapInfo.getId(), position);
        notifyTargetUpdate(s);
    }

    /**
     * Allows a 50-unit margin around the map: points inside it snap to the nearest edge, and
     * points beyond it give null. With width 400, x=430 becomes 400, x=-20 becomes 0 and x=460
     * gives null. Otherwise returns a new PointF.
     */
    private PointF clampToMap(final PointF pos) {
        if (pos == null
                || pos.x < -50
                || pos.x > mapInfo.getWidth()+50
                || pos.y < -50
                || pos.y > mapInfo.getHeight()+50) {
            return null;
        }

        PointF p = new PointF();
        if (pos.x < 0 && pos.x >= -50) {
            p.x = 0;
        } else if (pos.x > mapInfo.getWidth() && pos.x <= mapInfo.getWidth()+50) {
            p.x = mapInfo.getWidth();
        } else {
            p.x = pos.x;
        }

        if (pos.y < 0 && pos.y >= -50) {
            p.y = 0;
        } else if (pos.y > mapInfo.getHeight() && pos.y <= mapInfo.getHeight()+50) {
            p.y = mapInfo.getHeight();
        } else {
            p.y = pos.y;
        }

        return p;
    }

    /**
     * Logs every known beacon id with its map position.
     */
    public void dump() {
        for (String k : beaconPositions.keySet()) {
            Logger.verbose("BeaconLocator", "Beacon<" + k + ">" + " @(" + beaconPositions.get(k).x + ", " + beaconPositions.get(k).y + ")");
        }
    }
}

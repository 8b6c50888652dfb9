/*
 * Wraps a BeaconManager to scan for nearby beacons and report them to registered listeners.
 * Construction validates the input, registers a beacon layout and binds serviceConnection. Once
 * the service connects, the stored scan periods are applied, and ranging and monitoring start on
 * regions named after the app id. Each ranging callback rebuilds the shared beacons list, filtered
 * by detectRange and sorted, and hands it to every BeaconListener. When model listeners exist, it
 * also passes each ModelListener a map from model id to distance. Callers must call destroy to
 * unbind the service connection.
 */
package com.evlabex.sdk.api;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.RemoteException;

import com.evlabex.sdk.beacon.Beacon;
import com.evlabex.sdk.beacon.BeaconConsumer;
import com.evlabex.sdk.beacon.BeaconIdentity;
import com.evlabex.sdk.beacon.BeaconManager;
import com.evlabex.sdk.beacon.Identifier;
import com.evlabex.sdk.beacon.RangeNotifier;
import com.evlabex.sdk.beacon.RegionMonitorNotifier;
import com.evlabex.sdk.beacon.Region;
import com.evlabex.sdk.beacon.powersave.BackgroundPowerSaver;
import com.evlabex.sdk.beacon.service.ServiceHelper;
import com.evlabex.sdk.model.SimpleBeacon;
import com.evlabex.sdk.util.SdkLog;
import com.evlabex.sdk.util.ProtocolHelper;
import com.evlabex.sdk.util.TimeIntervals;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

/**
 * the atomic API for finding and talk to beacon devices. in order to use this API,
 * you must {@link com.evlabex.sdk.api.BeaconAPI#destroy()} it when leaving from
 * your activity.
 */
public class BeaconAPI {
    private Context context;

    /**
     * This one list is cleared and refilled on each ranging callback and passed to listeners as
     * the same instance, so a list a listener keeps changes on the next scan.
     */
    private List<SimpleBeacon> beacons = new ArrayList<>();
    private List<BeaconListener> beaconListeners = new ArrayList<>();
    private List<ModelListener> modelListeners = new ArrayList<>();
    /**
     * the proximity range for tracking beacon devices that discovered.
     * default is 10.
     */
    private int detectRange = 10;
    /**
     * scan for a period of better scan result.
     */
    private int scanPeriod = TimeIntervals.THREE_SECONDS;

    /**
     * pause between scans. however, the shorter period,
     * the quicker lost beacon devices.
     */
    private int betweenScanPeriod = TimeIntervals.SIX_SECONDS;
    private BeaconManager beaconManager;
    private BackgroundPowerSaver powerSaveManager;

    /**
     * flag to indicate should discovery beacon device or not.
     */
    private boolean discoveryDisabled = false;

    /**
     * true once the beacon service is connected and set up
     */
    private boolean serviceBound = false;

    /**
     * LoC 的 App ID
     */
    private String appId;

    /**
     * Optional uuid used for both regions; it stays null when none is given or the string fails to
     * parse.
     */
    private Identifier uuid = null;

    public BeaconAPI(Context context, String appId) {
        // A context and a non-empty app id are required, because the context creates the manager
        // and binds the service and the app id forms both region ids.
        if (context == null || appId == null || appId.isEmpty()) {
            throw new IllegalArgumentException("invalid app id...");
        }

        this.context = context;
        this.appId = appId;

        setup();
    }

    public BeaconAPI(Context context, String appId, String uuid) {
        if (context == null || appId == null || appId.isEmpty()) {
            throw new IllegalArgumentException("invalid app id...");
        }

        this.context = context;
        this.appId = appId;
        // Blank uuid strings are ignored. A malformed one is logged and dropped, so construction
        // still completes without a uuid.
        if (uuid != null && !uuid.trim().isEmpty()) {
            SdkLog.debug("BeaconAPI", "specified uuid: " + uuid);
            try {
                this.uuid = Identifier.parse(uuid);
            } catch (Exception e) {
                SdkLog.warn("BeaconAPI", e.toString());
                this.uuid = null;
            }
        }

        setup();
    }

    private void setup() {
        // setup runs from both constructors after context and appId are assigned, since the
        // manager and the power saver are created from that context.
        ServiceHelper.setPeriod(4000L);
        beaconManager = BeaconManager.getInstance(context);
        // Detect the main identifier (UID) frame:
        // m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24
        BeaconIdentity beaconIdentity = new BeaconIdentity().setLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24");
        beaconManager.getBeaconIdentities().add(beaconIdentity);

        powerSaveManager = new BackgroundPowerSaver(this.context);

        // Ranging and monitoring start only when onBeaconServiceConnect runs. Until then
        // serviceBound stays false, and scan period changes are only stored.
        beaconManager.bind(serviceConnection);
    }

    public boolean addBeaconListener(BeaconListener listener) {
        return beaconListeners.add(listener);
    }

    public boolean removeBeaconListener(BeaconListener listener) {
        return beaconListeners.remove(listener);
    }

    public boolean addModelListener(ModelListener listener) {
        return modelListeners.add(listener);
    }

    public boolean removeModelListener(ModelListener listener) {
        return modelListeners.remove(listener);
    }

    /**
     * release resources used internally
     */
    public void destroy() {
        // Unbinds the same consumer that setup bound; registered listeners are not cleared.
        beaconManager.unbind(serviceConnection);
    }

    public void setDebug(boolean debug) {
        BeaconManager.setDebug(debug);
        SdkLog.setEnabled(debug);
    }

    /**
     * user may prefer disable beacon discovery at some moment.
     * @param enable true to start discovering beacon devices.
     */
    public void enableDiscovery(boolean enable) {
        // Does nothing when the requested state already holds, for example enableDiscovery(true)
        // on a fresh instance.
        if (isDiscoveryEnabled() == enable) {
            return;
        }

        // The flag changes only while bound. Otherwise the request is logged and dropped, and
        // isDiscoveryEnabled keeps its old value.
        if (beaconManager.isBound(serviceConnection)) {
            discoveryDisabled = !enable;
            beaconManager.setDiscoveryDisabled(discoveryDisabled);
        } else {
            SdkLog.warn("BeaconAPI", "enableDiscovery, not bound");
        }
    }

    public boolean isDiscoveryEnabled() {
        return !discoveryDisabled;
    }

    public boolean setDetectRange(int meters) {
        // Zero or negative values are rejected and the old range is kept; for example,
        // setDetectRange(0) returns false and the default 10 stays. A new range applies from the
        // next ranging callback.
        if (meters > 0) {
            detectRange = meters;
            return true;
        } else {
            return false;
        }
    }

    /**
     * dynamic set scan period.
     * @param milliseconds the new scan period.
     */
    public void setScanPeriod(int milliseconds) {
        scanPeriod = milliseconds;

        // Before the service connects the value is only stored, and onBeaconServiceConnect hands
        // it to the manager. After connection, updateScanPeriods pushes it to the running scan.
        if (serviceBound) {
            SdkLog.debug("BeaconAPI", "update scan period, " + milliseconds);
            try {
                this.beaconManager.setScanPeriod(scanPeriod);
                this.beaconManager.updateScanPeriods();
            } catch (RemoteException e) {
                SdkLog.warn("BeaconAPI", e.toString());
            }
        }
    }

    /**
     * dynamic set the period between scans.
     * @param seconds the new between scan period.
     */
    public void setBetweenScanPeriod(int seconds) {
        // Same store-then-apply pattern as setScanPeriod; the value reaches the manager unchanged,
        // with no unit conversion.
        betweenScanPeriod = seconds;

        if (serviceBound) {
            SdkLog.debug("BeaconAPI", "update between scan period, " + seconds);
            try {
                this.beaconManager.setBetweenScanPeriod(betweenScanPeriod);
                this.beaconManager.updateScanPeriods();
            } catch (RemoteException e) {
                SdkLog.warn("BeaconAPI", e.toString());
            }
        }
    }

    private synchronized void logBeacons() {
        SdkLog.debug("BeaconAPI", "-------------- beacons --------------");
        for (SimpleBeacon b : beacons) {
            SdkLog.debug("BeaconAPI", "Beacon: {" + b.toString() + "}");
        }
        SdkLog.debug("BeaconAPI", "-------------------------------------");
    }

    /**
     * Region ids include the app id, so instances with different app ids range and monitor under
     * distinct region ids.
     */
    private String getRangeRegionId() {
        return "region_unique_id_range_" + appId;
    }

    private String getMonitorRegionId() {
        return "region_unique_id_moniter_" + appId;
    }

    private RangeNotifier rangeNotifier = new RangeNotifier() {
        @Override
        public void didRangeBeaconsInRegion(Collection<Beacon> collection, Region region) {
            // The list is rebuilt from scratch on each callback, so a beacon missing from this
            // scan disappears from what listeners see.
            beacons.clear();

            for (Beacon b : collection) {
                int type = -1;

                String id = b.getUuid().toString();
                // Ids containing "ccddeeff" get type 0 and are folded by prefix into one of two
                // fixed ids; unmatched ones keep their id and log a warning. All other ids get
                // type 100.
                if (id.contains("ccddeeff")) {
                    type = 0;
                    // normalize known uuids
                    if (id.startsWith("e2c56db5-dffb-48d2-b060-d0f5")) {
                        id = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";
                    } else if (id.startsWith("e2c56db5-dffb-48d2-b060-0123")) {
                        id = "e2c56db5-dffb-48d2-b060-0123456789ab";
                    } else {
                        SdkLog.warn("BeaconAPI", "unknown uuid: " + id);
                    }
                } else {
                    type = 100;
                }

                SimpleBeacon sb = new SimpleBeacon(id, b.getMajor().toInt(), b.getMinor().toInt(), b.getDistance(),
                        b.getTxPower(), b.getRssi(), type);

                // Only beacons within detectRange are kept. With the default of 10, a beacon at 10
                // is kept and one at 12 is dropped.
                if (sb.getDistance() <= detectRange) {
                    beacons.add(sb);
                }
            }

            // sort beacon with ascending order of distance
            Collections.sort(beacons);

            // Logging runs after sorting, so the log shows the order that listeners receive.
            logBeacons();

            // notify listeners
            for (BeaconListener listener : beaconListeners) {
                listener.onRefresh(beacons);
            }

            if (modelListeners != null && !modelListeners.isEmpty()) {
                // Keyed by model id, in ascending order. When several beacons share a model, the
                // first one is kept. Because the list is sorted by distance, that is the nearest.
                TreeMap<Long, Integer> models = new TreeMap<>();
                for (SimpleBeacon b : beacons) {
                    // A negative model id marks a beacon with no model; that beacon is skipped and
                    // left out of the map. The single map built per callback goes to every model
                    // listener.
                    long modelId = ProtocolHelper.getModelId(b.getId());
                    if (modelId < 0) {
                        SdkLog.warn("BeaconAPI", "model not found for: " + b.toString());
                        continue;
                    }
                    if (!models.containsKey(modelId)) {
                        models.put(modelId, b.getDistance());
                    }
                }
                for (ModelListener listener : modelListeners) {
                    listener.onRefresh(models);
                }
            }
        }
    };

    private RegionMonitorNotifier regionNotifier = new RegionMonitorNotifier() {
        @Override
        public void didEnterRegion(Region region) {
            SdkLog.debug("BeaconAPI", "enter region, id: " + region.getUniqueId());
        }

        @Override
        public void didExitRegion(Region region) {
            SdkLog.debug("BeaconAPI", "exit region, id: " + region.getUniqueId());
        }

        @Override
        public void didDetermineStateForRegion(int state, Region region) {
        }
    };

    private BeaconConsumer serviceConnection = new BeaconConsumer() {
        @Override
        public void onBeaconServiceConnect() {
            // The stored periods are applied before ranging starts, so values set before
            // connection take effect on the first scan.
            SdkLog.debug("BeaconAPI", "onServiceConnect, %d %d", scanPeriod, betweenScanPeriod);
            // set up the range notification
            beaconManager.setScanPeriod(scanPeriod);
            beaconManager.setBetweenScanPeriod(betweenScanPeriod);

            // The range notifier is set before startRanging so that the first ranging results have
            // a receiver.
            beaconManager.setRangeNotifier(rangeNotifier);

            try {
                beaconManager.startRanging(new Region(getRangeRegionId(), uuid, null, null));
            } catch (RemoteException e) {
                SdkLog.warn("BeaconAPI", e.toString());
            }

            beaconManager.setMonitorNotifier(regionNotifier);
            try {
                beaconManager.startMonitoring(new Region(getMonitorRegionId(), uuid, null, null));
            } catch (RemoteException e) {
                SdkLog.warn("BeaconAPI", e.toString());
            }

            // Set last, after ranging and monitoring were requested, so the period setters call
            // updateScanPeriods only from this point. A RemoteException above is only logged and
            // does not prevent this.
            serviceBound = true;
        }

        @Override
        public Context getApplicationContext() {
            return context;
        }

        @Override
        public void unbindService(ServiceConnection serviceConnection) {
            SdkLog.debug("BeaconAPI", "unbindService, %s", serviceConnection.toString());
            // Binding and unbinding both go through the context given to the constructor.
            context.unbindService(serviceConnection);
        }

        @Override
        public boolean bindService(Intent intent, ServiceConnection serviceConnection, int flags) {
            SdkLog.debug("BeaconAPI", "bindService,  %s %s %d",
                    intent.toString(), serviceConnection.toString(), flags);
            return context.bindService(intent, serviceConnection, flags);
        }
    };
}

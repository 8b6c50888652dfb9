/*
 * Keeps one app-wide set of scanning settings and connects consumers to BeaconService. Setters and
 * startRanging or startMonitoring change fields and then call applySettings, which does nothing
 * until a connection has attached the service. Attaching makes the service read everything at
 * once. After that, the service pulls periods, regions, layouts and notifiers from here at every
 * cycle, and the beacon source is read from a static field. Unbinding the last consumer clears the
 * regions so that the service stops.
 */
package com.evlabex.sdk.beacon;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.evlabex.sdk.beacon.service.BeaconService;
import com.evlabex.sdk.beacon.simulator.BeaconSource;
import com.evlabex.sdk.util.SdkLog;
import com.evlabex.sdk.util.TimeMillis;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the ranging and monitoring settings of the app, and binds its consumers to the scanning
 * {@link BeaconService}, which reads them at every scan cycle.
 */
public class BeaconManager {
    /**
     * A single shared instance, replaced whenever a different application context is passed in.
     */
    private static BeaconManager instance;
    private static boolean debug = false;
    /**
     * This is static and shared by every manager; the service reads it at the end of every cycle.
     */
    private static BeaconSource beaconSource;

    private final Context context;
    private final Map<BeaconConsumer, ServiceConnection> consumers = new HashMap<>();
    /**
     * Copy-on-write lists let the service iterate layouts and regions during a cycle while the app
     * adds to them, without a ConcurrentModificationException.
     */
    private final List<BeaconIdentity> beaconIdentities = new CopyOnWriteArrayList<>();
    private final List<Region> rangedRegions = new CopyOnWriteArrayList<>();
    private final List<Region> monitoredRegions = new CopyOnWriteArrayList<>();
    private RangeNotifier rangeNotifier;
    private RegionMonitorNotifier monitorNotifier;
    /**
     * These are the defaults: a 1100 ms scan followed immediately by the next one.
     */
    private long scanPeriod = 1100;
    private long betweenScanPeriod = 0;
    private boolean backgroundMode = false;
    private boolean discoveryDisabled = false;
    /**
     * This is set only by a connection callback, and cleared on disconnect or when the last
     * consumer unbinds.
     */
    private BeaconService service;

    private BeaconManager(Context context) {
        this.context = context;
    }

    /**
     * One per process, that is, per application context.
     */
    public static synchronized BeaconManager getInstance(Context context) {
        Context application = context.getApplicationContext();
        // Passing another application's context drops the old instance with all its regions,
        // layouts and notifiers.
        if (instance == null || instance.context != application) {
            instance = new BeaconManager(application);
        }
        return instance;
    }

    public static void setDebug(boolean debug) {
        BeaconManager.debug = debug;
    }

    /**
     * Beacons from this source join every scan cycle's beacons, e.g. to simulate beacons without a
     * radio. Null removes it.
     */
    public static void setBeaconSource(BeaconSource source) {
        beaconSource = source;
    }

    public static BeaconSource getBeaconSource() {
        return beaconSource;
    }

    public static void log(String msg, Object... args) {
        if (debug) {
            SdkLog.debug("BeaconManager", msg, args);
        }
    }

    /**
     * The live list of layouts that scanned advertisements are parsed with.
     */
    public List<BeaconIdentity> getBeaconIdentities() {
        return beaconIdentities;
    }

    public void bind(final BeaconConsumer consumer) {
        // A second bind of the same consumer is ignored, so it gets only one connection and one
        // onBeaconServiceConnect.
        if (isBound(consumer)) {
            return;
        }
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                log("service connected, %s", name);
                // Only a binder from this process can be cast. With any other binder the consumer
                // is still told it is connected, but no service is attached and settings never
                // reach it.
                if (binder instanceof BeaconService.LocalBinder) {
                    service = ((BeaconService.LocalBinder) binder).getService();
                    // attach calls applySettings, so regions started before the connection begin
                    // scanning here.
                    service.attach(BeaconManager.this);
                }
                consumer.onBeaconServiceConnect();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                log("service disconnected, %s", name);
                service = null;
            }
        };
        // The connection is recorded before binding, so isBound is already true while the bind is
        // in progress.
        consumers.put(consumer, connection);
        Intent intent = new Intent(consumer.getApplicationContext(), BeaconService.class);
        consumer.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Once the last consumer leaves, ranging and monitoring stop.
     */
    public void unbind(BeaconConsumer consumer) {
        ServiceConnection connection = consumers.remove(consumer);
        if (connection == null) {
            return;
        }
        consumer.unbindService(connection);
        // The order matters: the regions are cleared first so that shouldScan turns false.
        // applySettings must run while service is still set, so that the service stops its cycles
        // before the reference is dropped.
        if (consumers.isEmpty()) {
            rangedRegions.clear();
            monitoredRegions.clear();
            applySettings();
            service = null;
        }
    }

    public boolean isBound(BeaconConsumer consumer) {
        return consumers.containsKey(consumer);
    }

    public void setScanPeriod(long milliseconds) {
        scanPeriod = milliseconds;
    }

    public void setBetweenScanPeriod(long milliseconds) {
        betweenScanPeriod = milliseconds;
    }

    /**
     * Applies the scan periods to the running service.
     */
    public void updateScanPeriods() throws RemoteException {
        // A new scan period takes effect at the next cycle's start. A new between-scan period also
        // restarts a wait that is already pending.
        applySettings();
    }

    /**
     * In the background, scan cycles are a minute apart.
     */
    public void setBackgroundMode(boolean background) {
        backgroundMode = background;
        applySettings();
    }

    public void setDiscoveryDisabled(boolean disabled) {
        discoveryDisabled = disabled;
        applySettings();
    }

    public void setRangeNotifier(RangeNotifier notifier) {
        rangeNotifier = notifier;
    }

    public void setMonitorNotifier(RegionMonitorNotifier notifier) {
        monitorNotifier = notifier;
    }

    public void startRanging(Region region) throws RemoteException {
        // Regions are equal by unique id, so remove then add replaces an old region of the same id
        // and moves it to the end.
        rangedRegions.remove(region);
        rangedRegions.add(region);
        applySettings();
    }

    public void startMonitoring(Region region) throws RemoteException {
        monitoredRegions.remove(region);
        monitoredRegions.add(region);
        applySettings();
    }

    public long getScanPeriod() {
        return scanPeriod;
    }

    public long getBetweenScanPeriod() {
        // In background mode the set betweenScanPeriod is kept but ignored until the foreground
        // returns.
        return backgroundMode ? TimeMillis.MILLIS_PER_MINUTE : betweenScanPeriod;
    }

    /**
     * Scanning runs while discovery is on and something is ranged or monitored.
     */
    public boolean shouldScan() {
        return !discoveryDisabled && !(rangedRegions.isEmpty() && monitoredRegions.isEmpty());
    }

    public List<Region> getRangedRegions() {
        return rangedRegions;
    }

    public List<Region> getMonitoredRegions() {
        return monitoredRegions;
    }

    public RangeNotifier getRangeNotifier() {
        return rangeNotifier;
    }

    public RegionMonitorNotifier getMonitorNotifier() {
        return monitorNotifier;
    }

    private void applySettings() {
        // Before a connection this does nothing; attach applies the stored settings later.
        if (service != null) {
            service.applySettings();
        }
    }
}

/*
 * Runs scan cycles on the main looper. startScan clears the cycle's beacons, starts the LE scanner
 * with filters from the manager's layouts, and posts endScan after the scan period. Advertisements
 * arriving meanwhile are parsed, RSSI-averaged and stored by key. endScan stops the scanner, adds
 * any BeaconSource beacons, notifies ranging and monitoring, then posts the next startScan after
 * the between-scan period. applySettings starts, stops or retimes this loop from the manager's
 * state, and insideRegions remembers monitor state between cycles.
 */
package com.evlabex.sdk.beacon.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import com.evlabex.sdk.beacon.Beacon;
import com.evlabex.sdk.beacon.BeaconIdentity;
import com.evlabex.sdk.beacon.BeaconManager;
import com.evlabex.sdk.beacon.RegionMonitorNotifier;
import com.evlabex.sdk.beacon.Region;
import com.evlabex.sdk.beacon.service.scanner.BeaconScanFilters;
import com.evlabex.sdk.beacon.simulator.BeaconSource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Runs scan cycles while its BeaconManager ranges or monitors a region and discovery is on. Each
 * cycle scans for scanPeriod ms, ranges and monitors what it saw, then waits betweenScanPeriod ms.
 */
public class BeaconService extends Service {

    public class LocalBinder extends Binder {
        public BeaconService getService() {
            return BeaconService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    /**
     * The cycle steps are posted here, so startScan, endScan and the notifiers all run on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * It keeps RSSI history across cycles, so an average spans the last period rather than one
     * scan.
     */
    private final ServiceHelper rssiFilter = new ServiceHelper();
    /**
     * beacons of the running cycle by key, a later advertisement replacing an earlier one
     */
    private final Map<String, Beacon> cycleBeacons = new LinkedHashMap<>();
    /**
     * Regions last reported as entered; this only changes when a notifier is told.
     */
    private final Set<Region> insideRegions = new HashSet<>();
    private BeaconManager manager;
    private BluetoothLeScanner scanner;
    /**
     * This is true from the first startScan until stopCycles, whether the service is scanning or
     * waiting.
     */
    private boolean cycling = false;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onAdvertisement(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                onAdvertisement(result);
            }
        }
    };

    private final Runnable startCycle = new Runnable() {
        @Override
        public void run() {
            startScan();
        }
    };

    private final Runnable endCycle = new Runnable() {
        @Override
        public void run() {
            endScan();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Pending steps are removed, so no cycle runs on a destroyed service.
        stopCycles();
        super.onDestroy();
    }

    public void attach(BeaconManager manager) {
        this.manager = manager;
        applySettings();
    }

    /**
     * Starts cycling when scanning is wanted, stops it when not, and otherwise restarts the wait
     * with the current periods.
     */
    public void applySettings() {
        // With no manager attached or nothing to scan for, everything stops; a later call that
        // passes shouldScan starts a fresh cycle.
        if (manager == null || !manager.shouldScan()) {
            stopCycles();
        } else if (!cycling) {
            cycling = true;
            startScan();
        } else if (handler.hasCallbacks(startCycle)) {
            handler.removeCallbacks(startCycle);
            handler.postDelayed(startCycle, manager.getBetweenScanPeriod());
        }
    }

    private void stopCycles() {
        // Both steps are removed, so a stop in mid-scan ends the cycle without calling the
        // notifiers.
        handler.removeCallbacks(startCycle);
        handler.removeCallbacks(endCycle);
        stopScanner();
        cycling = false;
    }

    private void stopScanner() {
        if (scanner != null) {
            scanner.stopScan(scanCallback);
            scanner = null;
        }
    }

    private void startScan() {
        synchronized (cycleBeacons) {
            cycleBeacons.clear();
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter or LE scanner the cycle is still timed, so BeaconSource beacons are
        // delivered even when there is no radio.
        scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner != null) {
            List<BeaconIdentity> identities = manager.getBeaconIdentities();
            BeaconManager.log("start scan, %d ms", manager.getScanPeriod());
            scanner.startScan(new BeaconScanFilters().buildScanFilters(identities),
                    new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                    scanCallback);
        } else {
            BeaconManager.log("no bluetooth LE scanner");
        }
        // This is posted in both branches, so endScan always follows after the scan period.
        handler.postDelayed(endCycle, manager.getScanPeriod());
    }

    private void onAdvertisement(ScanResult result) {
        // The first layout that parses the advertisement wins, and the remaining layouts are not
        // tried.
        for (BeaconIdentity identity : manager.getBeaconIdentities()) {
            Beacon beacon = identity.fromScanRecord(result.getScanRecord(), result.getRssi());
            if (beacon != null) {
                synchronized (cycleBeacons) {
                    // Every advertisement adds a sample, and the averaged value is what
                    // getDistance uses.
                    beacon.setRunningAverageRssi(rssiFilter.average(beacon.getKey(), beacon.getRssi(),
                            SystemClock.elapsedRealtime()));
                    // A later advertisement of the same key replaces the earlier one but keeps its
                    // first-seen position in the map.
                    cycleBeacons.put(beacon.getKey(), beacon);
                }
                return;
            }
        }
    }

    private void endScan() {
        // The scanner stops before the snapshot, so the list is not fed while notifiers run.
        stopScanner();
        List<Beacon> beacons;
        synchronized (cycleBeacons) {
            beacons = new ArrayList<>(cycleBeacons.values());
        }
        BeaconSource source = BeaconManager.getBeaconSource();
        if (source != null) {
            // Source beacons are appended without merging by key or averaging, so a key also heard
            // on the radio appears twice.
            beacons.addAll(source.getBeacons());
        }
        BeaconManager.log("end scan, %d beacons", beacons.size());

        // Each ranged region gets its own filtered list, and the notifier is called even when the
        // list is empty.
        for (Region region : manager.getRangedRegions()) {
            if (manager.getRangeNotifier() != null) {
                manager.getRangeNotifier().didRangeBeaconsInRegion(matching(beacons, region), region);
            }
        }
        for (Region region : manager.getMonitoredRegions()) {
            boolean inside = !matching(beacons, region).isEmpty();
            RegionMonitorNotifier notifier = manager.getMonitorNotifier();
            // An unchanged state sends nothing. With no notifier set, insideRegions is not updated
            // either, so a notifier set later still receives the change.
            if (inside == insideRegions.contains(region) || notifier == null) {
                continue;
            }
            if (inside) {
                insideRegions.add(region);
                notifier.didEnterRegion(region);
            } else {
                insideRegions.remove(region);
                notifier.didExitRegion(region);
            }
            notifier.didDetermineStateForRegion(inside ? RegionMonitorNotifier.INSIDE : RegionMonitorNotifier.OUTSIDE, region);
        }

        // a notifier may have stopped scanning
        if (cycling) {
            // The next scan starts after the between-scan period; in background mode that is the
            // manager's one-minute value.
            handler.postDelayed(startCycle, manager.getBetweenScanPeriod());
        }
    }

    /**
     * The result is a new list, so a notifier may keep or change it without affecting other
     * regions.
     */
    private static List<Beacon> matching(List<Beacon> beacons, Region region) {
        List<Beacon> result = new ArrayList<>();
        for (Beacon beacon : beacons) {
            if (region.matches(beacon)) {
                result.add(beacon);
            }
        }
        return result;
    }
}

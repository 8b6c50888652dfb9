/*
 * Monitoring callbacks, sent by BeaconService only on a change of state, and then always followed
 * by didDetermineStateForRegion.
 */
package com.evlabex.sdk.beacon;

/**
 * Called when a monitored region's beacons come into or go out of sight.
 */
public interface RegionMonitorNotifier {
    int INSIDE = 1;
    int OUTSIDE = 0;

    void didEnterRegion(Region region);

    void didExitRegion(Region region);

    /**
     * @param state INSIDE or OUTSIDE
     */
    void didDetermineStateForRegion(int state, Region region);
}

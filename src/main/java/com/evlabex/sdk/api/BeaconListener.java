package com.evlabex.sdk.api;

import com.evlabex.sdk.model.SimpleBeacon;

import java.util.List;

/**
 * Called after each ranging round with the in-range beacons, nearest first. The list may be empty.
 */
public interface BeaconListener {
    /**
     * when beacon information is updated
     * @param beacons SimpleBeacon objects
     */
    void onRefresh(List<SimpleBeacon> beacons);
}

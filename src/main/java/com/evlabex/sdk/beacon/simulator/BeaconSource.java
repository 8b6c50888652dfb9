/*
 * Contract for any class that supplies the current list of Beacon objects on request.
 */
package com.evlabex.sdk.beacon.simulator;

import com.evlabex.sdk.beacon.Beacon;

import java.util.List;

public interface BeaconSource {
    List<Beacon> getBeacons();
}

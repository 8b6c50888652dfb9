/*
 * RangeNotifier is called on every cycle, even when the collection of beacons is empty.
 */
package com.evlabex.sdk.beacon;

import java.util.Collection;

/**
 * Called after every scan cycle for each ranged region, with the beacons that match it.
 */
public interface RangeNotifier {
    void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region);
}

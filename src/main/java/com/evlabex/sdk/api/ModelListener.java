package com.evlabex.sdk.api;

import java.util.TreeMap;

/**
 * Called only while at least one listener is registered. Keys are model ids in ascending order.
 */
public interface ModelListener {
    /**
     * show beacon models that are in detect range when beacons info updated.
     *
     * @param beacons
     *     <uid: model_id,
     *      distance: the distance between beacon and mobile device>
     */
    void onRefresh(TreeMap<Long, Integer> beacons);
}

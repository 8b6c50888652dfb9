package com.evlabex.sdk.api;

import com.evlabex.sdk.model.Nearable;
import com.evlabex.sdk.model.Pin;
import com.evlabex.sdk.util.ProtocolHelper;

import java.util.List;

/**
 * the atomic API for fetch information related to beacon
 * and talk to backend for selected information.
 */
public class ProtocolAPI {

    public interface NearableCallback {
        void onResult(Nearable nearable);
    }

    public interface PinsCallback {
        void onResult(List<Pin> pins);
    }

    /**
     * Every call delegates to static ProtocolHelper methods, so this class holds no state of its
     * own.
     */
    public void loadNearable(String brandId, NearableCallback callback) {
        ProtocolHelper.fetchNearable(brandId, callback);
    }

    /**
     * check nearable related by beacon
     */
    public void loadNearablePins(String nearableId, PinsCallback callback) {
        ProtocolHelper.fetchPins(nearableId, callback);
    }

    public void loadBoothOfEvent(long eventId) {
        ProtocolHelper.loadBoothsOfEvent(eventId);
    }

    /**
     * BeaconAPI treats a negative result as no model for the uid.
     */
    public long getModelId(String uid) {
        return ProtocolHelper.getModelId(uid);
    }
}

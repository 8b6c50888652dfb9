/*
 * Is the callback and binding surface that BeaconManager needs from an app component. The manager
 * calls bindService and unbindService on it, and calls onBeaconServiceConnect once the service is
 * attached.
 */
package com.evlabex.sdk.beacon;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

/**
 * A user of the scanning service, bound to it through {@link BeaconManager#bind(BeaconConsumer)}.
 */
public interface BeaconConsumer {
    /**
     * the service is connected: ranging and monitoring may start
     */
    void onBeaconServiceConnect();

    Context getApplicationContext();

    void unbindService(ServiceConnection connection);

    boolean bindService(Intent intent, ServiceConnection connection, int flags);
}

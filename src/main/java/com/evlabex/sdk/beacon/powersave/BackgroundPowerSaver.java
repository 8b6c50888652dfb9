/*
 * Tracks how many activities are resumed, through lifecycle callbacks registered on the
 * application, and switches the shared BeaconManager between foreground and background. In
 * background mode the manager reports a one-minute wait between cycles. Each switch goes through
 * applySettings, so a running service picks it up at once.
 */
package com.evlabex.sdk.beacon.powersave;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.evlabex.sdk.beacon.BeaconManager;

/**
 * Slows scanning down while the app has no resumed activity. It starts in the foreground.
 */
public class BackgroundPowerSaver implements Application.ActivityLifecycleCallbacks {
    private final BeaconManager beaconManager;
    /**
     * This counts resumes minus pauses, never below zero.
     */
    private int resumedActivities = 0;

    public BackgroundPowerSaver(Context context) {
        beaconManager = BeaconManager.getInstance(context);
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Any resume restores the foreground, even if background mode was never set.
        resumedActivities++;
        beaconManager.setBackgroundMode(false);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        resumedActivities--;
        // This clamps at zero, so a pause of an activity resumed before registration cannot push
        // the count negative and delay the next background switch.
        if (resumedActivities <= 0) {
            resumedActivities = 0;
            beaconManager.setBackgroundMode(true);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}

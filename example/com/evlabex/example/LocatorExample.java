/*
 * Locates a target with BeaconLocator under Robolectric, with BeaconHost standing in for the
 * device. First the scanning service's binder is handed over. Then three advertisements are queued
 * on the shadow scanner, and only then is the locator built and pointed at the map server named by
 * STUB_MAP_SERVER. Availability and target updates arrive through callbacks, so the test waits for
 * each with idleUntil. Scan cycles run only when advance moves the main looper's clock.
 */
package com.evlabex.example;

import static com.evlabex.BeaconHost.advance;
import static com.evlabex.BeaconHost.advertise;
import static com.evlabex.BeaconHost.idleUntil;

import android.app.Application;

import com.evlabex.BeaconHost;
import com.evlabex.loc.beacon.api.BeaconLocator;
import com.evlabex.loc.beacon.model.TargetStatus;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Locates a target on the stub map server's map 101 from three beacon advertisements. Robolectric
 * is the host app here; BeaconHost does the host's part (the engine's binder, the radio, time).
 * Run: stubs/with-stubs mvn -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class LocatorExample {

    @Test
    public void locate() {
        Application app = RuntimeEnvironment.getApplication();
        // Registers the service's binder with Robolectric so that a later bindService for
        // BeaconService gets it; without this step no scanning service would connect.
        BeaconHost.bindEngine();
        // beacons of map 101 in stubs/data.json, heard as from (200, 200): 7.1 m from the first
        // two, 3.2 m from the third
        advertise("e2c56db5-dffb-48d2-b060-d0f5a71096e0", 1, 1, -59, -76);
        advertise("e2c56db5-dffb-48d2-b060-d0f5a71096e0", 1, 2, -59, -76);
        advertise("e2c56db5-dffb-48d2-b060-d0f5a71096e0", 1, 3, -59, -69);

        BeaconLocator locator = new BeaconLocator(app);
        locator.setMapServer(System.getenv("STUB_MAP_SERVER"));

        List<Boolean> available = new ArrayList<>();
        // The answer arrives through a callback rather than a return value, so the list stays
        // empty until the looper runs it.
        BeaconLocator.checkAvailable(101, available::add);
        idleUntil(() -> !available.isEmpty());
        System.out.println("checkAvailable(101): " + available);

        List<TargetStatus> updates = new ArrayList<>();
        locator.registerListener(status -> {
            updates.add(status);
            System.out.println("target: " + describe(status));
        });
        locator.start();
        // Each round moves the clock by one cycle and then waits until exactly that many updates
        // have come in, so round 3 expects three updates in all.
        for (int round = 1; round <= 3; round++) {
            advance(2000);  // one scan cycle
            // A copy is needed because the lambda can only capture an effectively final variable,
            // and round changes on each pass.
            int expected = round;
            idleUntil(() -> updates.size() == expected);
        }
        // This asks the locator directly, after the listener has already reported its updates.
        System.out.println("requestTargetStatus(): " + describe(locator.requestTargetStatus()));
        locator.stop();
        locator.destroy();
    }

    /**
     * A null status prints as "none", so the last call prints even when no target was located.
     */
    private static String describe(TargetStatus status) {
        return status == null ? "none"
                : String.format("map %d at (%.1f, %.1f)", status.getMapId(), status.getPosition().x, status.getPosition().y);
    }
}

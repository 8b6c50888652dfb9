package com.evlabex.loc.beacon.api;

import static com.evlabex.BeaconHost.idleUntil;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Against the map server stub that stubs/with-stubs starts.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconLocatorTest {

    @Test
    public void checkAvailableTellsWhetherAMapHasBeaconPois() {
        BeaconLocator locator = new BeaconLocator(RuntimeEnvironment.getApplication());
        locator.setMapServer(System.getenv("STUB_MAP_SERVER"));
        List<Boolean> results = new ArrayList<>();
        BeaconLocator.checkAvailable(101, results::add);
        idleUntil(() -> results.size() == 1);
        BeaconLocator.checkAvailable(103, results::add);
        idleUntil(() -> results.size() == 2);
        assertEquals(Arrays.asList(true, false), results);
        locator.destroy();
    }
}

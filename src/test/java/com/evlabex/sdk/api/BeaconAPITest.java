/*
 * Runs BeaconAPI over simulated BLE advertisements and a replaceable beacon source, recording each
 * list the beacon listener receives as one round. The numbers follow distance = 10^((txPower -
 * rssi) / 20) metres, so with tx -59 an rssi of -71 is 3.98 m and -85 is 19.95 m. Tests advertise
 * before starting the API, then advance the clock by whole scan cycles and inspect the latest
 * round.
 */
package com.evlabex.sdk.api;

import static com.evlabex.BeaconHost.advance;
import static com.evlabex.BeaconHost.advertise;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;

import com.evlabex.BeaconHost;
import com.evlabex.sdk.beacon.Beacon;
import com.evlabex.sdk.beacon.BeaconManager;
import com.evlabex.sdk.beacon.Identifier;
import com.evlabex.sdk.model.SimpleBeacon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BeaconAPITest {
    private static final String KNOWN = "e2c56db5-dffb-48d2-b060-d0f5ccddeeff";
    private static final String OTHER = "11111111-2222-3333-4444-555566667777";

    /**
     * One entry per listener call, each a copy so later changes to the API's list don't alter
     * recorded rounds.
     */
    private final List<List<SimpleBeacon>> rounds = new ArrayList<>();
    private BeaconAPI api;

    @Before
    public void setUp() {
        BeaconHost.bindEngine();
    }

    @After
    public void tearDown() {
        // The static beacon source is cleared so no test leaves it set for the next.
        BeaconManager.setBeaconSource(null);
        api.destroy();
    }

    private void start(String uuid) {
        // A null uuid ranges all beacons; a valid uuid restricts ranging to that uuid.
        api = new BeaconAPI(RuntimeEnvironment.getApplication(), "app", uuid);
        api.addBeaconListener(beacons -> rounds.add(new ArrayList<>(beacons)));
    }

    private List<SimpleBeacon> lastRound() {
        return rounds.get(rounds.size() - 1);
    }

    @Test
    public void listenerGetsInRangeBeaconsNearestFirstWithNormalisedUuids() {
        advertise(OTHER, 1, 2, -59, -71);  // about 4 m
        advertise(KNOWN, 3, 4, -59, -59);  // 1 m
        advertise(OTHER, 5, 6, -59, -85);  // about 20 m, beyond the detect range
        start(null);
        // 3 s covers one scan cycle and its listener call.
        advance(3000);

        List<SimpleBeacon> beacons = lastRound();
        // The -85 beacon at 19.95 m is dropped, and the known beacon at 1 m sorts before the one
        // at 3.98 m although it was advertised second.
        assertEquals(2, beacons.size());
        // The known uuid is reported under a different upper-case uuid, while OTHER is only
        // upper-cased; battery reads 0 for it and 100 for OTHER.
        assertEquals("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0_3_4", beacons.get(0).getId());
        assertEquals(0, beacons.get(0).getBattery());
        assertEquals(1.0, beacons.get(0).getDistanceF(), 0.01);
        assertEquals(OTHER.toUpperCase() + "_1_2", beacons.get(1).getId());
        assertEquals(100, beacons.get(1).getBattery());
        assertEquals(3.98, beacons.get(1).getDistanceF(), 0.01);
    }

    @Test
    public void modelListenerGetsMinorAsModelIdWithTheNearestBeaconsDistance() {
        advertise(OTHER, 1, 77, -59, -65);
        advertise(OTHER, 2, 77, -59, -71);
        start(null);
        List<TreeMap<Long, Integer>> models = new ArrayList<>();
        api.addModelListener(models::add);
        advance(3000);

        TreeMap<Long, Integer> expected = new TreeMap<>();
        // Both beacons share minor 77, which becomes one key; the nearest, at -65 dBm, is 10^0.3 =
        // 1.995 m, recorded as 2.
        expected.put(77L, 2);
        assertEquals(Arrays.asList(expected), models);
    }

    @Test
    public void noScanRunsWhileDiscoveryIsDisabled() {
        advertise(OTHER, 1, 2, -59, -59);
        start(null);
        api.enableDiscovery(false);
        advance(10000);
        assertTrue(rounds.isEmpty());
        // Besides no rounds, the shadow adapter shows no BLE scan is active.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());

        api.enableDiscovery(true);
        advance(3000);
        assertEquals(1, rounds.size());
        assertEquals(1, lastRound().size());
    }

    @Test
    public void beaconSourceBeaconsAreRanged() {
        BeaconManager.setBeaconSource(() -> Arrays.asList(new Beacon(Identifier.parse(OTHER),
                new Identifier(new byte[]{0, 9}), new Identifier(new byte[]{1, 0}), -59, -59)));
        start(null);
        advance(3000);
        // Minor bytes {1, 0} read big-endian as 256, major bytes {0, 9} as 9.
        assertEquals(OTHER.toUpperCase() + "_9_256", lastRound().get(0).getId());
    }

    @Test
    public void frameWithAnotherTypeCodeGivesNoBeacon() {
        advertise(0x16, OTHER, 1, 2, -59, -59);
        start(null);
        advance(3000);
        // A frame with type code 0x16 isn't parsed as a beacon, yet the listener is still called
        // once with an empty list.
        assertEquals(1, rounds.size());
        assertTrue(lastRound().isEmpty());
    }

    @Test
    public void givenUuidRangesOnlyItsBeacons() {
        advertise(KNOWN, 1, 2, -59, -59);
        advertise(OTHER, 3, 4, -59, -59);
        start(OTHER);
        advance(3000);
        assertEquals(1, lastRound().size());
        assertEquals(OTHER.toUpperCase() + "_3_4", lastRound().get(0).getId());
    }

    @Test
    public void badUuidRangesEveryBeacon() {
        advertise(KNOWN, 1, 2, -59, -59);
        advertise(OTHER, 3, 4, -59, -59);
        start("not-a-uuid");
        advance(3000);
        // An unparsable uuid falls back to ranging all beacons, so both appear.
        assertEquals(2, lastRound().size());
    }

    @Test
    public void distanceFollowsRssiAveragedOverThePeriod() {
        advertise(OTHER, 1, 2, -59, -59);
        advertise(OTHER, 1, 2, -59, -71);  // the same beacon, heard twice in a cycle
        start(null);
        advance(3000);
        // (-59 + -71) / 2 = -65, giving 10^(6/20) = 1.995 m.
        assertEquals(1.995, lastRound().get(0).getDistanceF(), 0.01);  // mean -65

        advertise(OTHER, 1, 2, -59, -83);
        advance(9000);  // the first cycle's samples are older than the 4 s period
        assertEquals(2, rounds.size());
        // -59, -71 and -83 average -71; if the first cycle's two samples were still counted, the
        // mean would be -68.6 and the distance 3.02 m instead.
        assertEquals(3.98, lastRound().get(0).getDistanceF(), 0.01);  // mean -71
    }

    @Test
    public void scansWaitAMinuteWhileNoActivityIsResumed() {
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        start(null);
        advance(3000);
        assertEquals(1, rounds.size());

        activity.pause();
        advance(50000);
        // With no activity resumed, 50 s pass without another round.
        assertEquals(1, rounds.size());

        activity.resume();
        // After the resume, a round arrives within 9 s.
        advance(9000);
        assertEquals(2, rounds.size());
    }
}

/*
 * Drives BeaconLocator through scan cycles against a map server stub, with the beacons in range
 * supplied by a list that each test rewrites through see() before calling round(). Every
 * TargetStatus the locator emits is collected in updates. A test checks how many updates one cycle
 * produced and, through assertLast, the map and position of the newest. Positions are in map
 * units, and expected values are traced from the beacon spots and the rssi-to-distance figures
 * given on beacon().
 */
package com.evlabex.loc.beacon.api;

import static com.evlabex.BeaconHost.advance;
import static com.evlabex.BeaconHost.idleUntil;
import static com.evlabex.BeaconHost.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.PointF;

import com.evlabex.BeaconHost;
import com.evlabex.loc.beacon.model.TargetStatus;
import com.evlabex.loc.beacon.util.Trilateration;
import com.evlabex.sdk.beacon.Beacon;
import com.evlabex.sdk.beacon.BeaconManager;
import com.evlabex.sdk.beacon.Identifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Against the map server stub that stubs/with-stubs starts, whose map 101 is 1000 wide for 50 m,
 * so one metre is 20 map units. Beacons come from a BeaconSource whose list a test changes.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconLocatorTest {
    private static final String HALL = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";
    private static final String ANNEX = "FDA50693-A4E2-4FB1-AFCF-C6EB07647825";

    /**
     * Read by the beacon source on every scan; the source hands out a copy, so see() can clear and
     * refill it without changing a list the locator already holds.
     */
    private final List<Beacon> inRange = new ArrayList<>();
    private final List<TargetStatus> updates = new ArrayList<>();
    /**
     * Kept in a field so the same listener instance can be unregistered later.
     */
    private final BeaconLocator.TargetListener listener = updates::add;
    private BeaconLocator locator;

    @Before
    public void setUp() {
        BeaconHost.bindEngine();
        // The source is installed before the locator is built and started, and the listener is
        // registered before start, so the first cycle already sees the test's beacons and its
        // update is recorded.
        BeaconManager.setBeaconSource(() -> new ArrayList<>(inRange));
        locator = new BeaconLocator(RuntimeEnvironment.getApplication());
        locator.setMapServer(System.getenv("STUB_MAP_SERVER"));
        locator.registerListener(listener);
        locator.start();
    }

    @After
    public void tearDown() {
        locator.destroy();
        // The beacon source is static state, so it is cleared for the next test.
        BeaconManager.setBeaconSource(null);
    }

    /**
     * tx power -59 dBm at one metre: rssi -59 is 1 m, -69 is 3.16 m, -76 is 7.08 m
     */
    private static Beacon beacon(String uuid, int major, int minor, int rssi) {
        // Major and minor are two big-endian bytes with a zero high byte, so only values 0 to 255
        // are encoded as given; -59 is the one-metre tx power the distances assume.
        return new Beacon(Identifier.parse(uuid), new Identifier(new byte[]{0, (byte) major}),
                new Identifier(new byte[]{0, (byte) minor}), -59, rssi);
    }

    private void see(Beacon... beacons) {
        inRange.clear();
        inRange.addAll(Arrays.asList(beacons));
    }

    /**
     * One scan cycle, and the map server's answers to it.
     */
    private void round(int expectedUpdates) {
        advance(2000);
        // When more updates are expected the test waits for them; otherwise there is nothing to
        // wait for, so pending work is settled and the count then shows no extra update arrived.
        if (expectedUpdates > updates.size()) {
            idleUntil(() -> updates.size() == expectedUpdates);
        } else {
            settle();
        }
        assertEquals(expectedUpdates, updates.size());
    }

    private void assertLast(long mapId, float x, float y) {
        TargetStatus status = updates.get(updates.size() - 1);
        assertEquals(mapId, status.getMapId());
        assertEquals(x, status.getPosition().x, 0.01f);
        assertEquals(y, status.getPosition().y, 0.01f);
    }

    @Test
    public void checkAvailableTellsWhetherAMapHasBeaconPois() {
        List<Boolean> results = new ArrayList<>();
        BeaconLocator.checkAvailable(101, results::add);
        idleUntil(() -> results.size() == 1);
        BeaconLocator.checkAvailable(103, results::add);
        idleUntil(() -> results.size() == 2);
        assertEquals(Arrays.asList(true, false), results);
    }

    @Test
    public void oneTwoAndThreeBeaconsGiveTheTrilateratedPosition() {
        // beacon 1_3 stands at (200, 260), 1_1 at (100, 100) and 1_2 at (300, 100)
        see(beacon(HALL, 1, 3, -59));
        round(1);
        assertLast(101, 200, 260);

        // 20 units from 1_3 toward 1_1
        see(beacon(HALL, 1, 3, -59), beacon(HALL, 1, 1, -76));
        // 1_3 at -59 is 1 m, or 20 units; 1_1 lies (-100, -160) away, length 188.68, so the point
        // is (200, 260) + 20 × (-0.530, -0.848) = (189.40, 243.04).
        round(2);
        assertLast(101, 189.40f, 243.04f);

        see(beacon(HALL, 1, 1, -76), beacon(HALL, 1, 2, -76), beacon(HALL, 1, 3, -69));
        round(3);
        Map<PointF, Float> used = locator.getTriBeacons();
        assertEquals(3, used.size());
        // -76 dBm is 7.08 m, times 20 units per metre gives 141.59; -69 dBm gives 3.16 m, or 63.25
        // units.
        assertEquals(141.59f, used.get(new PointF(100, 100)), 0.01f);
        assertEquals(141.59f, used.get(new PointF(300, 100)), 0.01f);
        assertEquals(63.25f, used.get(new PointF(200, 260)), 0.01f);
        PointF expected = Trilateration.trilaterate(used);
        assertLast(101, expected.x, expected.y);
        // x is 200 by symmetry, since both outer beacons are equally far; y is checked loosely
        // around 198.
        assertEquals(200, expected.x, 0.5f);
        assertEquals(198, expected.y, 2.5f);
        // requestTargetStatus returns the same position the last update carried.
        assertEquals(expected, locator.requestTargetStatus().getPosition());
    }

    @Test
    public void mapSwitchesOnlyOnTheThirdResultInARow() {
        see(beacon(HALL, 1, 1, -59));
        round(1);
        assertLast(101, 100, 100);

        see(beacon(ANNEX, 2, 1, -59));
        // Map 102 results in the first two cycles produce no update, so the count stays at 1.
        round(1);
        round(1);
        // The third consecutive map 102 result switches maps and emits an update.
        round(2);
        assertLast(102, 250, 250);
    }

    @Test
    public void positionFarOutsideTheMapIsDroppedAndJustOutsideIsClamped() {
        // map 104 is 400 x 300; beacon 4_2 stands at (-120, 150), 4_1 at (-20, 150)
        see(beacon(ANNEX, 4, 2, -59));
        // 4_2 at (-120, 150) lies 120 units left of the map, so no update is emitted and no status
        // is held.
        round(0);
        assertNull(locator.requestTargetStatus());

        see(beacon(ANNEX, 4, 1, -59));
        round(1);
        // (-20, 150) is only 20 units outside, so it is clamped to the left edge, x = 0.
        assertLast(104, 0, 150);
    }

    @Test
    public void oneJumpOfMoreThan80UnitsIsIgnored() {
        see(beacon(HALL, 1, 1, -59));
        round(1);
        see(beacon(HALL, 1, 2, -59));  // 200 units away
        // A single 200-unit jump from (100, 100) is not reported.
        round(1);
        // The same position on the next cycle is accepted.
        round(2);
        assertLast(101, 300, 100);
    }

    @Test
    public void unregisteredListenerGetsNoUpdates() {
        see(beacon(HALL, 1, 1, -59));
        round(1);
        locator.unRegisterListener(listener);
        see(beacon(HALL, 1, 1, -59), beacon(HALL, 1, 2, -76));
        round(1);
        // The count stays at 1, yet the locator still computes the position: 20 units from 1_1
        // toward 1_2, which is 141.59 units off, gives (120, 100).
        assertEquals(new PointF(120, 100), locator.requestTargetStatus().getPosition());
    }
}

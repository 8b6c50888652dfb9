/*
 * Exercises the static PositionAPI calls against stub map, locate, push and beacon servers named
 * by environment variables, each answering through a callback that appends to a list the test
 * waits on. Tag status and area lookups are asynchronous and may answer out of order, so tests
 * wait for a result count and avoid depending on which answer came first. The beacon report test
 * instead reads the lines the beacon stub writes to its reports file.
 */
package com.evlabex.loc.uradiosys.api;

import static com.evlabex.BeaconHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evlabex.loc.uradiosys.model.AreaInfo;
import com.evlabex.loc.uradiosys.model.TagStatus;
import com.evlabex.loc.uradiosys.util.ResultParser;
import com.evlabex.sdk.model.SimpleBeacon;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Against the stubs that stubs/with-stubs starts.
 */
@RunWith(RobolectricTestRunner.class)
public class PositionAPITest {

    @Before
    public void setUp() {
        // Server addresses are static, so every test resets them, undoing the beacon test's
        // temporary change.
        PositionAPI.setMapServer(System.getenv("STUB_MAP_SERVER"));
        PositionAPI.setLocateServer(System.getenv("STUB_LOCATE_SERVERS"));
        PositionAPI.setPushServer(System.getenv("STUB_PUSH_SERVER"));
        PositionAPI.setBeaconServer(System.getenv("STUB_BEACON_SERVER"));
    }

    @Test
    public void everyLocateServerAnswersWithTheMapServersMapId() {
        List<TagStatus> results = new ArrayList<>();
        PositionAPI.getTagStatus("aa:bb:cc:dd:ee:01", results::add);
        // getTagStatus calls back once per configured locate server, here two.
        idleUntil(() -> results.size() == 2);

        assertEquals(2, results.size());
        for (TagStatus status : results) {
            // Each locate server supplies uMapId 7, while mapId 101 comes from the map server.
            assertEquals(7, status.getUMapId());
            assertEquals(101, status.getMapId());
            assertEquals(120.5f, status.getX(), 0.001f);
            assertEquals(80f, status.getY(), 0.001f);
            assertTrue(status.isEnterInfoArea());
        }
    }

    @Test
    public void unknownMacGivesNullFromEveryLocateServer() {
        List<TagStatus> results = new ArrayList<>();
        PositionAPI.getTagStatus("00:00:00:00:00:00", results::add);
        idleUntil(() -> results.size() == 2);
        // An unknown tag still produces one callback per server, each with null.
        assertEquals(Arrays.asList(null, null), results);
    }

    @Test
    public void areaInfoIsTheContentOfTheAreaHoldingTheTag() {
        TagStatus status = new TagStatus();
        status.setUMapId(7);
        status.setX(120.5f);
        status.setY(80f);
        List<AreaInfo> results = new ArrayList<>();
        // The second request is made after setX(20), so the test relies on getAreaInfo taking the
        // coordinates when it is called.
        PositionAPI.getAreaInfo(status, results::add);
        status.setX(20f);
        PositionAPI.getAreaInfo(status, results::add);
        idleUntil(() -> results.size() == 2);

        // Answers may arrive in either order; one of the two positions lies in hall A and the
        // other in no area, which is answered with null.
        AreaInfo info = results.get(0) != null ? results.get(0) : results.get(1);
        assertEquals("Welcome to hall A", info.getMessage());
        assertEquals("https://content.example/hall-a", info.getLink());
        assertEquals("https://content.example/hall-a.png", info.getImage());
        assertTrue(results.contains(null));

        // Hall B has no image: the same content twice is still equal.
        status.setUMapId(8);
        // Map 8 at (20, 20): two identical lookups must give equal objects although image is null,
        // so equality has to handle a null field.
        status.setY(20f);
        List<AreaInfo> hallB = new ArrayList<>();
        PositionAPI.getAreaInfo(status, hallB::add);
        PositionAPI.getAreaInfo(status, hallB::add);
        idleUntil(() -> hallB.size() == 2);
        assertNull(hallB.get(0).getImage());
        assertEquals(hallB.get(0), hallB.get(1));

        // parseAreaInfo accepts null input and returns null.
        assertNull(ResultParser.parseAreaInfo(null));
    }

    @Test
    public void beaconServerReceivesTheReportedBeacons() throws Exception {
        // A failed report to a host that does not resolve leaves the local port free for the next.
        String port = System.getenv("STUB_BEACON_SERVER").split(":")[1];
        PositionAPI.setBeaconServer("no-such-host.invalid:" + port);
        PositionAPI.reportBeacon(RuntimeEnvironment.getApplication(), "hw-lost", 0f, new ArrayList<>());
        PositionAPI.setBeaconServer(System.getenv("STUB_BEACON_SERVER"));

        // A unique id picks this run's lines out of a reports file that may hold earlier ones.
        String hwId = "hw-" + System.nanoTime();
        PositionAPI.reportBeacon(RuntimeEnvironment.getApplication(), hwId, 359.7f,
                Arrays.asList(new SimpleBeacon("fda50693-a4e2-4fb1-afcf-c6eb07647825", 2, 1, 1.5, -59, -63, 85)));

        List<JSONObject> reports = new ArrayList<>();
        // The condition rereads the whole file on each poll and succeeds once a matching line has
        // been found.
        idleUntil(() -> {
            try {
                for (String line : Files.readAllLines(Paths.get(System.getenv("STUB_BEACON_REPORTS")), StandardCharsets.UTF_8)) {
                    if (line.contains(hwId)) {
                        reports.add(new JSONObject(line));
                    }
                }
            } catch (Exception e) {
                // A read or parse error fails the test at once instead of being polled again.
                throw new AssertionError(e);
            }
            return !reports.isEmpty();
        });

        JSONObject report = reports.get(0);
        // 359.7 must arrive as 359, so the fraction is dropped rather than rounded.
        assertEquals(359, report.getInt("Degree"));
        JSONArray beacons = report.getJSONArray("IBeacon");
        assertEquals(1, beacons.length());
        // The lower-case uuid given to SimpleBeacon is reported upper-cased.
        assertEquals("FDA50693-A4E2-4FB1-AFCF-C6EB07647825", beacons.getJSONObject(0).getString("UUID"));
        assertEquals(2, beacons.getJSONObject(0).getInt("Major"));
        assertEquals(1, beacons.getJSONObject(0).getInt("Minor"));
        assertEquals(-63, beacons.getJSONObject(0).getInt("Rssi"));
        assertEquals(1, beacons.getJSONObject(0).getInt("Battery"));
    }
}

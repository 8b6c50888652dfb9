/*
 * Checks ProtocolAPI's content lookups against a content API stub: a beacon uuid resolves to a
 * nearable, a nearable id to its pins, and an event's booths to model ids for beacon ids. Results
 * arrive asynchronously, either through callbacks appended to lists or, for booths, through state
 * the test polls with getModelId.
 */
package com.evlabex.sdk.api;

import static com.evlabex.BeaconHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evlabex.sdk.model.Nearable;
import com.evlabex.sdk.model.Pin;
import com.evlabex.sdk.util.ProtocolHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Against the content API stub that stubs/with-stubs starts.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtocolAPITest {
    private static final String GALLERY_UUID = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";

    private final ProtocolAPI api = new ProtocolAPI();

    @Before
    public void setUp() {
        // The server address is static, so each test sets it before making requests.
        ProtocolHelper.setServer(System.getenv("STUB_CONTENT_API"));
    }

    @Test
    public void loadNearableGivesTheNearableOfTheBeaconsSpot() {
        List<Nearable> results = new ArrayList<>();
        api.loadNearable(GALLERY_UUID, results::add);
        idleUntil(() -> results.size() == 1);

        Nearable nearable = results.get(0);
        assertEquals(31, nearable.id);
        assertEquals("Gallery", nearable.name);
        assertEquals("https://content.example/gallery", nearable.webpage);
        assertEquals("Paintings of the north wing", nearable.description);
        assertEquals("https://content.example/gallery-cover.png", nearable.coverUrl);
        assertEquals("https://content.example/gallery.mp3", nearable.audio);

        api.loadNearable("00000000-0000-0000-0000-000000000000", results::add);
        // The second lookup must still call back, with null, so the wait counts callbacks rather
        // than non-null results.
        idleUntil(() -> results.size() == 2);
        assertNull(results.get(1));
    }

    @Test
    public void loadNearablePinsGivesItsPins() {
        List<List<Pin>> results = new ArrayList<>();
        // Pins are requested by the nearable id as a string; 31 matches the nearable loaded in the
        // test above.
        api.loadNearablePins("31", results::add);
        idleUntil(() -> results.size() == 1);

        List<Pin> pins = results.get(0);
        // Pins come back in the stub's order, 311 then 312.
        assertEquals(2, pins.size());
        assertEquals(311, pins.get(0).id);
        assertEquals("Harbour at dawn", pins.get(0).description);
        assertEquals("https://content.example/pin-311.png", pins.get(0).url);
        assertEquals(312, pins.get(1).id);
    }

    @Test
    public void boothsOfAnEventBecomeModelIdsAndOtherBeaconsKeepTheirMinor() {
        String listed = GALLERY_UUID + "_1_1";
        // loadBoothOfEvent takes no callback, so the test polls getModelId until the booth mapping
        // is loaded.
        api.loadBoothOfEvent(5);
        idleUntil(() -> api.getModelId(listed) == 900);

        assertEquals(900, api.getModelId(listed));
        // Ids are uuid_major_minor; a beacon not among the event's booths falls back to its minor,
        // here 2.
        assertEquals(2, api.getModelId("FDA50693-A4E2-4FB1-AFCF-C6EB07647825_2_2"));
        // The event's first spot has no booth; its beacon keeps its minor too.
        assertEquals(1, api.getModelId("B9407F30-F5F8-466E-AFF9-25556B57FE6D_3_1"));
    }
}

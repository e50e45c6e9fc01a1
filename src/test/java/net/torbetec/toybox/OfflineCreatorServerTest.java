package net.torbetec.toybox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.torbetec.standin.StandInServers;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Content and creator feeds against their stand-ins (dl.content.example, dl.offline-server.example). */
@RunWith(RobolectricTestRunner.class)
public class OfflineCreatorServerTest {
    private static final String CREATOR = "dl.offline-server.example", CONTENT = "dl.content.example";
    private StandInServers servers;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void start() throws Exception { servers = StandInServers.start(); }

    @After public void stop() { servers.stop(); }

    @Test public void creatorFeedRevalidatesByETagAndAForeignPackLeavesTheOriginalContent() throws Exception {
        byte[] feed = OfflineEventsServerTest.envelope("forge-creator", new JSONObject().put("schema", 1).put("serial", 3).put("minAndroid", "1.0.0")
                .put("characters", new JSONArray()).put("titles", new JSONArray()).put("equipment", new JSONArray())
                .put("scouts", new JSONArray()).put("events", new JSONArray()).put("items", new JSONArray()));
        servers.files.put(CREATOR, "/creator.json", feed);
        OfflineCreatorIO io = new OfflineCreatorIO(new File(app.getFilesDir(), "forge-creator/cache"), 10_000);

        // The transport: 200 with its ETag, 304 for that ETag, a reply over the cap refused.
        OfflineCreatorStore.Reply first = io.get("https://" + CREATOR + "/creator.json", "", 512 * 1024);
        assertEquals(200, first.status);
        assertArrayEquals(feed, first.bytes);
        OfflineCreatorStore.Reply again = io.get("https://" + CREATOR + "/creator.json", first.etag, 512 * 1024);
        assertEquals(304, again.status);
        assertNull(again.bytes);
        try {
            io.get("https://" + CREATOR + "/creator.json", "", feed.length - 1);
            fail("a reply over the cap must be refused");
        } catch (Exception oversized) {
            assertEquals("Creator response limit", oversized.getMessage());
        }

        // The store as OfflineCreatorAndroid builds it, with the code's key: the pack is refused and
        // the launch goes on with no creator pack.
        Map<String, byte[]> trust = new HashMap<>();
        JSONObject keys = OfflineLiveEvents.publicKeys();
        for (Iterator<String> id = keys.keys(); id.hasNext(); ) {
            String name = id.next();
            trust.put(name, OfflineLiveEvents.decode(keys.getString(name), 32));
        }
        List<String> notes = new ArrayList<>();
        OfflineCreatorStore store = new OfflineCreatorStore(io, payload -> payload, new OfflineEventsSignature(),
                trust, io, notes::add, false, OfflineBackend.appVersion(app));
        final Object[] prepared = {"not called"};
        assertFalse(store.appOpen((pack, retired) -> prepared[0] = pack));
        assertNull(prepared[0]);
        assertEquals(4, servers.files.requests(CREATOR, "/creator.json"));
        assertTrue(notes.toString(), notes.get(0).startsWith("Creator: update unavailable; using verified cached content"));
        assertEquals(0, store.recordCount());
    }

    @Test public void contentFeedAbsentOrForeignKeepsThePackagedContent() throws Exception {
        OfflineContentAndroid.prepare(app);
        // No content published: nothing changes.
        assertFalse(OfflineContentRuntime.refresh(true));
        assertEquals(1, servers.files.requests(CONTENT, "/content.json"));
        // A feed signed by another key is fetched and refused.
        servers.files.put(CONTENT, "/content.json", OfflineEventsServerTest.envelope("forge-content", new JSONObject().put("schema", 1)
                .put("serial", 4).put("minApp", new JSONObject().put("android", "1.0.0").put("ios", "1.0.0"))
                .put("patches", new JSONArray()).put("issuedAt", "2026-12-01T00:00:00Z")));
        assertFalse(OfflineContentRuntime.refresh(true));
        assertEquals(2, servers.files.requests(CONTENT, "/content.json"));
        assertFalse(OfflineContentRuntime.updateReady());
        // Unforced checks wait out the interval.
        assertFalse(OfflineContentRuntime.refresh(false));
        assertEquals(2, servers.files.requests(CONTENT, "/content.json"));
    }
}

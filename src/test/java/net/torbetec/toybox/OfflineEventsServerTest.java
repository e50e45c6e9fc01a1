package net.torbetec.toybox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import net.torbetec.standin.StandInServers;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Event and gift feeds against the feed stand-in (dl.event-feed.example). */
@RunWith(RobolectricTestRunner.class)
public class OfflineEventsServerTest {
    private static final String FEEDS = "dl.event-feed.example";
    private StandInServers servers;

    @Before public void start() throws Exception {
        StandInProcess.restart();
        servers = StandInServers.start();
    }

    @After public void stop() throws Exception {
        servers.stop();
        StandInProcess.restart();
    }

    /** An envelope in the feed's format, signed by a key that is not the code's. */
    static byte[] envelope(String format, JSONObject payload) throws Exception {
        byte[] data = payload.toString().getBytes(StandardCharsets.UTF_8);
        KeyPair foreign = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(foreign.getPrivate());
        signer.update(data);
        return new JSONObject().put("format", format).put("version", 1).put("keyId", "46a3a304be23b124")
                .put("payload", Base64.getEncoder().encodeToString(data))
                .put("signature", Base64.getEncoder().encodeToString(signer.sign()))
                .toString().getBytes(StandardCharsets.UTF_8);
    }

    /** "Check for events" from the drawer; returns the toast it ends with. */
    private static String check(Activity activity) throws Exception {
        ShadowToast.reset();
        OfflineEventsAndroid.check(activity);
        for (int i = 0; i < 2000 && ShadowToast.getLatestToast() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test public void feedsAreFetchedThrottledAndRefusedWithoutTheCodesSignature() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        OfflineEventsAndroid.start(RuntimeEnvironment.getApplication());
        // No feed published (404): the game goes on with the saved schedule.
        assertEquals("Using the saved event schedule.", check(game));
        int events = servers.files.requests(FEEDS, "/events.json"), gifts = servers.files.requests(FEEDS, "/gifts.json");
        assertTrue(events > 0 && gifts > 0);
        assertEquals(0, OfflineEventsRuntime.snapshot().getLong("serial"));

        // Feeds signed by another key are fetched and refused; nothing is stored.
        servers.files.put(FEEDS, "/events.json", envelope("forge-events", new JSONObject()
                .put("schema", 1).put("serial", 7).put("events", new org.json.JSONArray())));
        servers.files.put(FEEDS, "/gifts.json", envelope("forge-gifts", new JSONObject()
                .put("schema", 1).put("serial", 7).put("publishedAt", "2026-12-01T00:00:00Z")
                .put("gifts", new org.json.JSONArray())));
        assertEquals("Using the saved event schedule.", check(game));
        assertEquals(events + 1, servers.files.requests(FEEDS, "/events.json"));
        assertEquals(gifts + 1, servers.files.requests(FEEDS, "/gifts.json"));
        assertArrayEquals(servers.files.get(FEEDS, "/events.json"),
                OfflineEventsAndroid.download("https://" + FEEDS + "/events.json", 10_000, 2 * 1024 * 1024));
        assertEquals(0, OfflineEventsRuntime.snapshot().getLong("serial"));
        assertNull(OfflineGiftsRuntime.snapshot());
        assertEquals("live:-1:", OfflineGiftsRuntime.identity());
        // The game plays on with what it has: its first pull is answered.
        assertEquals(0, new JSONObject(new String(OfflineBackend.respond(RuntimeEnvironment.getApplication(),
                "/api/user/pull", "{}".getBytes(StandardCharsets.UTF_8), "1"), StandardCharsets.UTF_8)).getInt("code"));

        // Unforced refreshes wait out the six hours: no request is made.
        assertFalse(OfflineEventsRuntime.refresh(false));
        assertFalse(OfflineGiftsRuntime.refresh(false));
        assertEquals(events + 2, servers.files.requests(FEEDS, "/events.json"));
        assertEquals(gifts + 1, servers.files.requests(FEEDS, "/gifts.json"));

        // An oversized reply (over 2 MiB) is refused.
        servers.files.put(FEEDS, "/events.json", new byte[2 * 1024 * 1024 + 1]);
        assertFalse(OfflineEventsRuntime.refresh(true));
        assertEquals(events + 3, servers.files.requests(FEEDS, "/events.json"));
        assertEquals(0, OfflineEventsRuntime.snapshot().getLong("serial"));
    }
}

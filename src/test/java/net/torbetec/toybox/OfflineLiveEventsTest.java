package net.torbetec.toybox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * Without network: envelope verification of the event and gift feeds, and the rules that
 * decide which live gifts a save receives.
 */
public class OfflineLiveEventsTest {
    /** A key made here only to sign envelopes; the code's own key stays as written. */
    private final Ed25519PrivateKeyParameters testKey = new Ed25519PrivateKeyParameters(new SecureRandom());

    private byte[] envelope(String format, String keyId, String payload) throws Exception {
        byte[] data = payload.getBytes(StandardCharsets.UTF_8);
        Ed25519Signer signer = new Ed25519Signer();
        signer.init(true, testKey);
        signer.update(data, 0, data.length);
        Base64.Encoder base64 = Base64.getEncoder();
        return new JSONObject().put("format", format).put("version", 1).put("keyId", keyId)
            .put("payload", base64.encodeToString(data))
            .put("signature", base64.encodeToString(signer.generateSignature()))
            .toString().getBytes(StandardCharsets.UTF_8);
    }

    static void refused(String message, ThrowingRunnable work) {
        try {
            work.run();
            fail("accepted: expected " + message);
        } catch (Exception error) {
            assertEquals(message, error.getMessage());
        }
    }

    interface ThrowingRunnable { void run() throws Exception; }

    @Test
    public void envelopesNotSignedWithTheCodesKeyAreRefused() throws Exception {
        JSONObject keys = OfflineLiveEvents.publicKeys();
        String keyId = keys.keys().next();
        // The code's key is 32 bytes in canonical base64; the non-canonical twin is refused.
        String published = keys.getString(keyId);
        assertEquals(32, OfflineLiveEvents.decode(published, 32).length);
        refused("Noncanonical base64", () -> OfflineLiveEvents.decode(
            published.substring(0, published.length() - 2) + "a=", 32));

        byte[] events = envelope("forge-events", keyId, "{\"schema\":1,\"serial\":5,\"events\":[]}");
        refused("Invalid event signature", () -> OfflineLiveEvents.verify(events, keys, 0,
            new OfflineEventsSignature()));
        byte[] gifts = envelope("forge-gifts", keyId,
            "{\"schema\":1,\"serial\":5,\"publishedAt\":\"2026-01-01T00:00:00Z\",\"gifts\":[]}");
        refused("Invalid gift signature", () -> OfflineLiveGifts.verify(gifts, keys, 0,
            new OfflineEventsSignature()));
        // An unknown key id is refused before any signature is checked.
        refused("Unknown public key", () -> OfflineLiveEvents.verify(
            envelope("forge-events", "other", "{}"), keys, 0, new OfflineEventsSignature()));
    }

    @Test
    public void serialsNeverGoBack() throws Exception {
        // The test's own key, handed to verify by the test itself.
        JSONObject own = new JSONObject().put("t",
            Base64.getEncoder().encodeToString(testKey.generatePublicKey().getEncoded()));
        OfflineEventsSignature signature = new OfflineEventsSignature();
        byte[] events = envelope("forge-events", "t", "{\"schema\":2,\"serial\":5,\"events\":[]}");
        assertEquals(5, OfflineLiveEvents.verify(events, own, 5, signature).serial);
        refused("Event serial rollback", () -> OfflineLiveEvents.verify(events, own, 6, signature));
        byte[] gifts = envelope("forge-gifts", "t",
            "{\"schema\":1,\"serial\":7,\"publishedAt\":\"2026-01-01T00:00:00Z\",\"gifts\":[]}");
        assertEquals(7, OfflineLiveGifts.verify(gifts, own, 7, signature).serial);
        refused("Gift serial rollback", () -> OfflineLiveGifts.verify(gifts, own, 8, signature));
        // Doubles are not integers, and unknown gift fields are refused.
        refused("Expected integer", () -> OfflineLiveEvents.verify(
            envelope("forge-events", "t", "{\"schema\":1,\"serial\":5.5,\"events\":[]}"), own, 0, signature));
        refused("Unknown gift field", () -> OfflineLiveGifts.verify(envelope("forge-gifts", "t",
            "{\"schema\":1,\"serial\":1,\"publishedAt\":\"2026-01-01T00:00:00Z\",\"gifts\":[],\"x\":1}"),
            own, 0, signature));
    }

    private static final OfflineLiveEvents.Catalog CATALOG = new OfflineLiveEvents.Catalog() {
        public JSONArray group(long id) { return null; }
        public boolean rewardExists(int type, long id) { return id != 404; }
    };

    @Test
    public void loginRewardsAreGrantedOncePerDay() throws Exception {
        long day = 86_400L, today = Math.floorDiv(NOW - 21_600L, day);
        JSONObject payload = new JSONObject().put("events", new JSONArray().put(new JSONObject()
            .put("key", "summer").put("title", "Summer").put("runKey", "2026")
            .put("start", OfflineLiveEvents.iso(NOW - day)).put("end", OfflineLiveEvents.iso(NOW + 3 * day))
            .put("loginSets", new JSONArray().put(new JSONObject().put("key", "daily").put("days", new JSONArray()
                .put(new JSONObject().put("day", 1).put("rewards", new JSONArray()
                    .put(new JSONObject().put("type", 2).put("id", 10).put("amount", 5))
                    // Type 4 is not a login reward, and id 404 is not in the catalogue.
                    .put(new JSONObject().put("type", 4).put("id", 10).put("amount", 5))
                    .put(new JSONObject().put("type", 1).put("id", 404).put("amount", 5))))
                .put(new JSONObject().put("day", 2).put("rewardGroupId", 77)))))));
        JSONObject user = new JSONObject();
        List<String> granted = new ArrayList<>(), notes = new ArrayList<>();
        OfflineLiveEvents.Grants grants = (source, rewards) -> granted.add(source + " " + rewards);

        assertTrue(OfflineLiveEvents.due(user, payload, NOW, today - 1));
        JSONArray first = OfflineLiveEvents.login(user, payload, NOW, today - 1, CATALOG, grants, notes::add);
        assertEquals(1, first.length());
        String tuple = "[\"summer\",\"2026\",\"daily\"]";
        assertEquals("live-event:" + tuple + ":1 [{\"type\":2,\"id\":10,\"amount\":5}]", granted.get(0));
        assertEquals(2, notes.size());
        // The same day again grants nothing.
        assertFalse(OfflineLiveEvents.due(user, payload, NOW + 60, today - 1));
        assertEquals(0, OfflineLiveEvents.login(user, payload, NOW + 60, today - 1, CATALOG, grants, notes::add).length());
        // Its presentation is shown once.
        JSONArray shown = OfflineLiveEvents.presentations(user, payload, NOW);
        assertEquals(tuple + ":1", shown.getJSONObject(0).getString("token"));
        assertTrue(OfflineLiveEvents.acknowledge(user, tuple + ":1"));
        assertFalse(OfflineLiveEvents.acknowledge(user, tuple + ":1"));
        assertEquals(0, OfflineLiveEvents.presentations(user, payload, NOW).length());

        // A grant that fails leaves the day unclaimed, so the next login retries it.
        OfflineLiveEvents.Grants failing = (source, rewards) -> { throw new IOException("save failed"); };
        try {
            OfflineLiveEvents.login(user, payload, NOW + day, today, CATALOG, failing, notes::add);
            fail("failed grant claimed");
        } catch (IOException expected) {
        }
        // Day 2's reward group is missing: the day is still claimed, with no rewards.
        assertEquals(1, OfflineLiveEvents.login(user, payload, NOW + day, today, CATALOG, grants, notes::add).length());
        assertEquals("live-event:" + tuple + ":2 []", granted.get(1));
        // The set is complete, and a clock turned back is refused.
        assertFalse(OfflineLiveEvents.due(user, payload, NOW + 2 * day, today + 1));
        assertEquals(0, OfflineLiveEvents.login(user, payload, NOW + 2 * day, today + 1, CATALOG, grants, notes::add).length());
        JSONObject back = new JSONObject().put("liveEvents", new JSONObject().put("sets", new JSONObject())
            .put("highWaterBucket", today + 5));
        assertEquals(0, OfflineLiveEvents.login(back, payload, NOW, today - 1, CATALOG, grants, notes::add).length());
        assertEquals(2, granted.size());
    }

    /** 2026-06-15T12:00:00Z, in seconds. */
    private static final long NOW = 1_781_524_800L;

    private static JSONObject save(String mode, long registeredAt) throws Exception {
        return new JSONObject()
            .put("forge", new JSONObject().put("integrity", new JSONObject()).put("claims", new JSONObject())
                .put("settings", new JSONObject().put("rpgMode", mode))
                .put("initialization", new JSONObject().put("at", registeredAt)))
            .put("tables", new JSONObject().put("info", new JSONArray()));
    }

    private static JSONObject gift(String id) throws Exception {
        return new JSONObject().put("id", id).put("title", "Gift").put("message", "Thanks")
            .put("items", new JSONArray().put(new JSONObject().put("type", 1).put("id", 1).put("amount", 1)))
            .put("audience", "all").put("normalOnly", false).put("publishedAt", "2026-03-01T00:00:00Z");
    }

    @Test
    public void giftEligibilityRules() throws Exception {
        JSONObject save = save("normal", NOW - 86_400L);
        assertTrue(OfflineLiveGifts.eligible(save, gift("a"), NOW));
        // Start and end are inclusive.
        assertTrue(OfflineLiveGifts.eligible(save, gift("a").put("end", OfflineLiveEvents.iso(NOW)), NOW));
        assertFalse(OfflineLiveGifts.eligible(save, gift("a").put("end", OfflineLiveEvents.iso(NOW - 1)), NOW));
        assertFalse(OfflineLiveGifts.eligible(save, gift("a").put("start", OfflineLiveEvents.iso(NOW + 1)), NOW));
        // normalOnly skips the locked modes.
        assertTrue(OfflineLiveGifts.eligible(save, gift("a").put("normalOnly", true), NOW));
        assertFalse(OfflineLiveGifts.eligible(save("hardcore", NOW), gift("a").put("normalOnly", true), NOW));
        // "new" needs a registration at or after publishedAt.
        JSONObject fresh = gift("a").put("audience", "new").put("publishedAt", OfflineLiveEvents.iso(NOW - 10));
        assertTrue(OfflineLiveGifts.eligible(save("normal", NOW - 10), fresh, NOW));
        assertFalse(OfflineLiveGifts.eligible(save("normal", NOW - 11), fresh, NOW));
        assertFalse(OfflineLiveGifts.eligible(save("normal", 0), fresh, NOW));
        // Recipient lists need a signed-in ranking account that knows the recipient.
        String hash = "ab".repeat(32);
        assertFalse(OfflineLiveGifts.eligible(save, gift("a").put("recipientHashes", new JSONArray().put(hash)), NOW));
        assertTrue(OfflineGiftRecipients.matches(new JSONArray().put(hash), new JSONArray().put(hash), true));
        assertFalse(OfflineGiftRecipients.matches(new JSONArray().put(hash), new JSONArray().put("cd".repeat(32)), true));

        JSONObject batch = new JSONObject().put("gifts", new JSONArray().put(gift("a")));
        assertTrue(OfflineLiveGifts.due(save, batch, NOW));
        // A claimed receipt ends eligibility for good.
        save.getJSONObject("forge").getJSONObject("claims").put("liveGift:a", new JSONObject());
        assertFalse(OfflineLiveGifts.due(save, batch, NOW));
        // Nothing is due on a day whose resets are suppressed, or while the clock is behind the
        // live events' high-water day.
        JSONObject later = save("normal", NOW - 86_400L);
        long today = Math.floorDiv(NOW - 21_600L, 86_400L);
        later.getJSONObject("forge").getJSONObject("integrity").put("resetSuppressedThroughBucket", today);
        assertFalse(OfflineLiveGifts.due(later, batch, NOW));
        later.getJSONObject("forge").put("integrity", new JSONObject())
            .put("liveEvents", new JSONObject().put("highWaterBucket", today + 1));
        assertFalse(OfflineLiveGifts.due(later, batch, NOW));

        // A reward the catalogue lacks defers the gift: nothing is claimed, so it is retried.
        JSONObject open = save("normal", NOW - 86_400L);
        List<String> notes = new ArrayList<>();
        assertFalse(OfflineLiveGifts.deliver(open, batch, new JSONObject(), new OfflineLiveEvents.Catalog() {
            public JSONArray group(long id) { return new JSONArray(); }
            public boolean rewardExists(int type, long id) { return false; }
        }, NOW, notes::add));
        assertEquals(0, open.getJSONObject("forge").getJSONObject("claims").length());
        assertEquals(1, notes.size());
        assertTrue(OfflineLiveGifts.eligible(open, gift("a"), NOW));
    }
}

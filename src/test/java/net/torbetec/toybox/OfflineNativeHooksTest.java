package net.torbetec.toybox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static net.torbetec.toybox.OfflineLiveEventsTest.refused;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.Collections;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Each engine hook builds its buffer and hands it to its native stand-in (target/native,
 * through java.library.path) on the GL thread; what the engine refuses is handled.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineNativeHooksTest {
    @Test
    public void hooksHandTheirBuffersToTheEngine() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        Cocos2dxHelper.init(game);

        // Element filters: a count, then id, mask and type per entry. A bit that is not a single
        // element is refused before anything is queued.
        OfflineNativeFilters.queued = false;
        refused("Unknown element", () -> OfflineNativeFilters.configure(new JSONObject()
            .put("banner", new JSONObject().put("101", new JSONArray().put(3))).put("event", new JSONObject())));
        assertFalse(OfflineNativeFilters.queued);
        OfflineNativeFilters.configure(new JSONObject()
            .put("banner", new JSONObject().put("101", new JSONArray().put(1).put(4)))
            .put("event", new JSONObject().put("9", new JSONArray().put(64))));
        // Still queued only because the engine answered 1.
        assertTrue(OfflineNativeFilters.queued);

        // Enemy tuning: the accepted encoding is remembered, so the same rules are not sent again.
        JSONArray rules = new JSONArray().put(new JSONObject().put("baseId", 7).put("enemyLevel", 80)
            .put("stats", new JSONObject().put("hp", 150).put("atk", 120)));
        OfflineEnemyTuning.configure(new JSONObject().put("forgeEnemyTuning", rules));
        assertEquals(rules.toString(), OfflineEnemyTuning.configured);
        OfflineEnemyTuning.configure(new JSONObject());
        assertEquals("[]", OfflineEnemyTuning.configured);

        // Multi-summon prices: one row for the paid multi, none for other draw types.
        OfflineNativeSummons.configured = false;
        JSONObject schedules = new JSONObject()
            .put("tables", new JSONObject().put("lotteryPrice", new JSONArray()
                .put(new JSONObject().put("lotteryPriceId", 5001).put("drawCount", 1))))
            .put("forge", new JSONObject().put("daily", new JSONObject()).put("integrity", new JSONObject()));
        JSONObject offline = new JSONObject().put("prices", new JSONObject()
            .put("5001", new JSONObject().put("drawType", 2).put("currency", 1).put("limit", 1).put("bannerId", 1))
            .put("5002", new JSONObject().put("drawType", 1).put("currency", 1)));
        OfflineNativeSummons.configure(schedules, offline);
        assertTrue(OfflineNativeSummons.ready());

        // Event home and game language.
        assertTrue(OfflineEventHome.ready());
        assertTrue(OfflineEventHome.playScene(2));
        assertFalse(OfflineEventHome.playScene(-1));
        OfflineEventHome.setLanguage(game, "ja");
        assertEquals(1, OfflineEventHome.language(0));
        OfflineEventHome.setLanguage(game, "en");
        assertEquals(2, OfflineEventHome.language(0));
        refused("Unsupported game language", () -> OfflineEventHome.setLanguage(game, "fr"));
        assertEquals(0, OfflineEventHome.exchangeDiagnostic(1));

        // Skill context: with no skill selected the engine gives no snapshot, which is refused
        // with guidance, and a change to a skill it no longer shows is refused.
        refused("Open a character's Skill Slots screen, select the skill you want to lower, then open Forge here.",
            OfflineNativeSkill::snapshot);
        refused("The selected skill changed. Reopen Forge from that skill and try again.",
            () -> OfflineNativeSkill.apply(new JSONObject().put("page", 1).put("model", 2).put("pcId", 3)
                .put("slot", 0).put("extra", false).put("level", 4), 3, 9L));

        // Login backgrounds: the common choice, then one per login set, reach the engine as paths
        // of the shipped artwork; an unknown background is refused before anything is sent.
        OfflineLoginBackgrounds backgrounds = new OfflineLoginBackgrounds(game);
        backgrounds.apply(new JSONObject().put("sets", new JSONArray()
            .put(new JSONObject().put("id", 7).put("background", "bg_2nd_anniv"))));
        refused("Invalid login background binding", () -> backgrounds.apply(new JSONObject().put("sets",
            new JSONArray().put(new JSONObject().put("id", 7).put("background", "other")))));

        // Native login bonus: the engine presents nothing itself, so the caller keeps its own
        // presentation.
        OfflineNativeLoginAndroid.presentations = Collections.singletonMap(11L,
            new OfflineNativeLoginAndroid.Receipt("slot", "token", 2));
        OfflineNativeLoginAndroid.showAfter = 0;
        assertFalse(OfflineNativeLoginAndroid.present());
        OfflineNativeLoginAndroid.presentations = Collections.emptyMap();
    }

    @Test
    public void scoutScreenPublishesTheScoutMovies() throws Exception {
        StandInProcess.restart();
        AppActivity game = Robolectric.buildActivity(AppActivity.class).get();
        Cocos2dxHelper.init(game);
        // Official content handed over one scout animation whose intro needs no tap.
        OfflineScoutMovies.install(game, new JSONArray().put(new JSONObject().put("prices", new JSONArray().put(5001))
            .put("animation", new JSONObject().put("tapPrompt", false).put("clips", new JSONObject()))));
        // Opening the scout screen prepares the movies off the game's thread and hands the engine
        // its bindings: three scales each for the tap and the opening flags, no clips yet.
        game.openScouts();
        String published = "Native movie bindings ready: paths=0 rows=6";
        for (int wait = 0; wait < 200 && ShadowLog.getLogsForTag("ForgeScoutMovies").stream()
                .noneMatch(log -> log.msg.equals(published)); wait++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ShadowLog.getLogsForTag("ForgeScoutMovies").stream().anyMatch(log -> log.msg.equals(published)));
    }

    @Test
    public void framePacingHoldsTheSelectedRate() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        OfflineFrameRate.select(game, 30);
        assertEquals(30, OfflineFrameRate.selected(game));
        assertEquals(30f, game.getWindow().getAttributes().preferredRefreshRate, 0f);
        // Unsupported rates fall back to 60.
        OfflineFrameRate.select(game, 45);
        assertEquals(60, OfflineFrameRate.selected(game));
        // An early frame waits for its slot; a frame more than four intervals late resyncs.
        OfflineFramePacer pacer = new OfflineFramePacer();
        long interval = 1_000_000_000L / 30;
        assertEquals(0, pacer.delay(1_000L, 30));
        assertEquals(interval - 5_000_000L, pacer.delay(1_000L + 5_000_000L, 30));
        assertEquals(0, pacer.delay(1_000L + 10 * interval, 30));
        assertEquals(interval, pacer.delay(1_000L + 10 * interval, 30));
    }
}

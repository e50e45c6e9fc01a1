package net.torbetec.toybox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/** Playtime checkpoints of the foreground segment, and the automatic backup of the save. */
@RunWith(RobolectricTestRunner.class)
public class OfflinePlaytimeTest {
    /** 2026-06-15T05:58:30Z: 90 s before the daily rollover at 06:00 UTC. */
    private static final long WALL = 1_781_503_110_000L;

    private static JSONObject playtime(JSONObject save) throws Exception {
        return save.getJSONObject("forge").getJSONObject("playtime");
    }

    private static JSONObject activeSave(File files) throws Exception {
        JSONObject found = null;
        for (File file : Files.walk(new File(files, "offline").toPath()).map(java.nio.file.Path::toFile)
                .filter(file -> file.getName().equals("save-v1.json")).toArray(File[]::new)) {
            JSONObject save = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            if (found == null || save.getLong("revision") > found.getLong("revision")) found = save;
        }
        return found;
    }

    private static void until(String what, BooleanSupplier condition) throws Exception {
        for (int wait = 0; !condition.getAsBoolean(); wait++) {
            if (wait == 400) throw new AssertionError("timed out: " + what);
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void gameInForegroundCheckpointsAndBacksUp() throws Exception {
        StandInProcess.restart(); // a new game process
        // The game library is loaded first, as the data screen does before it starts the game.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        final boolean[] loaded = { false };
        OfflineLaunch.preload(screen, () -> loaded[0] = true);
        until("the game library", () -> loaded[0]);
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        AppActivity game = controller.get();
        assertFalse(game.isFinishing());
        // The game's first pull loads the save.
        assertEquals(0, new JSONObject(game.request("https://game.invalid/api/user/pull", "{}")).getInt("code"));
        File files = game.getFilesDir();
        long revision = activeSave(files).getLong("revision");

        // 30 s after the resume the first automatic backup is written.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        File backup = new File(game.getExternalFilesDir("ForgeBackups"), "Save-1.forgesave");
        until("the automatic backup", backup::isFile);
        assertEquals(revision, manifest(backup).getLong("revision"));

        // The checkpoint after 60 s in the foreground credits that minute to the save.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        until("the first checkpoint", () -> {
            try { return playtimeOf(activeSave(files)) / 1000L == 60L; } catch (Exception e) { return false; }
        });
        // Pausing checkpoints the rest and stops the schedule.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        controller.pause();
        until("the pause checkpoint", () -> {
            try { return playtimeOf(activeSave(files)) / 1000L == 80L; } catch (Exception e) { return false; }
        });
        ShadowLooper.idleMainLooper(300, TimeUnit.SECONDS);
        Thread.sleep(200);
        assertEquals(80L, playtimeOf(activeSave(files)) / 1000L);
    }

    private static long playtimeOf(JSONObject save) throws Exception {
        return playtime(save).optLong("totalMillis");
    }

    @Test
    public void segmentCarriesUnsavedTimeForward() {
        final List<long[]> saved = new ArrayList<>();
        final boolean[] stores = { false };
        OfflineForegroundSegment.Writer writer = (delta, mono, wall, boot, active) -> {
            saved.add(new long[] { delta, wall });
            return stores[0];
        };
        OfflineForegroundSegment segment = new OfflineForegroundSegment(SystemClock.elapsedRealtime(), WALL, 7);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        segment.checkpoint(SystemClock.elapsedRealtime(), true, writer);
        // A checkpoint that was not stored is added to the next one.
        stores[0] = true;
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        segment.checkpoint(SystemClock.elapsedRealtime(), true, writer);
        // Wall time follows the anchor and the monotonic clock; an earlier time adds nothing.
        segment.checkpoint(SystemClock.elapsedRealtime() - 5_000L, false, writer);
        assertEquals(60_000L, saved.get(0)[0]);
        assertEquals(120_000L, saved.get(1)[0]);
        assertEquals(WALL + 120_000L, saved.get(1)[1]);
        assertEquals(0L, saved.get(2)[0]);
    }

    @Test
    public void playtimeCounterRules() throws Exception {
        final long WALL = OfflinePlaytimeTest.WALL - 3_600_000L;
        JSONObject save = new JSONObject().put("forge", new JSONObject().put("playtime", new JSONObject()));
        OfflinePlaytimeCounter.record(save, 60_000L, 1_000_000L, WALL, 7, true);
        // Within a boot the wall time follows the monotonic clock, not a changed device clock.
        OfflinePlaytimeCounter.record(save, 60_000L, 1_060_000L, WALL + 36_000_000L, 7, true);
        assertEquals(WALL + 60_000L, playtime(save).getLong("clockWall"));
        assertEquals(120_000L, playtime(save).getLong("totalMillis"));
        // An interval longer than the time since the last record overlaps counted time.
        try {
            OfflinePlaytimeCounter.record(save, 120_000L, 1_120_000L, WALL, 7, true);
            fail("overlap credited");
        } catch (IOException expected) {
            assertEquals("Overlapping playtime interval", expected.getMessage());
        }
        // At most two hours a day are credited.
        playtime(save).put("dailyAccruedMillis", 7_190_000L);
        OfflinePlaytimeCounter.record(save, 60_000L, 1_120_000L, 0L, 7, true);
        assertEquals(130_000L, playtime(save).getLong("totalMillis"));
        assertEquals(7_200_000L, playtime(save).getLong("dailyAccruedMillis"));
        // After a reboot with the clock turned back, the spent day is not refilled.
        OfflinePlaytimeCounter.record(save, 60_000L, 60_000L, WALL - 3_600_000L, 8, true);
        assertEquals(130_000L, playtime(save).getLong("totalMillis"));
        // Days roll over at 06:00 UTC: of two minutes ending at 06:00:30, 30 s count for the new day.
        JSONObject rollover = new JSONObject().put("forge", new JSONObject().put("playtime", new JSONObject()));
        OfflinePlaytimeCounter.record(rollover, 120_000L, 120_000L, OfflinePlaytimeTest.WALL + 120_000L, 1, true);
        assertEquals(120_000L, playtime(rollover).getLong("totalMillis"));
        assertEquals(30_000L, playtime(rollover).getLong("dailyAccruedMillis"));
        // Older saves count seconds.
        JSONObject old = new JSONObject().put("forge", new JSONObject().put("playtime",
            new JSONObject().put("totalSeconds", 10)));
        OfflinePlaytimeCounter.record(old, 1_000L, 1_000L, WALL, 1, false);
        assertEquals(11_000L, playtime(old).getLong("totalMillis"));
    }

    private static void writeSave(File file, long revision, int tables) throws Exception {
        JSONObject body = new JSONObject();
        for (int i = 0; i < tables; i++) body.put("table" + i, new JSONArray());
        JSONObject save = new JSONObject().put("schema", 1).put("revision", revision)
            .put("forge", new JSONObject().put("slotType", "run").put("forgeSchema", 5)).put("tables", body);
        Files.write(file.toPath(), save.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject manifest(File backup) throws Exception {
        try (ZipFile zip = new ZipFile(backup)) {
            assertEquals(2, zip.size());
            byte[] saved = zip.getInputStream(zip.getEntry("slot-1/save-v1.json")).readAllBytes();
            JSONObject manifest = new JSONObject(new String(
                zip.getInputStream(zip.getEntry("manifest.json")).readAllBytes(), StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(saved)) hex.append(String.format("%02x", b));
            assertEquals(hex.toString(), manifest.getJSONArray("slots").getJSONObject(0).getString("sha256"));
            return new JSONObject(new String(saved, StandardCharsets.UTF_8)).put("appVersion", manifest.getString("appVersion"));
        }
    }

    @Test
    public void automaticBackupRotatesTwoGenerations() throws Exception {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        File saves = new File(files, "backup-test-saves"), backups = new File(files, "ForgeBackups"),
            staging = new File(files, "staging");
        saves.mkdirs();
        File source = new File(saves, "save-v1.json");
        writeSave(source, 5, 117);
        OfflineSlots slots = new OfflineSlots(saves);
        slots.loaded();
        assertTrue(OfflineAutoBackup.capture(slots, backups, staging, 5, "1.3.7").run());
        File latest = new File(backups, "Save-1.forgesave"), previous = new File(backups, "Save-1-previous.forgesave");
        assertEquals(5, manifest(latest).getLong("revision"));
        assertEquals("1.3.7", manifest(latest).getString("appVersion"));
        // The same revision is not backed up twice.
        assertNull(OfflineAutoBackup.capture(slots, backups, staging, 5, "1.3.7"));

        // The slots keep their saves in copies of their own.
        source = slots.file();
        writeSave(source, 6, 117);
        assertTrue(OfflineAutoBackup.capture(slots, backups, staging, 6, "1.3.7").run());
        assertEquals(6, manifest(latest).getLong("revision"));
        assertEquals(5, manifest(previous).getLong("revision"));

        // A save that changed after capture, or one without all 117 tables, is refused and the
        // published backups stay as they were.
        for (int tables : new int[] { 117, 116 }) {
            writeSave(source, 7, tables);
            OfflineAutoBackup.Job job = OfflineAutoBackup.capture(slots, backups, staging, tables == 117 ? 8 : 7, "1.3.7");
            try {
                job.run();
                fail("backup of a changed save");
            } catch (Exception expected) {
                // run rethrows the IOException undeclared.
                assertEquals("Backup snapshot identity changed", expected.getMessage());
            }
            assertFalse(new File(backups, "Save-1.pending").exists());
            assertFalse(job.snapshot.exists());
            assertEquals(6, manifest(latest).getLong("revision"));
            assertEquals(5, manifest(previous).getLong("revision"));
        }
    }
}

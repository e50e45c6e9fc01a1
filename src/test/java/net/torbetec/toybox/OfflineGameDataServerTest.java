package net.torbetec.toybox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static net.torbetec.toybox.StartRunTest.button;
import static net.torbetec.toybox.StartRunTest.read;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

import net.torbetec.standin.StandInServers;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J3 game-data download against the game-data stand-in (downloads.example/game-data/<part>). */
@RunWith(RobolectricTestRunner.class)
public class OfflineGameDataServerTest {
    private static final String HOST = "downloads.example";
    private StandInServers servers;

    @Before public void start() throws Exception { servers = StandInServers.start(); }

    @After public void stop() { servers.stop(); }

    @Test public void partsDownloadResumeAfterACutAndAreCheckedAgainstTheirHashes() throws Exception {
        // An archive in three parts, its spec in the pinned spec's form.
        byte[] archive = new byte[300_000];
        new Random(3).nextBytes(archive);
        JSONArray parts = new JSONArray();
        for (int i = 0; i < 3; i++) {
            byte[] part = Arrays.copyOfRange(archive, i * 100_000, (i + 1) * 100_000);
            String name = "test-game-data.zip.00" + (i + 1);
            servers.files.put(HOST, "/game-data/" + name, part);
            parts.put(new JSONObject().put("name", name).put("bytes", part.length).put("sha256", OfflineUpdateSpec.hex(
                    java.security.MessageDigest.getInstance("SHA-256").digest(part))));
        }
        JSONObject spec = new JSONObject().put("schema", 1).put("archiveBytes", archive.length).put("parts", parts)
                .put("archiveSha256", OfflineUpdateSpec.hex(java.security.MessageDigest.getInstance("SHA-256").digest(archive)));
        File files = RuntimeEnvironment.getApplication().getFilesDir();

        // The connection drops in the middle of part 2: the bytes so far stay cached.
        servers.files.cut(HOST, "/game-data/test-game-data.zip.002", 40_000);
        OfflineDownloadCache cache = new OfflineDownloadCache(files, spec);
        try {
            read(cache.open(() -> false, null));
            fail("a cut download must not pass");
        } catch (IOException cut) {
            assertEquals("Incomplete cached download", cut.getMessage());
        }
        assertEquals(140_000, cache.cachedBytes());
        // Resume: part 1 from disk, part 2 from byte 40000 (a ranged request), part 3 whole.
        assertArrayEquals(archive, read(cache.open(() -> false, null)));
        assertEquals(1, servers.files.requests(HOST, "/game-data/test-game-data.zip.001"));
        assertEquals(2, servers.files.requests(HOST, "/game-data/test-game-data.zip.002"));
        cache.clear();

        // A pause stops the download before it asks the server.
        try {
            read(new OfflineDownloadCache(files, spec).open(() -> true, null));
            fail("a paused download must not pass");
        } catch (IOException paused) {
            assertEquals("Import cancelled", paused.getMessage());
        }
        assertEquals(1, servers.files.requests(HOST, "/game-data/test-game-data.zip.001"));
        // A part whose bytes are not the pinned ones is refused and dropped for a new download.
        byte[] other = new byte[100_000];
        servers.files.put(HOST, "/game-data/test-game-data.zip.003", other);
        OfflineDownloadCache damaged = new OfflineDownloadCache(files, spec);
        try {
            read(damaged.open(() -> false, null));
            fail("a part with another hash must not pass");
        } catch (IOException refused) {
            assertEquals("Damaged cached part removed: test-game-data.zip.003. Resume to download this part again.", refused.getMessage());
        }
        assertEquals(200_000, damaged.cachedBytes());
    }

    @Test public void theDataScreenRefusesStandInPartsAgainstThePinnedSpec() throws Exception {
        byte[] standIn = new byte[4096];
        new Random(5).nextBytes(standIn);
        for (String n : new String[] {"001", "002", "003"})
            servers.files.put(HOST, "/game-data/SAOUB-FORGE-game-data-v1.zip." + n, standIn);
        OfflineDataActivity screen = Robolectric.buildActivity(OfflineDataActivity.class).setup().get();
        for (int i = 0; i < 3000 && (screen.status == null || screen.busy); i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10); }
        button(screen.getWindow().getDecorView(), "Download and import automatically").performClick();
        for (int i = 0; i < 3000 && !screen.status.getText().toString().startsWith("Data preparation could not finish"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("Data preparation could not finish: Game-data part changed on the server\n"
                + "Resume the download or import the supplied ZIP or all three parts. Saves have not been changed.",
                screen.status.getText().toString());
        assertEquals(1, servers.files.requests(HOST, "/game-data/SAOUB-FORGE-game-data-v1.zip.001"));
        // Nothing of it is kept, the import stays the way in and the game cannot start without data.
        assertEquals(0, new OfflineDownloadCache(screen.getFilesDir()).cachedBytes());
        assertTrue(button(screen.getWindow().getDecorView(), "Import ZIP or all 3 parts").isEnabled());
        assertFalse(OfflineGameData.present(screen.getFilesDir()));
    }
}

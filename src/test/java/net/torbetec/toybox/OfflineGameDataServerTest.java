package net.torbetec.toybox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static net.torbetec.toybox.StartRunTest.button;

import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.LongToIntFunction;

import net.torbetec.standin.StandInServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Game-data download against the game-data stand-in (downloads.example/game-data/<part>). */
@RunWith(RobolectricTestRunner.class)
public class OfflineGameDataServerTest {
    private static final String HOST = "downloads.example";
    private StandInServers servers;

    @Before public void start() throws Exception { servers = StandInServers.start(); }

    @After public void stop() { servers.stop(); }

    @Test public void aCutPartResumesWithARangedRequestUnderThePinnedSpec() throws Exception {
        // Part .001 under its pinned name and size, made as it is sent. It never ends here, so its
        // pinned hash is never met.
        String part = "/game-data/SAOUB-FORGE-game-data-v1.zip.001";
        LongToIntFunction bytes = offset -> (int) (offset * 7 % 251);
        servers.files.put(HOST, part, 1_600_000_000L, bytes);
        List<HttpURLConnection> requests = new ArrayList<>();
        OfflineGameDataDownload.Connections connections = url -> {
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            requests.add(c);
            return c;
        };
        OfflineDownloadCache cache = new OfflineDownloadCache(RuntimeEnvironment.getApplication().getFilesDir());
        byte[] buffer = new byte[8192];
        servers.files.cut(HOST, part, 100_000);
        try (InputStream data = cache.open(() -> false, null, connections)) {
            while (data.read(buffer) > 0) { }
            fail("a cut download must not pass");
        } catch (IOException cut) {
            assertEquals("Incomplete cached download", cut.getMessage());
        }
        assertEquals(100_000, cache.cachedBytes());
        // Resume: the kept bytes from disk, then the server from byte 100000, cut again 50000 bytes on.
        servers.files.cut(HOST, part, 50_000);
        InputStream data = cache.open(() -> false, null, connections);
        long read = 0;
        try {
            for (int n; (n = data.read(buffer)) > 0; read += n)
                for (int i = 0; i < n; i++) assertEquals(bytes.applyAsInt(read + i), buffer[i] & 0xff);
            fail("a cut download must not pass");
        } catch (IOException cut) {
            assertEquals("Incomplete cached download", cut.getMessage());
        }
        assertEquals(2, requests.size());
        assertEquals("bytes=100000-", requests.get(1).getRequestProperty("Range"));
        assertEquals(206, requests.get(1).getResponseCode());
        assertEquals("bytes 100000-1599999999/1600000000", requests.get(1).getHeaderField("Content-Range"));
        data.close();
        assertEquals(150_000, read);
        assertEquals(150_000, cache.cachedBytes());
        cache.clear();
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

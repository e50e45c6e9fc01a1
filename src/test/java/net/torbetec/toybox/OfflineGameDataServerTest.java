package net.torbetec.toybox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static net.torbetec.toybox.StartRunTest.button;

import android.os.Looper;

import java.util.Random;

import net.torbetec.standin.StandInServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J3 game-data download against the game-data stand-in (downloads.example/game-data/<part>). */
@RunWith(RobolectricTestRunner.class)
public class OfflineGameDataServerTest {
    private static final String HOST = "downloads.example";
    private StandInServers servers;

    @Before public void start() throws Exception { servers = StandInServers.start(); }

    @After public void stop() { servers.stop(); }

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

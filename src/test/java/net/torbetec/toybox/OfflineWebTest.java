package net.torbetec.toybox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** The game's notice web view gets pages rendered locally, and /forge/* links open Forge screens. */
@RunWith(RobolectricTestRunner.class)
public class OfflineWebTest {
    private Activity game;

    @Before
    public void start() throws Exception {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        Cocos2dxHelper.init(game);
        // A save on the device, so notice pages are keyed by its state.
        File saves = new File(game.getFilesDir(), "offline");
        saves.mkdirs();
        Files.write(new File(saves, "save-v1.json").toPath(),
            "{\"schema\":1,\"revision\":1,\"forge\":{\"slotType\":\"run\"},\"tables\":{}}".getBytes(StandardCharsets.UTF_8));
    }

    /** Waits for the render worker, then lets the view take its page on the main thread. */
    private static String page(WebView view, String previous) throws InterruptedException {
        for (int wait = 0; wait < 200; wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(view).getLastLoadDataWithBaseURL();
            if (loaded != null && !loaded.data.equals(previous)) {
                assertEquals("https://offline.invalid/", loaded.baseUrl);
                return loaded.data;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no page");
    }

    @Test
    public void noticePagesRenderLocally() throws Exception {
        WebView view = new WebView(game);
        game.setContentView(view);
        OfflineWeb.load(view, "https://offline.invalid/inquiry");
        String inquiry = page(view, null);
        assertTrue(inquiry, inquiry.contains("<p>Version 1.3.7</p>"));
        assertTrue(inquiry.contains("<h2>Community support</h2>"));

        // Links inside offline.invalid are rendered locally; others go to the game's own client.
        OfflineWeb.LocalClient client = (OfflineWeb.LocalClient) shadowOf(view).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(view, "https://offline.invalid/privacy"));
        assertTrue(page(view, inquiry).contains("<h2>Offline privacy options</h2>"));
        assertFalse(client.shouldOverrideUrlLoading(view, "https://example.org/news"));
        // Loading again keeps a single local client.
        OfflineWeb.load(view, "https://offline.invalid/inquiry");
        assertTrue(shadowOf(view).getWebViewClient() == client);

        // Only /art/ images on offline.invalid are served, and only valid asset paths.
        assertNull(OfflineWeb.resource(view, "https://example.org/art/a.png"));
        WebResourceResponse missing = OfflineWeb.resource(view, "https://offline.invalid/art/../../secret.png");
        assertEquals(404, missing.getStatusCode());
    }

    @Test
    public void gamePagesRenderFromTheShippedCatalogues() throws Exception {
        // The game's first pull makes a new player's save in place of the bare one.
        new File(game.getFilesDir(), "offline/save-v1.json").delete();
        StandInProcess.restart();
        // The data screen preloads the game library, then the game runs.
        boolean[] loaded = {false};
        OfflineLaunch.preload(game, () -> loaded[0] = true);
        for (int wait = 0; wait < 200 && !loaded[0]; wait++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        AppActivity host = Robolectric.buildActivity(AppActivity.class).setup().get();
        host.request("https://game.invalid/api/user/pull", "{}");
        String[][] pages = {
            {"https://offline.invalid/notice", "<p>Week 1 scout &rsaquo;</p>"},
            {"https://offline.invalid/announcement/300000001", "<h2>Week 1 scout</h2><h3>Rates per draw</h3>"},
            {"https://offline.invalid/scout", ">Week 1 scout</a></li>"},
            {"https://offline.invalid/notice/timeline?week=1", "<h2>Banner Timeline</h2>"}};
        for (String[] page : pages) {
            String html = page(host.showNotice(page[0]), null);
            assertTrue(page[0] + ": " + html, html.contains(page[1]));
        }
    }

    private static String latestTitle() {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        return shadowOf(dialog).getTitle().toString();
    }

    @Test
    public void forgeLinksOpenForgeScreens() throws Exception {
        assertTrue(OfflineWeb.open("https://offline.invalid/forge/report"));
        assertEquals("Report a player", latestTitle());
        assertTrue(OfflineWeb.open("https://offline.invalid/forge/repair"));
        assertEquals("Redownload game data?", latestTitle());
        assertTrue(OfflineWeb.open("https://offline.invalid/forge/cloud"));
        assertEquals("Discord Login", latestTitle());
        // Any other link opens a dialog whose web view renders the page locally.
        assertTrue(OfflineWeb.open("https://support.example/contact"));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView web = (WebView) shadowOf(dialog).getView();
        assertTrue(page(web, null).contains("<h2>Community support</h2>"));
    }
}

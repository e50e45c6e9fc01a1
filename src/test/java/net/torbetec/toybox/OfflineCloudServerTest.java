package net.torbetec.toybox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.LinearLayout;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import net.torbetec.standin.StandInAndroidKeyStore;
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

/** Cloud save against the cloud stand-in (cloud.example, sync.example). */
@RunWith(RobolectricTestRunner.class)
public class OfflineCloudServerTest {
    private StandInServers servers;
    private Application app;

    @Before public void start() throws Exception {
        StandInProcess.restart();
        StandInAndroidKeyStore.install();
        servers = StandInServers.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After public void stop() throws Exception {
        servers.stop();
        StandInProcess.restart();
    }

    /** Submits a command the way the cloud panel does and waits for its result on the main thread. */
    private static JSONObject run(OfflineCloudAndroid cloud, JSONObject command) throws Exception {
        final JSONObject[] result = new JSONObject[1];
        cloud.submit(command, value -> result[0] = value);
        for (int i = 0; i < 3000 && result[0] == null; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10); }
        return result[0];
    }

    /** The browser's part: open the login page and take the app link it returns to. */
    private static String browse(String loginURL) throws Exception {
        HttpURLConnection page = (HttpURLConnection) new URL(loginURL).openConnection();
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        return page.getHeaderField("Location");
    }

    /** Another device signed in to the same account: its own sync state, token and clock. */
    private final java.util.Map<String, String[]> keychains = new java.util.HashMap<>();

    private OfflineCloud device(String name, final long[] clock) throws Exception {
        final OfflineCloudAndroid network = OfflineCloudAndroid.get(app);
        final String[] credentials = keychains.computeIfAbsent(name, k -> new String[] {""});
        return new OfflineCloud(new OfflineCloud.Platform() {
            public String request(String requestJson) { return network.request(requestJson); }
            public long now() { return clock[0]; }
            public String credentials(String auth) { if (auth != null) credentials[0] = auth; return credentials[0]; }
        }, request -> OfflineBackend.cloudLocal(app, request), new File(app.getFilesDir(), "device-" + name),
                "1.6.0", name, "android");
    }

    private static JSONObject act(OfflineCloud device, JSONObject command) throws Exception {
        return new JSONObject(device.run(command.toString()));
    }

    private static String id(JSONObject status) throws Exception { return status.getJSONObject("prompt").getString("id"); }

    private static long promptRevision(JSONObject status) throws Exception {
        return status.getJSONObject("prompt").getJSONObject("cloud").getLong("revision");
    }

    @Test public void twoDevicesSyncAndResolveAConflict() throws Exception {
        // The game has loaded the save.
        assertEquals(0, new JSONObject(new String(OfflineBackend.respond(app, "/api/user/pull", "{}".getBytes("UTF-8"), "1"), "UTF-8")).getInt("code"));
        OfflineCloudAndroid phone = OfflineCloudAndroid.get(app);
        // The phone signs in: login page, app link through OfflineCloudAuthActivity, token, first upload.
        String link = browse(run(phone, phone.command("login")).getString("loginURL"));
        Robolectric.buildActivity(OfflineCloudAuthActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).create();
        for (int i = 0; i < 1000 && servers.cloud.revision("player") == 0; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10); }
        JSONObject status = run(phone, phone.command("status"));
        assertTrue(status.getBoolean("loggedIn"));
        assertEquals(1, status.getLong("cloudRevision"));
        assertEquals("Synced", status.getString("status"));

        // After more play a tablet signs in to the account; it is asked which save to keep and keeps its own.
        assertTrue(OfflineBackend.playtime(app, 120_000L, 120_000L, 0, 0, true));
        long[] clock = {System.currentTimeMillis()};
        OfflineCloud tablet = device("tablet", clock);
        JSONObject prompt = act(tablet, new JSONObject().put("action", "callback")
                .put("url", browse(act(tablet, new JSONObject().put("action", "login")).getString("loginURL"))));
        assertEquals("conflict", prompt.getJSONObject("prompt").getString("kind"));
        assertEquals(1, promptRevision(prompt));
        assertEquals(2, act(tablet, new JSONObject().put("action", "chooseLocal").put("id", id(prompt))).getLong("cloudRevision"));
        // Its public profile goes up with the synced save and comes back through the directory;
        // a friend is added by code.
        assertEquals("Friends and rankings synced", act(tablet, new JSONObject().put("action", "public").put("manual", true)).getString("publicStatus"));
        String code = servers.cloud.profiles().getJSONObject(0).getString("code");
        assertEquals(code, OfflineSocialCache.read(app.getFilesDir()).getJSONArray("profiles").getJSONObject(0).getString("code"));
        assertEquals("Friend list updated", act(tablet, new JSONObject().put("action", "friend").put("target", "ABCDEFGHJK").put("op", "add")).getString("publicStatus"));

        // A laptop signs in after more play and is asked; before it answers the tablet uploads
        // again, so its upload against revision 2 is refused (409) and it is asked again about 3.
        assertTrue(OfflineBackend.playtime(app, 60_000L, 60_000L, 0, 0, true));
        long[] later = {System.currentTimeMillis()};
        OfflineCloud laptop = device("laptop", later);
        JSONObject asked = act(laptop, new JSONObject().put("action", "callback")
                .put("url", browse(act(laptop, new JSONObject().put("action", "login")).getString("loginURL"))));
        clock[0] += 2 * 3_600_000L;
        assertEquals(3, act(tablet, new JSONObject().put("action", "manual")).getLong("cloudRevision"));
        JSONObject again = act(laptop, new JSONObject().put("action", "chooseLocal").put("id", id(asked)));
        assertEquals(1, servers.cloud.conflicts);
        assertEquals(3, promptRevision(again));
        // Past the account's uploads for the hour: 429, and the laptop waits instead of retrying.
        servers.cloud.uploadLimit = 3;
        later[0] += 2 * 3_600_000L;
        JSONObject limited = act(laptop, new JSONObject().put("action", "chooseLocal").put("id", id(again)));
        assertEquals("Sync limit reached. Sync will retry later.", limited.getString("status"));
        assertEquals(3, servers.cloud.revision("player"));

        // The phone, with unsynced play, is asked too and takes the tablet's save from the cloud.
        JSONObject newer = run(phone, phone.command("manual"));
        assertEquals(3, promptRevision(newer));
        JSONObject loaded = run(phone, phone.command("chooseCloud").put("id", id(newer)));
        assertTrue(loaded.getString("status"), loaded.getString("status").startsWith("Loaded cloud save from tablet"));
        assertEquals(3, loaded.getLong("cloudRevision"));
        assertTrue(loaded.getBoolean("restartRequired"));
        org.json.JSONArray history = run(phone, phone.command("history")).getJSONArray("history");
        assertEquals(3, history.length());
        assertEquals(3, history.getJSONObject(0).getLong("revision"));
        assertEquals("tablet", history.getJSONObject(1).getString("device"));

        // After a restart (the phone's import asked for one) the tablet restores revision 1;
        // restarted again, it uploads it as revision 4.
        servers.cloud.uploadLimit = 30;
        StandInProcess.restart();
        JSONObject restored = act(tablet, new JSONObject().put("action", "restore").put("confirmed", true).put("revision", 1));
        assertEquals("Older version restored. Restart to upload it as a new version.", restored.getString("status"));
        assertEquals(3, restored.getLong("restoreBase"));
        StandInProcess.restart();
        tablet = device("tablet", clock);
        clock[0] += 2 * 3_600_000L;
        assertEquals(4, act(tablet, new JSONObject().put("action", "manual")).getLong("cloudRevision"));

        // The laptop logs out; the tablet deletes the account, so the phone's next call gets 401
        // and it signs out locally.
        assertFalse(act(laptop, new JSONObject().put("action", "logout")).getBoolean("loggedIn"));
        assertFalse(act(tablet, new JSONObject().put("action", "delete").put("confirmed", true)).getBoolean("loggedIn"));
        JSONObject out = run(phone, phone.command("history"));
        assertFalse(out.getBoolean("loggedIn"));
        assertEquals("Log in again to keep syncing", out.getString("status"));
    }

    /** The player opens the older versions, then leaves the Discord Login page before they arrive. */
    @Test public void versionsArrivingAfterThePanelClosedAreDropped() throws Exception {
        assertEquals(0, new JSONObject(new String(OfflineBackend.respond(app, "/api/user/pull", "{}".getBytes("UTF-8"), "1"), "UTF-8")).getInt("code"));
        OfflineCloudAndroid phone = OfflineCloudAndroid.get(app);
        String link = browse(run(phone, phone.command("login")).getString("loginURL"));
        Robolectric.buildActivity(OfflineCloudAuthActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).create();
        for (int i = 0; i < 1000 && servers.cloud.revision("player") == 0; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10); }
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout page = new LinearLayout(game);
        game.setContentView(page);
        OfflineCloudAndroid.attachPanel(game, page);
        for (int i = 0; i < 1000 && DrawerTest.button(page, "Restore an older version") == null; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10); }
        DrawerTest.button(page, "Restore an older version").performClick();
        OfflineCloudAndroid.detachPanel();
        // The worker runs one command at a time, so this result comes after the versions.
        run(phone, phone.command("status"));
        assertFalse(DrawerTest.screen(page).stream().anyMatch(t -> t.startsWith("Version ")));
    }

    /** Writes the save with a ranking run recorded the way a cleared ranking quest records it, under a friend code. */
    private static JSONObject recordRun(File file, String fresh, String code, long event, long score, long now) throws Exception {
        JSONObject save = new JSONObject(fresh);
        OfflineSocial.meta(save).put("friendCode", code);
        OfflineSocial.record(save, event, score, new JSONObject().put("questId", 1001001).put("level", 1), now, null, false);
        save.getJSONObject("forge").getJSONObject("calendarAccess").put("limitedEventIds", new JSONArray().put(event));
        OfflineSlots.atomic(file, save);
        return save;
    }

    @Test public void twoDevicesUploadRunsAndTheBoardRanksThem() throws Exception {
        assertEquals(0, new JSONObject(new String(OfflineBackend.respond(app, "/api/user/pull", "{}".getBytes("UTF-8"), "1"), "UTF-8")).getInt("code"));
        long event = 601200000001L, now = System.currentTimeMillis() / 1000;
        File file = new OfflineSlots(new File(app.getFilesDir(), "offline")).file();
        String fresh = OfflineJsonIO.read(file).toString();
        // A tablet signed in to another account ("rival") clears the ranking quest for 800 and syncs its runs.
        recordRun(file, fresh, "BBBBBBBBBB", event, 800, now);
        long[] clock = {System.currentTimeMillis()};
        OfflineCloud tablet = device("tablet", clock);
        act(tablet, new JSONObject().put("action", "callback").put("url",
                browse(act(tablet, new JSONObject().put("action", "login")).getString("loginURL") + "&user=rival")));
        assertEquals("Friends and rankings synced", act(tablet, new JSONObject().put("action", "public").put("manual", true)).getString("publicStatus"));

        // The phone's player clears it for 500 on its own save, signs in and syncs.
        JSONObject save = recordRun(file, fresh, "AAAAAAAAAA", event, 500, now);
        OfflineCloudAndroid phone = OfflineCloudAndroid.get(app);
        String link = browse(run(phone, phone.command("login")).getString("loginURL"));
        Robolectric.buildActivity(OfflineCloudAuthActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).create();
        for (int i = 0; i < 1000 && servers.cloud.revision("player") == 0; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10); }
        assertEquals("Friends and rankings synced", run(phone, phone.command("public").put("manual", true)).getString("publicStatus"));

        // The phone's rankings refresh fetches the board: both runs, highest first, the player second.
        run(phone, phone.command("rankings").put("startup", true));
        String key = OfflineRankingCache.key(event, OfflineSocial.slot(save), OfflineSocial.mode(save), OfflineRankingCache.activeRun(event, now));
        JSONObject board = OfflineRankingCache.read(key);
        JSONArray scores = board.getJSONArray("scores");
        assertEquals(2, scores.length());
        assertEquals(800, scores.getJSONObject(0).getLong("score"));
        assertEquals(500, scores.getJSONObject(1).getLong("score"));
        assertEquals(2, board.getInt("selfRank"));
        assertTrue(OfflineRankingCache.status(key).getBoolean("hasSelf"));

        // The game's ranking list shows the rival's downloaded run above the player's own.
        JSONArray rows = new JSONObject(new String(OfflineBackend.respond(app, "/api/event/ranking/list",
                new JSONObject().put("eventId", event).toString().getBytes("UTF-8"), "1"), "UTF-8"))
                .getJSONObject("table").getJSONObject("replace").getJSONArray("rankingScore");
        assertEquals(2, rows.length());
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            boolean rival = row.getLong("userId") == scores.getJSONObject(0).getLong("userId");
            assertEquals(rival ? 1 : 2, row.getInt("rank"));
            assertEquals(rival ? 800 : 500, row.getLong("totalScore"));
        }
    }
}

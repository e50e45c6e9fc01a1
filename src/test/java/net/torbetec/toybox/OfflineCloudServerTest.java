package net.torbetec.toybox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import net.torbetec.standin.StandInAndroidKeyStore;
import net.torbetec.standin.StandInServers;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J34 cloud save against the cloud stand-in (cloud.example, sync.example). */
@RunWith(RobolectricTestRunner.class)
public class OfflineCloudServerTest {
    private StandInServers servers;
    private Application app;

    @Before public void start() throws Exception {
        StandInAndroidKeyStore.install();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        servers = StandInServers.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After public void stop() { servers.stop(); }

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
    private OfflineCloud device(String name, final long[] clock) throws Exception {
        final OfflineCloudAndroid network = OfflineCloudAndroid.get(app);
        final String[] credentials = {""};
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

    @Test public void twoDevicesSyncAndResolveAConflict() throws Exception {
        // The game has loaded the save.
        assertEquals(0, new JSONObject(new String(OfflineBackend.respond(app, "/api/user/pull", "{}".getBytes("UTF-8"), "1"), "UTF-8")).getInt("code"));
        OfflineCloudAndroid phone = OfflineCloudAndroid.get(app);
        // Device A signs in: login page, app link through OfflineCloudAuthActivity, token, first upload.
        String link = browse(run(phone, phone.command("login")).getString("loginURL"));
        Robolectric.buildActivity(OfflineCloudAuthActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).create();
        for (int i = 0; i < 1000 && servers.cloud.revision("player") == 0; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10); }
        JSONObject status = run(phone, phone.command("status"));
        System.out.println("A " + status);
        assertTrue(status.getBoolean("loggedIn"));
        assertEquals(1, status.getLong("cloudRevision"));

        // The game loads the save and plays on; device B signs in to the same account and is asked which save to keep.
        assertTrue(OfflineBackend.playtime(app, 120_000L, 120_000L, 0, 0, true));
        long[] clock = {System.currentTimeMillis()};
        OfflineCloud tablet = device("tablet", clock);
        JSONObject prompt = act(tablet, new JSONObject().put("action", "callback")
                .put("url", browse(act(tablet, new JSONObject().put("action", "login")).getString("loginURL"))));
        System.out.println("B1 " + prompt);
        JSONObject choice = prompt.getJSONObject("prompt");
        assertEquals("conflict", choice.getString("kind"));
        assertEquals(1, choice.getJSONObject("cloud").getLong("revision"));
        JSONObject kept = act(tablet, new JSONObject().put("action", "chooseLocal").put("id", choice.getString("id")));
        System.out.println("B2 " + kept);
        assertEquals(2, kept.getLong("cloudRevision"));

        // Device C signs in after more play and is asked; before it answers, B uploads again (409).
        assertTrue(OfflineBackend.playtime(app, 60_000L, 60_000L, 0, 0, true));
        long[] clockC = {System.currentTimeMillis()};
        OfflineCloud laptop = device("laptop", clockC);
        JSONObject asked = act(laptop, new JSONObject().put("action", "callback")
                .put("url", browse(act(laptop, new JSONObject().put("action", "login")).getString("loginURL"))))
                .getJSONObject("prompt");
        clock[0] += 2 * 3_600_000L;
        System.out.println("B3 " + act(tablet, new JSONObject().put("action", "manual")));
        assertEquals(3, servers.cloud.revision("player"));
        JSONObject again = act(laptop, new JSONObject().put("action", "chooseLocal").put("id", asked.getString("id")));
        System.out.println("C1 " + again);
        assertEquals(3, again.getJSONObject("prompt").getJSONObject("cloud").getLong("revision"));
        assertEquals(3, servers.cloud.revision("player"));
        // Over the account's hourly upload allowance: 429, the device waits.
        servers.cloud.uploadLimit = 3;
        JSONObject limited = act(laptop, new JSONObject().put("action", "chooseLocal").put("id", again.getJSONObject("prompt").getString("id")));
        System.out.println("C2 " + limited);

        // Device A is asked too and takes the cloud save the tablet made.
        JSONObject newer = run(phone, phone.command("manual"));
        System.out.println("A2 " + newer);
        JSONObject loaded = run(phone, phone.command("chooseCloud").put("id", newer.getJSONObject("prompt").getString("id")));
        System.out.println("A3 " + loaded);
        JSONObject history = run(phone, phone.command("history"));
        System.out.println("A4 " + history);

        // The tablet deletes the account: the phone's next call gets 401 and it signs out.
        System.out.println("B4 " + act(tablet, new JSONObject().put("action", "delete").put("confirmed", true)));
        JSONObject out = run(phone, phone.command("history"));
        System.out.println("A5 " + out);
    }
}

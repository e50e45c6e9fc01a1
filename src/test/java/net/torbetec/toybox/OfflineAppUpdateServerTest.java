package net.torbetec.toybox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.torbetec.standin.StandInServers;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

/** App update against the update stand-in (downloads.example/latest.json, /android/app.apk). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInNetworkShadow.class)
public class OfflineAppUpdateServerTest {
    private static final String HOST = "downloads.example";
    private StandInServers servers;

    @Before public void start() throws Exception { servers = StandInServers.start(); }

    @After public void stop() { servers.stop(); }

    private static void until(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10); }
        assertTrue(condition.getAsBoolean());
    }

    /** "Check for updates" in the drawer; returns the dialog it ends with. */
    private static AlertDialog check(Activity host) throws Exception {
        ShadowAlertDialog.reset();
        OfflineAppUpdate.activate(host);
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog) && !OfflineAppUpdate.BUSY.get());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test public void feedDownloadWithResumeAndAStandInApkIsRefused() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // None published: the check says so and the game goes on.
        assertEquals("The update channel has not been published yet. You can keep playing.", message(check(host)));

        // An update is published. Its APK is a stand-in build, not one signed for Forge.
        Context app = host.getApplicationContext();
        ByteArrayOutputStream apk = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(apk)) {
            zip.putNextEntry(new ZipEntry("assets/offline/build.json"));
            zip.write("{\"version\":\"9.9.9\"}".getBytes("UTF-8"));
            zip.putNextEntry(new ZipEntry("classes.dex"));
            byte[] code = new byte[100_000];
            new java.util.Random(9).nextBytes(code);
            zip.write(code);
        }
        byte[] bytes = apk.toByteArray();
        servers.files.put(HOST, "/android/app.apk", bytes);
        JSONObject release = new JSONObject().put("schema", 1).put("packageName", OfflineUpdateSpec.PACKAGE)
                .put("certificateSha256", OfflineUpdateSpec.CERT).put("version", "9.9.9").put("versionCode", 113008)
                .put("bytes", bytes.length).put("sha256", OfflineUpdateSpec.hex(MessageDigest.getInstance("SHA-256").digest(bytes)))
                .put("minSdk", 28).put("notes", "Stand-in release").put("url", OfflineUpdateSpec.APK_URL).put("latest", OfflineUpdateSpec.APK_URL);
        servers.files.put(HOST, "/latest.json", new JSONObject().put("schema", 1).put("android", release).toString().getBytes("UTF-8"));
        AlertDialog offer = check(host);
        assertTrue(message(offer), message(offer).endsWith("Stand-in release"));

        // On mobile data without the setting the download waits for Wi-Fi.
        ConnectivityManager manager = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities mobile = ShadowNetworkCapabilities.newInstance();
        shadowOf(mobile).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(mobile).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // A network made under this test's shadow, so it opens its connections the JVM's way.
        android.net.Network network = org.robolectric.shadows.ShadowNetwork.newInstance(ConnectivityManager.TYPE_MOBILE);
        shadowOf(manager).addNetwork(network, manager.getActiveNetworkInfo());
        assertEquals(network, manager.getActiveNetwork());
        shadowOf(manager).setNetworkCapabilities(network, mobile);
        ShadowAlertDialog.reset();
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).startsWith("Connect to Wi-Fi, or enable Allow mobile data"));
        assertEquals(0, servers.files.requests(HOST, "/android/app.apk"));

        // Allowed: the download is cut, resumes from its saved bytes and completes; the stand-in
        // APK fails validation, so nothing is offered for install.
        OfflineAppUpdate.setMobileAllowed(host, true);
        servers.files.cut(HOST, "/android/app.apk", 20_000);
        check(host).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        until(() -> ShadowToast.showedToast("Update paused. Open Check for updates to resume."));
        assertTrue(ShadowToast.showedToast("Downloading in the background. You can keep playing."));
        assertEquals(2, servers.files.requests(HOST, "/android/app.apk"));
        File downloaded = OfflineAppUpdate.updateFile(app, new OfflineUpdateSpec(release));
        assertArrayEquals(bytes, Files.readAllBytes(downloaded.toPath()));
        assertFalse(OfflineAppUpdate.preferences(app).contains("readySpec"));
        try {
            OfflineAppUpdate.validate(app, downloaded, new OfflineUpdateSpec(release));
            fail("a stand-in APK must be refused");
        } catch (Exception refused) {
            // Robolectric's package manager reads no stand-in APK (a device would go on to the
            // signer check against the pinned certificate); either way it is not installed.
            assertEquals("The APK is not a newer Forge build", refused.getMessage());
        }
    }
}

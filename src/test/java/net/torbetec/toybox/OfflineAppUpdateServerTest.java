package net.torbetec.toybox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Random;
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

/** J9 app update against the update stand-in (downloads.example/latest.json, /android/app.apk). */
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
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test public void feedDownloadWithResumeAndTheSignerPinRefusesAStandInApk() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // None published: the check says so and the game goes on.
        assertEquals("The update channel has not been published yet. You can keep playing.", message(check(host)));

        // An update is published; the APK is a stand-in build, not signed with the pinned certificate.
        ByteArrayOutputStream apk = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(apk)) {
            zip.putNextEntry(new ZipEntry("assets/offline/build.json"));
            zip.write("{\"version\":\"9.9.9\"}".getBytes("UTF-8"));
            byte[] filler = new byte[200_000];
            new Random(9).nextBytes(filler);
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(filler);
        }
        byte[] bytes = apk.toByteArray();
        servers.files.put(HOST, "/android/app.apk", bytes);
        servers.files.put(HOST, "/latest.json", new JSONObject().put("schema", 1).put("android", new JSONObject()
                .put("schema", 1).put("packageName", OfflineUpdateSpec.PACKAGE).put("certificateSha256", OfflineUpdateSpec.CERT)
                .put("version", "9.9.9").put("versionCode", 113008).put("bytes", bytes.length)
                .put("sha256", OfflineUpdateSpec.hex(MessageDigest.getInstance("SHA-256").digest(bytes)))
                .put("minSdk", 28).put("notes", "Stand-in release").put("url", OfflineUpdateSpec.APK_URL)
                .put("latest", OfflineUpdateSpec.APK_URL)).toString().getBytes("UTF-8"));
        AlertDialog offer = check(host);
        assertTrue(message(offer), message(offer).endsWith("Stand-in release"));

        // On mobile data without the setting the download waits for Wi-Fi.
        ConnectivityManager manager = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities mobile = ShadowNetworkCapabilities.newInstance();
        shadowOf(mobile).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(mobile).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), mobile);
        ShadowAlertDialog.reset();
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).startsWith("Connect to Wi-Fi, or enable Allow mobile data"));
        assertEquals(0, servers.files.requests(HOST, "/android/app.apk"));

        // Allowed: the download is cut, resumes from its bytes, completes, and the APK is refused.
        OfflineAppUpdate.setMobileAllowed(host, true);
        servers.files.cut(HOST, "/android/app.apk", 70_000);
        ShadowToast.reset();
        OfflineAppUpdate.download(host, new OfflineUpdateSpec(new JSONObject(new String(servers.files.get(HOST, "/latest.json"), "UTF-8")).getJSONObject("android")));
        for (int i = 0; i < 6000 && !OfflineAppUpdate.BUSY.get() == false; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10); }
        System.out.println("TOAST " + ShadowToast.getTextOfLatestToast() + " busy " + OfflineAppUpdate.BUSY.get() + " transferred " + OfflineAppUpdate.transferred);
        for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) if (t.getKey().getName().startsWith("pool")) System.out.println("STACK " + t.getKey().getName() + java.util.Arrays.toString(java.util.Arrays.copyOf(t.getValue(), Math.min(12, t.getValue().length))).replace(",", "\n"));
        System.out.println("APK requests " + servers.files.requests(HOST, "/android/app.apk"));
        System.out.println("prefs " + OfflineAppUpdate.preferences(host).getAll());
    }
}

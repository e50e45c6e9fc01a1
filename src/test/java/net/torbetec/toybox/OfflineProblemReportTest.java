package net.torbetec.toybox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;

/** "Report a problem" exports the logs ZIP and shares it through OfflineLogProvider. */
@RunWith(RobolectricTestRunner.class)
public class OfflineProblemReportTest {
    /**
     * The stream is left open: closing a provider's descriptor under Robolectric on Java 17 needs
     * java.io opened to it, which the build does not do.
     */
    private static Map<String, String> unzip(InputStream input) throws IOException {
        Map<String, String> entries = new HashMap<>();
        ZipInputStream zip = new ZipInputStream(input);
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null;)
            entries.put(entry.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
        return entries;
    }

    private static void refused(ContentResolver resolver, Uri uri, String mode) {
        try {
            resolver.openFileDescriptor(uri, mode);
            fail("served " + uri);
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void reportSharesTheLogsArchive() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A new process: no log store and no diagnostics worker yet.
        OfflineBetaLogStore.active = null;
        OfflineMemoryDiagnostics.worker = null;
        OfflineBetaLogs.init(app);
        // A native crash of an earlier run, with its trace, is captured when diagnostics start.
        shadowOf(app.getSystemService(ActivityManager.class)).addApplicationExitInfo(
            ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder().setPid(42).setTimestamp(1_700L)
                .setReason(ApplicationExitInfo.REASON_CRASH_NATIVE).setProcessName(app.getPackageName())
                .setTraceInputStream(new ByteArrayInputStream("tombstone".getBytes(StandardCharsets.UTF_8)))
                .build());
        OfflineMemoryDiagnostics.start(app);
        File tombstone = new File(app.getFilesDir(), "forge-logs/native-tombstones/native-tombstone-1700-42.pb");
        for (int wait = 0; wait < 100 && !tombstone.isFile(); wait++) Thread.sleep(50);
        assertTrue(tombstone.isFile());
        OfflineBetaLogStore.failure("/api/quest/start", new IOException("boom"), false);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OfflineProblemReport.show(activity, true);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Report a problem", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent chooser = null;
        for (int wait = 0; wait < 200 && chooser == null; wait++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            chooser = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(chooser);
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(app.getPackageName() + ".forge.logs", uri.getAuthority());
        String name = uri.getLastPathSegment();
        assertTrue(name, name.matches("saoub-forge-logs-[0-9]{8}-[0-9]{6}\\.zip"));

        // Another app reads the archive through the provider.
        ContentResolver resolver = app.getContentResolver();
        Map<String, String> entries = unzip(resolver.openInputStream(uri));
        JSONObject summary = new JSONObject(entries.get("summary.json"));
        assertTrue(summary.getBoolean("readOnly"));
        assertFalse(summary.getBoolean("saveIncluded"));
        assertEquals("/api/quest/start", summary.getJSONObject("lastError").getString("route"));
        assertTrue(entries.get("summary.txt").contains("Last error: /api/quest/start java.io.IOException"));
        assertEquals("tombstone", entries.get("native-tombstone-1700-42.pb"));
        assertTrue(entries.get("logs/log-0.jsonl").contains("\"kind\":\"nativeExit\""));
        assertTrue(entries.get("logs/log-0.jsonl").contains("\"kind\":\"requestError\""));
        assertTrue(entries.get("memory-session.jsonl").contains("game-initialized"));
        assertTrue(entries.containsKey("last-error.json"));
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(name, cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(new File(app.getCacheDir(), "forge-exports/" + name).length(),
                cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }

        // Only exported archives are served, read only, from the export folder.
        Uri.Builder base = new Uri.Builder().scheme("content").authority(uri.getAuthority());
        refused(resolver, uri, "w");
        refused(resolver, base.build().buildUpon().appendPath("saoub-forge-logs-missing.zip").build(), "r");
        refused(resolver, base.build().buildUpon().appendPath("log-0.jsonl").build(), "r");
        refused(resolver, Uri.parse(uri + "/..%2F..%2Ffiles%2Fforge-logs%2Flog-0.jsonl"), "r");
        refused(resolver, base.build().buildUpon().appendPath("updates").appendPath("update-1.apk").build(), "r");
    }
}

package net.torbetec.toybox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static net.torbetec.toybox.StartRunTest.read;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A game-data ZIP checked against the bundled manifest, its refusals and the swap's recovery. */
@RunWith(RobolectricTestRunner.class)
public class OfflineGameDataTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private byte[] manifest() throws IOException {
        return read(app.getAssets().open("offline/game-data-manifest.json"));
    }

    private static byte[] file(String path) throws IOException {
        return read(OfflineGameDataTest.class.getResourceAsStream("/offline-game-data/contents/" + path));
    }

    /** The archive the bundled manifest describes; damage: 0 none, 1 flipped byte, 2 extra entry, 3 directory entry. */
    private byte[] zip(int damage) throws Exception {
        byte[] manifest = manifest();
        JSONArray files = new JSONObject(new String(manifest, "UTF-8")).getJSONArray("files");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("manifest.json"));
            zip.write(manifest);
            if (damage == 3) zip.putNextEntry(new ZipEntry("contents/manifest/"));
            for (int i = 0; i < files.length(); i++) {
                String path = files.getJSONObject(i).getString("path");
                byte[] data = file(path);
                if (damage == 1 && i == files.length() - 1) data[0] ^= 1;
                zip.putNextEntry(new ZipEntry("contents/" + path));
                zip.write(data);
            }
            if (damage == 2) {
                zip.putNextEntry(new ZipEntry("contents/extra.bin"));
                zip.write(1);
            }
        }
        return bytes.toByteArray();
    }

    private void install(File root, byte[] archive) throws Exception {
        install(root, new ByteArrayInputStream(archive));
    }

    private void install(File root, InputStream archive) throws Exception {
        final long[] last = new long[3];
        OfflineGameData.install(root, archive, manifest(), new OfflineGameData.Progress() {
            public void update(long received, long total, int files) {
                last[0] = received; last[1] = total; last[2] = files;
            }
        });
        JSONObject manifest = new JSONObject(new String(manifest(), "UTF-8"));
        assertEquals(manifest.getLong("totalBytes"), last[0]);
        assertEquals(manifest.getLong("totalBytes"), last[1]);
        assertEquals(manifest.getJSONArray("files").length(), last[2]);
    }

    @Test
    public void importsTheArchiveOfTheBundledManifestOverOldData() throws Exception {
        File root = app.getFilesDir();
        File stale = new File(root, "contents/hashed/ab/stale");
        assertTrue(stale.getParentFile().mkdirs() && stale.createNewFile());
        assertFalse(OfflineGameData.present(root));

        install(root, zip(0));

        assertTrue(OfflineGameData.present(root));
        assertFalse(stale.exists());
        assertFalse(new File(root, ".forge-data-old").exists());
        assertFalse(new File(root, ".forge-data-stage").exists());
        JSONArray files = new JSONObject(new String(manifest(), "UTF-8")).getJSONArray("files");
        for (int i = 0; i < files.length(); i++) {
            String path = files.getJSONObject(i).getString("path");
            assertArrayEquals(path, file(path), Files.readAllBytes(new File(root, "contents/" + path).toPath()));
        }
        assertEquals(64, new File(root, "contents/.forge-data-ready").length());
    }

    @Test
    public void refusesDamagedArchivesOrPartsAndKeepsCurrentData() throws Exception {
        File root = app.getFilesDir();
        install(root, zip(0));
        File kept = new File(root, "contents/manifest/project_android_zip.manifestenc");
        String[] messages = {"Damaged game-data file: hashed/cc/cc2cc2bffe11180d053c1e1f6e408d624fc9aff2",
                "Unexpected archive contents", "Missing or unexpected game-data file"};
        for (int damage = 1; damage <= 3; damage++) {
            try {
                install(root, zip(damage));
                fail("accepted damage " + damage);
            } catch (IOException refused) {
                assertEquals(messages[damage - 1], refused.getMessage());
            }
            assertArrayEquals(file("manifest/project_android_zip.manifestenc"), Files.readAllBytes(kept.toPath()));
            assertFalse(new File(root, ".forge-data-stage").exists());
            assertFalse(new File(root, ".forge-data-old").exists());
        }

        // Split parts are held to the pinned part sizes and hashes, and all three are needed.
        final byte[] archive = zip(0);
        Map<String, OfflineGameDataParts.Source> parts = new HashMap<>();
        for (String number : new String[] {"001", "002", "003"}) {
            parts.put("SAOUB-FORGE-game-data-v1.zip." + number, new OfflineGameDataParts.Source() {
                public InputStream open() {
                    return new ByteArrayInputStream(archive);
                }
            });
        }
        try {
            install(root, OfflineGameDataParts.open(parts, () -> false));
            fail("accepted unpinned parts");
        } catch (IOException refused) {
            assertEquals("Incomplete game-data part: SAOUB-FORGE-game-data-v1.zip.001. Download that part again.",
                    refused.getMessage());
        }
        parts.remove("SAOUB-FORGE-game-data-v1.zip.003");
        try {
            OfflineGameDataParts.open(parts, () -> false);
            fail("accepted two of three parts");
        } catch (Exception refused) {
            assertEquals("Select all 3 game-data parts together (.001, .002 and .003).", refused.getMessage());
        }
        assertArrayEquals(file("manifest/project_android_zip.manifestenc"), Files.readAllBytes(kept.toPath()));
    }

    @Test
    public void recoversASwapInterruptedByACrash() throws Exception {
        File root = app.getFilesDir();
        install(root, zip(0));
        File active = new File(root, "contents");
        File old = new File(root, ".forge-data-old");
        File stage = new File(root, ".forge-data-stage");
        // Crash after the old data was moved aside, before the new data took its place.
        assertTrue(active.renameTo(old) && new File(stage, "hashed").mkdirs());
        assertFalse(OfflineGameData.present(root));
        OfflineGameData.recover(root);
        assertTrue(OfflineGameData.present(root));
        assertFalse(old.exists() || stage.exists());

        // Crash after the new data took its place, before the old copy was removed.
        assertTrue(new File(old, "manifest").mkdirs());
        OfflineGameData.recover(root);
        assertTrue(OfflineGameData.present(root));
        assertFalse(old.exists());

        // A leftover staging directory does not stop the next import.
        assertTrue(new File(stage, "manifest").mkdirs());
        install(root, zip(0));
        assertTrue(OfflineGameData.present(root));
        assertFalse(stage.exists());
    }
}

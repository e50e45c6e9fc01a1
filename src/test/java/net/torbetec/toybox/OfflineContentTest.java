package net.torbetec.toybox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Content preparation, the native mount's crash recovery, the master cipher and envelope refusal. */
@RunWith(RobolectricTestRunner.class)
public class OfflineContentTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** Game data as an import leaves it; returns its contents directory. */
    static File importedGameData(Context app) throws Exception {
        File contents = new File(app.getFilesDir(), "contents");
        for (String path : new String[] {"manifest/project_android_zip.manifestenc",
                "manifest/version_android_zip.manifestenc", "hashed/cc/cc2cc2bffe11180d053c1e1f6e408d624fc9aff2"}) {
            File target = new File(contents, path);
            assertTrue(target.getParentFile().isDirectory() || target.getParentFile().mkdirs());
            try (InputStream in = OfflineContentTest.class.getResourceAsStream("/offline-game-data/contents/" + path)) {
                Files.copy(in, target.toPath());
            }
        }
        return contents;
    }

    @Test
    public void preparesInstalledDataWithNoContentPackSoTheGameCanStart() throws Exception {
        importedGameData(app);
        long apk = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).lastUpdateTime;
        OfflineContentAndroid.recover(app);
        // The steps of the data screen's content preparation, in its order.
        OfflineAppUpdate.cleanupInstalled(app);
        OfflineContent.install(app, null);
        OfflineContent.eventBonus(app);
        OfflineContentAndroid.prepare(app);
        OfflinePreparedData.record(app.getFilesDir(), apk);

        assertTrue(OfflinePreparedData.ready(app.getFilesDir(), apk));
        // Configured from the packaged rules, activated on the packaged baseline.
        assertNotNull(OfflineContentRuntime.mount);
        assertEquals(0, OfflineContentRuntime.serial());
        assertFalse(OfflineContentRuntime.updateReady());
        assertTrue(OfflineContentRuntime.flag("eventBonusScenes", true));
        assertEquals(360, OfflineContentRuntime.number("contentCheckIntervalMinutes", 360));
        assertEquals(null, OfflineContentRuntime.openCatalog("forge-notices.json"));
    }

    @Test
    public void restoresAnInterruptedMountAndPruningLeavesLinkedFilesAlone() throws Exception {
        // The installed store is itself a link beside contents (as under another mount).
        File contents = new File(app.getFilesDir(), "contents");
        File store = new File(app.getFilesDir(), "store");
        String name = "cc" + "0123456789abcdef0123456789abcdef012345".substring(0, 38);
        File original = new File(contents, "hashed/cc/" + name);
        File other = new File(contents, "hashed/dd/dd" + name.substring(2));
        assertTrue(new File(store, "cc").mkdirs() && new File(store, "dd").mkdirs() && contents.mkdirs());
        Files.createSymbolicLink(new File(contents, "hashed").toPath(), Paths.get("../store"));
        Files.write(original.toPath(), "original".getBytes("UTF-8"));
        Files.write(other.toPath(), "other".getBytes("UTF-8"));
        File generation = new File(app.getFilesDir(), "generation");
        File patched = new File(generation, "native/hashed/cc/" + name);
        assertTrue(patched.getParentFile().mkdirs());
        Files.write(patched.toPath(), "patched".getBytes("UTF-8"));
        JSONObject manifest = new JSONObject().put("files", new JSONObject().put("native/hashed/cc/" + name,
                new JSONObject().put("size", 7).put("sha256", OfflineContentGeneration.fileHash(patched))));
        File root = new File(app.getFilesDir(), "forge-content");
        // An unrelated link among the projections.
        File outside = new File(app.getFilesDir(), "outside");
        assertTrue(outside.mkdirs() && new File(outside, "keep").createNewFile() && new File(root, "mounts").mkdirs());
        File link = new File(root, "mounts/00000000-0000-0000-0000-000000000000");
        Files.createSymbolicLink(link.toPath(), outside.toPath());

        OfflineContentStore.Transaction mount = new OfflineContentMount(contents, root, new OfflineContentMount.Checkpoint() {
            public void hit(String step) {
                if (step.equals("mounted")) throw new IllegalStateException("crash");
            }
        }).prepare(new OfflineContentGeneration.Ready(generation, manifest));
        try {
            mount.install();
            fail("no crash");
        } catch (IllegalStateException crash) {
            // The process died with the projection mounted.
        }
        assertEquals("patched", new String(Files.readAllBytes(original.toPath()), "UTF-8"));
        assertEquals("other", new String(Files.readAllBytes(other.toPath()), "UTF-8"));

        OfflineContentAndroid.recover(app);

        // The projection linked to the live store; removing it removed links only.
        assertEquals(Paths.get("../store"), Files.readSymbolicLink(new File(contents, "hashed").toPath()));
        assertEquals("original", new String(Files.readAllBytes(original.toPath()), "UTF-8"));
        assertEquals("other", new String(Files.readAllBytes(other.toPath()), "UTF-8"));
        assertEquals("patched", new String(Files.readAllBytes(patched.toPath()), "UTF-8"));
        assertFalse(new File(root, "native-mount.json").exists());
        assertEquals(Arrays.asList(link.getName()), Arrays.asList(new File(root, "mounts").list()));
        assertTrue(new File(outside, "keep").exists());
    }

    @Test
    public void leavesAnAbsoluteOriginalLinkUnmountedSoRestoreStillWorks() throws Exception {
        File contents = new File(app.getFilesDir(), "contents");
        File store = new File(app.getFilesDir(), "store");
        String name = "cc" + "0123456789abcdef0123456789abcdef012345".substring(0, 38);
        assertTrue(new File(store, "cc").mkdirs() && contents.mkdirs());
        File hashed = new File(contents, "hashed");
        Files.createSymbolicLink(hashed.toPath(), store.getAbsoluteFile().toPath());
        File patched = new File(app.getFilesDir(), "generation/native/hashed/cc/" + name);
        assertTrue(patched.getParentFile().mkdirs());
        Files.write(patched.toPath(), "patched".getBytes("UTF-8"));
        JSONObject manifest = new JSONObject().put("files", new JSONObject().put("native/hashed/cc/" + name,
                new JSONObject().put("size", 7).put("sha256", OfflineContentGeneration.fileHash(patched))));
        File root = new File(app.getFilesDir(), "forge-content");
        OfflineContentMount mount = new OfflineContentMount(contents, root);
        try {
            mount.prepare(new OfflineContentGeneration.Ready(new File(app.getFilesDir(), "generation"), manifest)).install();
            fail("mounted over a link its receipt cannot restore");
        } catch (java.io.IOException refused) {
            assertEquals("Invalid original content link", refused.getMessage());
        }
        assertEquals(store.getAbsoluteFile().toPath(), Files.readSymbolicLink(hashed.toPath()));
        assertFalse(new File(root, "native-mount.json").exists());
        mount.restore();
    }

    private static byte[] number(long value, byte[] key) throws Exception {
        byte[] raw = new byte[8];
        OfflineMasterPatch.writeWord(raw, 0, (int) value);
        OfflineMasterPatch.writeWord(raw, 4, 4);
        return OfflineMasterPatch.cipherField(raw, key, true);
    }

    @Test
    public void patchesAMasterThroughTheContentCipherRoundTrip() throws Exception {
        byte[] key = new byte[32], iv = new byte[16], fieldKey = new byte[16];
        new SecureRandom().nextBytes(key);
        new SecureRandom().nextBytes(iv);
        new SecureRandom().nextBytes(fieldKey);
        // One root (member 0) holding one row: member 0 id 7, member 1 the value 5.
        ByteBuffer flat = ByteBuffer.allocate(56).order(ByteOrder.LITTLE_ENDIAN);
        flat.putInt(0, 12).putShort(4, (short) 6).putShort(6, (short) 8).putShort(8, (short) 4)
                .putInt(12, 8).putInt(16, 4).putInt(20, 1).putInt(24, 12)
                .putShort(28, (short) 8).putShort(30, (short) 20).putShort(32, (short) 4).putShort(34, (short) 12)
                .putInt(36, 8);
        flat.position(40);
        flat.put(number(7, fieldKey)).put(number(5, fieldKey));
        File dir = app.getFilesDir();
        File encrypted = new File(dir, "master.enc"), output = new File(dir, "patched.enc"), staging = new File(dir, "staging");
        try (OutputStream out = new DeflaterOutputStream(
                OfflineContentCipher.encrypt(new FileOutputStream(encrypted), key, iv))) {
            out.write(flat.array());
        }
        byte[] before = Files.readAllBytes(encrypted.toPath());
        assertEquals(0, before.length % 16);
        String plan = "{\"roots\":[{\"root\":0,\"idWidth\":4,\"rows\":[{\"id\":%d,\"fields\":"
                + "{\"f1\":{\"type\":\"integer\",\"width\":4,\"value\":99}}}]}]}";

        assertEquals(1, OfflineMasterPatch.apply(encrypted, output, staging,
                new JSONObject(String.format(plan, 7)), key, iv, fieldKey));

        assertArrayEquals(before, Files.readAllBytes(encrypted.toPath()));
        assertFalse(staging.exists());
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        try (InputStream in = new InflaterInputStream(OfflineContentCipher.decrypt(new FileInputStream(output), key, iv))) {
            byte[] buffer = new byte[256];
            for (int n; (n = in.read(buffer)) != -1; ) plain.write(buffer, 0, n);
        }
        File result = new File(dir, "result");
        Files.write(result.toPath(), plain.toByteArray());
        try (FlatMaster master = new FlatMaster(result, fieldKey)) {
            assertEquals(7, master.number(40, 4));
            assertEquals(99, master.number(48, 4));
        }

        // A planned row the master lacks leaves no output behind.
        try {
            OfflineMasterPatch.apply(encrypted, output, staging, new JSONObject(String.format(plan, 8)), key, iv, fieldKey);
            fail("patched a missing row");
        } catch (Exception refused) {
            assertEquals("Master row absent", refused.getMessage());
        }
        assertFalse(output.exists() || staging.exists());
    }

    @Test
    public void refusesAnEnvelopeSignedWithAnotherKey() throws Exception {
        JSONObject rules;
        try (InputStream in = app.getAssets().open("offline/content-index/rules.json")) {
            rules = OfflineLiveEvents.object(OfflineContentIndex.read(in, 1 << 20));
        }
        byte[] payload = ("{\"schema\":1,\"serial\":5,\"minApp\":{\"android\":\"1.0.0\",\"ios\":\"1.0.0\"},"
                + "\"patches\":[{\"kind\":\"flag\",\"name\":\"contentCheckIntervalMinutes\",\"value\":60}],"
                + "\"issuedAt\":1}").getBytes("UTF-8");
        // A key made here only to sign the bad envelope; the code's key stays as it is.
        Ed25519Signer signer = new Ed25519Signer();
        signer.init(true, new Ed25519PrivateKeyParameters(new SecureRandom()));
        signer.update(payload, 0, payload.length);
        String signature = Base64.getEncoder().encodeToString(signer.generateSignature());
        for (String keyId : new String[] {"46a3a304be23b124", "0000000000000000"}) {
            byte[] envelope = envelope("forge-content", keyId, payload, signature);
            try {
                OfflineContentPatch.verify(envelope, OfflineLiveEvents.publicKeys(), 0,
                        new OfflineEventsSignature(), rules, "android", "1.3.7");
                fail("accepted a foreign signature");
            } catch (java.io.IOException refused) {
                assertEquals(keyId.startsWith("46") ? "Invalid content signature" : "Unknown public key",
                        refused.getMessage());
            }
        }
    }

    private static byte[] envelope(String format, String keyId, byte[] payload, String signature) throws Exception {
        return new JSONObject().put("format", format).put("version", 1).put("keyId", keyId)
                .put("payload", Base64.getEncoder().encodeToString(payload)).put("signature", signature)
                .toString().getBytes("UTF-8");
    }
}

package net.torbetec.toybox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.json.JSONObject;
import org.junit.Test;

/** The update feed's Android entry: another package, signer or APK source is refused. */
public class OfflineUpdateSpecTest {
    private static void refused(JSONObject entry, String message) throws Exception {
        try {
            new OfflineUpdateSpec(entry);
            fail("accepted " + entry);
        } catch (IOException refusal) {
            assertEquals(message, refusal.getMessage());
        }
    }

    @Test
    public void refusesAnotherPackageCertificateOrSource() throws Exception {
        JSONObject entry = new JSONObject().put("schema", 1).put("packageName", OfflineUpdateSpec.PACKAGE)
                .put("certificateSha256", OfflineUpdateSpec.CERT).put("version", "1.3.8").put("versionCode", 113008)
                .put("bytes", 4096).put("sha256", "ab".repeat(32)).put("minSdk", 28)
                .put("url", OfflineUpdateSpec.APK_URL).put("latest", "https://downloads.example/android/other.apk");
        // Only the source is wrong here, so the package and signer lines above it passed.
        refused(entry, "Unexpected APK source");
        entry.put("latest", OfflineUpdateSpec.APK_URL);
        refused(new JSONObject(entry.toString()).put("packageName", "com.example.other"),
                "Unsupported Forge update information");
        refused(new JSONObject(entry.toString()).put("certificateSha256", "00".repeat(32)),
                "Unsupported Forge update information");
        refused(new JSONObject(entry.toString()).put("url", "https://downloads.example.evil/android/app.apk"),
                "Unexpected APK source");
        refused(new JSONObject(entry.toString()).put("versionCode", 4728), "Invalid Forge update information");
    }
}

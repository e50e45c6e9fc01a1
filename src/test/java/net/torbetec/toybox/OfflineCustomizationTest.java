package net.torbetec.toybox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Customization: opening, logo, entry video and artwork from the packaged index. */
@RunWith(RobolectricTestRunner.class)
public class OfflineCustomizationTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void chosenOpeningAndArtworkAreInstalledAndMergedIntoTheManifest() throws Exception {
        File contents = OfflineContentTest.importedGameData(app); // as an import leaves it
        JSONObject index = new JSONObject(OfflineCustomization.bounded(
            app.getAssets().open("offline/customization.json"), 512 * 1024));
        assertEquals(5, OfflineCustomization.openingChoices(app).length());

        OfflineCustomization.select(app, "opening", "3");
        OfflineCustomization.select(app, "artwork", "wallpaper_ars");
        // Unknown choices are refused and the saved ones stay.
        for (String[] choice : new String[][] {{"opening", "4"}, {"artwork", "123456789"}, {"entry", "op3"}}) {
            try {
                OfflineCustomization.select(app, choice[0], choice[1]);
                fail(choice[1]);
            } catch (IOException refused) {
                assertEquals("Unknown customization choice", refused.getMessage());
            }
        }
        assertEquals("3", OfflineCustomization.opening(app));
        assertEquals("wallpaper_ars", OfflineCustomization.artwork(app));
        OfflineCustomization.install(app);

        JSONObject opening = index.getJSONObject("groups").getJSONObject("opening").getJSONArray("3").getJSONObject(0);
        JSONObject artwork = new org.json.JSONArray(OfflineCustomization.bounded(
            app.getAssets().open("offline/customization/card-wallpaper_ars.json"), 32 * 1024)).getJSONObject(0);
        String manifest;
        try (InputStream in = new InflaterInputStream(new CipherInputStream(new FileInputStream(
                new File(contents, "manifest/project_android_zip.manifestenc")),
                OfflineLanguages.cipher(new byte[32], new byte[16], Cipher.DECRYPT_MODE, false)))) {
            manifest = OfflineCustomization.bounded(in, 1 << 20);
        }
        JSONObject assets = new JSONObject(manifest).getJSONObject("assets");
        for (JSONObject choice : new JSONObject[] {opening, artwork}) {
            File installed = new File(app.getFilesDir(), choice.getString("path"));
            assertEquals(choice.getString("sha256"), OfflineContent.streamHash(new FileInputStream(installed)));
            assertEquals(choice.getJSONObject("manifestRow").toString(),
                assets.getJSONObject(choice.getString("path").substring(9)).toString());
        }
        // Opening, logo, entry and artwork rows joined the game's manifest.
        assertEquals(4, assets.length());
        // The entry asset is the zlib MP4 the entry-video reader expects.
        byte[] video = OfflineEntryVideo.decode(index, "op", new OfflineLanguages.Assets() {
            public InputStream open(String asset) throws IOException { return app.getAssets().open(asset); }
            public void flush() {}
        });
        assertEquals("ftyp", new String(video, 4, 4, "US-ASCII"));
    }
}

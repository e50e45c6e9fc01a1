package net.torbetec.toybox;

import static net.torbetec.toybox.EconomyFixtures.NOW;
import static net.torbetec.toybox.EconomyFixtures.refused;
import static net.torbetec.toybox.EconomyFixtures.reward;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfflineCodesTest {
    /** SHA-256 of "SPRINGFORGE01", the normalized form of the static code used below. */
    private static final String SPRING = "30abb79cb10929d3d9a0ba1b0d9ea3026d302dc9a9334fa78f0093a19d66a599";

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private static JSONObject presets() throws Exception {
        return new JSONObject()
                .put("presets", new JSONArray().put(new JSONObject().put("presetId", 7).put("label", "Spring gift")
                        .put("reasonId", 42).put("rewards", new JSONArray().put(reward(1, 700001, 3)))))
                .put("staticCodes", new JSONArray().put(new JSONObject().put("sha256", SPRING).put("presetId", 7)));
    }

    private static JSONObject result(JSONObject batch, int index) throws Exception {
        return batch.getJSONArray("results").getJSONObject(index);
    }

    private OfflineSlots slots(File root, String mode) throws Exception {
        JSONObject save = EconomyFixtures.save("run");
        save.getJSONObject("forge").getJSONObject("settings").put("rpgMode", mode);
        OfflineSlots.atomic(new File(root, "save-v1.json"), save);
        return new OfflineSlots(root);
    }

    @Test
    public void failedCodesBlockForThirtySeconds() throws Exception {
        File root = folder.newFolder("codes");
        OfflineSlots slots = slots(root, "standard");
        OfflineCodes codes = new OfflineCodes(root, presets(), OfflineCodeKey.bytes());

        // The fifth failure blocks every code for 30 seconds.
        JSONObject batch = codes.redeemBatch("X1 X2 X3 X4 X5 X6", NOW, slots);
        assertEquals("Invalid code", result(batch, 4).getString("message"));
        assertEquals("Please wait 30 seconds before trying again", result(batch, 5).getString("message"));
        assertEquals("Please wait 10 seconds before trying again",
                result(codes.redeemBatch("X6", NOW + 20, slots), 0).getString("message"));
        assertEquals("Invalid code", result(codes.redeemBatch("X6", NOW + 30, slots), 0).getString("message"));
    }

    @Test
    public void classicSavesRefuseCodes() throws Exception {
        File root = folder.newFolder("classic");
        OfflineSlots slots = slots(root, "hardcore");
        refused(OfflineSaveModes.CODE_MESSAGE,
                () -> new OfflineCodes(root, presets(), OfflineCodeKey.bytes()).redeemBatch("SPRINGFORGE01", NOW, slots));
    }
}

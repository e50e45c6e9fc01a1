package net.torbetec.toybox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfflineSlotsTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void clearFault() {
        OfflineSlots.fault = null;
    }

    private File root() {
        return new File(folder.getRoot(), "offline");
    }

    /** A first start: the single save is in place and the four-slot manifest is made from it. */
    private OfflineSlots started() throws Exception {
        OfflineStateTest.write(new File(root(), "save-v1.json"), OfflineStateTest.save("run"));
        OfflineSlots slots = new OfflineSlots(root());
        slots.loaded();
        return slots;
    }

    private interface Action { void run() throws Exception; }

    private static void refused(String message, Action action) throws Exception {
        try {
            action.run();
            fail(message);
        } catch (IOException expected) {
            // Refused with the slot manifest's own message.
        }
    }

    @Test
    public void firstStartMovesTheSingleSaveIntoSlotOne() throws Exception {
        OfflineStateTest.write(new File(root(), "save-v1.json"), OfflineStateTest.save("run"));
        OfflineSlots slots = new OfflineSlots(root());
        refused("used before loading", slots::requireLoaded);
        slots.loaded();
        JSONArray entries = slots.entries();
        assertEquals(4, entries.length());
        String[] types = {"run", "run", "open", "unbound"};
        for (int i = 0; i < 4; i++) assertEquals(types[i], entries.getJSONObject(i).getString("type"));
        JSONObject first = entries.getJSONObject(0);
        assertTrue(first.getString("file").startsWith("slots/slot-1/"));
        assertEquals("save-v1.json", first.getString("migrationSource"));
        assertTrue(entries.getJSONObject(1).isNull("file"));
        assertEquals("Save 1", OfflineSlots.json(slots.file()).getJSONObject("forge").getString("slotName"));
        assertEquals(1, OfflineSlots.json(new File(root(), "slots-before-four.json")).getInt("schema"));
        assertEquals(1, slots.view().getLong("revision"));
        // A second start reads the committed manifest as it is.
        assertEquals(first.getString("file"), new OfflineSlots(root()).entries().getJSONObject(0).getString("file"));
    }

    @Test
    public void legacyAllDataSlotMovesToSlotFourWithItsCodeReceipts() throws Exception {
        String legacy = "slots/slot-3/" + UUID.randomUUID() + "/save-v1.json";
        JSONObject allData = OfflineStateTest.save("run");
        JSONObject forge = allData.getJSONObject("forge");
        forge.remove("slotType");
        forge.put("slotKind", "sandbox").put("codeDeliveries", new JSONObject().put("code:abc:3", 1));
        JSONObject manifest = new JSONObject().put("schema", 1).put("revision", 5).put("active", 3)
                .put("slots", new JSONArray()
                        .put(new JSONObject().put("id", 1).put("file", "save-v1.json"))
                        .put(new JSONObject().put("id", 2).put("file", JSONObject.NULL))
                        .put(new JSONObject().put("id", 3).put("file", legacy)));
        OfflineStateTest.write(new File(root(), "save-v1.json"), OfflineStateTest.save("run"));
        OfflineStateTest.write(new File(root(), legacy), OfflineStateTest.save("run"));
        OfflineStateTest.write(new File(root(), "slots-v1.json"), manifest);
        // A run save in legacy slot 3 stops the migration before anything moves.
        refused("moved a run save to All-Data", () -> new OfflineSlots(root()));
        assertEquals(1, OfflineSlots.json(new File(root(), "slots-v1.json")).getInt("schema"));
        assertFalse(new File(root(), "slots-before-four.json").exists());

        OfflineStateTest.write(new File(root(), legacy), allData);
        OfflineSlots slots = new OfflineSlots(root());
        slots.loaded();
        assertEquals(4, slots.active());
        JSONObject view = slots.view();
        assertEquals(6, view.getLong("revision"));
        assertTrue(view.getJSONArray("entries").getJSONObject(2).isNull("file"));
        JSONObject moved = OfflineSlots.json(slots.slotFile(4)).getJSONObject("forge");
        assertEquals("unbound", moved.getString("slotType"));
        assertTrue(moved.getJSONObject("codeDeliveries").has("code:abc:4"));
        assertFalse(moved.getJSONObject("codeDeliveries").has("code:abc:3"));
    }

    @Test
    public void stagedSwitchSurvivesAnInterruptedManifestCommitOnlyAsBefore() throws Exception {
        final OfflineSlots slots = started();
        final long revision = slots.view().getLong("revision");
        final JSONObject fresh = OfflineStateTest.save("run");
        refused("stale revision", () -> slots.stage("switch", 2, revision - 1, false, fresh));
        refused("reset unconfirmed", () -> slots.stage("reset", 1, revision, false, fresh));
        refused("wrong fresh type", () -> slots.stage("switch", 2, revision, false,
                OfflineStateTest.save("unbound")));
        assertFalse(slots.isFrozen());

        final File index = new File(root(), "slots-v1.json");
        OfflineSlots.fault = point -> {
            if (point.equals("backup-renamed") && new File(index + ".bak").exists())
                throw new IllegalStateException("crash");
        };
        try {
            slots.stage("switch", 2, revision, false, fresh);
            fail("commit passed the crash point");
        } catch (IllegalStateException expected) {
            // Only the backup of the manifest is left on disk.
        }
        assertTrue(slots.isFrozen());
        assertFalse(index.exists());
        refused("a frozen instance handed out its save", slots::file);
        OfflineSlots.fault = null;

        OfflineSlots restarted = new OfflineSlots(root());
        assertEquals(1, restarted.active());
        restarted.loaded();
        assertEquals(revision, restarted.view().getLong("revision"));
        assertTrue(restarted.entries().getJSONObject(1).isNull("file"));

        restarted.stage("switch", 2, revision, false, fresh);
        OfflineSlots switched = new OfflineSlots(root());
        assertEquals(2, switched.active());
        assertTrue(switched.file().getPath().contains("slot-2"));
        assertFalse(OfflineSlots.json(index).has("pending"));
        assertEquals(revision + 2, OfflineSlots.json(index).getLong("revision"));
    }

    // Import preparation as the backend joins it: SlotImportPreparation per staged slot.

    private static OfflineSaveTransfer.Archive archive(int slot, JSONObject save) throws Exception {
        OfflineSaveTransfer.Archive archive = new OfflineSaveTransfer.Archive();
        archive.manifest = new JSONObject().put("slots", new JSONArray().put(new JSONObject()
                .put("slot", slot).put("slotType", OfflineSlotPolicy.type(save))));
        archive.saves.put(slot, save);
        archive.files.put("slot-" + slot + "/save-v1.json", save.toString().getBytes("UTF-8"));
        return archive;
    }

    private static SlotImportPreparation preparation(boolean openEnabled, JSONObject ledger) throws Exception {
        return new SlotImportPreparation(openEnabled, OfflineStateTest.seed(), 5000L, ledger,
                new JSONObject().put("rewardGiftIdEnd", 9000000000999L));
    }

    @Test
    public void importPreparesEachSlotOrRefusesWithoutChangingTheManifest() throws Exception {
        final OfflineSlots slots = started();
        final long revision = slots.view().getLong("revision");
        final JSONObject empty = new JSONObject().put("redeemed", new JSONObject());

        // Open Forge saves are refused while the build has them switched off.
        final OfflineSaveTransfer.Archive open = archive(3, OfflineStateTest.save("open"));
        refused("imported an Open Forge save", () -> slots.importArchive(open,
                new JSONObject().put("3", 3), null, revision, preparation(false, empty)));
        // A save whose tables break the rules after migration is refused.
        JSONObject bad = OfflineStateTest.older("run");
        bad.getJSONObject("tables").getJSONArray("item").getJSONObject(0).put("amount", -1);
        final OfflineSaveTransfer.Archive broken = archive(1, bad);
        refused("imported a negative balance", () -> slots.importArchive(broken,
                new JSONObject().put("1", 2), null, revision, preparation(true, empty)));
        assertFalse(slots.isFrozen());
        assertEquals(revision, slots.view().getLong("revision"));
        assertTrue(slots.entries().getJSONObject(1).isNull("file"));

        // An older save is migrated and receives the code redeemed for its new slot.
        JSONObject older = OfflineStateTest.older("run");
        String runKey = older.getJSONObject("forge").getJSONObject("timeline").getString("runKey");
        JSONObject ledger = new JSONObject().put("redeemed", new JSONObject().put("C1", new JSONObject()
                .put("targetSlot", 2).put("targetRunKey", runKey).put("reasonId", 4)
                .put("rewards", new JSONArray().put(new JSONObject().put("type", 1).put("id", 100)
                        .put("amount", 3)))));
        slots.importArchive(archive(1, older), new JSONObject().put("1", 2), null, revision,
                preparation(false, ledger));
        assertTrue(slots.isFrozen());

        OfflineSlots after = new OfflineSlots(root());
        after.loaded();
        JSONObject imported = OfflineSlots.json(after.slotFile(2));
        JSONObject forge = imported.getJSONObject("forge");
        assertEquals(5, forge.getInt("forgeSchema"));
        assertTrue(forge.getJSONObject("codeDeliveries").has("code:C1:2"));
        JSONObject gift = imported.getJSONObject("tables").getJSONArray("gift").getJSONObject(0);
        assertEquals(9000000000100L, gift.getLong("id"));
        assertEquals(3, gift.getLong("amount"));
        JSONObject view = after.view();
        assertEquals(revision + 1, view.getLong("revision"));
        assertTrue(view.getJSONArray("entries").getJSONObject(1).getBoolean("undoAvailable"));

        // Undo puts the replaced (empty) entry back.
        after.undo(2, revision + 1);
        assertTrue(new OfflineSlots(root()).entries().getJSONObject(1).isNull("file"));
    }

    @Test
    public void exportedSlotImportsIntoAnotherSlotWithItsBackups() throws Exception {
        OfflineStateTest.write(new File(root(), "save-v1.json"), OfflineStateTest.older("run"));
        OfflineSlots slots = new OfflineSlots(root());
        slots.loaded();
        // Loading the older save migrates it and leaves the pre-migration copy beside it.
        new OfflineState(slots.file(), OfflineStateTest.seed());
        File exported = OfflineSaveTransfer.export(slots, root(),
                new File(folder.getRoot(), "export/a.forgesave"), 1, "1.0");
        OfflineSaveTransfer.Archive archive = OfflineSaveTransfer.inspect(exported);
        slots.importArchive(archive, new JSONObject().put("1", 2), null, slots.view().getLong("revision"),
                preparation(false, new JSONObject().put("redeemed", new JSONObject())));

        OfflineSlots after = new OfflineSlots(root());
        after.loaded();
        File copy = after.slotFile(2);
        JSONObject source = OfflineSlots.json(after.slotFile(1)), imported = OfflineSlots.json(copy);
        // Delivery leaves its (empty) receipt book; everything else arrives as exported.
        assertEquals(0, imported.getJSONObject("forge").getJSONObject("codeDeliveries").length());
        imported.getJSONObject("forge").remove("codeDeliveries");
        assertTrue(imported.toString(), OfflineState.sameJson(source, imported));
        assertEquals(3, OfflineSlots.json(new File(copy.getParentFile(), "save-before-forge-v4.json"))
                .getJSONObject("forge").getInt("forgeSchema"));
        assertEquals(5, new OfflineState(copy, OfflineStateTest.seed()).state.getJSONObject("forge").getInt("forgeSchema"));
    }
}

package net.torbetec.toybox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfflineStateTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private static final long LUNCH = 243000001L;

    /** The smallest table set the save rules accept: 117 tables, the four singletons filled. */
    static JSONObject tables() throws Exception {
        JSONObject tables = new JSONObject()
                .put("info", new JSONArray().put(new JSONObject().put("userId", 7).put("totalExp", 0)))
                .put("questSetting", new JSONArray().put(new JSONObject()))
                .put("questStatus", new JSONArray().put(new JSONObject()))
                .put("position", new JSONArray().put(new JSONObject()))
                .put("item", new JSONArray().put(new JSONObject().put("itemId", 1).put("amount", 5)
                        .put("reservedAmount", 0)).put(new JSONObject().put("itemId", LUNCH)
                        .put("amount", 2).put("reservedAmount", 0)))
                .put("pc", new JSONArray().put(new JSONObject().put("pcId", 5).put("hp", 30).put("mp", 70)))
                .put("party", new JSONArray().put(new JSONObject().put("id", 1).put("slots",
                        new JSONArray().put(new JSONObject().put("pcId", 5).put("hp", 30).put("mp", 70)))))
                .put("mission", new JSONArray().put(new JSONObject().put("missionId", 11).put("state", 4)))
                .put("questProgress", new JSONArray())
                .put("gift", new JSONArray());
        for (int i = 0; tables.length() < 117; i++) tables.put("t" + i, new JSONArray());
        return tables;
    }

    /** The seed the backend hands the state: a pull holding the whole table set. */
    static String seed() throws Exception {
        return new JSONObject().put("table", new JSONObject().put("replace", tables())).toString();
    }

    /** A complete current save (Forge schema 5) of the given slot type. */
    static JSONObject save(String type) throws Exception {
        JSONObject save = new JSONObject().put("schema", 1).put("revision", 3).put("tables", tables());
        OfflineMigration.apply(save, seed(), 1000L);
        save.getJSONObject("forge").put("slotType", type);
        return save;
    }

    /** The same save as an older version wrote it, at Forge schema 3. */
    static JSONObject older(String type) throws Exception {
        JSONObject save = save(type);
        JSONObject forge = save.getJSONObject("forge").put("forgeSchema", 3);
        forge.remove("integrity");
        forge.remove("inventory");
        forge.remove("shop");
        return save;
    }

    static void write(File file, JSONObject save) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), save.toString().getBytes("UTF-8"));
    }

    @After
    public void clearObserver() {
        OfflineState.writeObserver = null;
    }

    @Test
    public void newSaveIsBuiltFromTheSeedAndMigrated() throws Exception {
        File file = new File(folder.getRoot(), "offline/save-v1.json");
        OfflineState state = new OfflineState(file, seed());
        JSONObject disk = OfflineJsonIO.read(file);
        assertEquals(0, disk.getLong("revision"));
        assertEquals(5, disk.getJSONObject("forge").getInt("forgeSchema"));
        assertEquals(0, disk.getJSONObject("offlineWallet").getLong("paid"));
        // The finished legacy mission becomes a claim that grants nothing.
        assertEquals(0, disk.getJSONObject("forge").getJSONObject("claims")
                .getJSONObject("mission:11").getLong("applied"));
        assertEquals(0, state.revision());
    }

    @Test
    public void interruptedMigrationRollsBackToTheBackupAndRunsAgain() throws Exception {
        File file = new File(folder.getRoot(), "save-v1.json");
        write(file, older("run"));
        for (final String point : new String[] {"backup-renamed", "new-promoted"}) {
            OfflineState.writeObserver = phase -> {
                if (phase.equals(point)) throw new IllegalStateException("crash at " + phase);
            };
            try {
                new OfflineState(file, seed());
                fail("write passed " + point);
            } catch (IllegalStateException expected) {
                // The process dies between the rename steps.
            }
            assertTrue(point, new File(file + ".bak").exists());
            OfflineState.writeObserver = null;
            // The next start restores the old save and migrates it again.
            JSONObject restored = OfflineJsonIO.read(new File(file + ".bak"));
            assertEquals(3, restored.getJSONObject("forge").getInt("forgeSchema"));
        }
        OfflineState state = new OfflineState(file, seed());
        assertEquals(4, state.revision());
        assertFalse(new File(file + ".bak").exists());
        JSONObject forge = OfflineJsonIO.read(file).getJSONObject("forge");
        assertEquals(5, forge.getInt("forgeSchema"));
        assertEquals("off", forge.getJSONObject("settings").getString("rpgMode"));
        assertEquals(0, forge.getJSONObject("integrity").getJSONObject("clockJumpDetected").getInt("count"));
        // The pre-migration copy is written once and kept.
        File before = new File(folder.getRoot(), "save-before-forge-v4.json");
        assertEquals(3, OfflineJsonIO.read(before).getJSONObject("forge").getInt("forgeSchema"));
    }

    @Test
    public void unknownSchemasAreRefusedWithoutTouchingTheSave() throws Exception {
        File file = new File(folder.getRoot(), "save-v1.json");
        JSONObject[] refused = {save("run").put("schema", 2), save("run"), save("run")};
        refused[1].getJSONObject("forge").put("forgeSchema", 6);
        refused[2].getJSONObject("forge").put("forgeSchema", 0);
        for (JSONObject save : refused) {
            write(file, save);
            byte[] bytes = Files.readAllBytes(file.toPath());
            try {
                new OfflineState(file, seed());
                fail("loaded " + save.getJSONObject("forge").get("forgeSchema"));
            } catch (IOException expected) {
                // Loading stops before anything is written.
            }
            assertTrue(java.util.Arrays.equals(bytes, Files.readAllBytes(file.toPath())));
        }
    }

    @Test
    public void validateRefusesBrokenTableSets() throws Exception {
        OfflineState.validate(tables());
        JSONObject[] broken = new JSONObject[7];
        broken[0] = tables();
        broken[0].remove("t0");
        broken[1] = tables();
        broken[1].getJSONArray("position").put(new JSONObject());
        broken[2] = tables();
        broken[2].getJSONArray("t3").put(5);
        for (int i = 3; i < 7; i++) broken[i] = tables();
        broken[3].getJSONArray("item").put(new JSONObject().put("itemId", 1).put("amount", 1).put("reservedAmount", 0));
        broken[4].getJSONArray("item").getJSONObject(0).put("itemId", 0);
        broken[5].getJSONArray("item").getJSONObject(0).put("amount", -1);
        broken[6].getJSONArray("item").getJSONObject(0).put("reservedAmount", 2147483648L);
        for (int i = 0; i < broken.length; i++) {
            try {
                OfflineState.validate(broken[i]);
                fail("accepted table set " + i);
            } catch (Exception expected) {
                // Each broken set is refused.
            }
        }
    }

    @Test
    public void prepareAtomicAdoptsWritesOnceOrRollsBack() throws Exception {
        File file = new File(folder.getRoot(), "save-v1.json");
        write(file, save("run"));
        final OfflineState state = new OfflineState(file, seed());
        final JSONObject before = state.state;
        final int[] commits = {0};
        OfflineState.writeObserver = phase -> {
            if (phase.equals("new-promoted")) commits[0]++;
        };
        OfflineState.Preparation step = () -> {
            JSONObject next = OfflineState.copyObject(state.state);
            next.put("revision", state.revision() + 1);
            state.write(next);
            state.state = next;
        };

        try {
            state.prepareAtomic(() -> {
                step.run();
                throw new IOException("step failed");
            });
            fail("failure swallowed");
        } catch (IOException expected) {
            // The failed preparation leaves memory and file as they were.
        }
        assertSame(before, state.state);
        assertEquals(3, OfflineJsonIO.read(file).getLong("revision"));

        try {
            state.prepareAtomic(() -> state.prepareAtomic(step));
            fail("nested preparation ran");
        } catch (IOException expected) {
            // Nesting is refused.
        }

        state.prepareAtomic(() -> { step.run(); step.run(); });
        assertEquals(1, commits[0]);
        assertEquals(5, state.revision());
        assertEquals(5, OfflineJsonIO.read(file).getLong("revision"));

        // A preparation that writes nothing persists nothing.
        state.prepareAtomic(() -> { });
        assertEquals(1, commits[0]);
    }

    @Test
    public void legacySaveMigrationKeepsCompletionsWithoutGranting() throws Exception {
        JSONObject seed = new JSONObject(seed());
        seed.getJSONObject("table").getJSONObject("replace").getJSONArray("gift")
                .put(new JSONObject().put("id", 42).put("state", 0)).put(new JSONObject().put("id", 43).put("state", 0));
        JSONObject save = new JSONObject().put("schema", 1).put("revision", 9).put("tables", tables())
                .put("offlineWallet", new JSONObject().put("free", 12).put("paid", 3))
                .put("offlineClaimedGifts", new JSONObject().put("42", 777));
        save.getJSONObject("tables").getJSONArray("questProgress")
                .put(new JSONObject().put("questLevelId", 8).put("clearCount", 2))
                .put(new JSONObject().put("questLevelId", 9).put("clearCount", 0));
        assertTrue(OfflineMigration.apply(save, seed.toString(), 1000L));
        JSONObject forge = save.getJSONObject("forge");
        assertEquals(5, forge.getInt("forgeSchema"));
        assertEquals(12, forge.getJSONObject("migration").getLong("freeCubesPreserved"));
        assertEquals(9, forge.getJSONObject("migration").getLong("fromRevision"));
        JSONObject claims = forge.getJSONObject("claims");
        assertEquals(777, claims.getJSONObject("gift:42").getLong("at"));
        assertTrue(claims.has("quest:first:8"));
        assertFalse(claims.has("quest:first:9"));
        JSONArray gifts = save.getJSONObject("tables").getJSONArray("gift");
        assertEquals(1, gifts.length());
        assertEquals(2, gifts.getJSONObject(0).getInt("state"));
        assertEquals(0, seed.getJSONObject("table").getJSONObject("replace").getJSONArray("gift")
                .getJSONObject(0).getInt("state"));
        // Up to date: nothing to migrate.
        assertFalse(OfflineMigration.apply(save, seed.toString(), 2000L));

        JSONObject negative = new JSONObject().put("schema", 1).put("revision", 1).put("tables", tables())
                .put("offlineWallet", new JSONObject().put("free", -1).put("paid", 0));
        try {
            OfflineMigration.apply(negative, seed(), 1000L);
            fail("migrated a negative wallet");
        } catch (Exception expected) {
            assertTrue(expected instanceof IOException);
        }
        assertFalse(negative.has("forge"));
    }

    @Test
    public void lunchBoxRestoresHalfOnceAndPushedChangesMustMatch() throws Exception {
        JSONObject save = save("run");
        JSONObject hp = new JSONObject().put("5", 100), mp = new JSONObject().put("5", 80);
        String operation = "0a1b2c3d-0000-4000-8000-00000000000a";
        JSONObject receipt = OfflineRecovery.use(save, 5, operation, hp, mp);
        assertEquals(80, receipt.getLong("afterHp"));
        assertEquals(80, receipt.getLong("afterMp"));
        JSONObject tables = save.getJSONObject("tables");
        assertEquals(1, tables.getJSONArray("item").getJSONObject(1).getLong("amount"));
        assertEquals(80, tables.getJSONArray("party").getJSONObject(0).getJSONArray("slots")
                .getJSONObject(0).getLong("hp"));
        // A retry returns the receipt and spends nothing more.
        OfflineRecovery.use(save, 5, operation, hp, mp);
        assertEquals(1, tables.getJSONArray("item").getJSONObject(1).getLong("amount"));

        Object[][] refused = {
                {6L, operation, hp, mp},
                {5L, operation.toUpperCase(), hp, mp},
                {5L, "0a1b2c3d-0000-4000-8000-00000000000b", new JSONObject().put("5", 80), mp},
                {5L, "0a1b2c3d-0000-4000-8000-00000000000c", null, mp},
        };
        for (Object[] call : refused) {
            try {
                OfflineRecovery.use(save, (Long) call[0], (String) call[1], (JSONObject) call[2], (JSONObject) call[3]);
                fail("recovered " + java.util.Arrays.toString(call));
            } catch (IOException expected) {
                // Each call is refused before anything is spent.
            }
        }
        assertEquals(1, tables.getJSONArray("item").getJSONObject(1).getLong("amount"));

        JSONObject current = save("run");
        JSONObject used = new JSONObject().put("item", new JSONArray().put(new JSONObject()
                .put("itemId", LUNCH).put("amount", 1)));
        assertEquals(5, OfflineRecovery.validateNative(current, new JSONObject(used.toString())
                .put("pc", new JSONArray().put(new JSONObject().put("pcId", 5).put("hp", 80).put("mp", 80))), hp, mp));
        assertEquals(0, OfflineRecovery.validateNative(current, new JSONObject(), hp, mp));
        JSONObject[] wrong = {
                new JSONObject(used.toString()).put("pc", new JSONArray().put(new JSONObject().put("pcId", 5).put("hp", 81))),
                new JSONObject(used.toString()),
                new JSONObject().put("item", new JSONArray().put(new JSONObject().put("itemId", LUNCH).put("amount", 0)))
                        .put("pc", new JSONArray().put(new JSONObject().put("pcId", 5).put("hp", 80).put("mp", 80))),
                new JSONObject(used.toString()).put("pcTowerStatus", new JSONArray())
                        .put("pc", new JSONArray().put(new JSONObject().put("pcId", 5).put("hp", 80).put("mp", 80))),
        };
        for (JSONObject update : wrong) {
            try {
                OfflineRecovery.validateNative(current, update, hp, mp);
                fail("accepted " + update);
            } catch (IOException expected) {
                // The pushed change does not match one 50% recovery.
            }
        }
        current.getJSONObject("tables").getJSONArray("questStatus").getJSONObject(0).put("questId", 3).put("type", 1);
        try {
            OfflineRecovery.validateNative(current, new JSONObject(used.toString()), hp, mp);
            fail("used a Lunch Box during a quest");
        } catch (IOException expected) {
            // Refused while a quest runs.
        }
    }
}

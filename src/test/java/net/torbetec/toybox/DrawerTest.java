package net.torbetec.toybox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The drawer over the game stand-in, as a player uses it: the floating button opens it,
 * each control reaches the backend and shows its result, a restart prompt or its refusal.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    AppActivity game;

    /**
     * Runs the main looper, after the drawer's worker, until the condition holds. The worker may
     * wait on the engine's GL thread, which is the main looper, so the looper runs meanwhile.
     */
    static void until(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        do {
            Future<?> worker = OfflineSidebar.MENU_WORK.submit(() -> {});
            while (!worker.isDone()) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out: " + what);
    }

    static void settle() throws Exception { until("idle", () -> true); until("idle", () -> true); }

    static void texts(View view, List<String> out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }

    static List<String> screen(View root) {
        List<String> out = new ArrayList<>();
        texts(root, out);
        return out;
    }

    static Button button(View view, String label) {
        if (view instanceof Button && view.getVisibility() == View.VISIBLE
                && ((Button) view).getText().toString().equals(label)) return (Button) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        return null;
    }

    View root() { return game.getWindow().getDecorView(); }

    Button find(String label) {
        Button found = button(root(), label);
        assertNotNull(label + " in " + screen(root()), found);
        return found;
    }

    void tap(String label) throws Exception {
        Button found = find(label);
        assertTrue(label + " is enabled", found.isEnabled());
        found.performClick();
        settle();
    }

    /** The label's buttons in screen order. */
    List<Button> all(View view, String label, List<Button> out) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(label)) out.add((Button) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all(((ViewGroup) view).getChildAt(i), label, out);
        return out;
    }

    void slotPage() throws Exception {
        tap("Save slots");
        until("the slot page", () -> button(root(), "Export all saves") != null);
    }

    static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestDialog(); }

    static String title(AlertDialog dialog) { return shadowOf(dialog).getTitle().toString(); }

    static void press(int which) throws Exception {
        dialog().getButton(which).performClick();
        settle();
    }

    static void item(int index) throws Exception {
        shadowOf(dialog()).clickOnItem(index);
        settle();
    }

    static String toast() { return ShadowToast.getTextOfLatestToast(); }

    /** The drawer closed and the restart prompt is up. */
    void restartPrompted() {
        assertFalse(toast(), OfflineSidebar.isOpen(game));
        assertEquals("Restart to load this save", title(dialog()));
    }

    /** The drawer closed and the restart hand-off went to the repair screen. */
    void handedOff() {
        assertFalse(OfflineSidebar.isOpen(game));
        Intent next = shadowOf(game).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(OfflineDataRepairActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(next.getStringExtra("forgeRestartTicket"));
    }

    /** A new game process: the statics a process holds start over; the files stay. */
    void start() throws Exception {
        if (game != null) game.finish();
        StandInProcess.restart();
        game = Robolectric.buildActivity(AppActivity.class).setup().get();
        assertFalse(game.isFinishing());
        // The game's first request loads the save.
        String pull = game.request("https://game.invalid/api/user/pull", "{}");
        assertEquals("the game's first pull", 0, new JSONObject(pull).getInt("code"));
        open();
    }

    /** The player taps the floating button. */
    void open() throws Exception {
        root().findViewWithTag("forge.sidebar.button").performClick();
        until("the drawer", () -> button(root(), "Hide Forge until restart") != null);
        assertTrue(OfflineSidebar.isOpen(game));
    }

    JSONObject view() throws Exception { return OfflineBackend.forge(game, null); }

    /** The game's process ends with the test. */
    @After
    public void end() {
        if (game != null) game.finish();
    }

    @Before
    public void preload() throws Exception {
        ShadowLog.stream = System.out;
        // The data screen preloads the game library before it starts the game.
        Activity data = Robolectric.buildActivity(Activity.class).setup().get();
        boolean[] loaded = {false};
        OfflineLaunch.preload(data, () -> loaded[0] = true);
        until("the game library", () -> loaded[0]);
        start();
    }

    @Test
    public void settingsReachTheBackendAndAskForARestart() throws Exception {
        // Gems: a multiplier is saved at once for future rewards.
        tap("x3\nGenerous");
        assertEquals("Saved for future rewards", toast());
        assertEquals(3, view().getJSONObject("settings").getInt("gemMultiplier"));
        // Pace: a new pace waits for next week and can be cancelled.
        tap("Fast");
        assertEquals("Pace preference saved", toast());
        assertEquals("fast", view().getJSONObject("calendar").getJSONObject("timeline").getString("pendingPace"));
        find("Fast - Pending");
        tap("Cancel pending change");
        assertTrue(view().getJSONObject("calendar").getJSONObject("timeline").isNull("pendingPace"));
        // AP costs: saved with the save, then the restart prompt.
        tap("AP costs: On");
        assertEquals("Change AP costs?", title(dialog()));
        press(DialogInterface.BUTTON_POSITIVE);
        restartPrompted();
        // A new process loads the change; content weeks move and hand off to the restart.
        start();
        assertFalse(view().getJSONObject("ap").getBoolean("enabled"));
        assertFalse(find("Recover AP").isEnabled());
        find("AP costs: Off (unlimited)");
        tap("+");
        assertTrue(screen(root()).contains("Week 2"));
        tap("Apply weeks");
        handedOff();
        // RPG mode: saved, then the same hand-off.
        start();
        // The game's pull shows week 2's banner open and week 1's locked.
        JSONObject pulled = new JSONObject(game.request("https://game.invalid/api/user/pull", "{}"))
                .getJSONObject("table").getJSONObject("replace");
        assertNotNull(OfflineEconomy.find(pulled.getJSONArray("lotteryInfo"), "lotteryId", 300000002L));
        assertEquals(0, OfflineEconomy.find(pulled.getJSONArray("lotteryLockStatus"), "lotteryId", 300000002L).getInt("flagValue"));
        assertEquals(1, OfflineEconomy.find(pulled.getJSONArray("lotteryLockStatus"), "lotteryId", 300000001L).getInt("flagValue"));
        tap("On (Standard)");
        assertEquals("Enable RPG carry-over?", title(dialog()));
        press(DialogInterface.BUTTON_POSITIVE);
        handedOff();
        start();
        assertEquals("standard", view().getJSONObject("settings").getString("rpgMode"));
    }

    /** The game pushes a change of the starter character's row, then reads the row back. */
    JSONObject starter(JSONObject change) throws Exception {
        if (change != null) game.request("https://game.invalid/api/user/push", new JSONObject().put("table", new JSONArray()
                .put(new JSONObject().put("put", new JSONObject().put("pc", new JSONArray().put(change.put("pcId", 101000001))))
                        .put("delete", new JSONObject()))).toString());
        return new JSONObject(game.request("https://game.invalid/api/user/pull", "{}"))
                .getJSONObject("table").getJSONObject("replace").getJSONArray("pc").getJSONObject(0);
    }

    @Test
    public void rpgModeOffRestoresTheRosterFromTheEnginesMaxima() throws Exception {
        tap("On (Standard)");
        press(DialogInterface.BUTTON_POSITIVE);
        start();
        // A battle in RPG mode leaves the starter hurt; turning RPG off restores its maxima.
        assertEquals(120, starter(new JSONObject().put("hp", 120).put("mp", 30)).getInt("hp"));
        tap("Off");
        assertEquals("Turn RPG mode off?", title(dialog()));
        press(DialogInterface.BUTTON_POSITIVE);
        handedOff();
        start();
        assertEquals("off", view().getJSONObject("settings").getString("rpgMode"));
        JSONObject restored = starter(null);
        assertEquals(500, restored.getInt("hp"));
        assertEquals(100, restored.getInt("mp"));
    }

    @Test
    public void saveSlotsRenameCreateAndRefuseCodesOnALockedSave() throws Exception {
        slotPage();
        // Rename: over 20 characters is refused on the field, an empty name gives the default.
        tap("✎");
        EditText name = (EditText) shadowOf(dialog()).getView();
        name.setText("A name that is far too long");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Use at most 20 characters for the save name", String.valueOf(name.getError()));
        assertTrue(dialog().isShowing());
        name.setText("Main run");
        press(DialogInterface.BUTTON_POSITIVE);
        until("the renamed slot", () -> screen(root()).contains("Main run · Current"));
        tap("✎");
        name = (EditText) shadowOf(dialog()).getView();
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("Save 1", name.getText().toString());
        name.setText("");
        press(DialogInterface.BUTTON_POSITIVE);
        until("the default name", () -> screen(root()).contains("Save 1 · Current"));
        // Create slot 2 as a Classic save at x4: mode, pace, multiplier, then the restart prompt.
        tap("Create and open");
        assertEquals("Open Save 2?", title(dialog()));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("New save mode", title(dialog()));
        item(2);
        assertEquals("Choose pace", title(dialog()));
        item(0);
        item(2);
        assertEquals("Create this save?", title(dialog()));
        press(DialogInterface.BUTTON_POSITIVE);
        restartPrompted();
        // After the restart the Classic save is open: its settings are fixed and codes refused.
        start();
        assertTrue(screen(root()).contains("SAVE SLOT 2"));
        assertFalse(find("x3\nDefault").isEnabled());
        tap("Redeem code");
        assertEquals("Codes can't be used in Classic / DEATH GAME", toast());
        // Classic upgrades to DEATH GAME after two confirmations, one cube multiplier up.
        tap("Upgrade to DEATH GAME");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Final confirmation", title(dialog()));
        press(DialogInterface.BUTTON_POSITIVE);
        restartPrompted();
        start();
        assertEquals("deathgame", view().getJSONObject("settings").getString("rpgMode"));
        assertEquals(5, view().getJSONObject("settings").getInt("gemMultiplier"));
        // A reset as DEATH GAME: Weekly pace only, then x4.
        slotPage();
        tap("Reset Save 2");
        press(DialogInterface.BUTTON_POSITIVE);
        item(3);
        item(0);
        item(1);
        press(DialogInterface.BUTTON_POSITIVE);
        restartPrompted();
        start();
        assertEquals(4, view().getJSONObject("settings").getInt("gemMultiplier"));
    }

    /** Creates the slot of the slot page's given "Create and open" button with the first choices, and restarts into it. */
    void createAndOpen(int button, String title) throws Exception {
        slotPage();
        all(root(), "Create and open", new ArrayList<>()).get(button).performClick();
        settle();
        assertEquals(title, title(dialog()));
        press(DialogInterface.BUTTON_POSITIVE);
        item(0);
        item(0);
        item(0);
        press(DialogInterface.BUTTON_POSITIVE);
        restartPrompted();
        start();
    }

    @Test
    public void saveSlotsRefillSwitchAndReset() throws Exception {
        // Create the sandbox (slot 4) and restart into it.
        createAndOpen(2, "Open Forge Unbound?");
        // Refill its resources: confirmed, then the restart prompt.
        slotPage();
        tap("Refill sandbox resources");
        assertEquals("Refill Forge Unbound?", title(dialog()));
        press(DialogInterface.BUTTON_POSITIVE);
        restartPrompted();
        // Switch back to save 1.
        start();
        slotPage();
        tap("Open save");
        assertEquals("Open Save 1?", title(dialog()));
        press(DialogInterface.BUTTON_POSITIVE);
        restartPrompted();
        start();
        assertEquals(1, view().getJSONObject("slots").getInt("active"));
        // Reset the sandbox: a named reset, its mode, then the restart prompt.
        slotPage();
        tap("Reset Forge Unbound");
        assertEquals("Reset Forge Unbound?", title(dialog()));
        press(DialogInterface.BUTTON_POSITIVE);
        item(1);
        item(0);
        item(0);
        press(DialogInterface.BUTTON_POSITIVE);
        restartPrompted();
    }

    @Test
    public void duringABattleTheDrawerHoldsSettingsAndSaves() throws Exception {
        find("AP costs: On");
        tap("×");
        assertFalse(OfflineSidebar.isOpen(game));
        // The game starts a quest; the drawer opened during it refuses changes.
        assertEquals(0, new JSONObject(game.request("https://game.invalid/api/quest/start",
                new JSONObject().put("questId", 1001001).put("level", 1).put("partyId", 1).toString())).getInt("code"));
        open();
        assertTrue(screen(root()).contains("Settings change after this battle. Finish or retire from the quest first."));
        assertFalse(find("x1\nOriginal").isEnabled());
        assertFalse(find("Off").isEnabled());
        assertFalse(find("Lower skill").isEnabled());
        slotPage();
        assertFalse(find("Export all saves").isEnabled());
        assertFalse(find("Create and open").isEnabled());
        assertTrue(screen(root()).contains("Finish the battle before changing saves."));
        // Hide Forge until restart: the button stays hidden on the next resume.
        tap("‹");
        tap("Hide Forge until restart");
        View menu = root().findViewWithTag("forge.sidebar.button");
        assertEquals(View.GONE, menu.getVisibility());
        OfflineSidebar.attach(game);
        assertEquals(View.GONE, menu.getVisibility());
    }

    @Test
    public void theOtherControls() throws Exception {
        // Season passes: only an Open Forge save offers the refresh.
        assertNull(button(root(), "Refresh Season Passes"));
        // Customization: the app icon switches at once.
        tap("Customization");
        tap("Icon 2");
        assertEquals(OfflineAppIcon.confirmation(), toast());
        assertEquals(2, OfflineAppIcon.selected(game));
        tap("‹");
        // Skill slots: with no skill selected in the game, its own message.
        tap("Lower skill");
        until("the skill answer", () -> dialog() != null && "Lower skill".equals(title(dialog())));
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Open a character's Skill Slots screen"));
        dialog().dismiss();
        // Friends: logged out, the page says how to log in.
        tap("Friends");
        until("the friends page", () -> screen(root()).stream().anyMatch(t -> t.startsWith("Log in through Forge Menu")));
        tap("‹");
        // Summon history of a new save.
        tap("Summon history");
        assertTrue(screen(root()).contains("No pulls recorded yet."));
        tap("‹");
        // Developer: test events stay off ("Private app only").
        tap("Developer");
        tap("Use test events: Off");
        until("the refusal", () -> "Unable to change the events channel".equals(toast()));
        assertFalse(OfflineEventsRuntime.test());
        tap("‹");
        // Check for events: the drawer closes and the check reports back.
        tap("Check for events");
        assertFalse(OfflineSidebar.isOpen(game));
        until("the events check", () -> toast() != null && (toast().startsWith("Events checked") || toast().equals("Using the saved event schedule.")));
        // Codes: the redeem dialog reports each code's result and keeps the failed ones.
        open();
        tap("Redeem code");
        assertEquals("Redeem codes", title(dialog()));
        ViewGroup content = (ViewGroup) shadowOf(dialog()).getView();
        ((EditText) content.getChildAt(0)).setText("NOT-A-CODE");
        press(DialogInterface.BUTTON_POSITIVE);
        TextView result = (TextView) content.getChildAt(2);
        assertTrue(result.getText().toString(), result.getText().toString().startsWith("0 redeemed; 0 already claimed.\nNOT-A-CODE: "));
        assertEquals("NOT-A-CODE", ((EditText) content.getChildAt(0)).getText().toString());
        press(DialogInterface.BUTTON_NEGATIVE);
        // Redownload: confirmed, the data repair screen opens with a repair request.
        tap("Redownload game data");
        assertEquals("Redownload game data?", title(dialog()));
        press(DialogInterface.BUTTON_POSITIVE);
        Intent repair = shadowOf(game).getNextStartedActivity();
        assertEquals(OfflineDataRepairActivity.class.getName(), repair.getComponent().getClassName());
        assertNotNull(repair.getStringExtra("repairRequest"));
        // Skip softlock: a run the game started is left, then the restart hand-off.
        assertEquals(0, new JSONObject(game.request("https://game.invalid/api/quest/start",
                new JSONObject().put("questId", 1001001).put("level", 1).put("partyId", 1).toString())).getInt("code"));
        tap("Skip Softlock");
        assertEquals("Skip stuck tutorial?", title(dialog()));
        press(DialogInterface.BUTTON_POSITIVE);
        handedOff();
        start();
        assertEquals(0, new JSONObject(game.request("https://game.invalid/api/user/pull", "{}")).getJSONObject("table")
                .getJSONObject("replace").getJSONArray("questStatus").getJSONObject(0).getLong("questId"));
    }

    @Test
    public void openForgeSaveRefreshesAndSelectsSeasonPasses() throws Exception {
        // Create the Open Forge save (slot 3) and restart into it.
        createAndOpen(1, "Open Open Forge?");
        // The game asks for the pass choices of the Open Forge save.
        JSONObject selection = OfflineBackend.openPassSelection(game);
        assertTrue(selection.getJSONArray("choices").length() > 0);
        // Refresh Season Passes: confirmed, then the restart hand-off.
        tap("Refresh Season Passes");
        assertEquals("Refresh Season Passes?", title(dialog()));
        press(DialogInterface.BUTTON_POSITIVE);
        handedOff();
    }

    /** The game receives every gift in its present box. */
    void receiveGifts() throws Exception {
        JSONArray gifts = new JSONObject(game.request("https://game.invalid/api/user/pull", "{}"))
                .getJSONObject("table").getJSONObject("replace").getJSONArray("gift"), ids = new JSONArray();
        for (int i = 0; i < gifts.length(); i++)
            if (gifts.getJSONObject(i).getInt("state") == 0) ids.put(gifts.getJSONObject(i).getLong("id"));
        draw("/api/gift/receive", new JSONObject().put("giftIds", ids));
    }

    void draw(String route, JSONObject body) throws Exception {
        assertEquals(route, 0, new JSONObject(game.request("https://game.invalid" + route, body.toString())).getInt("code"));
    }

    @Test
    public void summonHistoryListsTheGamesDraws() throws Exception {
        // Day 1 of the login bonus brings a scout ticket; the game draws with gems, then with it.
        draw("/api/login", new JSONObject());
        receiveGifts();
        draw("/api/lottery/draw", new JSONObject().put("lotteryPriceId", 500000001L).put("gemAmount", 5));
        draw("/api/lottery/draw", new JSONObject().put("lotteryPriceId", 500000002L)
                .put("ticketId", 253000001L).put("ticketAmount", 1));
        tap("Summon history");
        // Newest first: the ticket's Lancer is a duplicate of the one the gems brought.
        List<String> page = screen(root());
        int ticket = page.indexOf("4 stars - Lancer"), gem = page.indexOf("4 stars - Lancer - New");
        assertTrue(page.toString(), ticket > 0 && gem > ticket);
        assertTrue(page.get(ticket + 1), page.get(ticket + 1).startsWith("Week 1 scout - "));
    }

    @Test
    public void aBatchOfMultisShowsOnceWhenTheSummonAnimationEnds() throws Exception {
        receiveGifts();
        draw("/api/lottery/draw", new JSONObject().put("lotteryPriceId", 500000004L)
                .put("forgeMultiCount", 2).put("gemAmount", 100));
        game.summonAnimationEnded();
        settle();
        Dialog results = ShadowDialog.getLatestDialog();
        View page = results.getWindow().getDecorView();
        assertTrue(results.isShowing());
        assertTrue(screen(page).contains("Multi 1 of 2 - Step 1"));
        button(page, "Next").performClick();
        assertTrue(screen(page).contains("12. 4 stars - Lancer"));
        button(page, "Done").performClick();
        // The same batch is not shown again.
        game.summonAnimationEnded();
        settle();
        assertSame(results, ShadowDialog.getLatestDialog());
        assertFalse(results.isShowing());
    }

    @Test
    public void lowerSkillLowersTheSelectedSkillInTheSaveAndTheEngine() throws Exception {
        // The player raised the starter's first skill to level 2, then selects it on Skill Slots.
        starter(new JSONObject().put("slotSkills", new JSONArray().put(new JSONObject()
                .put("slot", 1).put("level", 2).put("pcSlotSkillId", 1010000012L).put("isExtraSlot", false))));
        game.openSkillSlots(101000001, 1, false);
        tap("Lower skill");
        until("the lower dialog", () -> dialog() != null && "Lower selected skill".equals(title(dialog())));
        press(DialogInterface.BUTTON_POSITIVE);
        until("the lowered skill", () -> "Skill lowered to level 1".equals(toast()));
        assertFalse(OfflineSidebar.isOpen(game));
        // The engine took the change: the selected skill it shows is at level 1, as in the save.
        assertEquals(1, OfflineNativeSkill.snapshot().getInt("level"));
        // The game's next load of the save leaves the Skill Slots screen.
        JSONObject skill = starter(null).getJSONArray("slotSkills").getJSONObject(0);
        assertEquals(1, skill.getInt("level"));
        assertEquals(1010000011L, skill.getLong("pcSlotSkillId"));
    }

    static Spinner spinner(View view) {
        if (view instanceof Spinner) return (Spinner) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Spinner found = spinner(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    /** Runs the transfer screen's worker and what it posts back. */
    static void transferDone() throws Exception {
        for (int i = 0; i < 3; i++) {
            OfflineSaveTransferActivity.WORK.submit(() -> {}).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    OfflineSaveTransferActivity transfer(Intent intent, Uri picked, int request) throws Exception {
        OfflineSaveTransferActivity screen = Robolectric.buildActivity(OfflineSaveTransferActivity.class, intent).setup().get();
        transferDone();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(request, pick.requestCode);
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        transferDone();
        return screen;
    }

    @Test
    public void exportAndImportASaveThenUndoTheImport() throws Exception {
        slotPage();
        // Share: the export is offered to other apps through the provider's URI.
        tap("Share save");
        OfflineSaveTransferActivity sharing = Robolectric.buildActivity(OfflineSaveTransferActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        transferDone();
        Intent chooser = shadowOf(sharing).getNextStartedActivity();
        Uri shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals(game.getPackageName() + ".forge.logs", shared.getAuthority());
        assertTrue(new File(game.getCacheDir(), "forge-exports/" + shared.getLastPathSegment()).isFile());
        assertTrue(sharing.isFinishing());
        tap("Export save");
        Intent export = shadowOf(game).getNextStartedActivity();
        assertEquals("export", export.getStringExtra("action"));
        assertEquals(1, export.getIntExtra("slot", 0));
        // The document picker (request 1) is given a file; the save is copied there.
        Uri document = Uri.parse("content://com.android.providers.downloads.documents/document/7");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(game.getContentResolver()).registerOutputStream(document, written);
        OfflineSaveTransferActivity exporting = transfer(export, document, 1);
        assertEquals("Save exported", toast());
        assertTrue(exporting.isFinishing());
        File saved = new File(game.getCacheDir(), "picked.forgesave");
        Files.write(saved.toPath(), written.toByteArray());
        // The picked file is the archive: it inspects as one save.
        assertEquals(1, OfflineSaveTransfer.inspect(saved).manifest.getJSONArray("slots").length());
        // An archive whose save was changed after export is refused by its checksum.
        File bad = new File(game.getCacheDir(), "changed.forgesave");
        String changed = null;
        try (ZipFile in = new ZipFile(saved); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(bad))) {
            for (ZipEntry entry : Collections.list(in.entries())) {
                byte[] bytes = in.getInputStream(entry).readAllBytes();
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(bytes);
                if (entry.getName().endsWith("/save-v1.json")) { out.write(' '); changed = entry.getName(); }
            }
        }
        Intent importing = new Intent(game, OfflineSaveTransferActivity.class).putExtra("action", "import");
        transfer(importing, Uri.fromFile(bad), 2);
        assertEquals("Save transfer failed", title(dialog()));
        assertEquals("Save checksum mismatch: " + changed, shadowOf(dialog()).getMessage().toString());
        // Imported back: the review offers both run slots; the empty slot 2 needs one tap,
        // slot 1 holds a save, so replacing it needs the hold confirmation.
        OfflineSaveTransferActivity screen = transfer(importing, Uri.fromFile(saved), 2);
        View page = screen.getWindow().getDecorView();
        assertTrue(screen(page).contains("Save 1 (run)"));
        Spinner destination = spinner(page);
        assertEquals(2, destination.getCount());
        destination.setSelection(1);
        button(page, "Review selected destinations").performClick();
        assertEquals("Import these saves?", title(dialog()));
        assertEquals("Import and restart", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        destination.setSelection(0);
        button(page, "Review selected destinations").performClick();
        assertEquals("Replace these saves?", title(dialog()));
        Button hold = dialog().getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Hold 2 seconds to replace", hold.getText().toString());
        // A tap does not replace; a two-second hold does.
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(dialog().isShowing());
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        transferDone();
        assertEquals("Restart to load this save", title(dialog()));
        // After the restart, the slot offers to undo the import.
        start();
        slotPage();
        tap("Undo last import");
        assertEquals("Undo import?", title(dialog()));
        press(DialogInterface.BUTTON_POSITIVE);
        restartPrompted();
    }
}

package net.torbetec.toybox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

/**
 * The program's start as its users start it: the launcher
 * icon, the game-data screen and its import, the gates, the game stand-in and its first requests,
 * a second launch and the restart hand-off. The run prints each screen's texts and the replies'
 * codes and table names.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRunTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the main looper until the condition holds; worker threads post to it. */
    private static void until(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + what);
            Thread.sleep(10);
        }
    }

    private static int pictures;

    /**
     * What a window shows, printed for a person to read; in native graphics mode
     * (-Drobolectric.graphicsMode=NATIVE) also saved as a PNG under target/screens/.
     */
    private static List<String> screen(String name, View root) throws IOException {
        List<String> out = new ArrayList<>();
        DrawerTest.texts(root, out);
        System.out.println("[" + name + "] " + String.join(" | ", out).replace('\n', ' '));
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE) {
            Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            File file = new File("target/screens", String.format("%02d-%s.png", ++pictures, name));
            file.getParentFile().mkdirs();
            try (FileOutputStream png = new FileOutputStream(file)) { picture.compress(Bitmap.CompressFormat.PNG, 100, png); }
        }
        return out;
    }

    private static List<String> screen(Activity activity) throws IOException {
        return screen(activity.getClass().getSimpleName(), activity.getWindow().getDecorView());
    }

    static Button button(View view, String label) {
        if (view instanceof Button && label.equals(((Button) view).getText().toString())) return (Button) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        return null;
    }

    static byte[] read(InputStream input) throws IOException {
        try (InputStream in = input) { return in.readAllBytes(); }
    }

    /** The user's own data file: the ZIP that the bundled manifest describes. */
    static File gameDataZip(Context app) throws Exception {
        byte[] manifest = read(app.getAssets().open("offline/game-data-manifest.json"));
        JSONArray files = new JSONObject(new String(manifest, "UTF-8")).getJSONArray("files");
        File zip = new File(app.getCacheDir(), "game-data.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("manifest.json"));
            out.write(manifest);
            for (int i = 0; i < files.length(); i++) {
                String path = files.getJSONObject(i).getString("path");
                out.putNextEntry(new ZipEntry("contents/" + path));
                out.write(read(StartRunTest.class.getResourceAsStream("/offline-game-data/contents/" + path)));
            }
        }
        return zip;
    }

    /** The game data as the importer leaves it, without its screen. */
    private void installGameData() throws Exception {
        byte[] manifest = read(app.getAssets().open("offline/game-data-manifest.json"));
        try (InputStream zip = new FileInputStream(gameDataZip(app))) {
            OfflineGameData.install(app.getFilesDir(), zip, manifest, (received, total, files) -> {});
        }
    }

    /** The game running as the game-data screen leaves it: its library preloaded, then the game stand-in. */
    private static AppActivity runningGame() throws Exception {
        boolean[] loaded = {false};
        OfflineLaunch.preload(Robolectric.buildActivity(Activity.class).setup().get(), () -> loaded[0] = true);
        until("the native preload", () -> loaded[0]);
        return Robolectric.buildActivity(AppActivity.class, new Intent().putExtra("forgeLaunchSource", "launcher")).setup().get();
    }

    /** The start begins in a new process: what a process holds in static fields starts over. */
    @Before
    public void newProcess() throws Exception {
        Activity game = OfflineLaunch.game();
        if (game != null) game.finish();
        StandInProcess.restart();
        newNativeLoad();
    }

    /** The game library is not loaded yet in a new process. */
    private static void newNativeLoad() throws Exception {
        Field load = OfflineLaunch.class.getDeclaredField("nativeLoad"), started = OfflineNativeLoad.class.getDeclaredField("started");
        load.setAccessible(true);
        started.setAccessible(true);
        OfflineNativeLoad nativeLoad = (OfflineNativeLoad) load.get(null);
        started.set(nativeLoad, false);
        nativeLoad.finished = nativeLoad.ready = false;
        nativeLoad.failure = null;
    }

    @Test
    public void startsFromTheIconIntoTheGame() throws Exception {
        ShadowProcess.setPid(4100); // the app's own process
        // 1. The launcher icon: MAIN/LAUNCHER resolves to the alias of OfflineIconLauncher.
        Intent icon = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> icons = app.getPackageManager().queryIntentActivities(icon, 0);
        assertEquals(1, icons.size());
        assertEquals("net.torbetec.toybox.ForgeIcon1", icons.get(0).activityInfo.name);
        assertEquals("net.torbetec.toybox.OfflineIconLauncher", icons.get(0).activityInfo.targetActivity);
        icon.setClassName(app, icons.get(0).activityInfo.name);
        Activity launcher = Robolectric.buildActivity(OfflineIconLauncher.class, icon).setup().get();
        Intent data = shadowOf(launcher).getNextStartedActivity();
        assertTrue(launcher.isFinishing());
        assertEquals(OfflineDataActivity.class.getName(), data.getComponent().getClassName());
        assertEquals("launcher", data.getStringExtra("forgeLaunchSource"));

        // The game-data screen finds no game data and shows the importer.
        OfflineDataActivity screen = Robolectric.buildActivity(OfflineDataActivity.class, data).setup().get();
        until("the importer", () -> screen.status != null && !screen.busy);
        assertTrue(screen(screen).contains("Game data is needed before playing. Download and import it automatically, or select an existing ZIP. Your saves stay on this device."));

        // 2. The user's part: the picker (request 84) and its result, the ZIP.
        button(screen.getWindow().getDecorView(), "Import ZIP or all 3 parts").performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(84, pick.requestCode);
        shadowOf(screen).clearNextStartedActivities();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gameDataZip(app))));

        // 3. The project's code does the rest, up to the game activity.
        Intent[] started = new Intent[1];
        until("the game", () -> {
            assertFalse(screen.status.getText().toString(), screen.status.getText().toString().startsWith("Data preparation could not finish"));
            return (started[0] = shadowOf(screen).getNextStartedActivity()) != null;
        });
        screen(screen);
        assertEquals(AppActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals("launcher", started[0].getStringExtra("forgeLaunchSource"));
        assertTrue(OfflineGameData.present(app.getFilesDir()));
        assertTrue(screen.prepared());
        assertTrue(new File(app.getFilesDir(), "contents/.forge-event-gauge").isFile());

        // 4. The game stand-in starts as the game does and sends its first requests.
        AppActivity running = Robolectric.buildActivity(AppActivity.class, started[0]).setup().get();
        assertFalse(running.isFinishing());
        screen(running);
        assertNotNull(running.getWindow().getDecorView().findViewWithTag("forge.sidebar.button"));
        for (String route : new String[] {"/api/start", "/api/user/pull", "/api/login"}) {
            JSONObject reply = new JSONObject(running.request("https://game.invalid" + route, "{}"));
            JSONObject tables = reply.has("table") ? reply.getJSONObject("table").optJSONObject("replace") : null;
            System.out.println(route + " code=" + reply.opt("code") + " tables=" + (tables == null ? "[]" : tables.names()));
            assertEquals(route, 0, reply.optInt("code", -1));
        }

        // 5. A second launch from the icon brings the running game forward.
        Activity again = Robolectric.buildActivity(OfflineIconLauncher.class, icon).setup().get();
        assertTrue(again.isFinishing());
        Intent forward = shadowOf(again).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), forward.getComponent().getClassName());
        assertTrue((forward.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);

        // The restart prompt hands off to the repair screen in its own process, which ends the
        // game's process and goes back through the game-data screen into the game.
        OfflineRestart.requireRestart(app);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        screen("RestartPrompt", prompt.getWindow().getDecorView());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent handoff = shadowOf(running).getNextStartedActivity();
        assertEquals(OfflineDataRepairActivity.class.getName(), handoff.getComponent().getClassName());
        ShadowProcess.setPid(4200); // the repair screen's own process (":repair")
        Activity repair = Robolectric.buildActivity(OfflineDataRepairActivity.class, handoff).setup().get();
        assertTrue(ShadowProcess.wasKilled(4100));
        running.finish(); // its process has ended
        Intent[] back = new Intent[1];
        until("back from repair", () -> (back[0] = shadowOf(repair).getNextStartedActivity()) != null);
        assertEquals(OfflineDataActivity.class.getName(), back[0].getComponent().getClassName());
        OfflineDataActivity reopened = Robolectric.buildActivity(OfflineDataActivity.class, back[0]).setup().get();
        until("the game again", () -> (started[0] = shadowOf(reopened).getNextStartedActivity()) != null);
        screen(reopened);
        assertEquals(AppActivity.class.getName(), started[0].getComponent().getClassName());
    }

    @Test
    public void restartTicketIsAcceptedOnceAndOnlyInAnotherProcess() throws Exception {
        File files = app.getFilesDir();
        String ticket = OfflineRestartTicket.create(files, 4100);
        assertEquals(0, OfflineRestartTicket.origin(files, ticket, 4100));
        assertEquals(4100, OfflineRestartTicket.origin(files, ticket, 4200));
        // From the process that made it, the restart has not happened yet.
        assertFalse(OfflineRestartTicket.accept(files, ticket, 4100));
        assertFalse(OfflineRestartTicket.accept(files, "another-ticket", 4200));
        assertTrue(OfflineRestartTicket.accept(files, ticket, 4200));
        assertFalse(OfflineRestartTicket.accept(files, ticket, 4200));
        assertEquals(0, OfflineRestartTicket.origin(files, ticket, 4200));
        // A launch without a ticket consumes a pending one, so its ticket no longer opens anything.
        String pending = OfflineRestartTicket.create(files, 4100);
        assertTrue(OfflineRestartTicket.accept(files, null, 4200));
        assertFalse(OfflineRestartTicket.accept(files, pending, 4200));
    }

    @Test
    public void dataRepairRequestIsConsumedOnce() {
        File files = app.getFilesDir();
        String first = OfflineDataLaunch.request(files);
        String second = OfflineDataLaunch.request(files);
        assertFalse(OfflineDataLaunch.consume(files, null));
        assertFalse(OfflineDataLaunch.consume(files, first));
        assertFalse(OfflineDataLaunch.consume(files, second.toUpperCase()));
        assertTrue(OfflineDataLaunch.consume(files, second));
        assertFalse(OfflineDataLaunch.consume(files, second));
    }

    @Test
    public void whileImportingASecondTapDoesNothingAndBackAsksBeforeCancelling() throws Exception {
        OfflineDataActivity screen = Robolectric.buildActivity(OfflineDataActivity.class,
                new Intent().putExtra("forgeLaunchSource", "launcher")).setup().get();
        until("the importer", () -> screen.status != null && !screen.busy);
        Button choose = button(screen.getWindow().getDecorView(), "Import ZIP or all 3 parts");
        choose.performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        // Holding the game-data lock keeps the import waiting, as a long import would.
        synchronized (OfflineDataActivity.class) {
            shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gameDataZip(app))));
            assertTrue(screen.busy);
            assertFalse(choose.isEnabled());
            button(screen.getWindow().getDecorView(), "Download and import automatically").performClick();
            assertEquals("Verifying and importing game data...", screen.status.getText().toString());
            assertEquals(View.GONE, screen.pause.getVisibility());
            screen.onBackPressed();
            AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertEquals("Cancel import?", shadowOf(ask).getTitle().toString());
            assertFalse(screen.cancelled);
            ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(screen.cancelled);
        }
        until("the cancelled import", () -> !screen.busy);
        assertTrue(screen(screen).contains("Data preparation could not finish: Import paused\nResume the download or import the supplied ZIP or all three parts. Saves have not been changed."));
        assertTrue(choose.isEnabled());
        assertFalse(OfflineGameData.present(app.getFilesDir()));
    }

    @Test
    public void backDuringTheGameStartReturnsToTheImporter() throws Exception {
        OfflineDataActivity screen = Robolectric.buildActivity(OfflineDataActivity.class,
                new Intent().putExtra("forgeLaunchSource", "launcher")).setup().get();
        until("the importer", () -> screen.status != null && !screen.busy);
        button(screen.getWindow().getDecorView(), "Import ZIP or all 3 parts").performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).clearNextStartedActivities();
        Field load = OfflineLaunch.class.getDeclaredField("nativeLoad");
        load.setAccessible(true);
        // Holding the loader's lock keeps the game library loading, as a slow device would.
        synchronized (load.get(null)) {
            shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gameDataZip(app))));
            until("the game start", () -> "Starting game...".equals(screen.status.getText().toString()));
            screen.onBackPressed();
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        until("the cancelled start", () -> !screen.busy);
        assertTrue(screen(screen).contains("Game start was cancelled. Tap Start game to try again. Your saves are kept."));
        assertTrue(button(screen.getWindow().getDecorView(), "Start game").isEnabled());
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void anExtraGameWindowRestartsTheStartOrOffersToCloseItself() throws Exception {
        ShadowProcess.setPid(4100);
        // No game runs in this process: the extra window hands over to the game-data screen.
        ActivityController<AppActivity> extra = Robolectric.buildActivity(AppActivity.class, new Intent());
        shadowOf(extra.get()).setIsTaskRoot(false);
        extra.setup();
        assertTrue(extra.get().isFinishing());
        Intent recovery = shadowOf(extra.get()).getNextStartedActivity();
        assertEquals(OfflineDataActivity.class.getName(), recovery.getComponent().getClassName());
        assertEquals("duplicate-recovery", recovery.getStringExtra("forgeLaunchSource"));
        assertTrue((recovery.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        OfflineDataActivity screen = Robolectric.buildActivity(OfflineDataActivity.class, recovery).setup().get();
        until("the importer", () -> screen.status != null && !screen.busy);
        assertTrue(screen(screen).contains("Game data is needed before playing. Download and import it automatically, or select an existing ZIP. Your saves stay on this device."));

        // A game runs, but Android refuses to bring it forward (the start of AppActivity throws
        // ActivityNotFoundException): the extra window only offers to close itself.
        AppActivity running = runningGame();
        shadowOf(app).checkActivities(true);
        ActivityController<AppActivity> stuck = Robolectric.buildActivity(AppActivity.class, new Intent());
        shadowOf(stuck.get()).setIsTaskRoot(false);
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName(app, AppActivity.class));
        stuck.setup();
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Game is already running", shadowOf(prompt).getTitle().toString());
        assertTrue(screen("DuplicatePrompt", prompt.getWindow().getDecorView())
                .contains("Android could not bring the running game forward. Open Forge from Recent apps to continue."));
        assertFalse(stuck.get().isFinishing());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(stuck.get().isFinishing());
        assertFalse(running.isFinishing());
    }

    @Test
    public void aGameLibraryThatCannotLoadLeadsToDataRepair() throws Exception {
        ShadowProcess.setPid(4100);
        installGameData();
        // As on a device whose installed APK lacks libapp.so: System.loadLibrary("app") finds no file.
        File library = new File(System.getProperty("java.library.path"), System.mapLibraryName("app"));
        File aside = new File(library.getPath() + ".aside");
        assertTrue(library.renameTo(aside));
        try {
            // Android brings the game back in a new process (Recent apps): its library is not loaded.
            AppActivity game = Robolectric.buildActivity(AppActivity.class, new Intent()).setup().get();
            assertTrue(game.isFinishing());
            Intent data = shadowOf(game).getNextStartedActivity();
            assertEquals(OfflineDataActivity.class.getName(), data.getComponent().getClassName());
            OfflineDataActivity screen = Robolectric.buildActivity(OfflineDataActivity.class, data).setup().get();
            Intent[] repair = new Intent[1];
            until("data repair", () -> (repair[0] = shadowOf(screen).getNextStartedActivity()) != null);
            assertTrue(screen.isFinishing());
            assertEquals(OfflineDataRepairActivity.class.getName(), repair[0].getComponent().getClassName());
            ShadowProcess.setPid(4200);
            OfflineDataRepairActivity repairScreen = Robolectric.buildActivity(OfflineDataRepairActivity.class, repair[0]).setup().get();
            until("the repair screen", () -> repairScreen.status != null && !repairScreen.busy);
            List<String> shown = screen(repairScreen);
            assertTrue(shown.contains("The game library could not load. Save data is kept. If retrying fails, reinstall the verified Forge APK without uninstalling first, and share a problem report."));
            assertTrue(shown.contains("Game data is installed. You can download or import it again to repair it."));
        } finally {
            aside.renameTo(library);
            newNativeLoad(); // the failed load stays in this process only
        }
    }

    @Test
    public void redownloadGameDataAsksThenRestartsIntoDataRepair() throws Exception {
        ShadowProcess.setPid(4100);
        installGameData();
        AppActivity running = runningGame();
        shadowOf(running).clearNextStartedActivities();
        OfflineContentWindow.show(true); // the drawer's "Redownload game data"
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Redownload game data?", shadowOf(ask).getTitle().toString());
        assertTrue(screen("RedownloadPrompt", ask.getWindow().getDecorView()).contains("Restart to download or import the game assets again. Your saves are kept. You can use automatic download or the separate Forge game-data ZIP; save backups use Import saves instead."));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent handoff = shadowOf(running).getNextStartedActivity();
        assertEquals(OfflineDataRepairActivity.class.getName(), handoff.getComponent().getClassName());
        assertFalse(handoff.getBooleanExtra("forgeNativeLoadFailure", true));
        ShadowProcess.setPid(4200);
        OfflineDataRepairActivity repair = Robolectric.buildActivity(OfflineDataRepairActivity.class, handoff).setup().get();
        assertTrue(ShadowProcess.wasKilled(4100));
        until("the repair screen", () -> repair.status != null && !repair.busy);
        assertTrue(screen(repair).contains("Game data is installed. You can download or import it again to repair it."));
        assertTrue(OfflineGameData.present(app.getFilesDir()));
    }
}

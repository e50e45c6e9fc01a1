/*
 * Drives the game activity's startup. preload loads the native library on a new thread and reports
 * back on the main thread; load then either confirms the library is ready or sends the user to
 * OfflineDataActivity, and failures fall back to data repair. ready records the running game in a
 * weak reference, which duplicate and resumeExisting use to bring that game forward instead of
 * starting a second one. Launch events and failures go to OfflineBetaLogStore, and errors while
 * building those events are ignored so they never stop a launch.
 */
package net.torbetec.toybox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OfflineLaunch {
    /**
     * Holds ApplicationInfo.flags once the preload thread has read them and stays 0 before that;
     * volatile because applicationFlags reads it from other threads.
     */
    static volatile int packageFlags;

    /**
     * Weak so a finished game activity can be collected; game() also filters out finishing or
     * destroyed activities.
     */
    private static WeakReference<Activity> game = new WeakReference<>(null);
    private static final OfflineNativeLoad nativeLoad = new OfflineNativeLoad();

    public static int applicationFlags() { return packageFlags; }

    public static void begin(Activity activity) {
        // Initializes the beta log before the first event is recorded.
        OfflineBetaLogs.init(activity.getApplicationContext());
        event(activity, "gameActivityCreate");
        // Watches the main thread while the game starts; it is named by the bundled build version.
        try { OfflineStartupDiagnostics.start(OfflineAppUpdate.installed(activity)); } catch (Exception ignored) {}
    }

    /**
     * Handles a game activity that is not its task root. It first tries to bring the running game
     * forward. If a live game exists but cannot be surfaced, a non-cancelable dialog lets the user
     * close this copy. With no live game, it restarts the task at OfflineDataActivity and finishes
     * itself, or shows the repair prompt if that start fails.
     */
    public static void duplicate(Activity activity) {
        Log.w("SAOARS_OFFLINE", "AppActivity not task root → finished");
        event(activity, "AppActivity not task root → finished");
        if (resumeExisting(activity)) return;
        if (game() != null) {
            new AlertDialog.Builder(activity).setTitle("Game is already running").setMessage(
                "Android could not bring the running game forward. Open Forge from Recent apps to continue.")
                .setCancelable(false).setPositiveButton("Close this extra window",
                    new android.content.DialogInterface.OnClickListener() {
                        @Override public void onClick(android.content.DialogInterface d, int w) {
                            activity.finish();
                        }
                    }).show();
            return;
        }
        try {
            // CLEAR_TASK with NEW_TASK replaces the current task, and the launch source lets
            // event() recognise this path.
            activity.startActivity(new android.content.Intent()
                .setClassName(activity, "net.torbetec.toybox.OfflineDataActivity")
                .addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("forgeLaunchSource", "duplicate-recovery"));
        } catch (Exception e) {
            OfflineBetaLogStore.failure("/client/launch", e, false);
            repairPrompt(activity);
            return;
        }
        activity.finish();
    }

    /**
     * Records the launching intent and caller for diagnostics. The source is the forgeLaunchSource
     * extra, overridden by the two notification actions. Any value outside the four known sources,
     * including a missing one, becomes external-or-unknown; for example, an extra of widget is
     * logged as external-or-unknown.
     */
    private static void event(Activity activity, String name) {
        try {
            android.content.Intent intent = activity.getIntent();
            JSONObject object = new JSONObject();
            if (intent != null) {
                object.put("action", intent.getAction()).put("flags", intent.getFlags())
                    .put("component", intent.getComponent() == null ? null
                        : intent.getComponent().flattenToShortString());
                object.put("categories", intent.getCategories() == null ? null
                    : new JSONArray(intent.getCategories()));
                object.put("hasData", intent.getData() != null);
                String source = intent.getStringExtra("forgeLaunchSource");
                if ("net.torbetec.toybox.notification".equals(intent.getAction()))
                    source = "notification";
                if ("net.torbetec.toybox.notification-repeat".equals(intent.getAction()))
                    source = "notification-repeat";
                if (!java.util.Arrays.asList("launcher", "notification", "notification-repeat",
                    "duplicate-recovery").contains(source)) source = "external-or-unknown";
                object.put("source", source);
            }
            object.put("callingPackage", activity.getCallingPackage())
                .put("taskId", activity.getTaskId()).put("isTaskRoot", activity.isTaskRoot());
            // getReferrer can return null, so the scheme and host are added only when present.
            if (activity.getReferrer() != null) {
                object.put("referrerScheme", activity.getReferrer().getScheme())
                    .put("referrerHost", activity.getReferrer().getHost());
            }
            OfflineBetaLogStore.event(name, object);
        } catch (Exception ignored) {}
    }

    /**
     * Logs the native load error with device and install details, then opens data repair and
     * finishes this activity; the repair prompt appears only if that restart throws.
     */
    static void failed(Activity activity, Throwable error) {
        Log.e("SAOARS_OFFLINE", "Cannot load game native library", error);
        try {
            ApplicationInfo info = activity.getApplicationInfo();
            java.io.StringWriter sink = new java.io.StringWriter();
            error.printStackTrace(new java.io.PrintWriter(sink));
            String trace = sink.toString();
            // Caps the stack trace at 12000 chars to bound the size of the log event.
            if (trace.length() > 12000) trace = trace.substring(0, 12000);
            OfflineBetaLogStore.event("nativeLibraryLoadFailed", new JSONObject()
                .put("error", trace)
                .put("sdk", android.os.Build.VERSION.SDK_INT)
                .put("supportedAbis", new JSONArray(java.util.Arrays.asList(Build.SUPPORTED_ABIS)))
                .put("is64Bit", android.os.Process.is64Bit())
                .put("nativeLibraryDir", info.nativeLibraryDir)
                .put("apkPath", info.sourceDir)
                .put("splitApkPaths", info.splitSourceDirs == null ? null
                    : new JSONArray(java.util.Arrays.asList(info.splitSourceDirs)))
                .put("extractNativeLibs",
                    (info.flags & ApplicationInfo.FLAG_EXTRACT_NATIVE_LIBS) != 0)
                .put("freeStorageBytes", activity.getFilesDir().getUsableSpace()));
        } catch (Exception ignored) {}
        try {
            OfflineRestart.restartData(activity, true);
            activity.finish();
        } catch (Exception restartError) {
            OfflineBetaLogStore.failure("/client/repair", restartError, false);
            repairPrompt(activity);
        }
    }

    /**
     * Returns the registered game only while it is usable, so callers treat a finishing or
     * destroyed game as absent.
     */
    static Activity game() {
        Activity activity = game.get();
        return activity == null || activity.isFinishing()
            || activity.isDestroyed() ? null : activity;
    }

    /**
     * Returns true only once the preload has finished. Otherwise it restarts the task at
     * OfflineDataActivity and finishes this activity, or shows the repair prompt if that start
     * fails. It returns false in both cases, so the caller should not go on with game setup.
     */
    public static boolean load(Activity activity) {
        if (nativeLoad.ready()) {
            event(activity, "nativeLibraryLoaded");
            return true;
        }
        try {
            activity.startActivity(new android.content.Intent()
                .setClassName(activity, "net.torbetec.toybox.OfflineDataActivity")
                .addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
            activity.finish();
        } catch (Exception error) {
            OfflineBetaLogStore.failure("/client/launch", error, false);
            repairPrompt(activity);
        }
        return false;
    }

    /**
     * Starts the native library load. The first executor runs each command on a new thread named
     * Forge native startup, and the second posts to the main looper. The completion holds the
     * activity only weakly and does nothing once it is finishing or destroyed; otherwise an error
     * goes to failed and success runs onComplete.
     */
    public static void preload(Activity activity, Runnable onComplete) {
        Context context = activity.getApplicationContext();
        WeakReference<Activity> owner = new WeakReference<>(activity);
        nativeLoad.start(new OfflineNativeLoad.Loader() {
            @Override public void load() throws PackageManager.NameNotFoundException {
                ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                String library = info.metaData == null ? null
                    : info.metaData.getString("android.app.lib_name");
                // Only the library named app is loaded; missing metadata or any other name throws
                // and reaches failed through the completion.
                if (!"app".equals(library))
                    throw new IllegalStateException("Game library metadata is missing or unexpected");
                // Flags are stored before loadLibrary, so they are set even if loading throws.
                packageFlags = info.flags;
                long started = SystemClock.elapsedRealtime();
                System.loadLibrary(library);
                try {
                    // The elapsed time covers only System.loadLibrary, and a failure while logging
                    // it does not fail the load.
                    OfflineBetaLogStore.event("nativeLibraryPreloaded",
                        new JSONObject().put("elapsedMs",
                            SystemClock.elapsedRealtime() - started)
                            .put("thread", Thread.currentThread().getName()));
                } catch (Exception diagnostic) {}
            }
        }, new java.util.concurrent.Executor() {
            @Override public void execute(Runnable command) {
                new Thread(command, "Forge native startup").start();
            }
        }, new java.util.concurrent.Executor() {
            @Override public void execute(Runnable command) {
                new Handler(Looper.getMainLooper()).post(command);
            }
        }, new OfflineNativeLoad.Completion() {
            @Override public void complete(Throwable error) {
                Activity owned = owner.get();
                if (owned == null || owned.isFinishing() || owned.isDestroyed()) return;
                if (error != null) failed(owned, error);
                else onComplete.run();
            }
        });
    }

    public static void ready(Activity activity) {
        // Registers the running game for game(); duplicate launches use it to find the task to
        // bring forward.
        game = new WeakReference<>(activity);
        OfflineMemoryDiagnostics.start(activity.getApplicationContext());
    }

    /**
     * Offers data repair after a startup failure, and does nothing if the activity is already
     * going away. The click listener is attached after show() because the dialog's button exists
     * only then. Replacing the button's handler keeps the dialog open, so a failed restart can
     * change the message for a retry.
     */
    private static void repairPrompt(Activity activity) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        final AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle("Game startup needs repair").setMessage(
                "Forge could not initialize the game. Open data repair to try again. Your saves are kept.")
            .setCancelable(false).setPositiveButton("Open data repair", null).create();
        dialog.show();
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE)
            .setOnClickListener(new android.view.View.OnClickListener() {
                @Override public void onClick(android.view.View view) {
                    try {
                        OfflineRestart.restartData(activity, true);
                        dialog.dismiss();
                        activity.finish();
                    } catch (Exception ignored) {
                        dialog.setMessage("Android could not open data repair. Please retry,"
                            + " or fully close and reopen Forge. Your saves are kept.");
                    }
                }
            });
    }

    /**
     * Returns false when no other live game exists. Otherwise it looks for the app task whose id
     * matches the running game's task, starts AppActivity in it with REORDER_TO_FRONT and
     * SINGLE_TOP, moves that task to the front and finishes this activity. If no task matches or
     * that path throws, it asks the running activity itself to start AppActivity. It returns false
     * only if that also throws.
     */
    public static boolean resumeExisting(Activity activity) {
        Activity running = game();
        if (running == null || running == activity) return false;
        try {
            android.app.ActivityManager manager = (android.app.ActivityManager)
                activity.getSystemService(Context.ACTIVITY_SERVICE);
            for (android.app.ActivityManager.AppTask task : manager.getAppTasks()) {
                if (task.getTaskInfo().id != running.getTaskId()) continue;
                task.startActivity(activity, new android.content.Intent()
                    .setClassName(activity, "net.torbetec.toybox.AppActivity")
                    .addFlags(android.content.Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                        | android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP), null);
                task.moveToFront();
                event(activity, "existingGameTaskForward");
                activity.finish();
                return true;
            }
        } catch (Exception fallback) {
            OfflineBetaLogStore.failure("/client/launch", fallback, false);
        }
        try {
            running.startActivity(new android.content.Intent()
                .setClassName(running, "net.torbetec.toybox.AppActivity")
                .addFlags(android.content.Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    | android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP));
            activity.finish();
            return true;
        } catch (final Exception fallback) {
            OfflineBetaLogStore.failure("/client/launch", fallback, false);
            return false;
        }
    }
}

/*
 * Runs an in-app update of the installed package: it checks a remote release manifest through
 * OfflineUpdateSpec, downloads the APK into the cache directory in the background, verifies it,
 * records it as ready in the "forge-updates" shared preferences, and hands it to Android's package
 * installer once the user confirms. All network and verification work runs on one worker thread,
 * and the BUSY flag lets only one check, download, verification or cleanup hold the update state
 * at a time. attach starts a main-thread timer that refreshes the menu label and tries an
 * automatic check, while activate is the user-driven entry that shows progress, offers a ready
 * install or runs a manual check. Volatile static fields share download progress between the
 * worker and the main thread, and the preference keys readySpec, readyModified, available,
 * checkedAt, paused and allowMobile keep state across restarts.
 */
package net.torbetec.toybox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/** Saved, resumed and user-approved updates for the verified offline package. */
public final class OfflineAppUpdate {
    /**
     * Tasks run one after another in submission order on this single thread; BUSY additionally
     * keeps a second task from being queued while one owns the update state.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();
    /**
     * Set by the first attach so the periodic timer is posted once; reads and writes happen under
     * the class lock of the synchronized attach.
     */
    private static boolean scheduled;
    /**
     * elapsedRealtime deadline before which automatic checks are skipped; it is pushed five
     * minutes ahead after a failed check or download and reset to 0 by setMobileAllowed.
     */
    static volatile long retryAt;
    /**
     * Claimed with compareAndSet by each check, download, verification and cleanup, and cleared in
     * that task's finally block.
     */
    static final AtomicBoolean BUSY = new AtomicBoolean();
    static final android.os.Handler MAIN =
        new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Held weakly so a finished activity is not kept alive; label refreshes and the ready toast go
     * to the activity most recently passed to attach or activate.
     */
    static WeakReference<Activity> current = new WeakReference<>(null);
    /**
     * Set by the Pause button and read by every Cancel built in cancellation, so a running
     * download stops at its next check; cleared when a new automatic check or download starts.
     */
    static final AtomicBoolean PAUSE = new AtomicBoolean();
    /**
     * Progress fields are written on the worker and read on the main thread by label and activate,
     * hence volatile.
     */
    static volatile boolean downloading;
    static volatile long transferred;
    static volatile long total;

    /**
     * A host is usable for dialogs and toasts only while it is non-null, not finishing and not
     * destroyed.
     */
    static boolean alive(Activity host) {
        return host != null && !host.isFinishing() && !host.isDestroyed();
    }

    /**
     * Each call updates the target activity, but only the first call posts the timer.
     */
    public static synchronized void attach(Activity host) {
        current = new WeakReference<>(host);
        if (scheduled) {
            return;
        }
        scheduled = true;
        // The application context is captured so the repeating task does not hold the first
        // activity.
        Context app = host.getApplicationContext();
        // First tick after 30 seconds; the task reposts itself, so it then repeats every 60
        // seconds on the main thread.
        MAIN.postDelayed(new Runnable() {
            @Override public void run() {
                refreshLabel();
                automatic(app);
                OfflineContentAndroid.check(null, false);
                MAIN.postDelayed(this, 60000L);
            }
        }, 30000L);
    }

    /**
     * Returns early during backoff, without an allowed network, or while the user has paused
     * updates; otherwise it may start a background manifest check that downloads at once when a
     * newer release is found.
     */
    static void automatic(Context context) {
        if (SystemClock.elapsedRealtime() < retryAt
            || network(context) == null
            || preferences(context).getBoolean("paused", false)) return;
        try {
            // A ready, verified APK makes a new check pointless; errors reading that state are
            // ignored and the check proceeds.
            if (readySpec(context) != null) return;
        } catch (Exception ignored) {}
        // The now >= checked test means a checkedAt in the future (clock moved back) does not
        // block checks; for example, with no offer and a check two hours ago the method returns,
        // and after seven hours it continues.
        long now = System.currentTimeMillis();
        long checked = preferences(context).getLong("checkedAt", 0);
        // Without a known offer, the manifest is checked at most every six hours.
        if (preferences(context).getString("available", "").isEmpty()
            && now >= checked && now - checked < 6L * 60L * 60L * 1000L) return;
        // If another task holds BUSY this tick is skipped and the next timer tick tries again.
        if (!BUSY.compareAndSet(false, true)) return;
        PAUSE.set(false);
        WORK.execute(new Runnable() {
            @Override public void run() {
                try {
                    // The network is read again on the worker; both the Cancel and the Connections
                    // are bound to this one network, so a switch to another network mid-transfer
                    // stops the download.
                    Network active = network(context);
                    OfflineUpdateSpec.Connections connections = connections(context, active);
                    OfflineUpdateSpec.Cancel cancel = cancellation(context, active);
                    OfflineUpdateSpec spec = OfflineUpdateSpec.fetch(cancel, connections);
                    boolean newer = spec.newer(
                        installed(context), code(context), Build.VERSION.SDK_INT);
                    // checkedAt is stored before any download so the six-hour throttle counts from
                    // the check; available is cleared when the manifest offers nothing newer.
                    preferences(context).edit()
                        .putLong("checkedAt", System.currentTimeMillis())
                        .putString("available", newer ? spec.version : "").apply();
                    // The download runs inside this same task and so still holds BUSY.
                    if (newer) receive(context, spec, cancel, connections);
                } catch (Exception ex) {
                    // Any failure, including a pause or a network change, delays the next
                    // automatic attempt by five minutes.
                    retryAt = SystemClock.elapsedRealtime() + 5L * 60L * 1000L;
                } finally {
                    // Progress and ownership are reset whether the task succeeded or failed, then
                    // the label is redrawn.
                    downloading = false;
                    BUSY.set(false);
                    refreshLabel();
                }
            }
        });
    }

    /**
     * The returned Cancel reports true once the user paused, or when the current allowed network
     * is missing or differs from the one captured at start; network(app) is queried again on each
     * call.
     */
    static OfflineUpdateSpec.Cancel cancellation(
        final Context app, final Network approved) {
        return new OfflineUpdateSpec.Cancel() {
            @Override public boolean requested() {
                return PAUSE.get()
                    || approved == null
                    || !approved.equals(network(app));
            }
        };
    }

    /**
     * Runs on the caller's thread and does nothing while another task holds BUSY, so it cannot
     * delete an installer that is being downloaded or verified.
     */
    public static void cleanupInstalled(Context context) {
        if (!BUSY.compareAndSet(false, true)) return;
        try {
            PackageInfo package_ = context.getPackageManager().getPackageInfo(
                context.getPackageName(), 0);
            String installed = installed(context);
            // The version bundled in assets must equal the package versionName before any cached
            // installer is touched.
            if (package_.versionName == null || !installed.equals(package_.versionName)) {
                // Delay cleanup until the APK and assets agree on one release.
                throw new IOException("Installed version metadata differs");
            }
            SharedPreferences sp = preferences(context);
            // The cache directory, installed version and code, and the stored ready and available
            // values are passed in; the result says which preference entries are now stale and how
            // many files were removed or deferred.
            OfflineUpdateCleanup.Result result = OfflineUpdateCleanup.run(
                context.getCacheDir(), installed, package_.getLongVersionCode(),
                sp.getString("readySpec", ""), sp.getString("available", ""));
            if (result.clearReady || result.clearAvailable) {
                SharedPreferences.Editor edit = sp.edit();
                // readyModified is removed together with readySpec because readySpec uses the two
                // as a pair.
                if (result.clearReady) edit.remove("readySpec").remove("readyModified");
                if (result.clearAvailable) edit.remove("available");
                edit.apply();
            }
            if (result.removed > 0 || result.deferred > 0)
                Log.i("SAOARS_DATA", "Update cache cleanup: removed " + result.removed
                    + " installers, reclaimed " + result.bytes + " bytes, deferred "
                    + result.deferred);
        } catch (Exception ex) {
            // Failures, including the version mismatch above, are only logged; the next call tries
            // again.
            Log.w("SAOARS_DATA", "Update cache cleanup deferred", ex);
        } finally {
            BUSY.set(false);
        }
    }

    /**
     * Long versionCode of the running package, the baseline that downloaded archives must exceed.
     */
    static long code(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(
            context.getPackageName(), 0).getLongVersionCode();
    }

    /**
     * The returned Connections opens every request through the network captured when the task
     * started.
     */
    static OfflineUpdateSpec.Connections connections(
        final Context app, final Network approved) {
        return new OfflineUpdateSpec.Connections() {
            @Override public HttpURLConnection open(URL address) throws IOException {
                // Every request is opened on the approved network, and only while
                // it is still the allowed active network.
                if (approved == null || !approved.equals(network(app)))
                    throw new IOException("Download paused until the allowed connection is available");
                // Network.openConnection binds the request to that network rather than to the
                // process default.
                return (HttpURLConnection) approved.openConnection(address);
            }
        };
    }

    /**
     * User-started download from the offer dialog; without an allowed network it explains the
     * Wi-Fi or mobile-data requirement and returns before claiming BUSY.
     */
    static void download(final Activity host, final OfflineUpdateSpec spec) {
        final Context app = host.getApplicationContext();
        final Network active = network(app);
        if (active == null) {
            message(host, "Update download",
                "Connect to Wi-Fi, or enable Allow mobile data for app updates in the Forge menu. Your download can resume later.");
            return;
        }
        // Another task already owns the update state, so this request is dropped without a toast.
        if (!BUSY.compareAndSet(false, true)) return;
        PAUSE.set(false);
        // Clearing the stored pause lets automatic checks run again and changes the label from
        // Resume back to Update available.
        preferences(app).edit().putBoolean("paused", false).apply();
        // The worker keeps only a weak reference so the activity can be released during a long
        // download.
        final WeakReference<Activity> reference = new WeakReference<>(host);
        Toast.makeText(host, "Downloading in the background. You can keep playing.",
            Toast.LENGTH_LONG).show();
        WORK.execute(new Runnable() {
            @Override public void run() {
                try {
                    receive(app, spec, cancellation(app, active), connections(app, active));
                } catch (Exception ex) {
                    // Same five-minute backoff as the automatic path, so the timer does not
                    // immediately restart a paused download.
                    retryAt = SystemClock.elapsedRealtime() + 5L * 60L * 1000L;
                    ui(reference, new Runnable() {
                        @Override public void run() {
                            // ui runs this only while the referenced activity is alive, so
                            // reference.get() is non-null here.
                            Toast.makeText(reference.get(),
                                "Update paused. Open Check for updates to resume.",
                                Toast.LENGTH_LONG).show();
                        }
                    });
                } finally {
                    downloading = false;
                    BUSY.set(false);
                    refreshLabel();
                }
            }
        });
    }

    /**
     * Either sends the user to the unknown-sources setting for this app, or launches the system
     * installer for the cached APK.
     */
    static void install(final Activity host, final File package_, final OfflineUpdateSpec spec) {
        try {
            // Installing from an app needs the per-app install-unknown-apps permission; without it
            // the settings screen is offered first.
            if (!host.getPackageManager().canRequestPackageInstalls()) {
                new AlertDialog.Builder(host).setTitle("Allow Forge updates")
                    .setMessage("Enable Allow from this source in Android settings, then return and choose Install update. This is only needed once.")
                    .setNegativeButton("Later", null)
                    .setPositiveButton("Open Android settings", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) {
                            try {
                                host.startActivity(new Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + host.getPackageName())));
                                // The confirmation dialog is shown on the host right after
                                // settings opens, so it is waiting when the user returns.
                                ready(host, package_, spec);
                            } catch (Exception ex) { message(host, "Update installation", ex.getMessage()); }
                        }
                    }).show();
                return;
            }
            // The APK is handed to Android's installer through the app's content provider.
            Uri uri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(host.getPackageName() + ".forge.logs")
                .appendPath("updates").appendPath(package_.getName()).build();
            Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            install.setClipData(ClipData.newRawUri("Forge update", uri));
            host.startActivity(install);
        } catch (Exception ex) { message(host, "Could not open Android installer", ex.getMessage()); }
    }

    /**
     * The file on disk may have changed since it was marked ready, so its size and SHA-256 are
     * checked and the archive is validated again before the installer sees it.
     */
    private static void installVerified(final Activity host, final OfflineUpdateSpec spec) {
        if (!BUSY.compareAndSet(false, true)) return;
        final WeakReference<Activity> reference = new WeakReference<>(host);
        final Context app = host.getApplicationContext();
        Toast.makeText(host, "Checking the update signature...", Toast.LENGTH_SHORT).show();
        WORK.execute(new Runnable() {
            @Override public void run() {
                try {
                    final File package_ = updateFile(app, spec);
                    // The cheap size comparison runs first; the full SHA-256 is read only when the
                    // size matches.
                    if (package_.length() != spec.bytes
                        || !spec.sha256.equals(OfflineUpdateSpec.digest(package_)))
                        throw new IOException("Update file changed. Download it again.");
                    // validate also rejects the APK once it is no longer newer than the installed
                    // version code.
                    validate(app, package_, spec);
                    ui(reference, new Runnable() {
                        @Override public void run() {
                            install(reference.get(), package_, spec);
                        }
                    });
                } catch (final Exception ex) {
                    // Any failure drops the ready state, so the label falls back to the offer or
                    // to Check for updates and a new download can be made.
                    preferences(app).edit().remove("readySpec").remove("readyModified").apply();
                    ui(reference, new Runnable() {
                        @Override public void run() {
                            message(reference.get(), "Update verification", ex.getMessage());
                        }
                    });
                } finally {
                    BUSY.set(false);
                    refreshLabel();
                }
            }
        });
    }

    /**
     * The installed release version comes from the bundled asset, read with a 64 KiB bound and
     * parsed as JSON.
     */
    static String installed(Context context) throws IOException, JSONException {
        return new JSONObject(OfflineUpdateSpec.readBounded(
            context.getAssets().open("offline/build.json"),
            65536)).getString("version");
    }

    /**
     * Label priority is: download progress, a verified ready APK, a newer stored offer (paused or
     * not), then Check for updates.
     */
    public static String label(Context context) {
        // Integer percentage: 31,457,280 of 125,829,120 bytes shows 25%; an unknown total of 0
        // shows 0%.
        if (downloading) return "Downloading update - " + (total > 0 ? transferred * 100L / total : 0L) + "%";
        try { if (readySpec(context) != null) return "Update ready - tap to install"; }
        catch (Exception ignored) {}
        String available = preferences(context).getString("available", "");
        try {
            // A stored offer is shown only while it is still above the installed version, so an
            // offer left over after updating is hidden.
            if (!available.isEmpty() && OfflineUpdateSpec.compare(available, installed(context)) > 0)
                return (preferences(context).getBoolean("paused", false) ? "Resume update - " : "Update available - ") + available;
        } catch (Exception ignored) {}
        return "Check for updates";
    }

    static void message(Activity host, String title, String text) {
        // Dialogs are skipped for a missing or finishing activity, which also covers a null from
        // reference.get().
        if (!alive(host)) return;
        new AlertDialog.Builder(host).setTitle(title).setMessage(text)
            .setPositiveButton("OK", null).show();
    }

    public static void setMobileAllowed(Context context, boolean allowed) {
        preferences(context).edit().putBoolean("allowMobile", allowed).apply();
        // Resetting the backoff lets the next timer tick try at once on a network that may just
        // have become allowed.
        retryAt = 0;
    }

    public static boolean mobileAllowed(Context context) {
        return preferences(context).getBoolean("allowMobile", false);
    }

    /**
     * Returns the active network only when it is validated and is Wi-Fi or mobile data is allowed;
     * any failure or missing manager yields null, which callers treat as no connection.
     */
    static Network network(Context context) {
        try {
            ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network active = manager == null ? null : manager.getActiveNetwork();
            NetworkCapabilities caps = active == null ? null : manager.getNetworkCapabilities(active);
            // Only a validated network counts; anything but Wi-Fi needs the mobile data opt-in.
            if (caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                && (mobileAllowed(context) || caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)))
                return active;
        } catch (Exception ignored) {}
        return null;
    }

    static SharedPreferences preferences(Context context) {
        // Private preferences file that holds every persisted update key.
        return context.getSharedPreferences("forge-updates", Context.MODE_PRIVATE);
    }

    /**
     * Asks the user to confirm before install is called; nothing is shown if the host is gone.
     */
    static void ready(final Activity host, final File package_, final OfflineUpdateSpec spec) {
        if (!alive(host)) return;
        new AlertDialog.Builder(host)
            .setTitle("Forge " + spec.version + " is ready")
            .setMessage("Android will ask you to confirm the update. Keep the app installed to preserve your saves and game data.")
            .setNegativeButton("Later", null)
            .setPositiveButton("Install update", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    install(host, package_, spec);
                }
            }).show();
    }

    /**
     * Rebuilds the spec stored at download time; parse and package lookup errors propagate to the
     * callers, which ignore them.
     */
    private static OfflineUpdateSpec readySpec(Context context)
        throws PackageManager.NameNotFoundException, IOException, JSONException {
        SharedPreferences sp = preferences(context);
        String saved = sp.getString("readySpec", "");
        // An empty value means no verified APK is waiting.
        if (saved.isEmpty()) return null;
        OfflineUpdateSpec spec = new OfflineUpdateSpec(new JSONObject(saved));
        File package_ = updateFile(context, spec);
        // Only the exact APK that was already verified may be offered again.
        // Size plus mtime detects replacement without re-reading the file.
        if (spec.newer(installed(context), code(context), Build.VERSION.SDK_INT)
            && package_.isFile() && package_.length() == spec.bytes
            && package_.lastModified() == sp.getLong("readyModified", -1))
            return spec;
        return null;
    }

    /**
     * Runs on the worker with BUSY held: it downloads into the cache subdirectory, validates the
     * result and saves the ready state, throwing on pause, network change or any mismatch.
     */
    static void receive(Context context, OfflineUpdateSpec spec,
                        OfflineUpdateSpec.Cancel cancel,
                        OfflineUpdateSpec.Connections connections)
        throws IOException, JSONException {
        // Progress is reset before the first callback so the label does not show a previous
        // download's numbers.
        downloading = true;
        transferred = 0;
        total = spec.bytes;
        // A one-element array lets the anonymous Progress callback update the time of the last
        // refresh.
        final long[] lastRefresh = new long[1];
        refreshLabel();
        OfflineUpdateSpec.Downloaded downloaded = spec.downloadCurrent(
            new File(context.getCacheDir(), "forge-updates"), cancel,
            new OfflineUpdateSpec.Progress() {
                @Override public void bytes(long done, long size) {
                    transferred = done;
                    total = size;
                    // Refresh the label at most once per second, and once at the end.
                    long now = SystemClock.elapsedRealtime();
                    // lastRefresh starts at 0, so the first callback refreshes; after a refresh at
                    // 10.0 s, callbacks at 10.4 s and 10.9 s are skipped and one at 11.0 s
                    // refreshes.
                    if (now - lastRefresh[0] >= 1000L || done == size) {
                        lastRefresh[0] = now;
                        refreshLabel();
                    }
                }
            },
            connections, new OfflineUpdateSpec.Latest() {
                @Override public OfflineUpdateSpec fetch() throws IOException, JSONException {
                    return OfflineUpdateSpec.fetch(cancel, connections);
                }
            });
        // A pause or network change that ends the transfer makes this a failure instead of a ready
        // update.
        if (cancel.requested()) throw new IOException("Download paused");
        // The spec returned with the file, not the one passed in, is validated and recorded.
        validate(context, downloaded.file, downloaded.spec);
        // The ready state is saved synchronously, only after the APK is complete
        // and verified.
        if (!preferences(context).edit()
            .putString("readySpec", downloaded.spec.json().toString())
            .putLong("readyModified", downloaded.file.lastModified())
            .putString("available", downloaded.spec.version)
            .putBoolean("paused", false).commit())
            throw new IOException("Could not save update status");
        // The ready toast is shown only to a live activity that currently has window focus.
        MAIN.post(new Runnable() { @Override public void run() {
            Activity host = OfflineAppUpdate.current.get();
            if (alive(host) && host.hasWindowFocus())
                Toast.makeText(host, "Update ready - tap to install in the Forge menu", Toast.LENGTH_LONG).show();
        } });
    }

    /**
     * Safe to call from any thread: the update is posted to the main thread and applied to the
     * view tagged forge-app-update in the current activity, if that view is a TextView.
     */
    static void refreshLabel() {
        MAIN.post(new Runnable() { @Override public void run() {
            Activity host = current.get();
            if (!alive(host)) return;
            View label = host.getWindow().getDecorView().findViewWithTag("forge-app-update");
            if (label instanceof TextView) ((TextView) label).setText(label(host));
        } });
    }

    /**
     * Menu entry point: it shows progress while a task runs, installs a ready APK, or otherwise
     * runs a manual check with a cancelable progress dialog.
     */
    public static void activate(final Activity host) {
        OfflineContentAndroid.check(host, true);
        if (!alive(host)) return;
        // Later label refreshes and toasts target this activity.
        current = new WeakReference<>(host);
        // While a task holds BUSY, only progress or a short notice is shown.
        if (BUSY.get()) {
            if (downloading) {
                new AlertDialog.Builder(host)
                    .setTitle("Downloading update")
                    .setMessage((transferred / (1024L * 1024L)) + " / " +
                        (total / (1024L * 1024L)) + " MB. You can keep playing. Interrupted downloads resume from the saved bytes.")
                    .setNegativeButton("Keep playing", null)
                    .setPositiveButton("Pause", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) {
                            // The in-memory flag stops the running download at its next Cancel
                            // check; the stored flag blocks automatic restarts and makes the label
                            // read Resume update.
                            PAUSE.set(true);
                            preferences(host).edit().putBoolean("paused", true).apply();
                        }
                    }).show();
            } else {
                Toast.makeText(host, "Checking the update...", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        try {
            // A verified ready APK takes priority over a new check; errors reading it fall through
            // to the check.
            OfflineUpdateSpec ready = readySpec(host);
            if (ready != null) {
                installVerified(host, ready);
                return;
            }
        } catch (Exception ignored) {}
        // BUSY is claimed here atomically, since a timer task may have taken it after the earlier
        // get.
        if (!BUSY.compareAndSet(false, true)) {
            return;
        }
        final WeakReference<Activity> reference = new WeakReference<>(host);
        final Context app = host.getApplicationContext();
        final ProgressDialog dialog = new ProgressDialog(host);
        dialog.setTitle("Forge updates");
        dialog.setMessage("Checking for updates...");
        // Cancelling the dialog sets the flag that the fetch's Cancel reads and suppresses every
        // result dialog.
        dialog.setCancelable(true);
        dialog.show();
        final AtomicBoolean cancelled = new AtomicBoolean();
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface d) { cancelled.set(true); }
        });
        WORK.execute(new Runnable() {
            @Override public void run() {
                try {
                    // Unlike the automatic path, no allowed-network check is made here; only
                    // dialog cancellation is passed to fetch.
                    final OfflineUpdateSpec spec = OfflineUpdateSpec.fetch(
                        new OfflineUpdateSpec.Cancel() {
                            @Override public boolean requested() { return cancelled.get(); }
                        });
                    String version = installed(app);
                    final boolean newer = spec.newer(version, code(app), Build.VERSION.SDK_INT);
                    // Same preferences file as preferences(app); the check time and offer are
                    // stored just as in automatic.
                    app.getSharedPreferences("forge-updates", Context.MODE_PRIVATE).edit()
                        .putLong("checkedAt", System.currentTimeMillis())
                        .putString("available", newer ? spec.version : "").apply();
                    ui(reference, new Runnable() {
                        @Override public void run() {
                            dialog.dismiss();
                            Activity host = reference.get();
                            if (cancelled.get() || !alive(host)) return;
                            if (!newer) {
                                // When the release requires a higher SDK than the device has, that
                                // is explained; every other not-newer result is reported as up to
                                // date.
                                String text = Build.VERSION.SDK_INT < spec.minSdk
                                    ? "This update needs a newer Android version. You can keep using " + version + "."
                                    : "You are up to date (" + version + ").";
                                message(host, "Forge updates", text);
                                return;
                            }
                            new AlertDialog.Builder(host)
                                .setTitle("Forge " + spec.version + " is available")
                                .setMessage("Installed: " + version + "\nDownload: " +
                                    ((spec.bytes + ((1L << 20) - 1)) / (1L << 20)) + " MB\nYour saves and game data are kept.\n\n" + spec.notes)
                                .setNegativeButton("Later", null)
                                .setPositiveButton("Download in background", new DialogInterface.OnClickListener() {
                                    @Override public void onClick(DialogInterface d, int w) {
                                        Activity host = reference.get();
                                        // download checks the network again and claims BUSY
                                        // itself, which is free by then because the finally below
                                        // ran before this dialog could be answered.
                                        if (alive(host)) download(host, spec);
                                    }
                                }).show();
                        }
                    });
                } catch (final Exception ex) {
                    // Errors are shown only when the user did not cancel the check.
                    ui(reference, new Runnable() {
                        @Override public void run() {
                            dialog.dismiss();
                            if (cancelled.get()) return;
                            message(reference.get(), "Could not check for updates",
                                ex.getMessage());
                        }
                    });
                } finally {
                    // BUSY is released as soon as the check ends, before the user answers any
                    // dialog.
                    BUSY.set(false);
                }
            }
        });
    }

    /**
     * Posts the action to the main thread and runs it only if the activity is still alive;
     * otherwise it is dropped without notice.
     */
    static void ui(final WeakReference<Activity> reference, final Runnable action) {
        new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                Activity host = reference.get();
                if (alive(host)) action.run();
            }
        });
    }

    /**
     * Version 1.2.3 maps to <cache>/forge-updates/update-1.2.3.apk, the directory that receive
     * passes to downloadCurrent.
     */
    static File updateFile(Context context, OfflineUpdateSpec spec) {
        return new File(new File(context.getCacheDir(), "forge-updates"), "update-" + spec.version + ".apk");
    }

    /**
     * Checks, in order: the archive parses, the package id matches, the versionCode equals the
     * spec and exceeds the installed one, the build is not debuggable, exactly one signer whose
     * SHA-256 matches the pinned value, and the embedded build.json version equals the spec; any
     * failure is thrown unchecked.
     */
    static void validate(Context context, File package_, OfflineUpdateSpec spec) {
        try {
            PackageInfo info = context.getPackageManager().getPackageArchiveInfo(
                package_.getAbsolutePath(),
                PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES);
            // With installed code 40 and spec.versionCode 41, an archive reporting 41 passes; one
            // reporting 40 or 42 fails.
            if (info == null
                || !"com.bandainamcoent.saoubf".equals(info.packageName)
                || info.getLongVersionCode() != spec.versionCode
                || info.getLongVersionCode() <= code(context))
                throw new IOException("The APK is not a newer Forge build");
            ApplicationInfo application = info.applicationInfo;
            if (application == null || (application.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
                throw new IOException("This is not a public Forge release");
            // Signers from signingInfo are preferred, with the deprecated signatures array used
            // when they are absent.
            Signature[] signers = info.signingInfo == null
                ? null : info.signingInfo.getApkContentsSigners();
            if (signers == null || signers.length == 0) signers = info.signatures;
            if (signers == null || signers.length == 0) {
                // Fall back to legacy signatures, accepted only for the same
                // package name and versionCode as the archive read above.
                PackageInfo legacy = context.getPackageManager()
                    .getPackageArchiveInfo(package_.getAbsolutePath(),
                        PackageManager.GET_SIGNATURES);
                if (legacy != null && info.packageName.equals(legacy.packageName)
                    && info.getLongVersionCode() == legacy.getLongVersionCode())
                    signers = legacy.signatures;
            }
            if (signers == null || signers.length == 0)
                // An APK whose signers cannot be read is never installed.
                throw new IOException("Android could not verify the downloaded APK. " +
                    "Download the APK from the Forge release and open it with Android's installer. " +
                    "Keep Forge installed to preserve your saves.");
            String trusted = "1e08a903aef9c3a721510b64ec764d01d3d094eb954161b62544ea8f187b5953";
            // Exactly one signer is required, so an APK with several certificates fails even if
            // one of them matches.
            if (signers.length != 1
                || !trusted.equals(OfflineUpdateSpec.hex(MessageDigest.getInstance("SHA-256")
                    .digest(signers[0].toByteArray()))))
                throw new IOException("The APK is not signed with the Forge certificate");
            // The APK is reopened as a zip so the release version recorded inside it can be
            // compared with the spec; try-with-resources closes it.
            try (java.util.zip.ZipFile apk = new java.util.zip.ZipFile(package_)) {
                java.util.zip.ZipEntry entry = apk.getEntry("assets/offline/build.json");
                if (entry == null) throw new IOException("Forge build metadata is missing");
                JSONObject build = new JSONObject(OfflineUpdateSpec.readBounded(
                    apk.getInputStream(entry), 65536));
                if (!spec.version.equals(build.getString("version")))
                    throw new IOException("The APK version does not match its release");
            }
        } catch (Exception ex) {
            // Every exception, checked or not, leaves unchanged, so callers catching Exception
            // handle it and the method needs no throws clause.
            throw sneakyThrow(ex);
        }
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

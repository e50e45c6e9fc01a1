/*
 * Connects the event and gift feeds to the current Android activity. start configures the feed
 * runtimes once on a single background thread, and attach keeps a weak reference to the activity
 * while running two main-thread loops: a one-second probe that decides whether the home screen is
 * ready and may open a reward dialog, and a one-minute background refresh. Every feed read goes
 * through download and fetch, which accept only four fixed URLs and cap both the time and the size
 * of the reply. The state the loops share (homeReady, probing and bonus) is read and written on
 * the main thread, while runtime calls are serialized on WORK. tag keeps a badge in the content
 * view in step with test mode and homeReady.
 */
package net.torbetec.toybox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OfflineEventsAndroid {
    private OfflineEventsAndroid() {
    }

    /**
     * Single-threaded, so tasks run in submission order; because start queues its configure task
     * before any caller submits a refresh, the runtimes are configured before they are refreshed.
     */
    static final ExecutorService WORK = Executors.newSingleThreadExecutor();

    /**
     * Set while a forced gift refresh from refreshGifts is queued or running, so extra calls in
     * that window return without queuing another.
     */
    static final AtomicBoolean giftRefreshQueued = new AtomicBoolean();
    /**
     * Records each note as a "liveEvents" event with a result field and swallows any failure, so
     * logging never throws back into callers.
     */
    static final OfflineLiveEvents.Log LOG = new OfflineLiveEvents.Log() {
        public void note(String result) {
            try {
                OfflineBetaLogStore.event("liveEvents",
                    new JSONObject().put("result", result));
            } catch (Exception ignored) {
            }
        }
    };

    static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Weak, so a finished activity can be collected; both loops stop rescheduling once this yields
     * null or a destroyed activity.
     */
    static WeakReference<Activity> activity = new WeakReference<>(null);
    /**
     * True only when the last probe found the home screen ready and the activity was still
     * focused, alive and had no open sidebar; tag shows the badge only when this and test mode
     * both hold.
     */
    static boolean homeReady;
    /**
     * Set on the main thread before a probe is submitted and cleared in its posted result, so at
     * most one probe is in flight.
     */
    static boolean probing;
    /**
     * displayKey of the card whose scene was last attempted, written on the WORK thread; a scene
     * is not tried again while the same key repeats.
     */
    static String attemptedScene;
    /**
     * The dialog now shown, if any; while it is set, new probes are skipped and homeReady is
     * cleared.
     */
    static AlertDialog bonus;
    /**
     * The activity that showed the bonus dialog, so a dialog from an earlier instance is dropped.
     */
    static WeakReference<Activity> bonusOwner = new WeakReference<>(null);
    /**
     * Runs about once a second while the attached activity is alive and probes home readiness on
     * WORK, possibly playing a scene or showing the reward dialog.
     */
    private static final Runnable PRESENT = new Runnable() {
        @Override public void run() {
            Activity current = activity.get();
            if (current != null && !current.isDestroyed()) {
                // A dialog left from an earlier activity instance no longer blocks probes.
                if (bonus != null && bonusOwner.get() != current) {
                    bonus = null;
                }
                // Skips the probe when one is already running, a dialog is open, the activity
                // lacks focus, the sidebar is open, or there is neither test mode nor a pending
                // inbox item.
                if (probing || bonus != null || !current.hasWindowFocus() ||
                    OfflineSidebar.isOpen(current) ||
                    (!OfflineEventsRuntime.test() && !OfflineEventInbox.hasPending())) {
                    // Only lost focus, an open sidebar or an open dialog clear readiness; a
                    // running probe or an empty inbox leaves homeReady and the badge as they are.
                    if (!current.hasWindowFocus() || OfflineSidebar.isOpen(current) ||
                        bonus != null) {
                        homeReady = false;
                        tag();
                    }
                } else {
                    // Set before submitting so the next tick skips while this probe is still
                    // working.
                    probing = true;
                    WORK.submit(new Runnable() {
                        @Override public void run() {
                            boolean visible = false;
                            JSONObject card = null;
                            try {
                                OfflineNativeLoginAndroid.acknowledge(current);
                                visible = OfflineEventHome.ready();
                                if (visible && OfflineNativeLoginAndroid
                                    .present()) {
                                    // The native presentation takes precedence over the Forge fallback.
                                    visible = false;
                                }
                                // The card is fetched only when the inbox has something pending;
                                // the backend is called here with a null token and later with the
                                // card's token when Continue is pressed.
                                if (visible && OfflineEventInbox.hasPending()) {
                                    card = OfflineBackend.eventPresentation(current, null);
                                }
                                // Readiness is read again after a card with a token arrives, so
                                // the result reflects the home state after the backend call.
                                if (card != null && card.has("token")) {
                                    visible = OfflineEventHome.ready();
                                }
                            } catch (Exception ignored) {
                                // Any failure defers this tick with no dialog; since probing is
                                // cleared in the posted result, the next tick tries again.
                                LOG.note("Events: login presentation deferred");
                                visible = false;
                            }
                            // Needs the bonus-scene flag (default true), a sceneIndex of 0 or more
                            // (a missing one reads as -1) and a new displayKey. Example: a card
                            // with sceneIndex 2 and key "d1" plays scene 2 and records "d1"; if
                            // the scene plays, no dialog shows this tick; on the next tick "d1"
                            // matches, the scene is skipped, and the dialog can show.
                            if (visible &&
                                OfflineContentRuntime.flag("eventBonusScenes", true) &&
                                card != null &&
                                card.optInt("sceneIndex", -1) >= 0 &&
                                !card.optString("displayKey").equals(attemptedScene)) {
                                // Recorded before playing, so a scene that fails to play is not
                                // retried for the same key.
                                attemptedScene = card.optString("displayKey");
                                if (OfflineEventHome.playScene(
                                        card.optInt("sceneIndex", -1))) {
                                    visible = false;
                                }
                            }
                            final boolean nowReady = visible;
                            final JSONObject pending = card;
                            MAIN.post(new Runnable() {
                                @Override public void run() {
                                    probing = false;
                                    // Focus, sidebar and destruction are checked again because
                                    // they can change while the probe runs on WORK.
                                    homeReady = nowReady && current.hasWindowFocus() &&
                                        !OfflineSidebar.isOpen(current) &&
                                        !current.isDestroyed();
                                    tag();
                                    // A dialog opens only for a ready home and a card that carries
                                    // a token to acknowledge.
                                    if (homeReady && pending != null &&
                                        pending.has("token")) {
                                        showBonus(current, pending);
                                    }
                                }
                            });
                        }
                    });
                }
                // Reschedules only while the activity is alive; once it is gone the loop ends
                // until attach posts it again.
                MAIN.postDelayed(this, 1000L);
            }
        }
    };
    /**
     * Every 60 seconds, submits non-forced event and gift refreshes only while the activity has
     * focus, but keeps rescheduling when it does not.
     */
    private static final Runnable PERIODIC = new Runnable() {
        @Override public void run() {
            Activity current = activity.get();
            if (current != null && !current.isDestroyed()) {
                if (current.hasWindowFocus()) {
                    WORK.submit(new Runnable() {
                        @Override public void run() {
                            OfflineEventsRuntime.refresh(false);
                            OfflineGiftsRuntime.refresh(false);
                        }
                    });
                }
                MAIN.postDelayed(this, 60L * 1000L);
            }
        }
    };

    /**
     * Calls start first so the runtimes are configured; removing each callback before posting
     * keeps repeated attach calls from running duplicate loops. The first probe runs after 1 s and
     * the first refresh after 60 s.
     */
    public static void attach(Activity current) {
        start(current);
        activity = new WeakReference<>(current);
        tag();
        MAIN.removeCallbacks(PERIODIC);
        MAIN.postDelayed(PERIODIC, 60L * 1000L);
        MAIN.removeCallbacks(PRESENT);
        MAIN.postDelayed(PRESENT, 1000L);
    }

    /**
     * Forces both refreshes; the toast reflects only the event refresh result, and it is skipped
     * when the activity is finishing or destroyed.
     */
    public static void check(Activity current) {
        start(current);
        WORK.submit(new Runnable() {
            @Override public void run() {
                boolean networkSucceeded = OfflineEventsRuntime.refresh(true);
                OfflineGiftsRuntime.refresh(true);
                MAIN.post(new Runnable() {
                    @Override public void run() {
                        if (!current.isFinishing() && !current.isDestroyed()) {
                            Toast.makeText(current,
                                networkSucceeded ?
                                    "Events checked. Open Events to refresh the schedule and login rewards." :
                                    "Using the saved event schedule.",
                                Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
    }

    static byte[] download(String url, int timeoutMillis, int maxBytes)
        throws IOException {
        // Only these four exact URLs are accepted; any other string throws before a connection is
        // opened.
        if (!url.equals("https://dl.event-feed.example/events.json") &&
            !url.equals("https://dl.event-feed.example/events-test.json") &&
            !url.equals("https://dl.event-feed.example/gifts.json") &&
            !url.equals("https://dl.event-feed.example/gifts-test.json")) {
            throw new IOException("Invalid event URL");
        }
        return fetch(url, timeoutMillis, maxBytes, "Event");
    }

    /**
     * Reads one https reply of at most maxBytes within the timeout; kind names the feed in errors.
     */
    static byte[] fetch(String url, int timeoutMillis, int maxBytes, String kind) throws IOException {
        // The cast needs an https URL. Redirects are not followed, so the body comes from the
        // requested URL, and an identity encoding asks for an uncompressed body, so maxBytes
        // counts the bytes as delivered.
        HttpsURLConnection connection =
            (HttpsURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(timeoutMillis);
        connection.setReadTimeout(timeoutMillis);
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setRequestProperty("Accept-Encoding", "identity");
        // A scheduler created per call disconnects after timeoutMillis, bounding the whole request
        // rather than each connect or read step alone.
        ScheduledExecutorService cancellation =
            Executors.newSingleThreadScheduledExecutor();
        // Drops the connection once the timeout has elapsed, bounding the whole request.
        Future watchdog = cancellation.schedule(new Runnable() {
            @Override public void run() {
                connection.disconnect();
            }
        }, timeoutMillis, TimeUnit.MILLISECONDS);
        // The same limit is also checked between blocks, in case data keeps trickling in after the
        // watchdog should have fired.
        long deadline = SystemClock.elapsedRealtime() + timeoutMillis;
        try {
            // Rejects a non-200 status or a declared length over the cap before reading; an
            // unknown length reads as -1 and is bounded by the loop instead.
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK ||
                connection.getContentLengthLong() > maxBytes) {
                throw new IOException(kind + " response unavailable");
            }
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] block = new byte[16 * 1024];
                int read;
                while ((read = input.read(block)) != -1) {
                    // Example: with maxBytes 100000 and 98304 bytes already buffered (six 16 KiB
                    // blocks), another 16384-byte read would reach 114688, so it throws and the
                    // partial data is dropped.
                    if (SystemClock.elapsedRealtime() >= deadline ||
                        output.size() + read > maxBytes) {
                        throw new IOException(kind + " response limit");
                    }
                    output.write(block, 0, read);
                }
                return output.toByteArray();
            }
        } finally {
            // Runs on success and on failure: cancels the watchdog, stops its thread so no
            // scheduler thread outlives the call, and closes the connection.
            watchdog.cancel(false);
            cancellation.shutdownNow();
            connection.disconnect();
        }
    }

    /**
     * Coalesces forced gift refreshes; the flag is cleared in finally, so an exception from
     * refresh does not block later requests.
     */
    public static void refreshGifts(Context context) {
        start(context);
        if (!giftRefreshQueued.compareAndSet(false, true)) {
            return;
        }
        WORK.submit(new Runnable() {
            @Override public void run() {
                try {
                    OfflineGiftsRuntime.refresh(true);
                } finally {
                    giftRefreshQueued.set(false);
                }
            }
        });
    }

    /**
     * Switches the feed channel on WORK. The callback is posted right after the switch, before the
     * forced refreshes and the content check finish. A failure at any step shows a toast, so the
     * callback and the toast can both appear.
     */
    public static void setTest(Activity current, boolean enabled, Runnable updated) {
        start(current);
        WORK.submit(new Runnable() {
            @Override public void run() {
                try {
                    OfflineContentRuntime.setTest(enabled);
                    MAIN.post(new Runnable() {
                        @Override public void run() {
                            tag();
                            updated.run();
                        }
                    });
                    OfflineEventsRuntime.refresh(true);
                    OfflineGiftsRuntime.channelChanged();
                    OfflineGiftsRuntime.refresh(true);
                    OfflineContentAndroid.check(current, true);
                } catch (Exception ignored) {
                    MAIN.post(new Runnable() {
                        @Override public void run() {
                            Toast.makeText(current,
                                "Unable to change the events channel",
                                Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Builds the reward dialog from the card's logo, title, day, labels and token; getString and
     * getInt throw on a missing field, which lands in the catch below.
     */
    static void showBonus(final Activity current, final JSONObject card) {
        try {
            LOG.note("Events: displaying Forge fallback for native login presentation");
            LinearLayout content = new LinearLayout(current);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setPadding(24, 12, 24, 20);
            String event = card.optString("logo");
            // The pattern keeps logo to one asset-name segment with no slash or dot; "en" is tried
            // before "ja", and the first image that decodes is used, while a missing asset just
            // moves on to the next language.
            if (event.matches("[A-Za-z0-9_-]{1,100}")) {
                for (String language : new String[] { "en", "ja" }) {
                    try (InputStream input = current.getAssets().open(
                        "offline/live-login/" + language + "/" + event + ".png")) {
                        Bitmap image = BitmapFactory.decodeStream(input);
                        if (image != null) {
                            ImageView hero = new ImageView(current);
                            hero.setImageBitmap(image);
                            hero.setAdjustViewBounds(true);
                            // Measured in pixels, as are the padding values here.
                            hero.setMaxHeight(130);
                            hero.setContentDescription(card.getString("title"));
                            content.addView(hero, new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                            break;
                        }
                    } catch (IOException ignored) {
                    }
                }
            }
            TextView day = new TextView(current);
            day.setText("Day " + card.getInt("day") + " · Rewards received");
            day.setTextSize(18f);
            content.addView(day);
            JSONArray labels = card.getJSONArray("labels");
            for (int index = 0; index < labels.length(); index++) {
                TextView label = new TextView(current);
                label.setText(labels.getString(index));
                label.setTextSize(16f);
                label.setPadding(0, 10, 0, 4);
                content.addView(label);
            }
            // An empty labels array shows a placeholder line instead.
            if (labels.length() == 0) {
                TextView empty = new TextView(current);
                empty.setText("No available rewards for this day.");
                content.addView(empty);
            }
            ScrollView scrollable = new ScrollView(current);
            scrollable.addView(content);
            // The null listener and the non-cancelable setting matter: the real click handler is
            // attached in onShow, so pressing Continue does not dismiss the dialog until the
            // acknowledgement succeeds.
            AlertDialog dialog = new AlertDialog.Builder(current)
                .setTitle(card.getString("title"))
                .setView(scrollable)
                .setPositiveButton("Continue", null)
                .setCancelable(false)
                .create();
            // Set before show so the next probe tick sees an open dialog and backs off.
            bonus = dialog;
            bonusOwner = new WeakReference<>(current);
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override public void onShow(DialogInterface ignored) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                        new View.OnClickListener() {
                            @Override public void onClick(final View button) {
                                // Disabled while the acknowledgement runs so it cannot be sent
                                // twice; it is enabled again only on failure.
                                button.setEnabled(false);
                                WORK.submit(new Runnable() {
                                    @Override public void run() {
                                        boolean acknowledged = false;
                                        try {
                                            OfflineBackend.eventPresentation(
                                                current, card.getString("token"));
                                            acknowledged = true;
                                        } catch (Exception ignored) {
                                            LOG.note(
                                                "Events: presentation acknowledgement deferred");
                                        }
                                        final boolean completed = acknowledged;
                                        MAIN.post(new Runnable() {
                                            @Override public void run() {
                                                if (completed) {
                                                    dialog.dismiss();
                                                } else {
                                                    button.setEnabled(true);
                                                    Toast.makeText(current,
                                                        "Could not save the confirmation. Please try again.",
                                                        Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        });
                                    }
                                });
                            }
                        });
                }
            });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override public void onDismiss(DialogInterface ignored) {
                    // Clears the field only if it still points at this dialog, so a newer dialog
                    // is not forgotten.
                    if (bonus == dialog) {
                        bonus = null;
                    }
                }
            });
            dialog.show();
        } catch (Exception ignored) {
            LOG.note("Events: login presentation unavailable");
            // Any build or show failure clears the field so probes can resume.
            bonus = null;
        }
    }

    /**
     * Guarded by the synchronized start; it stays true even when configuration fails, so setup is
     * not retried.
     */
    private static boolean started;

    /**
     * Runs once per process and keeps only the application context. The native login adapter is
     * configured on the calling thread; both runtimes are configured on WORK with the same
     * "forge-events" directory, the allow-listed download transport and elapsedRealtime as a
     * monotonic clock, followed by a badge update and non-forced refreshes.
     */
    public static synchronized void start(Context context) {
        if (started) {
            return;
        }
        started = true;
        final Context applicationContext = context.getApplicationContext();
        try {
            // A failure here is only logged, and the rest of setup goes on.
            OfflineNativeLoginAndroid.configure(applicationContext);
        } catch (Exception ignored) {
            LOG.note("Events: native login adapter unavailable; Forge fallback enabled");
        }
        WORK.submit(new Runnable() {
            @Override public void run() {
                try {
                    OfflineEventsRuntime.configure(
                        new File(applicationContext.getFilesDir(), "forge-events"),
                        new OfflineEventsSignature(),
                        new OfflineEventsFetch.Transport() {
                            @Override public byte[] get(String url, int timeout, int maximum)
                                throws IOException {
                                return download(url, timeout, maximum);
                            }
                        },
                        new OfflineEventsFetch.Clock() {
                            @Override public long monotonicMillis() {
                                return SystemClock.elapsedRealtime();
                            }
                        },
                        LOG);
                    OfflineGiftsRuntime.configure(
                        new File(applicationContext.getFilesDir(), "forge-events"),
                        new OfflineEventsSignature(),
                        new OfflineEventsFetch.Transport() {
                            @Override public byte[] get(String url, int timeout, int maximum)
                                throws IOException {
                                return download(url, timeout, maximum);
                            }
                        },
                        new OfflineEventsFetch.Clock() {
                            @Override public long monotonicMillis() {
                                return SystemClock.elapsedRealtime();
                            }
                        },
                        LOG);
                    MAIN.post(new Runnable() {
                        @Override public void run() {
                            tag();
                        }
                    });
                    OfflineEventsRuntime.refresh(false);
                    OfflineGiftsRuntime.refresh(false);
                } catch (Exception ignored) {
                    LOG.note("Events: preparation unavailable; continuing offline");
                }
            }
        });
    }

    /**
     * Finds the badge by its tag in the content view or creates one the first time, so each
     * content view holds at most one. It is visible only when test mode and homeReady both hold,
     * and bringToFront keeps it above views added later.
     */
    static void tag() {
        Activity current = activity.get();
        if (current == null || current.isDestroyed()) {
            return;
        }
        ViewGroup content = current.findViewById(android.R.id.content);
        // Without a content view there is nowhere to place the badge, so nothing changes.
        if (content == null) {
            return;
        }
        TextView badge = content.findViewWithTag("forge-test-events");
        if (badge == null) {
            badge = new TextView(current);
            badge.setTag("forge-test-events");
            badge.setText("TEST EVENTS");
            badge.setTextSize(11f);
            badge.setTextColor(Color.rgb(255, 145, 45));
            badge.setBackgroundColor(0xBB10151C);
            badge.setPadding(8, 2, 8, 2);
            badge.setClickable(false);
            FrameLayout.LayoutParams placement = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.TOP);
            placement.topMargin = 8;
            content.addView(badge, placement);
        }
        badge.setVisibility(
            OfflineEventsRuntime.test() && homeReady ? View.VISIBLE : View.GONE);
        badge.bringToFront();
    }
}

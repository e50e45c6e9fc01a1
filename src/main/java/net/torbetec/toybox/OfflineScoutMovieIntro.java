/*
 * start stands in for a plain player.start() call and falls back to exactly that whenever the last
 * selected movie is not eligible or the view is not visible, focused and sized. For an eligible
 * movie it opens a black window over the view's screen rectangle, waits LEAD_MS, checks the view's
 * player state by reflection, then starts playback. The shade fades on the first rendered frame,
 * or after a 1.2 s timeout, over FADE_MS. The static active field holds at most one Intro, and
 * finish tears down its callbacks, listener and window and clears that field.
 */
package net.torbetec.toybox;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Holds an offline Forge Scout greeting movie behind a black overlay window covering its view until
 * the first rendered frame, then fades the overlay out.
 */
public final class OfflineScoutMovieIntro {
    /**
     * Delay between covering the view and starting the player.
     */
    static final long LEAD_MS = 250L;
    static final long FADE_MS = 650L;

    /**
     * Volatile so a selection recorded on one thread is visible to eligible on another.
     */
    private static volatile Selection selected;
    /**
     * Each player is offered the greeting at most once; weak keys let released players be
     * collected.
     */
    private static final Map<MediaPlayer, Boolean> seen = new WeakHashMap<>();
    static Intro active;

    private OfflineScoutMovieIntro() {}

    /** Starts playback, first covering the view with a black shade when the greeting movie is eligible. */
    public static void start(Object owner, MediaPlayer player) {
        // A repeated start for the intro already pending is ignored, so the player is not started
        // twice.
        if (active != null && active.view == owner && active.player == player) return;
        if (!(owner instanceof View) || !eligible(owner, player)) {
            player.start();
            return;
        }
        // Marked before the visibility check, so an eligible player whose view is not yet shown
        // loses its greeting.
        seen.put(player, Boolean.TRUE);
        View view = (View) owner;
        if (!view.isAttachedToWindow() || !view.isShown() || !view.hasWindowFocus()
                || view.getWidth() <= 0 || view.getHeight() <= 0) {
            player.start();
            return;
        }
        // A new greeting ends the previous one first, keeping a single shade window.
        if (active != null) active.finish();
        Intro intro = new Intro(view, player);
        try {
            intro.show();
        } catch (RuntimeException e) {
            // Removes any window already added when show failed partway, for example when
            // postDelayed refused.
            intro.finish();
            Log.w("ForgeScoutMovies", "Greeting fade unavailable; using normal playback", e);
            player.start();
        }
    }

    /** Finishes the active greeting shown for the given view. */
    public static void cancel(Object owner) {
        Intro intro = active;
        if (intro != null && intro.view == owner) intro.finish();
    }

    /** Records the movie chosen for the next greeting. */
    public static void selected(String path, int step) {
        selected = new Selection(path, step);
        Log.i("ForgeScoutMovies", "Selected Scout movie step=" + step);
    }

    static boolean eligible(Object owner, MediaPlayer player) {
        Selection s = selected;
        // Requires step 0, a selection made within the last 10 s of uptime and a player not
        // offered before.
        if (s == null || s.step != 0
                || SystemClock.uptimeMillis() - s.at > 10_000L
                || seen.containsKey(player)) return false;
        // Only a digest-named mp4 under one of two fixed app data directories qualifies.
        if (s.path == null || !s.path.matches("/data/(?:user/[0-9]+|data)/com"
                + "\\.(?:bandainamcoent\\.saoubf|reforgeproject\\.tester)/files/"
                + "forge-creator/movies/[a-f0-9]{64}\\.mp4")) return false;
        try {
            // Reads the view's private source field, preferring the URI and falling back to the
            // file path.
            Object source = field(owner, "mVideoUri");
            if (source == null) source = field(owner, "mVideoFilePath");
            String path = source == null ? "" : source.toString();
            if (path.startsWith("file://")) path = path.substring("file://".length());
            // A nonzero position means playback already began, so no shade is needed.
            return path.equals(s.path) && player.getCurrentPosition() == 0;
        } catch (Exception ignored) {
            return false;
        }
    }

    static Object field(Object owner, String name) throws IllegalAccessException, NoSuchFieldException {
        // getDeclaredField searches only the exact runtime class, so a subclass of the view makes
        // this throw and the callers fall back.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static final class Selection {
        final String path;
        final int step;
        final long at;

        Selection(String path, int step) {
            this.path = path;
            this.step = step;
            // Uses the same uptime clock that eligible compares against.
            at = SystemClock.uptimeMillis();
        }
    }

    static final class Intro implements Runnable, View.OnAttachStateChangeListener,
            MediaPlayer.OnInfoListener {
        final View view;
        final MediaPlayer player;
        final View shade;
        final WindowManager windows;
        WindowManager.LayoutParams layout;
        boolean added;
        boolean finished;
        boolean fading;
        long fadeAt;

        Intro(View view, MediaPlayer player) {
            this.view = view;
            this.player = player;
            shade = new View(view.getContext());
            shade.setBackgroundColor(Color.BLACK);
            shade.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            windows = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
        }

        void show() {
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            // Sized to the view and placed at its on-screen location; the attached-dialog type
            // needs the view's window token, and the flags keep touches and focus out of the
            // shade.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(view.getWidth(), view.getHeight(),
                    WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);
            params.token = view.getWindowToken();
            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.x = location[0];
            params.y = location[1];
            layout = params;
            params.setTitle("Forge Scout greeting fade");
            windows.addView(shade, params);
            added = true;
            active = this;
            view.addOnAttachStateChangeListener(this);
            // A refused post means the view detached, and the exception sends start into its
            // fallback.
            if (!view.postDelayed(this, LEAD_MS)) throw new IllegalStateException("Greeting view detached");
        }

        @Override
        public void run() {
            if (finished) return;
            try {
                // 3 is VideoView's playing state.
                if (!view.isAttachedToWindow() || !view.hasWindowFocus()
                        || field(view, "mMediaPlayer") != player
                        || (Integer) field(view, "mCurrentState") != 3
                        || (Integer) field(view, "mTargetState") != 3) {
                    // The view's state changed, for example it switched players or stopped
                    // targeting playback, so the greeting ends without starting the player.
                    finish();
                    return;
                }
            } catch (Exception ignored) {
                // Reflection failed, so playback starts anyway, just without the fade.
                finish();
                player.start();
                return;
            }
            try {
                // The listener is installed before start so the rendering-start event cannot be
                // missed.
                player.setOnInfoListener(this);
                player.start();
            } catch (RuntimeException e) {
                failed(e);
                return;
            }
            try {
                Log.i("ForgeScoutMovies", "Greeting started; awaiting first rendered frame");
                // Skips the timeout when the fade already began, and finishes if the view will not
                // accept the post.
                if (!fading && !view.postDelayed(firstFrameTimeout, 1_200L)) finish();
            } catch (RuntimeException e) {
                finish();
            }
        }

        @Override
        public boolean onInfo(MediaPlayer source, int what, int extra) {
            if (source == player && what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                beginFade("first rendered frame");
            }
            // Returning false leaves the event unclaimed.
            return false;
        }

        final Runnable fadeFrame = new Runnable() {
            @Override
            public void run() {
                if (finished) return;
                // For example 325 ms into a 650 ms fade gives progress 0.5 and alpha 0.5, and
                // progress is clamped at 1.
                float progress = Math.min(1f, (SystemClock.uptimeMillis() - fadeAt) / (float) FADE_MS);
                layout.alpha = 1f - progress;
                try {
                    windows.updateViewLayout(shade, layout);
                } catch (RuntimeException e) {
                    finish();
                    return;
                }
                if (progress >= 1f) Log.i("ForgeScoutMovies", "Greeting fade completed: " + FADE_MS + " ms");
                else if (view.postDelayed(this, 16L)) return;
                finish();
            }
        };

        final Runnable firstFrameTimeout = new Runnable() {
            @Override
            public void run() {
                beginFade("first-frame timeout");
            }
        };

        void beginFade(String reason) {
            if (finished || fading) return;
            fading = true;
            // Once fading, the timeout must not restart the fade.
            view.removeCallbacks(firstFrameTimeout);
            fadeAt = SystemClock.uptimeMillis();
            Log.i("ForgeScoutMovies", "Greeting fade from " + reason);
            // Applies the first fade step right away instead of waiting for a post.
            fadeFrame.run();
        }

        void failed(RuntimeException e) {
            finish();
            Log.w("ForgeScoutMovies", "Greeting player could not start", e);
            try {
                // Forwards the failure to the view's error listener so its usual error handling
                // runs.
                Object listener = field(view, "mErrorListener");
                if (listener instanceof MediaPlayer.OnErrorListener) {
                    ((MediaPlayer.OnErrorListener) listener).onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                }
            } catch (Exception ignored) {}
        }

        void finish() {
            if (finished) return;
            finished = true;
            // Drops every pending step so no runnable touches the window after removal.
            view.removeCallbacks(this);
            view.removeCallbacks(firstFrameTimeout);
            view.removeCallbacks(fadeFrame);
            view.removeOnAttachStateChangeListener(this);
            try {
                player.setOnInfoListener(null);
            } catch (RuntimeException ignored) {}
            // added ensures the window is removed only once, even if removal throws.
            if (added) {
                added = false;
                try {
                    windows.removeViewImmediate(shade);
                } catch (RuntimeException ignored) {}
            }
            if (active == this) active = null;
        }

        @Override public void onViewAttachedToWindow(View view) {}
        /**
         * Detaching ends the greeting so the shade never outlives its view.
         */
        @Override public void onViewDetachedFromWindow(View view) { finish(); }
    }
}

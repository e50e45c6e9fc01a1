/*
 * Adjusts playback loudness for a video host object by reading its private fields (mMediaPlayer,
 * mCurrentState, mVolume, mVideoUri) through reflection. Custom videos are those whose URI matches
 * a 64-hex-digit .mp4 under a forge-creator/movies folder. For these, volume scales the request by
 * GAIN, caps the player volume at 1, and adds the remainder through a per-player LoudnessEnhancer.
 * Other videos get the requested volume unchanged, and any effect they had is released. changed
 * reapplies the host's volume only in accepted states, and release(Object) drops the host player's
 * effect.
 */
package net.torbetec.toybox;

import android.media.MediaPlayer;
import android.media.audiofx.LoudnessEnhancer;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.WeakHashMap;

public final class OfflineScoutMovieAudio {
    static final float GAIN = 2.25f;
    /**
     * Weak keys let a discarded MediaPlayer lose its entry without release being called.
     */
    private static final Map<MediaPlayer, OfflineScoutMovieAudioEffect> effects =
            new WeakHashMap<MediaPlayer, OfflineScoutMovieAudioEffect>();

    private OfflineScoutMovieAudio() {}

    public static void changed(Object host) {
        try {
            MediaPlayer player = (MediaPlayer) field(host, "mMediaPlayer");
            int state = (Integer) field(host, "mCurrentState");
            // Only states 2 to 5 reapply volume; any other state returns untouched.
            if (player == null || state != 2 && state != 3 && state != 4 && state != 5) return;
            volume(host, player, (Float) field(host, "mVolume"));
        } catch (Exception error) {
            Log.w("ForgeScoutMovies", "Video volume update unavailable", error);
        }
    }

    static boolean custom(Object host) {
        try {
            Object uri = field(host, "mVideoUri");
            return uri != null && uri.toString().matches(
                    "(?:file://)?/data/(?:user/[0-9]+|data)/com\\." +
                    "(?:bandainamcoent\\.saoubf|reforgeproject\\.tester)/files/" +
                    "forge-creator/movies/[a-f0-9]{64}\\.mp4");
        } catch (Exception error) {
            return false;
        }
    }

    // Millibels of gain still needed once the player volume is capped at 1.
    static int extraGain(float volume) {
        // 0.44444445 is 1/GAIN, the level at which the scaled volume reaches 1. Above it, the
        // extra gain is 2000·log10(volume·GAIN) millibels; for example, a volume of 1 gives
        // 2000·log10(2.25) ≈ 704.
        return volume > 0.44444445f ? (int) Math.round(Math.log10(volume * GAIN) * 2000.0) : 0;
    }

    private static Object field(
            Object host, String name
    ) throws IllegalAccessException, NoSuchFieldException {
        // getDeclaredField finds only fields declared on the host's exact class, not inherited
        // ones.
        Field field = host.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(host);
    }

    private static void release(MediaPlayer player) {
        OfflineScoutMovieAudioEffect state = effects.remove(player);
        if (state != null && state.effect != null) {
            try {
                // The map entry is already removed, so a failed release leaves no stale state.
                state.effect.release();
            } catch (RuntimeException ignored) {
            }
        }
    }

    public static void release(Object host) {
        try {
            release((MediaPlayer) field(host, "mMediaPlayer"));
        } catch (Exception ignored) {
        }
    }

    static float scaled(float volume) {
        // For example, 0.3 gives 0.675 and 0.5 is capped at 1; a negative volume gives 0.
        return Math.min(1f, Math.max(0f, volume) * GAIN);
    }

    public static void volume(Object host, MediaPlayer player, float requested) {
        if (!custom(host)) {
            release(player);
            player.setVolume(requested, requested);
            return;
        }
        // A NaN request becomes silence, and other requests are clamped to 0..1 before boosting.
        float volume = Float.isNaN(requested) ? 0f : Math.max(0f, Math.min(1f, requested));
        player.setVolume(scaled(volume), scaled(volume));
        int gain = extraGain(volume);
        OfflineScoutMovieAudioEffect state = effects.get(player);
        if (state == null) {
            state = new OfflineScoutMovieAudioEffect();
            effects.put(player, state);
        }
        try {
            // Once marked unavailable, the effect is never retried for this player.
            if (gain > 0 && !state.unavailable) {
                if (state.effect == null) state.effect = new LoudnessEnhancer(player.getAudioSessionId());
                state.effect.setTargetGain(gain);
                state.effect.setEnabled(true);
            } else if (state.effect != null) {
                state.effect.setEnabled(false);
            }
        } catch (RuntimeException error) {
            // Any failure discards the effect, and from then on the capped player volume alone is
            // used.
            if (state.effect != null) {
                try {
                    state.effect.release();
                } catch (RuntimeException ignored) {
                }
                state.effect = null;
            }
            state.unavailable = true;
            Log.w("ForgeScoutMovies",
                    "Audio gain above unity unavailable; using boosted player volume", error);
        }
        if (!state.logged) {
            state.logged = true;
            Log.i("ForgeScoutMovies", "Custom video audio: base=" + volume
                    + " player=" + scaled(volume)
                    + " extraMb=" + gain
                    + " targetGain=" + GAIN
                    + " effect=" + (state.effect != null));
        }
    }
}

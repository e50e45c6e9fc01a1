/*
 * Per-player loudness effect, plus log-once and failed-effect flags.
 */
package net.torbetec.toybox;

import android.media.audiofx.LoudnessEnhancer;

final class OfflineScoutMovieAudioEffect {
    LoudnessEnhancer effect;
    boolean logged;
    boolean unavailable;
}

// Stand-in for the engine's video view (org.cocos2dx.lib.Cocos2dxVideoView): it plays one file
// through a MediaPlayer and keeps the private fields the mod reads by reflection (mVideoUri,
// mVideoFilePath, mMediaPlayer, mCurrentState, mTargetState, mVolume, mErrorListener). Where the
// engine's view starts, changes the volume of, releases or fails a movie, it calls the mod's
// scout-movie hooks.
package org.cocos2dx.lib;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceView;

import java.io.File;
import java.io.IOException;

import net.torbetec.toybox.OfflineScoutMovieAudio;
import net.torbetec.toybox.OfflineScoutMovieIntro;
import net.torbetec.toybox.OfflineScoutMovies;

public class Cocos2dxVideoView extends SurfaceView {
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PLAYBACK_COMPLETED = 5;

    private Uri mVideoUri;
    private String mVideoFilePath;
    private MediaPlayer mMediaPlayer;
    private int mCurrentState = STATE_IDLE;
    private int mTargetState = STATE_IDLE;
    private float mVolume = 1f;
    private final MediaPlayer.OnErrorListener mErrorListener = (player, what, extra) -> {
        mCurrentState = STATE_ERROR;
        mTargetState = STATE_ERROR;
        // The engine would show an error dialog here; the mod skips it for its own movies.
        if (!OfflineScoutMovies.suppressDialog(this)) {
            Log.w("Cocos2dxVideoView", "Cannot play video: " + what + "/" + extra);
        }
        return true;
    };

    public Cocos2dxVideoView(Context context) {
        super(context);
    }

    /** Opens the movie at an absolute file path. */
    public void setVideoFileName(String path) {
        mVideoFilePath = path;
        mVideoUri = Uri.fromFile(new File(path));
        openVideo();
    }

    public void start() {
        mTargetState = STATE_PLAYING;
        if (mMediaPlayer != null && (mCurrentState == STATE_PREPARED
                || mCurrentState == STATE_PLAYBACK_COMPLETED)) {
            mCurrentState = STATE_PLAYING;
            OfflineScoutMovieIntro.start(this, mMediaPlayer);
        }
    }

    public void setVolume(float volume) {
        mVolume = volume;
        OfflineScoutMovieAudio.changed(this);
    }

    public void stopPlayback() {
        OfflineScoutMovieIntro.cancel(this);
        release();
        mTargetState = STATE_IDLE;
    }

    private void openVideo() {
        release();
        MediaPlayer player = new MediaPlayer();
        mMediaPlayer = player;
        player.setOnPreparedListener(prepared -> {
            mCurrentState = STATE_PREPARED;
            OfflineScoutMovieAudio.changed(this);
            if (mTargetState == STATE_PLAYING) start();
        });
        player.setOnCompletionListener(completed -> {
            mCurrentState = STATE_PLAYBACK_COMPLETED;
            mTargetState = STATE_PLAYBACK_COMPLETED;
        });
        player.setOnErrorListener(mErrorListener);
        try {
            player.setDataSource(mVideoFilePath);
            mCurrentState = STATE_PREPARING;
            player.prepareAsync();
        } catch (IOException | RuntimeException error) {
            mErrorListener.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void release() {
        if (mMediaPlayer == null) return;
        OfflineScoutMovieAudio.release(this);
        mMediaPlayer.release();
        mMediaPlayer = null;
        mCurrentState = STATE_IDLE;
    }
}

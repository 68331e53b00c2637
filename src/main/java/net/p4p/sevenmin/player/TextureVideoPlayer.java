/*
 * Shows one looping video on a TextureView through a single MediaPlayer. Setup waits on two flags:
 * isTextureReady, set when the surface appears, and isUIReady, set by the caller; initMedia
 * returns early until both hold. The first successful initMedia creates the player and prepares
 * any stored URI. Later calls reattach the player to the kept SurfaceTexture and restart it if
 * autoplay is on or start() was last called. destroyMedia releases the player and the texture and
 * forgets the URI.
 */
package net.p4p.sevenmin.player;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import net.p4p.sevenmin.App;

public class TextureVideoPlayer {
    private final String TAG = TextureVideoPlayer.class.getName();
    TextureView mTextureView;
    MediaPlayer mMediaPlayer;
    SurfaceTexture mSurfaceTexture;
    Uri videoUri;
    public boolean isTextureReady = false;
    public boolean isUIReady = false;
    public boolean autoplay = false;
    private boolean resumeInPlayingState = false;

    /**
     * A previously kept SurfaceTexture is handed to the new view, so the picture carries over when
     * the view is replaced. The listener is attached afterwards, so later surface events update
     * the kept texture.
     */
    public void setTextureView(TextureView textureView) {
        mTextureView = textureView;
        if (mSurfaceTexture != null) {
            mTextureView.setSurfaceTexture(mSurfaceTexture);
        }
        mTextureView.setSurfaceTextureListener(mTextureListener);
    }

    /**
     * Every callback stores the latest SurfaceTexture, but only availability marks the texture
     * ready and runs initMedia.
     */
    TextureView.SurfaceTextureListener mTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            mSurfaceTexture = surface;
            isTextureReady = true;
            initMedia();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            mSurfaceTexture = surface;
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            mSurfaceTexture = surface;
            // Returning false stops the view from releasing the texture, so setTextureView and
            // initMedia can reuse it; destroyMedia releases it.
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            mSurfaceTexture = surface;
        }
    };

    public void initMedia() {
        if (!isTextureReady || !isUIReady) {
            return;
        }

        // A new player is prepared only if a URI is already known; otherwise setVideoUri prepares
        // it later.
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();

            if (videoUri != null) {
                prepareMediaPlayer();
            }
        }
        else {
            // The player keeps its own hold on the surface, so this handle is released at once.
            Surface surface = new Surface(mSurfaceTexture);
            mMediaPlayer.setSurface(surface);
            surface.release();

            // resumeInPlayingState is true when start() was called more recently than a pause that
            // took effect.
            if (autoplay || resumeInPlayingState) {
                mMediaPlayer.start();
            }
        }
    }

    public void setVideoUri(Uri videoUri) {
        // Setting the same URI again is ignored, so playback is not reset. Without a player, the
        // URI is only stored for initMedia.
        if (videoUri == null || videoUri.equals(this.videoUri)) {
            return;
        }

        this.videoUri = videoUri;

        if (mMediaPlayer == null || this.videoUri == null) {
            return;
        }

        prepareMediaPlayer();
    }

    private void prepareMediaPlayer() {
        try {
            // reset clears the earlier source, so a player that already had a URI can take a new
            // one. Preparation is synchronous, and any failure is logged, leaving the player in
            // whatever state it reached.
            mMediaPlayer.reset();
            mMediaPlayer.setLooping(true);
            Surface surface = new Surface(mSurfaceTexture);
            mMediaPlayer.setSurface(surface);
            surface.release();
            mMediaPlayer.setDataSource(App.baseContext, videoUri);
            mMediaPlayer.prepare();

            if (autoplay) {
                mMediaPlayer.start();
            }
            else {
                // Without autoplay, the player is left prepared at position 0 until start() is
                // called.
                mMediaPlayer.seekTo(0);
            }
        }
        catch (Throwable t) {
            Log.e(TAG, "Exception", t);
        }
    }

    public void start() {
        if (mMediaPlayer != null) {
            mMediaPlayer.start();
            resumeInPlayingState = true;
        }
    }

    public void pause() {
        // The resume flag is cleared only when a pause actually happened.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            resumeInPlayingState = false;
        }
    }

    public void stop() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
        }
    }

    /**
     * Releases the media player, the kept surface texture and the texture view.
     */
    public void destroyMedia() {
        // The URI is cleared so the same URI given after destroy is not ignored by setVideoUri.
        videoUri = null;

        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }

        releaseTextureView();
    }

    public void releaseTextureView() {
        // Only the reference is dropped; the listener set in setTextureView stays on the view.
        mTextureView = null;
    }
}

/*
 * Plays a list of prepared MediaPlayers in sequence. play() starts the item at currentIndex and
 * attaches a completion listener that moves the index on and calls play() again unless pause was
 * called, so the queue advances by itself. Past the last item, a looped queue wraps to index 0;
 * otherwise the completion listener is told. Volume and ducking are stored and applied only to the
 * current item, through setAdjustedVolume, which play() calls before each start. play and seekTo
 * expect setPlayerItems to have been called first, and replacing the list releases the old
 * players.
 */
package net.p4p.sevenmin.player;

import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import net.p4p.sevenmin.App;

/**
 * Plays a list of MediaPlayers one after another.
 */
class QueueAudioPlayer {
    private static final String TAG = QueueAudioPlayer.class.getName();

    /**
     * When set, the current player's volume is lowered to a third.
     */
    private boolean shouldDuck = false;

    private OnQueueCompletionListener onQueueCompletionListener = null;
    private boolean isLooped;
    public boolean isPaused = false;
    private int currentIndex;
    private ArrayList<MediaPlayer> playerItems;
    /**
     * Base volume. It is 0 until setVolume is called, and each item receives it as it starts.
     */
    private float volume;

    /**
     * Applies the stored volume to the current item only, divided by 3 when ducking, so 0.9
     * becomes 0.3. With no list, or with the index past the end, it does nothing; other items get
     * the value only when play() reaches them.
     */
    private void setAdjustedVolume() {
        if (playerItems == null || currentIndex >= playerItems.size()) {
            return;
        }

        float adjustedVolume = this.volume;
        if (shouldDuck) {
            adjustedVolume /= 3;
        }

        if (playerItems.get(currentIndex) != null) {
            playerItems.get(currentIndex).setVolume(adjustedVolume, adjustedVolume);
        }
    }

    public void setShouldDuck(boolean shouldDuck) {
        this.shouldDuck = shouldDuck;
        setAdjustedVolume();
    }

    public QueueAudioPlayer(boolean isLooped) {
        this.isLooped = isLooped;
    }

    /**
     * Returns a player whose preparation is still under way, so it is not ready to start at once.
     * On IOException the player is released and null is returned; a non-looped queue then skips
     * that entry.
     */
    public static MediaPlayer createAsync(String uri) {
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(App.baseContext, Uri.parse(uri));
            mediaPlayer.prepareAsync();
        }
        catch (IOException e) {
            Log.e(TAG, "Unable to play Audio uri: " + uri);
            mediaPlayer.release();
            mediaPlayer = null;
        }

        return mediaPlayer;
    }

    /**
     * Like createAsync, but prepares synchronously and blocks the calling thread until the player
     * is ready. It also returns null on IOException.
     */
    public static MediaPlayer create(String uri) {
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(App.baseContext, Uri.parse(uri));
            mediaPlayer.prepare();
        }
        catch (IOException e) {
            Log.e(TAG, "Unable to play Audio uri: " + uri);
            mediaPlayer.release();
            mediaPlayer = null;
        }

        return mediaPlayer;
    }

    /**
     * Every player of the previous list is released before the new list is taken and the index
     * restarts at 0. The new players are owned here from then on, until releasePlayers or the next
     * call frees them.
     */
    public void setPlayerItems(ArrayList<MediaPlayer> playerItems) {
        releasePlayers();
        this.playerItems = playerItems;
        currentIndex = 0;
    }

    public void play() {
        isPaused = false;

        if (currentIndex < playerItems.size()) {
            MediaPlayer currentPlayerItem = playerItems.get(currentIndex);
            if (currentPlayerItem != null) {
                // The index is advanced even when paused, so a later play() starts the next item
                // rather than repeating the one that just finished.
                currentPlayerItem.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        currentIndex++;
                        if (!isPaused) {
                            play();
                        }
                    }
                });

                try {
                    // Volume is applied right before start, so a volume or ducking change made
                    // while an earlier item played also reaches this one.
                    setAdjustedVolume();
                    currentPlayerItem.start();
                }
                catch (IllegalStateException e) {
                    // A player in a state that cannot start is only logged. The queue then stays
                    // at this index, with no completion callback to move it on.
                    Log.e(TAG, String.format("Trying starting index: %d, throws %s", currentIndex, e));
                }
            } else if (!isLooped) {
                // An item that failed to load is skipped, so the rest of the queue still plays and
                // its end is reported. A looped queue is left as it is, since it never ends.
                currentIndex++;
                play();
            }

            return;
        }

        // Past the end of a looped queue, with 3 items, index 3 wraps to 0 and the first item
        // plays again.
        if (isLooped) {
            currentIndex = 0;
            play();
            return;
        }

        // The index is not reset here, so calling play() again after the end reports completion
        // once more.
        if (onQueueCompletionListener != null) {
            onQueueCompletionListener.onQueueCompletion(this);
        }
    }

    /**
     * True only when the current item exists and is playing. An exception from
     * MediaPlayer.isPlaying, such as on a released player, is logged and the result is false.
     */
    public boolean isPlaying() {
        boolean result = false;
        try {
            if (playerItems != null && currentIndex < playerItems.size() && playerItems.get(currentIndex) != null) {
                if (playerItems.get(currentIndex).isPlaying()) {
                    return true;
                }
            }
        }
        catch (Exception e){
            Log.e(TAG, "isPlaying EXCEPTION: " + e);
        }
        return result;
    }

    /**
     * isPaused is set even when nothing is playing, so the next completion callback will not start
     * the following item.
     */
    public void pause() {
        isPaused = true;

        if (isPlaying()) {
            MediaPlayer currentPlayerItem = playerItems.get(currentIndex);
            if (currentPlayerItem != null) {
                currentPlayerItem.pause();
            }
        }
    }

    public void seekTo(int second) {
        if (currentIndex < playerItems.size()) {
            MediaPlayer currentPlayerItem = playerItems.get(currentIndex);
            if (currentPlayerItem != null) {
                // The argument is in seconds and MediaPlayer takes milliseconds, so 5 becomes
                // 5000; only the current item moves.
                currentPlayerItem.seekTo(second * 1000);
            }
        }
    }

    /**
     * The list and index are kept, so released players stay in the list until setPlayerItems
     * replaces it.
     */
    public void releasePlayers() {
        if (playerItems == null) {
            return;
        }

        for (MediaPlayer playerItem : playerItems) {
            if (playerItem != null) {
                playerItem.release();
            }
        }
    }

    public void setVolume(float volume) {
        this.volume = volume;
        setAdjustedVolume();
    }

    public void setOnQueueCompletionListener(OnQueueCompletionListener onQueueCompletionListener) {
        this.onQueueCompletionListener = onQueueCompletionListener;
    }

    /**
     * Called by play() when a non-looped queue runs past its last item.
     */
    public interface OnQueueCompletionListener {
        void onQueueCompletion(QueueAudioPlayer queuePlayer);
    }
}

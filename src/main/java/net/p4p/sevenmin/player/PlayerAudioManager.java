/*
 * Drives a workout's audio through three queue players: one for background music, one for spoken
 * cues and one for the mid-exercise cue. Callers first call prepareVoiceType, which stages clips
 * in playerItemsList or mHalfWayPlayer and sets voiceFireTimeMilliseconds or
 * halfWayFireTimeMilliseconds. playVoice then hands the staged clips to a player and starts it.
 * While a cue plays, the music player's duck flag is set, and each voice player's queue-completion
 * listener clears it again. Volumes come from the default user's settings at construction and
 * again on each AUDIO_VOLUME_CHANGE_INTENT local broadcast.
 */
package net.p4p.sevenmin.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;

import net.p4p.sevenmin.App;
import net.p4p.sevenmin.languages.LanguageManager;
import net.p4p.sevenmin.model.managers.UserSettingsManager;
import net.p4p.sevenmin.model.userdata.UserSettings;
import net.p4p.sevenmin.player.enums.VoiceAudioType;

public class PlayerAudioManager {

    /**
     * Action of the local broadcast the constructor listens for; sending it makes this manager
     * reread both volumes from the default user's settings and apply them to all three players.
     */
    public static final String AUDIO_VOLUME_CHANGE_INTENT = "AUDIO_VOLUME_CHANGE_INTENT";

    private static final String TAG = PlayerAudioManager.class.getName();

    /**
     * Only the HALF_WAY case reads this: it picks which clip gets staged, and NONE stages nothing.
     */
    public enum OptionType {
        NONE,
        CHANGE_SIDE,
        HALF_WAY_THERE
    }

    private BroadcastReceiver mReceiver;

    float musicVolume;
    float voiceVolume;

    private String musicUrl;
    private VoiceAudioType mCurrentVoiceType;

    private QueueAudioPlayer mMusicPlayer;
    private QueueAudioPlayer mVoicePlayer;
    private QueueAudioPlayer mHalfWayPlayer;

    private final String kLetsStartFileName = "lets_start_%s";
    private final String kNextExerciseFileName = "next_exercise_%s";
    private final String k321GoFileName = "three_two_one_go_%s";
    private final String k321RestFileName = "three_two_one_rest_%s";
    private final String k321StopFileName = "three_two_one_stop_%s";
    private final String kChangeSideFileName = "change_side_%s";
    private final String kAfterFirstCycleFileName = "well_done_completed_first_cycle_%s";
    private final String kAfterSecondCycleFileName = "well_done_completed_second_cycle_%s";
    private final String kCongratulationsFileName = "congratulations_%s";
    private final String kHalfWayThereFileName = "you_re_halfway_there_%s";

    /**
     * Staging list for the next voice queue; prepareVoiceType clears and refills it, and
     * startVoiceQueue hands a copy to mVoicePlayer.
     */
    private ArrayList<MediaPlayer> playerItemsList = new ArrayList<>();

    /**
     * Millisecond values built by prepareVoiceType from clip durations; -1 means nothing is
     * pending, set by EXERCISE_TITLE, by startVoiceQueue after starting the queue, and by reset.
     */
    public long voiceFireTimeMilliseconds = -1;
    public long halfWayFireTimeMilliseconds = -1;

    /**
     * Setting the URL rebuilds the music queue at once; a null URL leaves the current music queue
     * in place.
     */
    public void setMusicUrl(String musicUrl) {
        this.musicUrl = musicUrl;
        initMusicPlaylist();
    }

    /**
     * True only when pauseVoice actually paused a playing queue; continueVoiceIfPaused and reset
     * clear it.
     */
    private boolean isVoiceQueuePlayerPaused = false;

    /**
     * Registration with App.baseContext comes last, after all three players exist, so the receiver
     * never meets a null player; App.baseContext must be set before construction.
     */
    public PlayerAudioManager() {

        // Runs on each matching local broadcast; the half-way player shares the voice volume
        // rather than having its own.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                UserSettings settings = UserSettingsManager.getSettingsForDefaultUser();
                musicVolume = settings.getMusicVolume();
                voiceVolume = settings.getVoiceVolume();

                mMusicPlayer.setVolume(musicVolume);
                mVoicePlayer.setVolume(voiceVolume);
                mHalfWayPlayer.setVolume(voiceVolume);
            }
        };

        //Init players:
        UserSettings settings = UserSettingsManager.getSettingsForDefaultUser();
        // Initial volumes come from the same settings object the receiver rereads later.
        this.musicVolume = settings.getMusicVolume();
        this.voiceVolume = settings.getVoiceVolume();

        // The music player is built with true and both voice players with false; the flag's effect
        // lies inside QueueAudioPlayer.
        mMusicPlayer = new QueueAudioPlayer(true);
        mMusicPlayer.setVolume(musicVolume);

        mVoicePlayer = new QueueAudioPlayer(false);
        mVoicePlayer.setVolume(voiceVolume);
        // When the cue queue finishes, the music duck flag is cleared, undoing the set made by
        // startVoiceQueue or playVoice.
        mVoicePlayer.setOnQueueCompletionListener(new QueueAudioPlayer.OnQueueCompletionListener() {
            @Override
            public void onQueueCompletion(QueueAudioPlayer queuePlayer) {
                mMusicPlayer.setShouldDuck(false);
            }

        });

        // A separate player lets the mid-exercise cue be staged without disturbing the clips
        // already in playerItemsList.
        mHalfWayPlayer = new QueueAudioPlayer(false);
        mHalfWayPlayer.setVolume(voiceVolume);
        mHalfWayPlayer.setOnQueueCompletionListener(new QueueAudioPlayer.OnQueueCompletionListener() {
            @Override
            public void onQueueCompletion(QueueAudioPlayer queuePlayer) {
                mMusicPlayer.setShouldDuck(false);
            }

        });



        //Listen for Volume Change
        LocalBroadcastManager.getInstance(App.baseContext).registerReceiver(mReceiver, new IntentFilter(AUDIO_VOLUME_CHANGE_INTENT));

    }

    /**
     * Each call creates a fresh MediaPlayer from musicUrl and replaces the music player's items
     * with it, so playback position is not carried over.
     */
    public void initMusicPlaylist() {

        if (this.musicUrl != null) {
            ArrayList<MediaPlayer> playerItems = new ArrayList<>();
            final MediaPlayer player = QueueAudioPlayer.create(this.musicUrl);
            playerItems.add(player);
            mMusicPlayer.setPlayerItems(playerItems);
        }
    }

    public void playMusic() {
        mMusicPlayer.play();
    }

    public void pauseMusic() {
        mMusicPlayer.pause();
    }

    /**
     * The value is passed to seekTo unchanged.
     */
    public void alignMusicTimeIfPossible(int second) {
        mMusicPlayer.seekTo(second);
    }



    /**
     * These overloads pass a null URL and OptionType.NONE, so the URL-dependent cases stage
     * nothing when reached through them.
     */
    public void prepareVoiceType(VoiceAudioType voiceType) {
        prepareVoiceType(voiceType, null, OptionType.NONE);
    }

    public void prepareVoiceType(VoiceAudioType voiceType, String fileUrlString) {
        prepareVoiceType(voiceType, fileUrlString, OptionType.NONE);
    }

    /**
     * Stages clips for voiceType and sets its fire time without playing anything. The duck flag is
     * cleared first for every type. mCurrentVoiceType is updated even when a case stages nothing
     * (a null fileUrlString), so the previous list and fire time stay staged under the new type.
     */
    public void prepareVoiceType(VoiceAudioType voiceType, String fileUrlString, OptionType optionType) {


        mMusicPlayer.setShouldDuck(false);

        MediaPlayer player;

        switch (voiceType) {
            case BEFORE_START_WORKOUT:
                    if (fileUrlString != null) {
                        //initiate a media player object:
                        playerItemsList.clear();

                        // Queue order is intro clip, optional clip from the URL, then the go
                        // countdown.
                        player = QueueAudioPlayer.create("android.resource://" + App.baseContext.getPackageName() + "/raw/" + String.format(kLetsStartFileName, LanguageManager.getLangKey()));
                        playerItemsList.add(player);

                        player = QueueAudioPlayer.create(fileUrlString);
                        // A failed create for the URL clip is skipped, so the list ends with two
                        // or three items.
                        if (player != null) {
                            playerItemsList.add(player);
                        }

                        player = QueueAudioPlayer.create("android.resource://" + App.baseContext.getPackageName() + "/raw/" + String.format(k321GoFileName, LanguageManager.getLangKey()));
                        playerItemsList.add(player);

                        // Fire time is 3000 plus the lengths of the clips before the countdown: an
                        // intro of 1500 ms and a name of 800 ms give 3000 + 1500 + 800 = 5300;
                        // without the name clip only the intro counts, giving 4500.
                        if (playerItemsList.size() > 2) {

                            int firstDuration = playerItemsList.get(0).getDuration();
                            int secondDuration = playerItemsList.get(1).getDuration();

                            voiceFireTimeMilliseconds = 3000 + firstDuration + secondDuration;

                        } else {
                            int firstDuration = playerItemsList.get(0).getDuration();
                            voiceFireTimeMilliseconds = 3000 + firstDuration;
                        }

                    }

                    break;



            case THREE_TWO_ONE_REST:

                playerItemsList.clear();


                // Rest, stop and completed cues use only bundled clips, so they are staged even
                // without a URL.
                player = QueueAudioPlayer.create("android.resource://" + App.baseContext.getPackageName() + "/raw/" + String.format(k321RestFileName, LanguageManager.getLangKey()));
                playerItemsList.add(player);

                voiceFireTimeMilliseconds = 3000;


                break;



            case EXERCISE_TITLE:

                if (fileUrlString != null) {

                    playerItemsList.clear();

                    player = QueueAudioPlayer.create(fileUrlString);
                    playerItemsList.add(player);

                    // A title on its own gets no fire time.
                    voiceFireTimeMilliseconds = -1;
                }

                break;

            case BEFORE_START_EXERCISE:

                if (fileUrlString != null) {

                    //initiate a media player object:
                    playerItemsList.clear();

                    // Same shape and timing rule as BEFORE_START_WORKOUT, with the next-exercise
                    // clip as the intro.
                    player = QueueAudioPlayer.create("android.resource://" + App.baseContext.getPackageName() + "/raw/" + String.format(kNextExerciseFileName, LanguageManager.getLangKey()));
                    playerItemsList.add(player);

                    player = QueueAudioPlayer.create(fileUrlString);
                    if (player != null) {
                        playerItemsList.add(player);
                    }

                    player = QueueAudioPlayer.create("android.resource://" + App.baseContext.getPackageName() + "/raw/" + String.format(k321GoFileName, LanguageManager.getLangKey()));
                    playerItemsList.add(player);

                    if (playerItemsList.size() > 2) {

                        int firstDuration = playerItemsList.get(0).getDuration();
                        int secondDuration = playerItemsList.get(1).getDuration();

                        voiceFireTimeMilliseconds = 3000 + firstDuration + secondDuration;

                    } else {
                        int firstDuration = playerItemsList.get(0).getDuration();
                        voiceFireTimeMilliseconds = 3000 + firstDuration;
                    }

                }

                break;

            case BEFORE_2ND_CYCLE:

                if (fileUrlString != null) {

                    //initiate a media player object:
                    playerItemsList.clear();

                    // Queue order is cycle-complete clip, next-exercise clip, optional URL clip,
                    // countdown: three or four items.
                    player = QueueAudioPlayer.create("android.resource://" + App.baseContext.getPackageName() + "/raw/" + String.format(kAfterFirstCycleFileName, LanguageManager.getLangKey()));
                    playerItemsList.add(player);

                    player = QueueAudioPlayer.create("android.resource://" + App.baseContext.getPackageName() + "/raw/" + String.format(kNextExerciseFileName, LanguageManager.getLangKey()));
                    playerItemsList.add(player);

                    player = QueueAudioPlayer.create(fileUrlString);
                    if (player != null) {
                        playerItemsList.add(player);
                    }

                    player = QueueAudioPlayer.create("android.resource://" + App.baseContext.getPackageName() + "/raw/" + String.format(k321GoFileName, LanguageManager.getLangKey()));
                    playerItemsList.add(player);

                    // The clips before the countdown count, the name only when it was created.
                    // Their lengths are in milliseconds, as MediaPlayer reports them.
                    int firstDuration = playerItemsList.get(0).getDuration();
                    int secondDuration = playerItemsList.get(1).getDuration();
                    int thirdDuration = playerItemsList.size() > 3 ? playerItemsList.get(2).getDuration() : 0;

                    // E.g. 2000 ms and 1200 ms intro clips with a 700 ms name give 3000 + 2000 +
                    // 1200 + 700 = 6900.
                    voiceFireTimeMilliseconds = 3000 + firstDuration + secondDuration + thirdDuration;
                }

                break;

            case BEFORE_3RD_CYCLE:

                if (fileUrlString != null) {

                    //initiate a media player object:
                    playerItemsList.clear();

                    player = QueueAudioPlayer.create("android.resource://" + App.baseContext.getPackageName() + "/raw/" + String.format(kAfterSecondCycleFileName, LanguageManager.getLangKey()));
                    playerItemsList.add(player);

                    player = QueueAudioPlayer.create("android.resource://" + App.baseContext.getPackageName() + "/raw/" + String.format(kNextExerciseFileName, LanguageManager.getLangKey()));
                    playerItemsList.add(player);

                    player = QueueAudioPlayer.create(fileUrlString);
                    if (player != null) {
                        playerItemsList.add(player);
                    }

                    player = QueueAudioPlayer.create("android.resource://" + App.baseContext.getPackageName() + "/raw/" + String.format(k321GoFileName, LanguageManager.getLangKey()));
                    playerItemsList.add(player);

                    // Same timing rule as BEFORE_2ND_CYCLE, with the second-cycle clip first.
                    int firstDuration = playerItemsList.get(0).getDuration();
                    int secondDuration = playerItemsList.get(1).getDuration();
                    int thirdDuration = playerItemsList.size() > 3 ? playerItemsList.get(2).getDuration() : 0;

                    voiceFireTimeMilliseconds = 3000 + firstDuration + secondDuration + thirdDuration;
                }

                break;

            case THREE_TWO_ONE_STOP:

                playerItemsList.clear();

                player = QueueAudioPlayer.create("android.resource://" + App.baseContext.getPackageName() + "/raw/" + String.format(k321StopFileName, LanguageManager.getLangKey()));
                playerItemsList.add(player);

                // Stop countdown and congratulations play as one queue; the fire time is a fixed
                // 3000 whatever the clips' lengths.
                player = QueueAudioPlayer.create("android.resource://" + App.baseContext.getPackageName() + "/raw/" + String.format(kCongratulationsFileName, LanguageManager.getLangKey()));
                playerItemsList.add(player);

                voiceFireTimeMilliseconds = 3000;

                break;

            case WORKOUT_COMPLETED:

                playerItemsList.clear();

                player = QueueAudioPlayer.create("android.resource://" + App.baseContext.getPackageName() + "/raw/" + String.format(kCongratulationsFileName, LanguageManager.getLangKey()));
                playerItemsList.add(player);

                // A fixed 1000, not derived from the clip's duration.
                voiceFireTimeMilliseconds = 1000;

                break;

            case HALF_WAY:

                // Half-way clips go straight into mHalfWayPlayer, leaving playerItemsList and
                // voiceFireTimeMilliseconds untouched.
                if (optionType == OptionType.CHANGE_SIDE) {

                    ArrayList<MediaPlayer> playerItems = new ArrayList<>();

                    player = QueueAudioPlayer.create("android.resource://" + App.baseContext.getPackageName() + "/raw/" + String.format(kChangeSideFileName, LanguageManager.getLangKey()));
                    playerItems.add(player);
                    mHalfWayPlayer.setPlayerItems(playerItems);

                    // Change-side fires after its own clip length, halfway-there at 0; NONE keeps
                    // the previous half-way queue and time.
                    halfWayFireTimeMilliseconds = playerItems.get(0).getDuration();

                } else if (optionType == OptionType.HALF_WAY_THERE) {

                    ArrayList<MediaPlayer> playerItems = new ArrayList<>();

                    player = QueueAudioPlayer.create("android.resource://" + App.baseContext.getPackageName() + "/raw/" + String.format(kHalfWayThereFileName, LanguageManager.getLangKey()));
                    playerItems.add(player);
                    mHalfWayPlayer.setPlayerItems(playerItems);

                    halfWayFireTimeMilliseconds = 0;
                }
                break;

            default:
                break;
        }
        
        mCurrentVoiceType = voiceType;
    }


    /**
     * HALF_WAY plays whatever mHalfWayPlayer holds and never re-prepares. Other types are rebuilt
     * only when they differ from the last prepared type, because the rebuild uses the null-URL
     * overload and would drop the URL clips of a queue already staged.
     */
    void playVoice(VoiceAudioType voiceType) {

        if (voiceType == VoiceAudioType.HALF_WAY) {
            mMusicPlayer.setShouldDuck(true);
            mHalfWayPlayer.play();

        } else {

            if (mCurrentVoiceType != voiceType) {
                prepareVoiceType(voiceType);
            }

            startVoiceQueue();
        }
    }

    /**
     * The clone gives the voice player its own list, so a later prepareVoiceType clear() cannot
     * empty the queue in play; the MediaPlayer objects themselves are still shared.
     */
    void startVoiceQueue() {

        mMusicPlayer.setShouldDuck(true);

        this.mVoicePlayer.setPlayerItems((ArrayList<MediaPlayer>) this.playerItemsList.clone());
        this.mVoicePlayer.play();

        voiceFireTimeMilliseconds = -1;

    }

    /**
     * Pauses without setting isVoiceQueuePlayerPaused, so continueVoiceIfPaused will not resume a
     * queue stopped here.
     */
    public void stopVoiceQueue() {
        this.mVoicePlayer.pause();
    }

    /**
     * Only a playing queue is paused; a second call while paused finds nothing playing and leaves
     * the flag as it was.
     */
    public void pauseVoice() {

        if (this.mVoicePlayer.isPlaying()) {
            this.mVoicePlayer.pause();
            this.isVoiceQueuePlayerPaused = true;
        }
    }

    public void continueVoiceIfPaused() {
        if (this.isVoiceQueuePlayerPaused) {
            this.mVoicePlayer.play();
            this.isVoiceQueuePlayerPaused = false;
        }
    }


    /**
     * Clears both fire times and rebuilds and pauses the music queue. The voice queue is paused
     * unless the last prepared type is THREE_TWO_ONE_STOP, so the final countdown and
     * congratulations keep playing. The flag is cleared last so a later continueVoiceIfPaused does
     * not resume a queue from before the reset.
     */
    public void reset() {
        this.voiceFireTimeMilliseconds = -1;
        this.halfWayFireTimeMilliseconds = -1;
        this.initMusicPlaylist();
        this.pauseMusic();

        if (this.mCurrentVoiceType != VoiceAudioType.THREE_TWO_ONE_STOP) {
            this.pauseVoice();
        }

        this.isVoiceQueuePlayerPaused = false;

    }

    /**
     * Pauses all three players but keeps their items and the broadcast registration.
     */
    public void stopAndDismiss() {
        mMusicPlayer.pause();
        mVoicePlayer.pause();
        mHalfWayPlayer.pause();
    }

}

/*
 * Shows the current exercise during a workout: its English and localized titles, a looping trainer
 * video for each side, and a countdown. Two TextureVideoPlayer instances back two stacked texture
 * views, one per exercise side. updateExerciseSide picks which view is visible and which player
 * play and pause drive. The host PlayerActivity and PlayerManager push state in through
 * updateWithExerciseId, updateExerciseSide and updateRemainingSeconds, and PlayerManager's player
 * and activity states decide whether the video runs. The fragment instance is retained, so the
 * players outlive view recreation and the lifecycle callbacks release texture views separately
 * from destroying media.
 */
package net.p4p.sevenmin.viewcontrollers.workout.player;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.p4p.sevenmin.R;
import net.p4p.sevenmin.languages.LanguageManager;
import net.p4p.sevenmin.p4pmodel.Exercise;
import net.p4p.sevenmin.p4pmodel.TextMultiLang;
import net.p4p.sevenmin.p4pmodel.TrainerMedia;
import net.p4p.sevenmin.player.PlayerManager;
import net.p4p.sevenmin.player.TextureVideoPlayer;
import net.p4p.sevenmin.player.enums.ActivityState;
import net.p4p.sevenmin.player.enums.ExerciseSide;
import net.p4p.sevenmin.utils.FragmentWithRealm;
import net.p4p.sevenmin.viewcontrollers.workout.ExerciseDetailsActivity;

public class PlayerExeFragment extends FragmentWithRealm {
    private final static String TAG = PlayerExeFragment.class.getName();
    /////////////////////////////////////////////////////////////////////
    //// 	 		           Fields           		      /////
    ///////////////////////////////////////////////////////////////////
    private TextView titleText;
    private TextView localeTitleText;
    private TextureView textureView;
    private TextureView textureView2;
    private TextureVideoPlayer mTextureVideoPlayer;
    private TextureVideoPlayer mTextureVideoPlayer2;
    private TextView countDownText;
    private TextView secondsText;
    /**
     * Defaults to the first side, so play and pause target the first player until
     * updateExerciseSide is called.
     */
    private ExerciseSide currentSide = ExerciseSide.SIDE_1;
    /**
     * The last exercise shown, kept so onResume can reapply it and the title click can pass it to
     * the details screen. It stays null until updateWithExerciseId receives a non-null id.
     */
    private String mExerciseId;

    /////////////////////////////////////////////////////////////////////
    //// 	          Fragment Lifecycle         		      /////
    ///////////////////////////////////////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps both players in their fields across configuration changes.
        // That is why onCreateView creates them only when null and otherwise just attaches the new
        // texture views.
        this.setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_player_exercise, container, false);

        // find widgets
        titleText = (TextView) root.findViewById(R.id.exercise_name_text);
        titleText.setOnClickListener(showExeDetails);
        localeTitleText = (TextView) root.findViewById(R.id.locale_exercise_name_text);
        localeTitleText.setOnClickListener(showExeDetails);
        // Reuses a retained player and only hands it the freshly inflated texture view.
        if (mTextureVideoPlayer == null) mTextureVideoPlayer = new TextureVideoPlayer();
        textureView = (TextureView) root.findViewById(R.id.texture_video);
        textureView.setScaleX(1.00001f);
        mTextureVideoPlayer.setTextureView(textureView);

        if (mTextureVideoPlayer2 == null) mTextureVideoPlayer2 = new TextureVideoPlayer();
        textureView2 = (TextureView) root.findViewById(R.id.texture_video_2);
        textureView2.setScaleX(1.00001f);
        mTextureVideoPlayer2.setTextureView(textureView2);

        countDownText = (TextView) root.findViewById(R.id.count_down_text);
        // The countdown widgets start hidden; updateRemainingSeconds decides when they appear.
        countDownText.setVisibility(View.INVISIBLE);
        secondsText = (TextView) root.findViewById(R.id.seconds_text);
        secondsText.setVisibility(View.INVISIBLE);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both players are flagged UI-ready and their media initialized before the exercise is
        // reapplied, so the URIs and play/pause from updateWithExerciseId reach initialized
        // players.
        mTextureVideoPlayer.isUIReady = true;
        mTextureVideoPlayer.initMedia();
        mTextureVideoPlayer2.isUIReady = true;
        mTextureVideoPlayer2.initMedia();
        // Reapplies the last exercise after the view is rebuilt; a null id returns early.
        updateWithExerciseId(mExerciseId);
    }

    @Override
    public void onPause() {
        // Only the ready flags are cleared here; the media stays alive until onDestroy.
        mTextureVideoPlayer.isUIReady = false;
        mTextureVideoPlayer2.isUIReady = false;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Media is destroyed only when the fragment itself goes away, not on each view teardown.
        mTextureVideoPlayer.destroyMedia();
        mTextureVideoPlayer2.destroyMedia();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Runs on every view teardown and detaches the texture views of the old view, while the
        // retained players survive for the next onCreateView.
        mTextureVideoPlayer.releaseTextureView();
        mTextureVideoPlayer2.releaseTextureView();
        super.onDestroyView();
    }

    /////////////////////////////////////////////////////////////////////
    //// 	          View Click Handlers         		      /////
    ///////////////////////////////////////////////////////////////////
    private View.OnClickListener showExeDetails = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // pause the player
            PlayerManager.getInstance().pauseForExerciseDetails();

            Intent intent = new Intent(getActivity(), ExerciseDetailsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("ExerciseId", mExerciseId);
            // Casts the host to PlayerActivity, so this fragment must live in one;
            // updateWithExerciseId relies on the same cast.
            intent.putExtra("WorkoutId", ((PlayerActivity)getActivity()).getWorkoutId());
            getActivity().startActivity(intent);
        }
    };

    /////////////////////////////////////////////////////////////////////
    //// 	          Methods         ///////////
    ///////////////////////////////////////////////////////////////////
    public void play(){
        // The video never starts during GET_READY, whoever calls play.
        if (PlayerManager.getInstance().activityState == ActivityState.GET_READY) return;
        // Only the player for the current side is started; the other is left as it is.
        if (currentSide == ExerciseSide.SIDE_1){
            mTextureVideoPlayer.start();
        } else {
            mTextureVideoPlayer2.start();
        }
    }

    public void pause(){
        if (currentSide == ExerciseSide.SIDE_1){
            mTextureVideoPlayer.pause();
        } else {
            mTextureVideoPlayer2.pause();
        }
    }

    public void updateExerciseSide(ExerciseSide exerciseSide) {
        // Only currentSide and the visibility of the views change here; neither player is started
        // or paused.
        currentSide = exerciseSide;
        switch (exerciseSide) {
            case SIDE_1:
                textureView.setVisibility(View.VISIBLE);
                textureView2.setVisibility(View.INVISIBLE);
                break;
            case SIDE_2:
                textureView.setVisibility(View.INVISIBLE);
                textureView2.setVisibility(View.VISIBLE);
                break;
        }
    }

    public void updateWithExerciseId(String exeId) {
        if (exeId == null) return;

        mExerciseId = exeId;
        // findFirst on the id column. The lines below use the result directly, so an Exercise with
        // this id must exist in Realm.
        Exercise exercise = realm.where(Exercise.class).equalTo("id", exeId).findFirst();

        // The main title always shows the English text upper-cased. The localized title appears
        // only when the app language isn't English.
        titleText.setText(exercise.getTitle().getEn().toUpperCase());
        if (LanguageManager.getLangKey().equalsIgnoreCase("en")) {
            localeTitleText.setVisibility(View.GONE);
        } else {
            localeTitleText.setVisibility(View.VISIBLE);
            localeTitleText.setText(TextMultiLang.getLocalizedString(exercise.getTitle()).toUpperCase());
        }

        // set videos...
        TrainerMedia theTrainerMedia =
                Exercise.getSelectedTrainerMedia(exercise, ((PlayerActivity)getActivity()).getWorkoutId());
        // ..left side
        mTextureVideoPlayer.setVideoUri(Uri.parse(TrainerMedia.getLeftLocalLoopUrl(theTrainerMedia)));
        // ..right side
        if (Exercise.isDoubleSided(exercise)) {
            // The second player gets a new URI only for double-sided exercises. For a single-sided
            // exercise it keeps whatever URI it had before.
            mTextureVideoPlayer2.setVideoUri(Uri.parse(TrainerMedia.getRightLocalLoopUrl(theTrainerMedia)));
        }

        // check status
        switch (PlayerManager.getInstance().playerState) {
            // Only PLAYING during the EXERCISE phase starts the video. Every other listed state,
            // and PLAYING during GET_READY, pauses it. PLAYING in any other phase leaves the
            // player untouched.
            case NOT_STARTED:
                pause();
                break;
            case PLAYING:
                if (PlayerManager.getInstance().activityState == ActivityState.EXERCISE) {
                    play();
                } else if (PlayerManager.getInstance().activityState == ActivityState.GET_READY) {
                    // don't start it
                    pause();
                }

                break;
            case PAUSED_WITH_BLACKSCREEN:
                pause();
                break;
            case PAUSED_NO_BLACKSCREEN:
                pause();
                break;
            case STOPPED_AT_END:
                pause();
                break;
        }


    }

    public void updateRemainingSeconds(int remainingSeconds) {
        // During REST the number isn't written, so the text keeps the last value set before the
        // rest.
        if (PlayerManager.getInstance().activityState != ActivityState.REST) {
            countDownText.setText(String.valueOf(remainingSeconds));
        }

        // During GET_READY the countdown appears only for the last three seconds: 5 and 4 hide it,
        // while 3, 2 and 1 show it. In every other phase it is shown at all values.
        if (PlayerManager.getInstance().activityState == ActivityState.GET_READY && remainingSeconds > 3) {
            countDownText.setVisibility(View.INVISIBLE);
            secondsText.setVisibility(View.INVISIBLE);
        } else {
            countDownText.setVisibility(View.VISIBLE);
            secondsText.setVisibility(View.VISIBLE);
        }
    }
}

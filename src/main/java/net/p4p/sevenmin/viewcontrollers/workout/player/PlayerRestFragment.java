/*
 * Shows the rest screen between exercises: the exercise title (English, plus a localized line for
 * other languages), a countdown, a trainer thumbnail and an optional banner. Callers pass in the
 * exercise id and the seconds left, while taps on the skip area or on either title call back into
 * PlayerManager to skip the rest or to pause for the exercise details screen. The host activity is
 * cast to both PlayerActivity and ActivityWithCheckout, so it must be both.
 */
package net.p4p.sevenmin.viewcontrollers.workout.player;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import net.p4p.sevenmin.R;
import net.p4p.sevenmin.advertising.BannerManager;
import net.p4p.sevenmin.languages.LanguageManager;
import net.p4p.sevenmin.p4pmodel.Exercise;
import net.p4p.sevenmin.p4pmodel.TextMultiLang;
import net.p4p.sevenmin.p4pmodel.TrainerMedia;
import net.p4p.sevenmin.player.PlayerManager;
import net.p4p.sevenmin.player.enums.ActivityState;
import net.p4p.sevenmin.utils.ActivityWithCheckout;
import net.p4p.sevenmin.utils.FragmentWithRealm;
import net.p4p.sevenmin.viewcontrollers.workout.ExerciseDetailsActivity;

public class PlayerRestFragment extends FragmentWithRealm  {

    private static String TAG = PlayerRestFragment.class.getName();

    private TextView titleText;
    private TextView localeTitleText;
    private TextView countDownText;
    private ImageView thumbView;
    private View tapToSkip;
    /**
     * Cleared in onDestroyView, so a rebuilt view has nothing to compare against.
     */
    private String thumbUrl;
    private RelativeLayout bannerView;


    /**
     * Last non-null id from updateWithExerciseId; onResume reapplies it and the details intent
     * sends it.
     */
    private String mExerciseId;

    public PlayerRestFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, so mExerciseId survives while the
        // views are rebuilt.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root =  inflater.inflate(R.layout.fragment_player_rest, container, false);


        titleText =  (TextView)root.findViewById(R.id.exercise_name_text);
        titleText.setOnClickListener(showExeDetails);
        localeTitleText = (TextView)root.findViewById(R.id.locale_exercise_name_text);
        localeTitleText.setOnClickListener(showExeDetails);
        countDownText =  (TextView)root.findViewById(R.id.count_down_text);
        tapToSkip = root.findViewById(R.id.tap_to_skip_view);
        tapToSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayerManager.getInstance().skipRestToExercise();
            }
        });


        thumbView =  (ImageView)root.findViewById(R.id.rest_img_view);
        bannerView =  (RelativeLayout) root.findViewById(R.id.banner_view);
        // Thumbnail shows and banner hides by default; onResume lets BannerManager decide on the
        // banner.
        thumbView.setVisibility(View.VISIBLE);
        bannerView.setVisibility(View.GONE);

        return root;
    }




    @Override
    public void onResume() {
        super.onResume();
        BannerManager.getInstance().handleBannerVisibility(bannerView, (ActivityWithCheckout)getActivity());
        // Refills the views with the stored id; while that id is still null this does nothing.
        updateWithExerciseId(mExerciseId);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        thumbUrl = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    public void updateRemainingSeconds(int remainingSeconds) {
        // Updates only during the rest phase, so ticks from other phases don't overwrite the
        // countdown.
        if (PlayerManager.getInstance().activityState == ActivityState.REST ) {
            try {
                // Throws if called before onCreateView has set countDownText; that error is
                // logged, not rethrown.
                countDownText.setText(String.valueOf(remainingSeconds));
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e);
            }
        }
    }

    private View.OnClickListener showExeDetails = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Pauses the player before leaving, so the countdown doesn't keep running behind the
            // details screen.
            PlayerManager.getInstance().pauseForExerciseDetails();
            Intent intent = new Intent(getActivity(), ExerciseDetailsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("ExerciseId", mExerciseId);
            intent.putExtra("WorkoutId", ((PlayerActivity)getActivity()).getWorkoutId());
            getActivity().startActivity(intent);
        }
    };

    public void updateWithExerciseId(String exeId) {
        // A null id is ignored and the previous exercise stays on screen.
        if (exeId != null) {
            mExerciseId = exeId;
            Exercise exercise = realm.where(Exercise.class).equalTo("id", exeId).findFirst();
            titleText.setText(exercise.getTitle().getEn().toUpperCase());
            // For the English key (any case) the second title would only repeat the first, so it
            // is hidden.
            if (LanguageManager.getLangKey().equalsIgnoreCase("en")) {
                localeTitleText.setVisibility(View.GONE);
            } else {
                localeTitleText.setVisibility(View.VISIBLE);
                localeTitleText.setText(TextMultiLang.getLocalizedString(exercise.getTitle()).toUpperCase());
            }
            // The thumbnail depends on the workout as well as the exercise, so the workout id is
            // passed.
            TrainerMedia theTrainerMedia = Exercise.getSelectedTrainerMedia(exercise, ((PlayerActivity)getActivity()).getWorkoutId() );
            setThumbUrl(TrainerMedia.getLocalThumbUrl(theTrainerMedia));
        }
    }

    public void setThumbUrl(String thumbUrl) {
        // load only when the url differs from the current one
        if (thumbUrl != null && !thumbUrl.equalsIgnoreCase(this.thumbUrl)) {
            Glide.with(this).load(thumbUrl).into(thumbView);
        }
    }
}

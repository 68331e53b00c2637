/*
 * Runs the workout player screen as a view over the shared PlayerManager singleton. PlayerManager
 * holds the timer, current item, cycle and states, and calls back into this activity through
 * PlayerPhoneInterface once onResume registers it; onDestroy unregisters it. Each callback redraws
 * one part of the screen: the exercise or rest fragment, the progress bars, the countdown pie or
 * the total-time label. initUIAccordingToPlayerState replays all of these callbacks when the
 * activity returns to the foreground. User controls forward to PlayerManager, and the first play
 * waits behind an equipment dialog. On completion or quit, workoutFinishedAction writes the
 * activity log, then a chain of social fragments may run before dismissPlayer resets the player
 * and finishes.
 */
package net.p4p.sevenmin.viewcontrollers.workout.player;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.intentsoftware.addapptr.AATKit;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.p4p.sevenmin.App;
import net.p4p.sevenmin.R;
import net.p4p.sevenmin.advertising.InterstitialManager;
import net.p4p.sevenmin.analytics.GAManager;
import net.p4p.sevenmin.languages.LanguageManager;
import net.p4p.sevenmin.model.managers.WorkoutCustomizationManager;
import net.p4p.sevenmin.model.userdata.ActivityLog;
import net.p4p.sevenmin.model.userdata.WorkoutCustomization;
import net.p4p.sevenmin.p4pmodel.Workout;
import net.p4p.sevenmin.player.PlayerManager;
import net.p4p.sevenmin.player.PlayerPhoneInterface;
import net.p4p.sevenmin.player.enums.ActivityState;
import net.p4p.sevenmin.player.enums.ExerciseSide;
import net.p4p.sevenmin.player.enums.PlayerState;
import net.p4p.sevenmin.utils.ActivityWithRealm;
import net.p4p.sevenmin.utils.MetricsHelper;
import net.p4p.sevenmin.utils.ProgressbarHelper;
import net.p4p.sevenmin.utils.ResourceHelper;
import net.p4p.sevenmin.utils.SocialHelper;
import net.p4p.sevenmin.viewcontrollers.achievements.AchievementManager;
import net.p4p.sevenmin.viewcontrollers.activitylog.ActivityLogManager;

public class PlayerActivity extends ActivityWithRealm implements PlayerPhoneInterface {

    /**
     * Fragment tags let onCreate find fragments the fragment manager restored after recreation,
     * instead of adding a second copy into the same container.
     */
    private final String EXE_FRAGMENT_TAG = "ExeFragmentTag";
    private final String REST_FRAGMENT_TAG = "RestFragmentTag";
    private final String SOUND_FRAGMENT_TAG = "SoundFragmentTag";
    private final String SOCIAL_FRAGMENT_TAG = "SocialFragmentTag";
    private final String FIRST_TIME_FRAGMENT_TAG = "FirstTimeFragmentTag";
    private final String ACHIEVEMENTS_ALERT_FRAGMENT_TAG = "AchievementsAlertFragmentTag";
    public static final String WORKOUT_ID = "WorkoutId";
    /**
     * Keys for the flags written in onSaveInstanceState and read back in onCreate, so completion
     * and extra-cycle mode survive rotation or process recreation.
     */
    private final String WO_COMPLETED_ID = "WORKOUT_COMPLETED_ID";
    private final String HAS_ACHIEVEMENT_ID = "HAS_ACHIEVEMENT_ID";
    private final String IN_EXTRA_CYCLE_MODE = "IN_EXTRA_CYCLE_MODE";

    private PlayerExeFragment mExeFragment;
    private PlayerRestFragment mRestFragment;

    private static final String TAG = PlayerActivity.class.getName();
    /**
     * Stays null when the launching intent carries no WORKOUT_ID extra; it is then passed as null
     * to PlayerManager, the achievement snapshot and every workout lookup.
     */
    public String workoutId = null;
    /**
     * Set once the user starts another cycle after finishing; it switches the cycle label from
     * "current/total" to the bare current cycle number.
     */
    boolean isInExtraCycleMode;

    /**
     * Holds the sound control panel, whether restored by tag in onCreate or created on a music
     * tap; onBackPressed checks its visibility to decide whether Back only closes the panel.
     */
    private Fragment soundFragment;
    private TextView timeText;
    private TextView cycleText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources res = getResources();

        Configuration conf = res.getConfiguration();
        // The locale is forced to the app's selected language before setContentView, so the layout
        // and the string resources it inflates use that language rather than the device language.
        conf.locale = new Locale(LanguageManager.getInstance().getSelectedLanguage().getSystemName());
        res.updateConfiguration(conf, null);

        // get parameters from intent
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.workoutId = extras.getString(WORKOUT_ID, null);
        }


        // setup activity
        if (savedInstanceState != null) {
            // A non-null bundle means recreation, so the flags are restored and the snapshot is
            // not taken again; retaking it would reset the baseline that getSnapshotDelta compares
            // against when the workout completes.
            workoutCompleted = savedInstanceState.getBoolean(WO_COMPLETED_ID);
            hasAchievement = savedInstanceState.getBoolean(HAS_ACHIEVEMENT_ID);
            this.isInExtraCycleMode = savedInstanceState.getBoolean(IN_EXTRA_CYCLE_MODE);
        } else {
            this.isInExtraCycleMode = false;

            //take achievements snapshot
            AchievementManager.getInstance().takeSnapshot(this.workoutId);
        }
        setContentView(R.layout.activity_player);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);


        // Keeps the display on for the whole session, since the workout runs on a timer without
        // touch input.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // setup fragments
        mExeFragment = (PlayerExeFragment) getSupportFragmentManager().findFragmentByTag(EXE_FRAGMENT_TAG);
        // A null result means a fresh start; after recreation the restored fragment is reused, so
        // the exercise view is not added twice into exe_container.
        if (mExeFragment == null) {
            mExeFragment = new PlayerExeFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.exe_container, mExeFragment, EXE_FRAGMENT_TAG)
                    .commit();
        }

        mRestFragment = (PlayerRestFragment) getSupportFragmentManager().findFragmentByTag(REST_FRAGMENT_TAG);
        if (mRestFragment == null) {
            mRestFragment = new PlayerRestFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.rest_container, mRestFragment, REST_FRAGMENT_TAG)
                    .commit();
        }

        this.soundFragment = getSupportFragmentManager().findFragmentByTag(SOUND_FRAGMENT_TAG);

        // PlayerManager must know the workout before setupUIComponents runs, because the progress
        // bars are sized from its totalItems.
        PlayerManager.getInstance().setWorkoutId(this.workoutId);

        setupUIComponents();

        showFirstTimeIfNeeded();

        // Shows the rest or exercise container that matches the player's current state; onResume
        // repeats this through initUIAccordingToPlayerState.
        updateActivityState(PlayerManager.getInstance().activityState);

        InterstitialManager.getInstance().handleVideoInterstitialAd(null, InterstitialManager.VideoPlacement.PLAYER_START, 0, this);
    }

    @Override
    public void onResume() {
        super.onResume();

        AATKit.onActivityResume(this);
        // The two ad placements reload only while the screen is in the foreground; onPause stops
        // them and tells AATKit the activity paused, mirroring this block.
        AATKit.startPlacementAutoReload(((App) this.getApplication()).getImagePlacementId());
        AATKit.startPlacementAutoReload(((App) this.getApplication()).getVideoPlacementId());

        // The UI is redrawn from PlayerManager before the activity registers as its listener, so
        // the screen is current even if ticks happened while it was in the background.
        initUIAccordingToPlayerState();
        PlayerManager.getInstance().phoneInterface = this;

        GAManager.trackViewForScreen("Player", null);
    }

    @Override
    protected void onPause() {

        super.onPause();

        AATKit.stopPlacementAutoReload(((App) this.getApplication()).getImagePlacementId());
        AATKit.stopPlacementAutoReload(((App) this.getApplication()).getVideoPlacementId());
        AATKit.onActivityPause(this);
    }

    /**
     * Shows the first-time hint until the "isFirstTime" preference is cleared, which happens only
     * when the music button is tapped. The tag lookup stops a second copy from being added after
     * recreation.
     */
    private void showFirstTimeIfNeeded() {

        Fragment firstTimefragment = getSupportFragmentManager().findFragmentByTag(FIRST_TIME_FRAGMENT_TAG);
        if (firstTimefragment == null) {
            SharedPreferences settings = getSharedPreferences("p4p", Context.MODE_PRIVATE);
            boolean isFirstTime = settings.getBoolean("isFirstTime", true);

            if (isFirstTime) {
                Fragment fragment = new FirstTimeFragment();
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.first_time_container, fragment, FIRST_TIME_FRAGMENT_TAG)
                        .addToBackStack("SoundControlFragment")
                        .commit();
            }
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        //Save the activity's flags
        outState.putBoolean(WO_COMPLETED_ID, this.workoutCompleted);
        outState.putBoolean(HAS_ACHIEVEMENT_ID, this.hasAchievement);
        outState.putBoolean(IN_EXTRA_CYCLE_MODE, this.isInExtraCycleMode);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        // Clears the callback target so PlayerManager stops calling into a destroyed activity;
        // onResume sets it again on the next instance.
        PlayerManager.getInstance().phoneInterface = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        Fragment socialFragment = getSupportFragmentManager().findFragmentByTag(SOCIAL_FRAGMENT_TAG);
        getSupportFragmentManager().findFragmentByTag(FIRST_TIME_FRAGMENT_TAG);

        // Order matters: an open social flow goes first, since finishing can also set
        // workoutCompleted. Back moves to the next social step, or dismisses when the flow has
        // none left. A finished workout dismisses without asking. An open sound panel is popped
        // off the back stack. Anything else asks before quitting.
        if (socialFragment != null) {
            Fragment nextFragment = SocialHelper.getInstance().getNextFragment(false);
            if (nextFragment != null) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.social_container, nextFragment, SOCIAL_FRAGMENT_TAG)
                        .commitAllowingStateLoss();
            } else {
                dismissPlayer();
            }
        } else if (this.workoutCompleted) {
            dismissPlayer();
        } else if ((this.soundFragment != null) && this.soundFragment.isVisible()) {
            super.onBackPressed();
        } else {
            quitAction();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 140: Twitter auth request, 64206: Facebook callback request
        if (requestCode == 140) {
            ((App) this.getApplication()).getTwitterAuthClient().onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 64206) {
            ((App) getApplication()).getFacebookCallbackManager().onActivityResult(requestCode, resultCode, data);
        }
    }

    public String getWorkoutId() {
        return this.workoutId;
    }

    View quitButton;
    View musicButton;
    View backwardButton;
    View forwardButton;
    View playPauseButton;
    View forwardImage;
    View backwardImage;
    ImageView playPauseImage;

    /**
     * Binds the controls to PlayerManager actions and builds one progress bar per workout item; it
     * must run before any update callback, because those write to these views and to progressBars.
     */
    private void setupUIComponents() {
        quitButton = findViewById(R.id.quit_button);
        quitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                quitAction();
            }
        });
        musicButton = findViewById(R.id.music_button);
        musicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping music consumes the first-time hint: it removes the hint fragment, pops
                // its back stack entry, and stores "isFirstTime" as false so showFirstTimeIfNeeded
                // never shows it again.
                Fragment firstTimefragment = getSupportFragmentManager().findFragmentByTag(FIRST_TIME_FRAGMENT_TAG);
                if ((firstTimefragment != null)) {
                    getSupportFragmentManager().beginTransaction()
                            .remove(firstTimefragment)
                            .commitAllowingStateLoss();
                    getSupportFragmentManager().popBackStack();

                    //first time was consumed
                    SharedPreferences settings = getSharedPreferences("p4p", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("isFirstTime", false);
                    editor.commit();
                }

                // The panel goes onto the back stack, so Back pops it through the
                // super.onBackPressed branch instead of opening the quit dialog.
                soundFragment = new SoundControlFragment();
                soundFragment.setRetainInstance(true);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.sound_control_container, soundFragment, SOUND_FRAGMENT_TAG)
                        .addToBackStack("SoundControlFragment")
                        .commit();
            }
        });
        backwardButton = findViewById(R.id.backward_button);
        backwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlayerManager.getInstance().goToPrevExe();
            }
        });
        backwardImage = findViewById(R.id.backward_image);
        forwardButton = findViewById(R.id.forward_button);
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlayerManager.getInstance().goToNextExe();
            }
        });
        forwardImage = findViewById(R.id.forward_image);
        playPauseButton = findViewById(R.id.play_pause_button);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first press before the workout starts goes through the equipment check,
                // which starts playback itself; later presses toggle play and pause directly.
                if (PlayerManager.getInstance().playerState == PlayerState.NOT_STARTED) {
                    showEquipmentAlert();
                } else {
                    PlayerManager.getInstance().playPauseAction();
                }
            }
        });
        playPauseImage = (ImageView) findViewById(R.id.pause_play_image);

        pieImage = (ImageView) findViewById(R.id.pie_image);

        cycleText = (TextView) findViewById(R.id.cycle_text);

        timeText = (TextView) findViewById(R.id.time_text);

        // progress bar setup
        progressBars = new ArrayList<ImageView>();
        // The orientation at creation picks the layout: portrait splits the bars into two columns,
        // landscape puts them in one row.
        if ((getResources().getConfiguration().orientation) ==  Configuration.ORIENTATION_PORTRAIT){
            setProgressBarsViewForPortrait();
        } else {
            setProgressBarsViewForLandscape();

        }
    }

    /**
     * Only a positive button is set, so closing the dialog any other way leaves the workout
     * running; "yes" logs the session and closes the player.
     */
    void quitAction() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(R.string.are_you_sure_you_want_to_end_your_workout);

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dismissPlayer();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    void showEquipmentAlert() {
        // The dictionary is read under the keys "equipment" and "exercises"; the exercises list is
        // iterated only when the equipment list is non-empty.
        Map<String, List<String>> eeDict = Workout.getEquipmentDictionary(this.workoutId);

        List<String> equipmentList = eeDict.get("equipment");
        List<String> exerciseList = eeDict.get("exercises");
        // check if we have information about needed equipment
        if (equipmentList.size() > 0) {

            // The message is built as the intro line, a blank line, one equipment item per line, a
            // blank line, the second intro line, a blank line, then one exercise per line.
            StringBuilder sb = new StringBuilder();

            sb.append(getResources().getString(R.string.make_sure_you_have_the_following_equipment_ready));
            sb.append("\n\n");

            for (String equipment : equipmentList) {
                sb.append(equipment);
                sb.append("\n");
            }

            sb.append("\n");

            sb.append(getResources().getString(R.string.youll_need_it_for_the_following_exercises));
            sb.append("\n\n");

            for (String exercise : exerciseList) {
                sb.append(exercise);
                sb.append("\n");
            }

            //show alert
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

           builder.setMessage(sb.toString())
           .setTitle(getResources().getString(R.string.get_ready).toUpperCase());

            builder.setPositiveButton(R.string.ok_start, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int id) {
                   PlayerManager.getInstance().playPauseAction();
                }
           });

           AlertDialog dialog = builder.create();
           dialog.show();

        } else {
            PlayerManager.getInstance().playPauseAction();
        }
    }

    ImageView pieImage;

    /**
     * Sizes in dp for the portrait progress bars: the border width becomes each bar's bottom
     * margin, and the side margin is applied left and right.
     */
    final static int BORDER_WIDTH_DP_TABLET = 10;
    final static int MARGIN_SIDES_DP_TABLET = 4;

    final static int BORDER_WIDTH_DP_PHONE = 0;
    final static int MARGIN_SIDES_DP_PHONE = 2;

    /**
     * Holds one image per workout item in item order; fillProgressLine indexes it with
     * PlayerManager's item indices, so its size must equal totalItems.
     */
    private ArrayList<ImageView> progressBars;
    /**
     * Set when the workout reaches completion and cleared by restartCycle; while true, Back
     * dismisses the player without the quit dialog.
     */
    private boolean workoutCompleted = false;
    private boolean hasAchievement = false;

    private void setProgressBarsViewForPortrait() {
        // Tablets get wider spacing. For example, a phone at density 2.0 gets 2dp × 2.0 = 4px side
        // margins and no bottom margin, while a tablet at 1.5 gets 4dp × 1.5 = 6px sides and 10dp
        // × 1.5 = 15px bottom.
        int borderWidthDP = (ResourceHelper.getBoolean(R.bool.is_tablet))? BORDER_WIDTH_DP_TABLET : BORDER_WIDTH_DP_PHONE;
        int marginSidesDP = (ResourceHelper.getBoolean(R.bool.is_tablet))? MARGIN_SIDES_DP_TABLET: MARGIN_SIDES_DP_PHONE;
        // progress bar setup
        LinearLayout leftProgress = (LinearLayout)findViewById(R.id.left_progress);
        LinearLayout rightProgress = (LinearLayout)findViewById(R.id.right_progress);

        int barCount = PlayerManager.getInstance().totalItems;


        for (int i = 0; i < barCount; i++) {

           //set up progress bar

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = (int)(marginSidesDP * getResources().getDisplayMetrics().density);
            lp.rightMargin = (int)(marginSidesDP * getResources().getDisplayMetrics().density);
            lp.bottomMargin = (int)(borderWidthDP * getResources().getDisplayMetrics().density);


            ImageView imageView = new ImageView(this);
            imageView.setLayoutParams(lp);
            progressBars.add(imageView);
            // Integer division puts the first half of the bars on the left. For example, 12 items
            // give 6 left and 6 right, and 13 items give 6 left and 7 right.
            if (i < barCount / 2) {
                leftProgress.addView(imageView);
            } else {
                rightProgress.addView(imageView);
            }


        }


    }

    private void setProgressBarsViewForLandscape() {


        LinearLayout progress = (LinearLayout)findViewById(R.id.progress);

        int barCount = PlayerManager.getInstance().totalItems;


        for (int i = 0; i < barCount; i++) {

            //set up progress bar

            ImageView imageView = new ImageView(this);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // These margins are raw pixels, not dp, so their on-screen size varies with screen
            // density, unlike the portrait bars.
            lp.setMargins(5, 5, 5, 5);
            imageView.setLayoutParams(lp);

            progressBars.add(imageView);

            progress.addView(imageView);

        }

    }

    int progressbarWidth = 0;
    /**
     * Repaints every bar from PlayerManager's current index. Bars before it show completed or
     * skipped, depending on the activity log for the current cycle; the current bar shows active,
     * or active-rest during rest; later bars show undone. For example, index 3 of 12 paints bars
     * 0–2 by log, bar 3 active and bars 4–11 undone.
     */
    private void fillProgressLine() {
        // The width is handed to ProgressbarHelper: 13 on phones, 20 on tablets.
        progressbarWidth = 13;

        if (ResourceHelper.getBoolean(R.bool.is_tablet)) {
            progressbarWidth = 20;
        }

        int index = PlayerManager.getInstance().currentItemIndex;

        ProgressbarHelper.ProgressbarType barType;
        if ((getResources().getConfiguration().orientation) ==  Configuration.ORIENTATION_PORTRAIT){
            barType = ProgressbarHelper.ProgressbarType.PORTRAIT;
        } else {
            barType = ProgressbarHelper.ProgressbarType.LANDSCAPE;
        }

        for (int i = 0; i<index; i++) {
            Drawable drawable;
            if (ActivityLogManager.getInstance().isInCurrentCycleExeCompletedAtIndex(i)) {
                drawable = ProgressbarHelper.createBar(progressbarWidth, barType, ProgressbarHelper.ProgressbarState.COMPLETED, this);
            } else {
                drawable = ProgressbarHelper.createBar(progressbarWidth, barType, ProgressbarHelper.ProgressbarState.SKIPPED, this);
            }
            progressBars.get(i).setImageDrawable(drawable);

        }

        Drawable drawable;
        if (PlayerManager.getInstance().activityState == ActivityState.REST) {
            drawable = ProgressbarHelper.createBar(progressbarWidth, barType, ProgressbarHelper.ProgressbarState.ACTIVE_REST, this);
        } else {
            drawable = ProgressbarHelper.createBar(progressbarWidth, barType, ProgressbarHelper.ProgressbarState.ACTIVE, this);
        }
        // The index must be below progressBars.size(), or get throws IndexOutOfBoundsException.
        progressBars.get(index).setImageDrawable(drawable);

        for (int i = index + 1; i<PlayerManager.getInstance().totalItems; i++) {
            drawable = ProgressbarHelper.createBar(progressbarWidth, barType, ProgressbarHelper.ProgressbarState.UNDONE, this);
            progressBars.get(i).setImageDrawable(drawable);
        }


    }

    private void setPie(int remainingSeconds) {

        // Six degrees per second maps one minute onto a full circle. For example, 15 seconds sweep
        // 90 degrees and 60 seconds sweep 360.
        int remainingSecondsInDegrees = remainingSeconds * 6;
        // Android arcs measure angles clockwise from the three o'clock position, so a start angle
        // of -90 begins the wedge at twelve o'clock.
        ArcShape arc = new ArcShape(-90, remainingSecondsInDegrees);
        ShapeDrawable shape = new ShapeDrawable(arc);

        int color;
        if (PlayerManager.getInstance().activityState == ActivityState.REST) {
            color = this.getResources().getColor(R.color.B2);
        } else {
            color = this.getResources().getColor(R.color.Y4);
        }

        shape.getPaint().setColor(color);
        pieImage.setBackground(shape);

    }

    /**
     * Writes the log only for a workout in progress: not completed, not still in get-ready, and
     * already started. It stores the current exercise with its elapsed exercise and rest seconds
     * and records every later item with zero times. It then closes the cycle and saves the whole
     * workout only if at least one exercise was performed.
     */
    private void workoutFinishedAction() {

        Log.d(TAG, "player manager player state: "+ PlayerManager.getInstance().playerState);
        if (!(PlayerManager.getInstance().activityState == ActivityState.WORKOUT_COMPLETED) &&
                !(PlayerManager.getInstance().activityState == ActivityState.GET_READY) &&
                !(PlayerManager.getInstance().playerState == PlayerState.NOT_STARTED)) {
            Log.d(TAG, "player did quit when workout not finished");
            //terminate activity log entry
            WorkoutCustomization wCustomization = WorkoutCustomizationManager.getInstance().readFirst(workoutId);
            String[] exerciseIDs = wCustomization.getExerciseIds();

            String exeID = exerciseIDs[PlayerManager.getInstance().currentItemIndex];
            // Milliseconds are turned into whole seconds by truncation. For example, 12,750 ms
            // becomes 12 seconds.
            int exerciseTime = (int)(PlayerManager.getInstance().currentWorkedOutMilliseconds /1000.0f);
            int restTime = (int)(PlayerManager.getInstance().currentRestMilliseconds / 1000.0f);

            ActivityLogManager.getInstance().playerDidCompleteExercise(exeID, exerciseTime, restTime, true);

            if (PlayerManager.getInstance().currentItemIndex < PlayerManager.getInstance().totalItems) {
                // mark all skipped exercises

                for (int i = PlayerManager.getInstance().currentItemIndex + 1; i <= PlayerManager.getInstance().totalItems - 1; i++) {
                    exeID = exerciseIDs[i];
                    ActivityLogManager.getInstance().playerDidCompleteExercise(exeID, 0, 0, true);
                }
            }

            ActivityLogManager.getInstance().playerDidFinishCycle();

            ActivityLog currentActivityLog = ActivityLogManager.getInstance().getCurrentActivityLog();
            if (currentActivityLog.performedAtLeastOneExercise()) {
                Log.e(TAG, "ABOUT TO CALL FROM PLAYERACTIVITY");
                ActivityLogManager.getInstance().playerDidFinishWithWorkout(this.workoutId, ((int) (PlayerManager.getInstance().totalWorkedOutMilliseconds /1000.0f)), ActivityLogManager.getInstance().getKcalForCurrentActivityLog());
            }

            // Clearing the counters after logging means these seconds are not carried over into
            // anything the player records later.
            PlayerManager.getInstance().currentWorkedOutMilliseconds = 0;
            PlayerManager.getInstance().currentRestMilliseconds = 0;
            PlayerManager.getInstance().totalWorkedOutMilliseconds = 0;
        } else {
            Log.d(TAG, "player did quit when workout finished");
        }
    }

    /**
     * Logs the session first, then resets the shared player so the next launch starts fresh. The
     * quit-placement video ad is requested after finish.
     */
    void dismissPlayer() {

        workoutFinishedAction();

        PlayerManager.getInstance().reset();

        this.finish();

        InterstitialManager.getInstance().handleVideoInterstitialAd(null,
                InterstitialManager.VideoPlacement.PLAYER_QUIT,
                InterstitialManager.VIDEO_START_TO_QUIT_TIMEOUT,
                this);

    }


    /**
     * Replays every PlayerPhoneInterface callback with PlayerManager's current values, so a
     * resumed screen matches the player without waiting for the next change.
     */
    void initUIAccordingToPlayerState() {

        updateCurrentIndex(PlayerManager.getInstance().currentItemIndex);
        updatePlayerState(PlayerManager.getInstance().playerState);
        updateActivityState(PlayerManager.getInstance().activityState);
        updateRemainingSeconds(PlayerManager.getInstance().remainingSeconds);
        updateRemainingTotalTime(PlayerManager.getInstance().getRemainingTotalTime());
        updateExerciseSide(PlayerManager.getInstance().exerciseSide);
    }

    void updateAfterIndexChange() {
        WorkoutCustomization wCustomization = WorkoutCustomizationManager.getInstance().readFirst(workoutId);
        // Looks up the exercise at the current index of the workout's first stored customization;
        // the index must be within that exercise array.
        String exeId = wCustomization.getExerciseIds()[PlayerManager.getInstance().currentItemIndex];

        if (PlayerManager.getInstance().activityState == ActivityState.REST) {
            mRestFragment.updateWithExerciseId(exeId);
        } else {
            mExeFragment.updateWithExerciseId(exeId);
        }
        mExeFragment.updateWithExerciseId(exeId);
        fillProgressLine();

        String text;
        // Extra cycles and non-pro builds show only the current cycle number. For example, a pro
        // build on cycle 2 of 3 shows "2/3", and the same cycle in extra mode shows "2".
        if (isInExtraCycleMode || !ResourceHelper.getBoolean(R.bool.is_pro)) {
            text = String.valueOf(PlayerManager.getInstance().currentCycle);
        } else {
            text = PlayerManager.getInstance().currentCycle + "/" + PlayerManager.getInstance().totalCycles;
        }

        cycleText.setText(text);
    }

    void showGetReadyUI() {
        showExerciseUI();
    }

    /**
     * The two containers swap between VISIBLE and INVISIBLE rather than GONE, so both fragments
     * keep their layout space and stay attached while hidden.
     */
    void showRestUI() {
        findViewById(R.id.rest_container).setVisibility(View.VISIBLE);
        findViewById(R.id.exe_container).setVisibility(View.INVISIBLE);
    }

    void showExerciseUI() {
        findViewById(R.id.rest_container).setVisibility(View.INVISIBLE);
        findViewById(R.id.exe_container).setVisibility(View.VISIBLE);
    }

    /**
     * Starts another cycle after completion. It removes the social flow and unlocks the
     * orientation that showCompletedWorkoutUI locked on phones. It marks extra-cycle mode and
     * clears workoutCompleted, so Back again asks before quitting.
     */
    public void restartCycle() {

        Fragment socialFragment = getSupportFragmentManager().findFragmentByTag(SOCIAL_FRAGMENT_TAG);

        if (socialFragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .remove(socialFragment)
                    .commitAllowingStateLoss();
        }

        if (!ResourceHelper.getBoolean(R.bool.is_tablet)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        this.isInExtraCycleMode = true;
        workoutCompleted = false;

        PlayerManager.getInstance().oneMoreCycle();
    }

    public void nextSocialStep() {
        nextSocialStep(false);
    }

    /**
     * Advances the social flow with the user's answer; when SocialHelper has no further fragment
     * the flow is over and the player is dismissed.
     */
    public void nextSocialStep(boolean shareAnswer) {
        Fragment nextFragment = SocialHelper.getInstance().getNextFragment(shareAnswer);
        if (nextFragment != null) {
            // commitAllowingStateLoss lets the swap happen even after the state has been saved, at
            // the cost that such a change can be lost if the activity is recreated.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.social_container, nextFragment, SOCIAL_FRAGMENT_TAG)
                    .commitAllowingStateLoss();
        } else {
            dismissPlayer();
        }
    }

    /**
     * Runs on reaching WORKOUT_COMPLETED. It logs the session, rounds up the player, locks phones
     * to portrait and flags completion. It then starts the social flow seeded with the workout and
     * the achievement change since onCreate's snapshot. If no first fragment exists, the screen
     * stays until Back dismisses it.
     */
    void showCompletedWorkoutUI() {

        // Because this runs when the state is already WORKOUT_COMPLETED, workoutFinishedAction
        // takes its "finished" branch here and writes no partial log.
        workoutFinishedAction();
        PlayerManager.getInstance().roundup();

        if (!ResourceHelper.getBoolean(R.bool.is_tablet)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        workoutCompleted = true;

        Fragment nextFragment = SocialHelper.getInstance(this.workoutId, AchievementManager.getInstance().getSnapshotDelta(this.workoutId)).getNextFragment(false);
        if (nextFragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.social_container, nextFragment, SOCIAL_FRAGMENT_TAG)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the arrow space reserved, so the buttons do not shift when
     * an arrow hides.
     */
    void updatePrevNextArrows() {
        if (PlayerManager.getInstance().canGoToPrevItem()) {
            backwardImage.setVisibility(View.VISIBLE);
        } else {
            backwardImage.setVisibility(View.INVISIBLE);
        }

        if (PlayerManager.getInstance().canGoToNextItem()) {
            forwardImage.setVisibility(View.VISIBLE);
        } else {
            forwardImage.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void updatePlayerState(PlayerState playerState) {

        // Every state except STOPPED_AT_END replaces the pause overlay. Only
        // PAUSED_WITH_BLACKSCREEN shows PauseFragment and requests an image ad; the other states
        // put in an empty placeholder, which removes any previous pause screen.
        switch (playerState) {
            case NOT_STARTED:
                mExeFragment.pause();
                // The play icon gets 4dp of left padding, which shifts it right; PLAYING sets the
                // padding back to zero for the pause icon.
                playPauseImage.setPadding(MetricsHelper.dpToPx(4, this), 0, 0, 0);
                playPauseImage.setImageResource(ResourceHelper.getResourceId("play_icon", "drawable"));

                //show placeholder fragment
                Fragment placeholderPauseFragment = new ScreenPlaceholderFragment();
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.pause_container, placeholderPauseFragment)
                        .commitAllowingStateLoss();

                break;
            case PLAYING:
                mExeFragment.play();
                playPauseImage.setPadding(0, 0, 0, 0);
                playPauseImage.setImageResource(ResourceHelper.getResourceId("pause_icon", "drawable"));

                //show placeholder fragment
                Fragment placeholderPlayFragment = new ScreenPlaceholderFragment();
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.pause_container, placeholderPlayFragment)
                        .commitAllowingStateLoss();
                break;
            case PAUSED_WITH_BLACKSCREEN:
                mExeFragment.pause();
                playPauseImage.setPadding(MetricsHelper.dpToPx(4, this), 0, 0, 0);
                playPauseImage.setImageResource(ResourceHelper.getResourceId("play_icon", "drawable"));

                //show blackscreen fragment
                Fragment blackscreenPauseFragment = new PauseFragment();
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.pause_container, blackscreenPauseFragment)
                        .commitAllowingStateLoss();


                InterstitialManager.getInstance().handleImageInterstitialAd(InterstitialManager.ImagePlacement.PLAYER,
                        0,
                        InterstitialManager.PLAYER_PAUSE_TIMEOUT,
                        this);
                break;
            case PAUSED_NO_BLACKSCREEN:
                mExeFragment.pause();
                playPauseImage.setPadding(MetricsHelper.dpToPx(4, this), 0, 0, 0);
                playPauseImage.setImageResource(ResourceHelper.getResourceId("play_icon", "drawable"));

                //show placeholder fragment
                Fragment placeholderPausedFragment = new ScreenPlaceholderFragment();
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.pause_container, placeholderPausedFragment)
                        .commitAllowingStateLoss();
                break;
            case STOPPED_AT_END:
                mExeFragment.pause();
                break;
        }
    }

    @Override
    public void updateExerciseSide(ExerciseSide exerciseSide) {
        mExeFragment.updateExerciseSide(exerciseSide);
    }

    @Override
    public void updateActivityState(ActivityState activityState) {

        // GET_READY uses the exercise layout; each state except WORKOUT_COMPLETED refreshes the
        // arrows. Only EXERCISE resumes the exercise fragment, and completion pauses it after
        // starting the completion flow.
        switch (activityState) {
            case GET_READY:
                showGetReadyUI();
                updatePrevNextArrows();
                break;
            case REST:
                showRestUI();
                updatePrevNextArrows();
                break;
            case EXERCISE:
                showExerciseUI();
                updatePrevNextArrows();
                mExeFragment.play();
                break;
            case WORKOUT_COMPLETED:
                showCompletedWorkoutUI();
                mExeFragment.pause();
                break;
        }
    }

    @Override
    public void updateCurrentIndex(int currentIndex) {
       // The index argument is ignored; updateAfterIndexChange reads the current index from
       // PlayerManager itself.
       updateAfterIndexChange();
    }

    @Override
    public void updateRemainingSeconds(int remainingSeconds) {
        // Both fragments get every tick whatever is visible, so switching between rest and
        // exercise never shows a stale count.
        mExeFragment.updateRemainingSeconds(remainingSeconds);
        mRestFragment.updateRemainingSeconds(remainingSeconds);

        setPie(remainingSeconds);

    }

    @Override
    public void updateRemainingTotalTime(int remainingTotalTime) {

        // Splits seconds into a minutes'seconds" label. For example, 125 gives 2'05". Negative
        // input is clamped: -5 gives 0 and -5, and the seconds are raised to zero, showing 0'00".
        int mins = remainingTotalTime / 60;
        int secs = remainingTotalTime % 60;

        if (mins < 0) {
            mins = 0;
        }

        if (secs < 0) {
            secs = 0;
        }

        timeText.setText(String.format("%d\'%02d\"", mins, secs));
    }
}

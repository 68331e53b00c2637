/*
 * Robolectric end-to-end checks of the workout screens: browsing, details, the timed player, sound
 * settings, post-workout sharing, exercise pages, customizing and the catalogue. Most tests open
 * an activity with start(), which runs setup and then settle() to drain the main looper, and read
 * the activities it launched with next(). Time is simulated: the Choreographer is paused, and
 * run(), until() and frame() advance the main looper so the player's timer moves in chosen steps.
 * State outlives each test in the PlayerManager singleton, the RecordingMediaPlayer lists, the
 * HostDownloads shadow and the user data folder, so clean() resets all of them before every test.
 */
package net.p4p.sevenmin.workouts;

import android.Manifest;
import android.animation.TimeAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.widget.SeekBar;
import android.app.AlertDialog;
import android.app.DownloadManager;

import net.p4p.sevenmin.model.managers.UserSettingsManager;
import net.p4p.sevenmin.model.managers.WorkoutCustomizationManager;
import net.p4p.sevenmin.model.userdata.ActivityLog;
import net.p4p.sevenmin.model.userdata.UserSettings;
import net.p4p.sevenmin.model.userdata.WorkoutCustomization;
import net.p4p.sevenmin.p4pmodel.Exercise;
import net.p4p.sevenmin.player.PlayerManager;
import net.p4p.sevenmin.player.enums.ActivityState;
import net.p4p.sevenmin.player.enums.PlayerState;
import net.p4p.sevenmin.viewcontrollers.achievements.AchievementItem;
import net.p4p.sevenmin.viewcontrollers.achievements.AchievementManager;
import net.p4p.sevenmin.viewcontrollers.activitylog.ActivityLogManager;
import net.p4p.sevenmin.viewcontrollers.workout.AchievementInfoFragment;
import net.p4p.sevenmin.viewcontrollers.workout.AchievementShareFragment;
import net.p4p.sevenmin.viewcontrollers.workout.WorkoutShareFragment;
import android.support.v4.app.Fragment;
import net.p4p.sevenmin.viewcontrollers.workout.edit.WorkoutEditActivity;
import net.p4p.sevenmin.viewcontrollers.workout.player.PauseFragment;
import net.p4p.sevenmin.viewcontrollers.workout.player.SoundControlFragment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

import io.realm.Realm;

import net.p4p.sevenmin.HostDownloads;
import net.p4p.sevenmin.R;
import net.p4p.sevenmin.model.managers.UserDataStorage;
import net.p4p.sevenmin.utils.NoInternetActivity;
import net.p4p.sevenmin.viewcontrollers.MainActivity;
import net.p4p.sevenmin.viewcontrollers.proscreens.ProSingleActivity;
import net.p4p.sevenmin.viewcontrollers.workout.ExerciseDetailsActivity;
import net.p4p.sevenmin.viewcontrollers.workout.details.WorkoutDetailsActivity;
import net.p4p.sevenmin.viewcontrollers.workout.player.PlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostDownloads.class, RecordingMediaPlayer.class})
public class WorkoutJobsTest {

    @Before
    public void clean() {
        // The activity_logs folder is created before the log database is deleted; the whole data
        // folder is emptied afterwards.
        new File(UserDataStorage.FOLDER_PATH, "activity_logs").mkdirs();
        ActivityLogManager.getInstance().deleteDB();
        // With the Choreographer paused, frame callbacks run only as the main looper clock is
        // advanced, so the tests decide when the player's timer ticks.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(100));
        RecordingMediaPlayer.clear();
        WorkoutJobsTest.freshPlayer();
        delete(new File(UserDataStorage.FOLDER_PATH));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * The process-wide player as a fresh process has it: Robolectric drops the animation handler
     * between tests, so the player's endless timer is started again, and another test's state is
     * cleared.
     */
    static void freshPlayer() {
        PlayerManager pm = PlayerManager.getInstance();
        pm.phoneInterface = null;
        // Restarts the player's private TimeAnimator: cancel then start, so it runs again under
        // the current test's looper.
        TimeAnimator timer = ReflectionHelpers.getField(pm, "mTimer");
        timer.cancel();
        timer.start();
        // The id goes from null to "16058" and back to null, so each call gets an id different
        // from the one before and no workout stays selected.
        pm.setWorkoutId(null);
        pm.setWorkoutId("16058");
        pm.setWorkoutId(null);
    }

    static void delete(File f) {
        // Depth-first: children are deleted before their folder, since a folder that still holds
        // files is not removed; listFiles gives null for a plain file or a missing path, which
        // ends the recursion.
        File[] children = f.listFiles();
        if (children != null) for (File c : children) delete(c);
        // The root data folder is kept, matched by exact path string, so only its contents go.
        if (!f.getPath().equals(UserDataStorage.FOLDER_PATH)) f.delete();
    }

    static void settle() {
        // Fifteen rounds of 10 ms looper time and 15 ms real sleep: 150 ms of simulated time, and
        // real time for work on other threads to go on between rounds.
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try { Thread.sleep(15); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, post-create, resume and visible before
        // the looper is drained.
        T a = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return a;
    }

    // Pre-order search that tests the view itself first and returns the first match, or null when
    // no view in the tree has the type.
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    static Intent next(Activity a) {
        // Robolectric removes the intent from its queue, so successive calls return successive
        // launches in order.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertNotNull("no activity started", i);
        return i;
    }

    static Intent details(String workoutId) {
        // The details screen reads its id under "workoutId"; the player and exercise intents below
        // use "WorkoutId".
        return new Intent(RuntimeEnvironment.getApplication(), WorkoutDetailsActivity.class).putExtra("workoutId", workoutId);
    }

    @Test
    public void w1WorkoutList() {
        MainActivity main = start(MainActivity.class, new Intent());
        ViewGroup list = main.findViewById(R.id.workout_container);
        int[] cells = {0, 2, 4, 6, 8, 10, 12};
        // The list has 13 cells; cell 0 is a free workout and cell 2 carries the pro badge.
        assertEquals(13, list.getChildCount());
        list.getChildAt(0).performClick();
        settle();
        Intent i = next(main);
        assertEquals(WorkoutDetailsActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("16058", i.getStringExtra("workoutId"));
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.pro_image).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.pro_image).getVisibility());
        // Tapping the pro cell while online opens the pro purchase screen.
        list.getChildAt(2).performClick();
        settle();
        assertEquals(ProSingleActivity.class.getName(), next(main).getComponent().getClassName());
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the same pro cell opens the no-internet screen, while the free
        // cell 0 still opens details.
        shadowOf(cm).setActiveNetworkInfo(null);
        list.getChildAt(2).performClick();
        settle();
        assertEquals(NoInternetActivity.class.getName(), next(main).getComponent().getClassName());
        list.getChildAt(0).performClick();
        settle();
        assertEquals(WorkoutDetailsActivity.class.getName(), next(main).getComponent().getClassName());
    }

    @Test
    public void w2WorkoutDetails() {
        WorkoutDetailsActivity a = start(WorkoutDetailsActivity.class, details("16058"));
        // Defaults for workout 16058: 30 s exercise, 10 s rest, 1 cycle.
        assertEquals("30\"", ((TextView) a.findViewById(R.id.exercise_time_text)).getText().toString());
        assertEquals("10\"", ((TextView) a.findViewById(R.id.rest_time_text)).getText().toString());
        assertEquals("1", ((TextView) a.findViewById(R.id.cycles_count_text)).getText().toString());
        RecyclerView list = a.findViewById(R.id.workout_exercise_list);
        assertEquals(13, list.getAdapter().getItemCount());
        // An exact 1080x10000 measure and layout makes the RecyclerView create its rows, so child
        // 1 exists to be clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 10000);
        list.getChildAt(1).performClick();
        Intent i = next(a);
        assertEquals(ExerciseDetailsActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("16058", i.getStringExtra("WorkoutId"));
        // The edit button leads to the pro screen here.
        a.findViewById(R.id.edit_image).performClick();
        settle();
        assertEquals(ProSingleActivity.class.getName(), next(a).getComponent().getClassName());
    }

    /** A saved exercise id with no stored exercise is left out of the list, on a phone and on a tablet. */
    @Test
    public void w2UnknownSavedExercise() {
        String[] ids = SEVEN_MIN.clone();
        // Index 1 gets an id with no stored exercise, and the changed order is saved as the
        // workout's customization.
        ids[1] = "999";
        WorkoutCustomization c = WorkoutCustomization.getDefaultCustomization("16058");
        c.setExerciseIds(ids);
        WorkoutCustomizationManager.getInstance().create(c);
        RecyclerView list = start(WorkoutDetailsActivity.class, details("16058")).findViewById(R.id.workout_exercise_list);
        layout(list, 1080, 10000);
        // The phone list has one item per exercise plus one more, as in w2WorkoutDetails (13 for
        // 12), so dropping one exercise gives 12.
        assertEquals(12, list.getAdapter().getItemCount());
        // The qualifiers apply to activities started after this call, so the second details screen
        // gets the tablet layout.
        RuntimeEnvironment.setQualifiers("sw600dp-w960dp-h600dp");
        list = start(WorkoutDetailsActivity.class, details("16058")).findViewById(R.id.workout_exercise_list);
        assertEquals(11, list.getAdapter().getItemCount());
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(1));
        list.getAdapter().bindViewHolder(row, 1);
        // The tablet list has no extra item: 11 rows, with SEVEN_MIN[0] at 0 and, since the
        // unknown id at index 1 is skipped, SEVEN_MIN[2] at position 1.
        assertEquals(title(SEVEN_MIN[2]).toUpperCase(), ((TextView) row.itemView.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void w3StartWorkout() {
        WorkoutDetailsActivity a = start(WorkoutDetailsActivity.class, details("16058"));
        a.findViewById(R.id.start_workout_button).performClick();
        settle();
        Intent i = next(a);
        assertEquals(PlayerActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("16058", i.getStringExtra("WorkoutId"));

        // Workout 16062 first shows a dialog; confirming it queues downloads in HostDownloads
        // instead of starting the player.
        a = start(WorkoutDetailsActivity.class, details("16062"));
        a.findViewById(R.id.start_workout_button).performClick();
        settle();
        Dialog ask = ShadowDialog.getLatestDialog();
        ask.findViewById(R.id.ok_text).performClick();
        settle();
        int n = HostDownloads.pending().size();
        assertTrue(n > 0);
        assertNull(shadowOf(a).getNextStartedActivity());
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // completeAll finishes the n queued downloads and returns how many it completed; only then
        // does the progress dialog close and the player start.
        assertEquals(n, HostDownloads.completeAll(a));
        assertFalse(progress.isShowing());
        assertEquals(PlayerActivity.class.getName(), next(a).getComponent().getClassName());
    }

    /** Lets the clock run, a frame every half second. */
    static void run(int seconds) {
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(500));
        // Two 500 ms frames per second: run(3) gives 6 frames and 3 s. The frame delay goes back
        // to 100 ms afterwards.
        for (int i = 0; i < seconds * 2; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(100));
    }

    /** Lets the clock run until the player reaches the given step (at most 10 minutes). */
    static void until(ActivityState state) {
        // One-second frames, up to 600 steps (600 s). It stops as soon as the state is reached,
        // and the assert fails if it never is.
        for (int i = 0; i < 600 && PlayerManager.getInstance().activityState != state; i++) {
            ShadowChoreographer.setFrameDelay(Duration.ofMillis(1000));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        }
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(100));
        assertEquals(state, PlayerManager.getInstance().activityState);
    }

    /** Runs the next frame: the last frame of until() was scheduled a second ahead, and its layout barrier holds back fragment commits. */
    static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static void layout(View v, int w, int h) {
        // Exact measure specs fix the view at w by h, so a RecyclerView binds as many rows as fit
        // in that height.
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, w, h);
    }

    /** The player as the details screen's Start button opens it. */
    static PlayerActivity player(String workoutId) {
        WorkoutDetailsActivity d = start(WorkoutDetailsActivity.class, details(workoutId));
        d.findViewById(R.id.start_workout_button).performClick();
        settle();
        // The player is started with the very intent the Start button sent, so it gets the same
        // extras.
        return start(PlayerActivity.class, next(d));
    }

    static void play(PlayerActivity p) {
        p.findViewById(R.id.play_pause_button).performClick();
        // The click may open an equipment alert; it is accepted only if it is the one now showing,
        // since the latest alert can be left over from an earlier step.
        AlertDialog equipment = ShadowAlertDialog.getLatestAlertDialog();
        if (equipment != null && equipment.isShowing()) equipment.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    static String title(String exerciseId) {
        Realm realm = Realm.getDefaultInstance();
        // English title from the default Realm. The exercise must exist, because findFirst gives
        // null for an unknown id.
        String t = realm.where(Exercise.class).equalTo("id", exerciseId).findFirst().getTitle().getEn();
        realm.close();
        return t;
    }

    // Default exercise order of workout 16058, read once when the class loads; tests clone it
    // before changing it.
    static final String[] SEVEN_MIN = WorkoutCustomization.getDefaultCustomization("16058").getExerciseIds();

    @Test
    public void w4Player() {
        PlayerActivity p = player("16058");
        PlayerManager pm = PlayerManager.getInstance();
        // The player opens idle; play() moves it to the get-ready step.
        assertEquals(PlayerState.NOT_STARTED, pm.playerState);
        play(p);
        assertEquals(ActivityState.GET_READY, pm.activityState);
        until(ActivityState.EXERCISE);
        List<String> cues = RecordingMediaPlayer.startedNames();
        // Start order of the first cues: intro voice, title clip of exercise 96, countdown, then
        // the music track.
        assertEquals(Arrays.asList("lets_start_en", "title_96", "three_two_one_go_en", "dance_track"), cues.subList(0, 4));

        // Forward then backward returns to index 0 and leaves the player paused without the black
        // screen.
        p.findViewById(R.id.forward_button).performClick();
        assertEquals(1, pm.currentItemIndex);
        p.findViewById(R.id.backward_button).performClick();
        assertEquals(0, pm.currentItemIndex);
        assertEquals(PlayerState.PAUSED_NO_BLACKSCREEN, pm.playerState);
        p.findViewById(R.id.play_pause_button).performClick();
        // Resuming and running through the rest leaves the player on the second exercise.
        until(ActivityState.REST);
        assertEquals(1, pm.currentItemIndex);
        // Tapping during rest skips it and goes straight to the next exercise.
        p.findViewById(R.id.tap_to_skip_view).performClick();
        assertEquals(ActivityState.EXERCISE, pm.activityState);
        p.findViewById(R.id.play_pause_button).performClick();
        // Pausing during an exercise shows the black-screen pause fragment once the next frame
        // lets its commit run.
        frame();
        assertEquals(PlayerState.PAUSED_WITH_BLACKSCREEN, pm.playerState);
        Fragment pause = p.getSupportFragmentManager().findFragmentById(R.id.pause_container);
        assertTrue(pause instanceof PauseFragment);
        pause.getView().performClick();
        assertEquals(PlayerState.PLAYING, pm.playerState);
        // Quitting asks for confirmation; dismissing the dialog keeps the workout going.
        p.findViewById(R.id.quit_button).performClick();
        AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(p.getString(R.string.are_you_sure_you_want_to_end_your_workout), shadowOf(quit).getMessage().toString());
        quit.dismiss();

        until(ActivityState.WORKOUT_COMPLETED);
        // The remaining voice cues are checked by presence only, not by order; the message lists
        // all started names.
        assertTrue(RecordingMediaPlayer.startedNames().toString(), RecordingMediaPlayer.startedNames().containsAll(Arrays.asList("next_exercise_en",
                "three_two_one_rest_en", "you_re_halfway_there_en", "change_side_en", "three_two_one_stop_en", "congratulations_en")));
        ActivityLog log = ActivityLogManager.getInstance().getLastActivityLog();
        assertEquals("16058", log.getWorkoutId());
        assertEquals(1, log.getActualCycles());
        // The first cycle's log holds 12 exercise entries, one per exercise.
        assertEquals(12, log.getExerciseLogs().get(0).size());
        assertTrue(log.getCalories() > 0);
        boolean r1 = false;
        // The delta lists achievements earned by this workout; the first-workout one must be among
        // them.
        for (AchievementItem item : AchievementManager.getInstance().getSnapshotDelta("16058")) r1 |= item.getType() == AchievementItem.Type.R1_FIRST_WORKOUT;
        assertTrue(r1);
        settle();
        // After completion the share card appears in the social container.
        assertTrue(p.getSupportFragmentManager().findFragmentById(R.id.social_container) instanceof WorkoutShareFragment);
    }

    @Test
    public void w5SoundPanel() {
        PlayerActivity p = player("16058");
        p.findViewById(R.id.music_button).performClick();
        settle();
        assertTrue(p.getSupportFragmentManager().findFragmentById(R.id.sound_control_container) instanceof SoundControlFragment);
        SeekBar music = p.findViewById(R.id.music_seekbar);
        music.setProgress(40);
        // setProgress does not call onStopTrackingTouch, so the listener is called directly to
        // save the value: progress 40 gives volume 0.4, and 70 gives 0.7.
        shadowOf(music).getOnSeekBarChangeListener().onStopTrackingTouch(music);
        SeekBar voice = p.findViewById(R.id.voice_seekbar);
        voice.setProgress(70);
        shadowOf(voice).getOnSeekBarChangeListener().onStopTrackingTouch(voice);
        assertEquals(0.4f, UserSettingsManager.getSettingsForDefaultUser().getMusicVolume(), 0.001);
        assertEquals(0.7f, UserSettingsManager.getSettingsForDefaultUser().getVoiceVolume(), 0.001);

        ViewGroup tracks = p.findViewById(R.id.playlist_container);
        // Track rows 0 and 2: the dance track is preselected and the hip-hop track is pro only.
        View dance = tracks.getChildAt(0), hipHop = tracks.getChildAt(2);
        assertEquals(View.VISIBLE, dance.findViewById(R.id.selection_check).getVisibility());
        assertEquals(View.VISIBLE, hipHop.findViewById(R.id.pro_image).getVisibility());
        dance.findViewById(R.id.preview_button).performClick();
        settle();
        RecordingMediaPlayer preview = RecordingMediaPlayer.last("preview/Minimix_Dance_120bpm");
        // The shadow does not prepare by itself; firing the prepared listener lets the preview
        // start playing.
        preview.invokePreparedListener();
        assertTrue(preview.isReallyPlaying());
        hipHop.performClick();
        settle();
        assertEquals(ProSingleActivity.class.getName(), next(p).getComponent().getClassName());
        // Tapping the pro track opened the pro screen without changing the choice, and tapping
        // dance keeps it selected.
        dance.performClick();
        settle();
        assertEquals(View.VISIBLE, dance.findViewById(R.id.selection_check).getVisibility());

        p.onBackPressed();
        // Back, then play; at the first exercise the dance track must be playing.
        play(p);
        until(ActivityState.EXERCISE);
        RecordingMediaPlayer track = RecordingMediaPlayer.last("dance_track");
        assertTrue(track.isReallyPlaying());
        // The left volume must be the saved 0.4 or a third of it (about 0.133).
        assertTrue(track.getLeftVolume() == 0.4f || track.getLeftVolume() == 0.4f / 3);
    }

    static PlayerActivity finishedRun(boolean skip) {
        PlayerActivity p = player("16058");
        play(p);
        until(ActivityState.EXERCISE);
        // With skip, 11 forward taps move from the first to the twelfth exercise; forward pauses
        // the player (as w4Player shows), so play is pressed to resume. Without skip the full
        // workout runs in simulated time.
        for (int i = 0; skip && i < 11; i++) p.findViewById(R.id.forward_button).performClick();
        if (skip) p.findViewById(R.id.play_pause_button).performClick();
        until(ActivityState.WORKOUT_COMPLETED);
        settle();
        return p;
    }

    @Test
    public void w6AfterWorkout() {
        PlayerActivity p = finishedRun(true);
        ActivityLog log = ActivityLogManager.getInstance().getLastActivityLog();
        // The summary shows the logged kcal with a " Kcal" suffix, one cycle and a non-empty time.
        assertEquals(log.getKcal() + " Kcal", ((TextView) p.findViewById(R.id.calories_text)).getText().toString());
        assertEquals("1", ((TextView) p.findViewById(R.id.cycles_text)).getText().toString());
        assertFalse(((TextView) p.findViewById(R.id.time_text)).getText().toString().isEmpty());

        // Another cycle is skipped through the same way; the same log then counts 2 cycles.
        p.findViewById(R.id.start_another_cycle_button).performClick();
        settle();
        until(ActivityState.EXERCISE);
        for (int i = 0; i < 11; i++) p.findViewById(R.id.forward_button).performClick();
        p.findViewById(R.id.play_pause_button).performClick();
        until(ActivityState.WORKOUT_COMPLETED);
        settle();
        assertEquals(2, ActivityLogManager.getInstance().getLastActivityLog().getActualCycles());
        View social = p.findViewById(R.id.social_container);
        assertEquals("2", ((TextView) social.findViewById(R.id.cycles_text)).getText().toString());
        assertEquals(View.VISIBLE, social.findViewById(R.id.facebook_connect_button).getVisibility());
        assertEquals(View.VISIBLE, social.findViewById(R.id.twitter_connect_button).getVisibility());
        UserSettings settings = UserSettingsManager.getSettingsForDefaultUser();
        // A user name is stored before sharing the message.
        settings.setName("Ann");
        UserSettingsManager.setSettingsForDefaultUser(settings);
        EditText message = social.findViewById(R.id.message);
        message.requestFocus();
        message.append("Great");
        assertEquals("Great", message.getText().toString());
        social.findViewById(R.id.share_button).performClick();
        frame();
        assertNull(shadowOf(p).getNextStartedActivity());
        // Sharing this card starts no activity and closes the player.
        assertTrue(p.isFinishing());

        // A second run without skipping; after sharing, achievement cards follow until the
        // activity finishes.
        p = finishedRun(false);
        frame();
        p.findViewById(R.id.social_container).findViewById(R.id.share_button).performClick();
        frame();
        boolean r1 = false;
        // At most 20 cards. Each is an info card whose spread link opens a share card; sharing it
        // brings the next card or ends the player.
        for (int i = 0; i < 20 && !p.isFinishing(); i++) {
            Fragment card = p.getSupportFragmentManager().findFragmentById(R.id.social_container);
            assertTrue(card.toString(), card instanceof AchievementInfoFragment);
            // The card's "item_type" argument holds the achievement type's ordinal.
            r1 |= card.getArguments().getInt("item_type") == AchievementItem.Type.R1_FIRST_WORKOUT.ordinal();
            card.getView().findViewById(R.id.spread_text).performClick();
            frame();
            Fragment share = p.getSupportFragmentManager().findFragmentById(R.id.social_container);
            assertTrue(share instanceof AchievementShareFragment);
            message = share.getView().findViewById(R.id.message);
            message.requestFocus();
            message.append("Yes");
            assertEquals("Yes", message.getText().toString());
            share.getView().findViewById(R.id.share_button).performClick();
            frame();
        }
        assertTrue(r1);
        assertTrue(p.isFinishing());
    }

    @Test
    public void w7ExerciseDetails() {
        ExerciseDetailsActivity e = start(ExerciseDetailsActivity.class, new Intent(RuntimeEnvironment.getApplication(), ExerciseDetailsActivity.class)
                .putExtra("ExerciseId", "96").putExtra("WorkoutId", "16058"));
        // Compared in upper case on both sides, so only the letters must match.
        assertEquals(title("96").toUpperCase(), ((TextView) e.findViewById(R.id.exercise_name)).getText().toString().toUpperCase());
        for (int id : new int[]{R.id.description_text, R.id.difficulty_text, R.id.type_text, R.id.equipment_text}) {
            assertFalse(((TextView) e.findViewById(id)).getText().toString().isEmpty());
        }
        assertTrue(((ViewGroup) e.findViewById(R.id.instructions_container)).getChildCount() > 0);
        assertTrue(((ViewGroup) e.findViewById(R.id.muscles_container)).getChildCount() > 0);
        TextureView video = e.findViewById(R.id.texture_video);
        // The texture listener is called directly with a fresh 320x240 surface, which starts the
        // exercise loop video.
        video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        settle();
        RecordingMediaPlayer loop = RecordingMediaPlayer.last("lq_loop_96_1");
        assertTrue(loop.isReallyPlaying());
        assertTrue(loop.looping());
        e.findViewById(R.id.video_button).performClick();
        settle();
        settle();
        // The video button launches a view intent whose data mentions "youtu".
        Intent youTube = next(e);
        assertEquals(Intent.ACTION_VIEW, youTube.getAction());
        assertTrue(youTube.getDataString().contains("youtu"));

        ActivityController<ExerciseDetailsActivity> remote = Robolectric.buildActivity(ExerciseDetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ExerciseDetailsActivity.class).putExtra("ExerciseId", "6")).setup();
        assertEquals(1, HostDownloads.pending().size());
        remote.pause().stop().destroy();
        // Once the activity is destroyed no receiver is left for the download-complete broadcast.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).isEmpty());
    }

    @Test
    public void w8Customizer() {
        // The details screen is kept paused and stopped, so it is restarted later to see the saved
        // changes.
        ActivityController<WorkoutDetailsActivity> details = Robolectric.buildActivity(WorkoutDetailsActivity.class, details("16058")).setup();
        details.pause().stop();
        WorkoutEditActivity ed = start(WorkoutEditActivity.class, new Intent(RuntimeEnvironment.getApplication(), WorkoutEditActivity.class).putExtra("workoutId", "16058"));
        layout(ed.findViewById(R.id.recycler_view), 1080, 20000);
        ed.findViewById(R.id.exercise_45_option).performClick();
        ed.findViewById(R.id.rest_15_option).performClick();
        ed.findViewById(R.id.cycles_2_option).performClick();
        ViewGroup rows = ed.findViewById(R.id.recycler_view);
        // The randomize switch sits in the last row of the editor list.
        rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.randomize_switch).performClick();
        assertEquals(View.VISIBLE, ed.findViewById(R.id.save_button).getVisibility());
        ed.findViewById(R.id.save_button).performClick();
        assertTrue(ed.isFinishing());
        // Saved ids must be a permutation of the preset, checked by comparing sorted copies, but
        // in a different order.
        String[] saved = WorkoutCustomizationManager.getInstance().readFirst("16058").getExerciseIds();
        assertTrue(WorkoutCustomizationManager.getInstance().readFirst("16058").isRandomOrder());
        String[] sorted = saved.clone(), preset = SEVEN_MIN.clone();
        Arrays.sort(sorted);
        Arrays.sort(preset);
        assertArrayEquals(preset, sorted);
        assertFalse(Arrays.equals(SEVEN_MIN, saved));

        // Restarting the kept screen must show 45 s, 15 s and 2 cycles.
        WorkoutDetailsActivity d = details.restart().start().resume().get();
        settle();
        assertEquals("45\"", ((TextView) d.findViewById(R.id.exercise_time_text)).getText().toString());
        assertEquals("15\"", ((TextView) d.findViewById(R.id.rest_time_text)).getText().toString());
        assertEquals("2", ((TextView) d.findViewById(R.id.cycles_count_text)).getText().toString());
        RecyclerView list = d.findViewById(R.id.workout_exercise_list);
        layout(list, 1080, 10000);
        for (int i = 0; i < 12; i++) {
            // Row i+1 holds exercise i, since row 0 is not an exercise.
            assertEquals(title(saved[i]).toUpperCase(), ((TextView) list.getChildAt(i + 1).findViewById(R.id.title_text)).getText().toString());
        }
        PlayerActivity p = player("16058");
        assertEquals(2, PlayerManager.getInstance().totalCycles);
        play(p);
        until(ActivityState.EXERCISE);
        // The first exercise starts near 45 s, allowing one second for the step where the state
        // changed.
        assertEquals(45, PlayerManager.getInstance().remainingSeconds, 1);
        assertEquals(title(saved[0]).toUpperCase(), ((TextView) p.findViewById(R.id.exercise_name_text)).getText().toString().toUpperCase());

        ed = start(WorkoutEditActivity.class, new Intent(RuntimeEnvironment.getApplication(), WorkoutEditActivity.class).putExtra("workoutId", "16058"));
        layout(ed.findViewById(R.id.recycler_view), 1080, 20000);
        // Restore brings back the defaults: 30 s and the preset order.
        ed.findViewById(R.id.restore_button).performClick();
        WorkoutCustomization restored = WorkoutCustomizationManager.getInstance().readFirst("16058");
        assertEquals(30, restored.getExerciseTime());
        assertArrayEquals(SEVEN_MIN, restored.getExerciseIds());
    }

    static void touch(View v, long t0, int action, float y) {
        // Down time is the gesture start t0 and event time is now; x is the view's horizontal
        // center, and the meta state is 0.
        android.view.MotionEvent e = MotionEvent.obtain(t0, SystemClock.uptimeMillis(), action, v.getWidth() / 2f, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void w8DragOrder() {
        WorkoutEditActivity ed = start(WorkoutEditActivity.class, new Intent(RuntimeEnvironment.getApplication(), WorkoutEditActivity.class).putExtra("workoutId", "16058"));
        ViewGroup rows = ed.findViewById(R.id.recycler_view);
        // A frame lays out the rows so their bounds can be read.
        frame();
        // Rows 1 and 2 hold exercises 0 and 1, so dragging row 2 onto row 1 swaps SEVEN_MIN[0] and
        // SEVEN_MIN[1].
        View from = rows.getChildAt(2), to = rows.getChildAt(1);
        float y = (from.getTop() + from.getBottom()) / 2f, end = (to.getTop() + to.getBottom()) / 2f;
        long t0 = SystemClock.uptimeMillis();
        touch(rows, t0, MotionEvent.ACTION_DOWN, y);
        // Holding past the long-press timeout, plus 100 ms, starts the drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        // Moves up in 10 px steps with a 16 ms idle each: from y=300 to end=150 there are moves at
        // 300 down to 160, then the up event at 150.
        for (; y > end; y -= 10) {
            touch(rows, t0, MotionEvent.ACTION_MOVE, y);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        touch(rows, t0, MotionEvent.ACTION_UP, end);
        settle();
        ed.findViewById(R.id.save_button).performClick();
        String[] moved = SEVEN_MIN.clone();
        moved[0] = SEVEN_MIN[1];
        moved[1] = SEVEN_MIN[0];
        assertArrayEquals(moved, WorkoutCustomizationManager.getInstance().readFirst("16058").getExerciseIds());

        // The swapped order must show in the details list and be the player's first exercise.
        WorkoutDetailsActivity d = start(WorkoutDetailsActivity.class, details("16058"));
        RecyclerView list = d.findViewById(R.id.workout_exercise_list);
        layout(list, 1080, 10000);
        for (int i = 0; i < 12; i++) {
            assertEquals(title(moved[i]).toUpperCase(), ((TextView) list.getChildAt(i + 1).findViewById(R.id.title_text)).getText().toString());
        }
        PlayerActivity p = player("16058");
        play(p);
        until(ActivityState.EXERCISE);
        assertEquals(title(moved[0]).toUpperCase(), ((TextView) p.findViewById(R.id.exercise_name_text)).getText().toString().toUpperCase());
    }

    @Test
    public void w9Catalogue() {
        MainActivity main = start(MainActivity.class, new Intent());
        DrawerLayout drawer = find(main.getWindow().getDecorView(), DrawerLayout.class);
        // The drawer opens and closes without animation, so no frames are needed.
        drawer.openDrawer(Gravity.START, false);
        ViewGroup menu = main.findViewById(R.id.menu_container);
        for (int i = 0; i < menu.getChildCount(); i++) {
            TextView row = menu.getChildAt(i).findViewById(R.id.row_text);
            // Every menu row whose text is the upper-case "exercises" string is clicked.
            if (row != null && row.getText().toString().equals(main.getString(R.string.exercises).toUpperCase())) menu.getChildAt(i).performClick();
        }
        drawer.closeDrawer(Gravity.START, false);
        settle();
        RecyclerView grid = main.findViewById(R.id.recycler_view);
        // The catalogue lists 53 exercises; a 40000 px layout binds the rows searched below.
        assertEquals(53, grid.getAdapter().getItemCount());
        layout(grid, 1080, 40000);
        View free = null, locked = null;
        for (int i = 0; i < grid.getChildCount(); i++) {
            String t = ((TextView) grid.getChildAt(i).findViewById(R.id.title_text)).getText().toString();
            if (t.equalsIgnoreCase(title("96"))) free = grid.getChildAt(i);
            if (t.equalsIgnoreCase(title("6"))) locked = grid.getChildAt(i);
        }
        // Exercise 96 is free and opens its details; exercise 6 is locked and opens the pro
        // screen.
        free.performClick();
        settle();
        Intent i = next(main);
        assertEquals(ExerciseDetailsActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("96", i.getStringExtra("ExerciseId"));
        locked.performClick();
        settle();
        assertEquals(ProSingleActivity.class.getName(), next(main).getComponent().getClassName());
    }
}

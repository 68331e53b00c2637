/*
 * Robolectric tests that pin the workout app's rules: how workout customizations are saved and
 * fall back to the preset, how the player moves through get-ready, exercise, rest and cycle ends,
 * what a finished run logs, how audio cues survive clips that fail to load, where trainer media
 * and music are looked up, how download sessions report completion, and how calories are counted.
 * The tests drive shared singletons, namely PlayerManager and the customization, resource and
 * activity-log managers, along with the files under the user data folder. clean() therefore resets
 * all of them before each test. The timed tests wait with the settle and until helpers of
 * WorkoutJobsTest.
 */
package net.p4p.sevenmin.workouts;

import android.content.Context;
import android.content.Intent;
import net.p4p.sevenmin.viewcontrollers.workout.player.PlayerActivity;
import android.net.Uri;
import android.os.Looper;

import net.p4p.sevenmin.App;
import net.p4p.sevenmin.R;
import net.p4p.sevenmin.HostDownloads;
import net.p4p.sevenmin.model.managers.ResourceManager;
import net.p4p.sevenmin.model.managers.UserSettingsManager;
import net.p4p.sevenmin.model.managers.WorkoutCustomizationManager;
import net.p4p.sevenmin.model.userdata.ActivityLog;
import net.p4p.sevenmin.model.userdata.ExerciseLog;
import net.p4p.sevenmin.model.userdata.UserSettings;
import net.p4p.sevenmin.model.userdata.WorkoutCustomization;
import net.p4p.sevenmin.p4pmodel.Exercise;
import net.p4p.sevenmin.p4pmodel.TrainerMedia;
import net.p4p.sevenmin.player.PlayerManager;
import net.p4p.sevenmin.player.enums.ActivityState;
import net.p4p.sevenmin.player.enums.PlayerState;
import net.p4p.sevenmin.viewcontrollers.workout.player.MusicManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.realm.Realm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static net.p4p.sevenmin.workouts.WorkoutJobsTest.settle;
import static net.p4p.sevenmin.workouts.WorkoutJobsTest.until;

/**
 * HostDownloads and RecordingMediaPlayer are installed as shadows for every test; the cue and
 * download tests read back what these recorded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostDownloads.class, RecordingMediaPlayer.class})
public class WorkoutRulesTest {

    // Runs before every test, so no test sees another test's saved customizations, logs,
    // downloaded files or player state.
    @Before
    public void clean() {
        // The activity_logs folder is made to exist before deleteDB runs; the delete of the whole
        // data folder a few steps later removes it again.
        new File(net.p4p.sevenmin.model.managers.UserDataStorage.FOLDER_PATH, "activity_logs").mkdirs();
        net.p4p.sevenmin.viewcontrollers.activitylog.ActivityLogManager.getInstance().deleteDB();
        // With the Choreographer paused, each frame is posted 100 ms after the last, so
        // frame-driven countdowns advance only as the main looper's clock moves forward;
        // longFrameGapStillEndsThePhase changes this delay and then sets it back.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(100));
        WorkoutJobsTest.delete(new File(net.p4p.sevenmin.model.managers.UserDataStorage.FOLDER_PATH));
        WorkoutJobsTest.freshPlayer();
    }

    // Starts from the workout's default customization and overrides its timings and cycle count;
    // the exercise list is replaced only when ids are given, so custom("16058", 45, 15, 2) keeps
    // the preset's twelve exercises.
    static WorkoutCustomization custom(String id, int exe, int rest, int cycles, String... ids) {
        WorkoutCustomization c = WorkoutCustomization.getDefaultCustomization(id);
        c.setExerciseTime(exe);
        c.setRestTime(rest);
        c.setCyclesNumber(cycles);
        if (ids.length > 0) c.setExerciseIds(ids);
        return c;
    }

    // Finds the exercise by id in the Realm store and returns its selected trainer media for
    // workout 16058, the workout the other tests run.
    static TrainerMedia media(String exerciseId) {
        Realm realm = Realm.getDefaultInstance();
        TrainerMedia m = Exercise.getSelectedTrainerMedia(realm.where(Exercise.class).equalTo("id", exerciseId).findFirst(), "16058");
        realm.close();
        return m;
    }

    static void touch(String url) throws IOException {
        File f = new File(ResourceManager.getFolderPath(), url.substring(url.lastIndexOf('/') + 1));
        f.getParentFile().mkdirs();
        new FileOutputStream(f).close();
    }

    @Test
    public void customizationStoreKeepsOneFilePerWorkoutAndFallsBackToThePreset() {
        WorkoutCustomizationManager store = WorkoutCustomizationManager.getInstance();
        WorkoutCustomization preset = store.readFirst("16058");
        assertEquals(30, preset.getExerciseTime());
        assertEquals(10, preset.getRestTime());
        assertEquals(1, preset.getCyclesNumber());
        assertEquals(12, preset.getExerciseIds().length);
        assertTrue(preset.isDefault());

        // Two saves for 16058 and one for 16062: the second 16058 save replaces the first, so the
        // folder ends with one file per workout, two in all.
        store.create(custom("16058", 45, 15, 2));
        store.create(custom("16058", 60, 20, 3, "22", "96"));
        store.create(custom("16062", 45, 10, 1));
        WorkoutCustomization saved = store.readFirst("16058");
        assertEquals(60, saved.getExerciseTime());
        assertEquals(3, saved.getCyclesNumber());
        assertArrayEquals(new String[]{"22", "96"}, saved.getExerciseIds());
        assertFalse(saved.isDefault());
        assertEquals(2, new File(net.p4p.sevenmin.model.managers.UserDataStorage.FOLDER_PATH, "workout_customizations").list().length);

        // Deleting 16058 brings back its preset timings and leaves the 45 s saved for 16062
        // untouched.
        store.delete("16058");
        assertEquals(30, store.readFirst("16058").getExerciseTime());
        assertEquals(45, store.readFirst("16062").getExerciseTime());
    }

    @Test
    public void playerStepsThroughRestsExercisesAndCycleEnds() {
        // Two cycles of exercise 96 then exercise 22, 30 s each, with 15 s rests.
        WorkoutCustomizationManager.getInstance().create(custom("16058", 30, 15, 2, "96", "22"));
        PlayerManager pm = PlayerManager.getInstance();
        WorkoutJobsTest.start(PlayerActivity.class, new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtra("WorkoutId", "16058"));
        assertEquals(ActivityState.GET_READY, pm.activityState);
        assertEquals(PlayerState.NOT_STARTED, pm.playerState);
        assertEquals(2, pm.totalCycles);
        assertEquals(30 + 45 + 2 * 45, pm.getRemainingTotalTime());
        assertFalse(pm.canGoToPrevItem());

        pm.playPauseAction();
        until(ActivityState.EXERCISE);
        // The delta of 1 s tolerates how far the frame-driven countdown has moved when the phase
        // is observed.
        assertEquals(30, pm.remainingSeconds, 1);
        until(ActivityState.REST);
        // During the rest the index already points at the next exercise, item 1, which is exercise
        // 22.
        assertEquals(1, pm.currentItemIndex);
        assertEquals(15, pm.remainingSeconds, 1);
        // Skipping the rest starts exercise 22; the rest after it crosses into cycle 2 and resets
        // the index to 0.
        pm.skipRestToExercise();
        until(ActivityState.REST);
        assertEquals(2, pm.currentCycle);
        assertEquals(0, pm.currentItemIndex);

        // Going back from that rest returns to the last exercise of cycle 1 and leaves the player
        // paused rather than playing.
        pm.goToPrevExe();
        assertEquals(1, pm.currentCycle);
        assertEquals(1, pm.currentItemIndex);
        assertEquals(ActivityState.EXERCISE, pm.activityState);
        assertEquals(PlayerState.PAUSED_NO_BLACKSCREEN, pm.playerState);
        pm.goToNextExe();
        assertEquals(2, pm.currentCycle);
        assertEquals(0, pm.currentItemIndex);
        // The second step forward reaches item 1 of the last cycle, after which there is no next
        // item.
        pm.goToNextExe();
        assertFalse(pm.canGoToNextItem());
        pm.playPauseAction();
        until(ActivityState.WORKOUT_COMPLETED);
        assertEquals(PlayerState.STOPPED_AT_END, pm.playerState);

        // An extra cycle after completion raises both the current and the total cycle count from 2
        // to 3 and starts playing at once.
        pm.oneMoreCycle();
        assertEquals(3, pm.currentCycle);
        assertEquals(3, pm.totalCycles);
        assertEquals(PlayerState.PLAYING, pm.playerState);
    }

    /** A second run counts only its own time; the extra cycle's get-ready names its first exercise, and Back in it asks first. */
    @Test
    public void nextRunAndExtraCycleStartAfresh() {
        WorkoutCustomizationManager.getInstance().create(custom("16058", 30, 10, 1, "96", "22"));
        int[] seconds = new int[2];
        PlayerActivity p = null;
        for (int run = 0; run < 2; run++) {
            // Before the second start, the previous PlayerActivity is backed out with up to 20
            // presses, settling after each, until it is finishing; on the first run p is null and
            // the loop is skipped.
            for (int i = 0; p != null && i < 20 && !p.isFinishing(); i++) {
                p.onBackPressed();
                settle();
            }
            p = WorkoutJobsTest.start(PlayerActivity.class, new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtra("WorkoutId", "16058"));
            PlayerManager.getInstance().playPauseAction();
            until(ActivityState.WORKOUT_COMPLETED);
            settle();
            seconds[run] = net.p4p.sevenmin.viewcontrollers.activitylog.ActivityLogManager.getInstance().getLastActivityLog().getTotalWorkoutTime();
        }
        // Equal within 1 s: the second total would be larger if it carried over the first run's
        // time.
        assertEquals(seconds[0], seconds[1], 1);

        // Snapshot of the started-clip count, so only the cues played after the extra-cycle click
        // are checked.
        int before = RecordingMediaPlayer.started.size();
        p.findViewById(R.id.start_another_cycle_button).performClick();
        settle();
        until(ActivityState.EXERCISE);
        List<String> cues = RecordingMediaPlayer.startedNames().subList(before, RecordingMediaPlayer.started.size());
        assertTrue(cues.toString(), cues.contains("title_96") && !cues.contains("title_22"));
        // During the extra cycle, Back keeps the activity open and shows the end-workout
        // confirmation instead.
        p.onBackPressed();
        assertFalse(p.isFinishing());
        assertEquals(p.getString(R.string.are_you_sure_you_want_to_end_your_workout), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** A frame gap that passes zero by more than a second, as after a resume, still ends the phase. */
    @Test
    public void longFrameGapStillEndsThePhase() {
        WorkoutCustomizationManager.getInstance().create(custom("16058", 30, 10, 1, "96", "22"));
        PlayerManager pm = PlayerManager.getInstance();
        WorkoutJobsTest.start(PlayerActivity.class, new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtra("WorkoutId", "16058"));
        pm.playPauseAction();
        until(ActivityState.EXERCISE);
        // Each frame now lands 7 s after the last, so the 30 s countdown jumps past zero; from 2 s
        // left, the next frame lands at -5 s. At most 8 idles, 56 s in all, are allowed for the
        // phase to move on to item 1.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(7000));
        for (int i = 0; i < 8 && pm.currentItemIndex == 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7000));
        }
        // Restored so any later frames in this test run at the usual 100 ms.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(100));
        assertEquals(1, pm.currentItemIndex);
    }

    /** A clip that fails to load is left out: the rest of its cue still plays, and a missing exercise name leaves the cycle cue whole. */
    @Test
    public void clipsThatFailToLoadAreSkipped() {
        // Base of the app's raw resource URIs, the form in which the cue clips are loaded.
        String raw = "android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/raw/";
        // ShadowMediaPlayer throws the registered IOException when a player is given that data
        // source, so the title_96 and three_two_one_stop_en clips act as clips that cannot be
        // loaded.
        ShadowMediaPlayer.addException(DataSource.toDataSource(raw + "title_96"), new IOException());
        ShadowMediaPlayer.addException(DataSource.toDataSource(raw + "three_two_one_stop_en"), new IOException());
        // Two cycles, so the end of the first cycle plays its own cue before the final one.
        WorkoutCustomizationManager.getInstance().create(custom("16058", 30, 10, 2, "96", "22"));
        WorkoutJobsTest.start(PlayerActivity.class, new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtra("WorkoutId", "16058"));
        PlayerManager.getInstance().playPauseAction();
        until(ActivityState.WORKOUT_COMPLETED);
        settle();
        List<String> names = RecordingMediaPlayer.startedNames();
        assertTrue(names.toString(), names.contains("well_done_completed_first_cycle_en") && names.contains("congratulations_en"));
    }

    @Test
    public void mediaLookupPrefersBundledThenDownloadedThenRemote() throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        String pkg = app.getPackageName();
        // Exercise 96 is bundled, so its loop is a raw resource and its thumbnail can be opened
        // and read.
        TrainerMedia bundled = media("96");
        assertEquals("android.resource://" + pkg + "/raw/lq_loop_96_1", TrainerMedia.getLeftLocalLoopUrl(bundled));
        String thumb = TrainerMedia.getLocalThumbUrl(bundled);
        try (InputStream in = app.getContentResolver().openInputStream(Uri.parse(thumb))) {
            assertTrue(in.read() >= 0);
        }

        // Exercise 6 is not bundled: until its files exist, both local lookups return the remote
        // URLs unchanged.
        TrainerMedia remote = media("6");
        String loop = TrainerMedia.get_LQ_loopLeft(remote);
        assertEquals(loop, TrainerMedia.getLeftLocalLoopUrl(remote));
        assertEquals(remote.getThumbUrl(), TrainerMedia.getLocalThumbUrl(remote));
        touch(loop);
        touch(remote.getThumbUrl());
        assertEquals("file://" + ResourceManager.getFolderPath() + "/" + loop.substring(loop.lastIndexOf('/') + 1), TrainerMedia.getLeftLocalLoopUrl(remote));
        assertTrue(TrainerMedia.getLocalThumbUrl(remote).startsWith("file://"));

        // Track 0 is bundled as the raw dance_track; track 1 stays remote until a file with its
        // name is present.
        assertEquals("android.resource://" + pkg + "/raw/dance_track", MusicManager.getLocalUrl(MusicManager.getUrl(0)));
        String hipHop = MusicManager.getUrl(1);
        assertEquals(hipHop, MusicManager.getLocalUrl(hipHop));
        touch(hipHop);
        assertTrue(MusicManager.getLocalUrl(hipHop).startsWith("file://"));
        PlayerManager.getInstance().setAudioTrek(1);
        assertNotNull(RecordingMediaPlayer.last("file://" + ResourceManager.getFolderPath()));
    }

    // Test double for both callbacks: missing holds only the latest report, overwritten each time,
    // while done keeps every completion in order, so a repeated completion would show up twice.
    static class Report implements ResourceManager.ResourceStateRequester, ResourceManager.DownloadListener.DownloadCompleteCallback {
        ArrayList<String> missing;
        List<String> done = new ArrayList<>();
        public void reportReceived(String id, ArrayList<String> urls) { missing = urls; }
        public void downloadComplete(String params) { done.add(params); }
    }

    @Test
    public void eachDownloadSessionCompletesOnceWithItsOwnFiles() {
        Context app = RuntimeEnvironment.getApplication();
        Report r = new Report();
        // Workout 16058 reports nothing missing; 16062 reports more than two files, which are
        // split into the two sessions below.
        ResourceManager.getInstance().getMissingResourcesForWorkout("16058", r);
        settle();
        assertEquals(0, r.missing.size());
        ResourceManager.getInstance().getMissingResourcesForWorkout("16062", r);
        settle();
        ArrayList<String> all = r.missing;
        assertTrue(all.size() > 2);

        // A first session asks for two files; before it completes, a new report already leaves
        // those two out.
        ResourceManager.getInstance().downloadResources(App.baseContext, new ArrayList<>(all.subList(0, 2)), r, "first");
        ResourceManager.getInstance().getMissingResourcesForWorkout("16062", r);
        settle();
        assertEquals(all.size() - 2, r.missing.size());
        // Completing every pending download reports the first session exactly once.
        HostDownloads.completeAll(app);
        assertEquals(Arrays.asList("first"), r.done);

        // A second, one-file session: completeAll finishes one download and only "second" is
        // added, so the first session is not reported again.
        ResourceManager.getInstance().downloadResources(App.baseContext, new ArrayList<>(all.subList(2, 3)), r, "second");
        assertEquals(1, HostDownloads.completeAll(app));
        assertEquals(Arrays.asList("first", "second"), r.done);
        ResourceManager.getInstance().getMissingResourcesForWorkout("16062", r);
        settle();
        assertEquals(all.size() - 3, r.missing.size());
    }

    // Builds a log of the given number of cycles, each of twelve exercises with the same exercise
    // and rest seconds, shaped like a run of the twelve-exercise preset.
    static ActivityLog log(int cycles, int exerciseSeconds, int restSeconds) {
        ActivityLog log = new ActivityLog();
        for (int c = 0; c < cycles; c++) {
            ArrayList<ExerciseLog> cycle = new ArrayList<>();
            for (int i = 0; i < 12; i++) {
                ExerciseLog e = new ExerciseLog();
                e.setExerciseTime(exerciseSeconds);
                e.setRestTime(restSeconds);
                cycle.add(e);
            }
            log.addExerciseLogs(cycle);
        }
        return log;
    }

    @Test
    public void kcalCountsExerciseTimeOnlyWithTheGendersFormula() {
        // One cycle is 12 × 30 = 360 s of exercise and gives 62 kcal; raising rest to 60 s changes
        // nothing, so rest time is not counted.
        assertEquals(62, log(1, 30, 10).getKcal());
        assertEquals(62, log(1, 30, 60).getKcal());
        // Two cycles give 123 rather than 2 × 62 = 124, so the result is not the sum of per-cycle
        // results.
        assertEquals(123, log(2, 30, 10).getKcal());
        // The stored gender is changed and saved before the next getKcal, which then gives 54 for
        // the same 360 s; the first three results come from the default user's settings.
        UserSettings settings = UserSettingsManager.getSettingsForDefaultUser();
        settings.setGender(UserSettings.Gender.FEMALE);
        UserSettingsManager.setSettingsForDefaultUser(settings);
        assertEquals(54, log(1, 30, 10).getKcal());
    }
}

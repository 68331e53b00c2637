/*
 * Robolectric tests for ads and purchase settings. An AATKit delegate records every placement
 * shown while still forwarding to the app, and the InterstitialManager timeouts are captured
 * before each test and put back after it. The views helper pauses and resumes a screen, waits for
 * its billing query to finish, and reports how many ads appeared; lastAdNow uses it to reach the
 * point where an image ad has just shown. The tests cover the settings rows, how often image ads
 * appear, and how a timeout, a playing player and the video ad change that.
 */
package net.p4p.sevenmin.purchases;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.tagmanager.Container;
import com.intentsoftware.addapptr.AATKit;

import io.realm.Realm;

import net.p4p.sevenmin.App;
import net.p4p.sevenmin.R;
import net.p4p.sevenmin.GTM.ContainerHolderSingleton;
import net.p4p.sevenmin.advertising.AdvertisingSettingsActivity;
import net.p4p.sevenmin.advertising.InterstitialManager;
import net.p4p.sevenmin.languages.LanguageActivity;
import net.p4p.sevenmin.model.managers.UserSettingsManager;
import net.p4p.sevenmin.p4pmodel.Exercise;
import net.p4p.sevenmin.player.PlayerManager;
import net.p4p.sevenmin.player.enums.PlayerState;
import net.p4p.sevenmin.viewcontrollers.MainActivity;
import net.p4p.sevenmin.viewcontrollers.settings.UserSettingView;
import net.p4p.sevenmin.viewcontrollers.workout.ExerciseDetailsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /** Placements the ad network showed since the test began. */
    private final List<Integer> shown = new ArrayList<>();
    /**
     * Holds image timeout, attempts, player pause timeout and video quit timeout, in the argument
     * order of updateTimeoutValues, so restore can hand them straight back.
     */
    private int[] remote;

    @Before
    public void adNetwork() {
        // Host.listen runs before the tests read Host.billingLog and Host.logged; restore sets
        // Host.billingLog back to null afterwards.
        Host.listen();
        final App app = (App) RuntimeEnvironment.getApplication();
        AATKit.init(app, new AATKit.Delegate() {
            public void aatkitPauseForAd(int placementId) {
                // The placement is recorded before the call is passed on, so the app's own pause
                // and resume for ads still run.
                shown.add(placementId);
                app.aatkitPauseForAd(placementId);
            }

            public void aatkitResumeAfterAd(int placementId) {
                app.aatkitResumeAfterAd(placementId);
            }
        });
        // Read before any test calls remote(), so restore undoes whatever a test configured and
        // the next test starts from the same values.
        remote = new int[]{InterstitialManager.IMAGE_TIMEOUT, InterstitialManager.ATTEMPTS,
                InterstitialManager.PLAYER_PAUSE_TIMEOUT, InterstitialManager.VIDEO_START_TO_QUIT_TIMEOUT};
    }

    @After
    public void restore() {
        Host.billingLog = null;
        InterstitialManager.getInstance().updateTimeoutValues(remote[0], remote[1], remote[2], remote[3]);
    }

    /** A remote configuration as the tag manager would hand it over: image timeout (s), screens between images. */
    private static void remote(int imageTimeout, int screens) {
        // Only the image timeout and the screen count change; the other two arguments reuse the
        // class's current player pause and video quit values.
        InterstitialManager.getInstance().updateTimeoutValues(imageTimeout, screens,
                InterstitialManager.PLAYER_PAUSE_TIMEOUT, InterstitialManager.VIDEO_START_TO_QUIT_TIMEOUT);
    }

    /** Shows the screen again (each screen view may ask for an image ad) and returns how many ads showed. */
    private int views(ActivityController<?> screen, int n) {
        // The result counts only ads shown during these n views, whatever was recorded earlier.
        int before = shown.size();
        for (int i = 0; i < n; i++) {
            // The count is taken before the view. The wait ends once the SkuDetails request has
            // been removed again, so each view's billing work finishes before the next view
            // starts.
            int loads = Host.logged("Removing pending request: GetSkuDetailsRequest");
            screen.pause().resume();
            Host.settleUntil(() -> Host.logged("Removing pending request: GetSkuDetailsRequest") > loads);
        }
        return shown.size() - before;
    }

    /** With no image timeout and 2 screens between images, views the screen until an image ad shows. */
    private void lastAdNow(ActivityController<?> screen) throws InterruptedException {
        // Sleeps just over a second before viewing; the same 1100 ms pause comes before every
        // series of views after remote(0, 2) in this file.
        remote(0, 2);
        Thread.sleep(1100);
        // The loop body is empty: the condition does the viewing. It stops at the first view that
        // shows an ad, after at most three views; with 2 screens between images, one of them
        // should show an ad.
        for (int i = 0; i < 3 && views(screen, 1) == 0; i++) {
        }
        // If no ad showed, shown is empty and get(-1) throws, which also fails the test.
        assertEquals(App.imagePlacementId, (int) shown.get(shown.size() - 1));
    }

    @Test
    public void b4SettingsRowsBuiltByACaller() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until every pending billing request added so far has been removed, so setup
        // traffic has finished before the rows are clicked.
        Host.settleUntil(() -> Host.logged("Adding pending request") == Host.logged("Removing pending request"));
        LinearLayout rows = new LinearLayout(main);
        // Each view is given rows as its parent, and the findViewById calls below find them there.
        new UserSettingView(main, UserSettingView.Type.RestorePurchasesHeader, rows);
        new UserSettingView(main, UserSettingView.Type.RestorePurchases, rows);
        new UserSettingView(main, UserSettingView.Type.SoundEffects, rows);
        new UserSettingView(main, UserSettingView.Type.AdvertisingSettings, rows);

        // Cleared so that the log counts from here on cover only the restore request.
        Host.billingLog.clear();
        rows.findViewById(R.id.restore_select_layout).performClick();
        Host.settleUntil(() -> Host.logged("Removing pending request: GetSkuDetailsRequest") > 0);
        // A restore issues an in-app purchases query as well as the SkuDetails query waited for
        // above.
        assertTrue(Host.logged("Removing pending request: GetPurchasesRequest(inapp)") > 0);
        Host.settleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Restore purchases - OK!", ShadowToast.getTextOfLatestToast());

        boolean sound = UserSettingsManager.getSettingsForDefaultUser().hasSoundEffects();
        rows.findViewById(R.id.sound_effects).performClick();
        assertEquals(!sound, UserSettingsManager.getSettingsForDefaultUser().hasSoundEffects());

        rows.findViewById(R.id.advertising_select_layout).performClick();
        Intent advertising = shadowOf(main).getNextStartedActivity();
        assertEquals(AdvertisingSettingsActivity.class.getName(), advertising.getComponent().getClassName());
        Activity settings = Robolectric.buildActivity(AdvertisingSettingsActivity.class, advertising).setup().get();
        int[] fields = {R.id.clicks_edittext, R.id.timeout_edittext, R.id.launch_video_edittext};
        // The clicks field first shows 5. The loop then enters 7, 8 and 9, committing the first
        // two with NEXT and the last with DONE.
        assertEquals("5", ((EditText) settings.findViewById(fields[0])).getText().toString());
        for (int i = 0; i < fields.length; i++) {
            EditText field = (EditText) settings.findViewById(fields[i]);
            field.setText(String.valueOf(7 + i));
            field.onEditorAction(i < 2 ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE);
        }
        // The checkbox is clicked, the show-toasts flag is read, and it is clicked again so the
        // test leaves the setting as it found it; the flag reads true after the first click.
        settings.findViewById(R.id.show_toast_checkbox).performClick();
        SharedPreferences stored = settings.getSharedPreferences("Adv_File_Name", Context.MODE_PRIVATE);
        boolean toasts = InterstitialManager.getInstance().getShowToasts();
        settings.findViewById(R.id.show_toast_checkbox).performClick();
        // Fields map to keys in order: clicks to CLICKS, timeout to IMAGE_TIMEOUT, launch video to
        // LAUNCH_TO_VIDEO_TIMEOUT.
        assertEquals(Arrays.asList(7, 8, 9, true), Arrays.asList(stored.getInt("CLICKS", 0),
                stored.getInt("IMAGE_TIMEOUT", 0), stored.getInt("LAUNCH_TO_VIDEO_TIMEOUT", 0), toasts));

        // A field cleared and committed keeps the value set before.
        EditText clicks = (EditText) settings.findViewById(fields[0]);
        clicks.setText("");
        clicks.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertEquals(7, stored.getInt("CLICKS", 0));
    }

    @Test
    public void b5ImageAdAfterTheConfiguredScreens() throws Exception {
        Container container = ContainerHolderSingleton.getContainerHolder().getContainer();
        // The tag manager container holds the same four values that adNetwork captured, so the
        // manager starts with the remote configuration.
        assertEquals(Arrays.asList(container.getString("interstitial_timeout"), container.getString("global_attempts"),
                container.getString("player_pause_timeout"), container.getString("player_quit_timeout")),
                Arrays.asList(String.valueOf(remote[0]), String.valueOf(remote[1]), String.valueOf(remote[2]), String.valueOf(remote[3])));

        ActivityController<LanguageActivity> screen = Robolectric.buildActivity(LanguageActivity.class).setup();
        lastAdNow(screen);
        Thread.sleep(1100);
        // Trace with 2 screens between images: after the image ad, views one and two show nothing
        // and the third shows the next image.
        assertEquals(0, views(screen, 2));
        assertEquals(1, views(screen, 1));
        assertEquals(App.imagePlacementId, (int) shown.get(shown.size() - 1));
    }

    /** No image ad within its timeout or while the player plays; the video ad's end opens the exercise's video. */
    @Test
    public void adTimeoutsPlayerAndVideoEnd() throws Exception {
        ActivityController<LanguageActivity> screen = Robolectric.buildActivity(LanguageActivity.class).setup();
        lastAdNow(screen);
        // A one-hour image timeout blocks the ad even after four views, twice the configured
        // screen count.
        remote(3600, 2);
        assertEquals(0, views(screen, 4));

        remote(0, 2);
        Thread.sleep(1100);
        PlayerState state = PlayerManager.getInstance().playerState;
        // The old state is restored in finally, even if the assertion fails, so a forced PLAYING
        // state cannot leak into later views or tests.
        PlayerManager.getInstance().playerState = PlayerState.PLAYING;
        try {
            assertEquals(0, views(screen, 2));
        } finally {
            PlayerManager.getInstance().playerState = state;
        }
        // The first view after the state is restored shows an ad, so the playing state alone held
        // it back.
        assertEquals(1, views(screen, 1));

        Realm realm = Realm.getDefaultInstance();
        Exercise exercise = realm.where(Exercise.class).equalTo("id", "6").findFirst();
        String link = exercise.getYouTubeUrl().getEn();
        // The link is swapped for a known URL so the started intent can be compared exactly; the
        // finally block restores it and closes the realm.
        exercise.getYouTubeUrl().setEn("https://www.youtube.com/watch?v=exercise6");
        try {
            Activity details = Robolectric.buildActivity(ExerciseDetailsActivity.class,
                    new Intent().putExtra(ExerciseDetailsActivity.EXERCISE_ID, "6")).setup().get();
            // Cleared so only the ad from the button click is counted.
            shown.clear();
            details.findViewById(R.id.video_button).performClick();
            // peekNextStartedActivity leaves the intent queued; getNextStartedActivity below takes
            // it out.
            Host.settleUntil(() -> shadowOf(details).peekNextStartedActivity() != null);
            assertEquals(Collections.singletonList(App.videoPlacementId), shown);
            assertEquals("https://www.youtube.com/watch?v=exercise6", shadowOf(details).getNextStartedActivity().getDataString());

            // While the player plays no video ad shows: the video opens at once.
            PlayerManager.getInstance().playerState = PlayerState.PLAYING;
            details.findViewById(R.id.video_button).performClick();
            Host.settleUntil(() -> shadowOf(details).peekNextStartedActivity() != null);
            // shown still holds only the earlier video placement, so no second ad appeared.
            assertEquals(Collections.singletonList(App.videoPlacementId), shown);
            assertEquals("https://www.youtube.com/watch?v=exercise6", shadowOf(details).getNextStartedActivity().getDataString());
        } finally {
            PlayerManager.getInstance().playerState = state;
            exercise.getYouTubeUrl().setEn(link);
            realm.close();
        }
    }
}

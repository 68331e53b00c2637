/*
 * One test runs two launches of the app. The first must land on the tutorial, and after SKIP and a
 * granted storage permission the tutorial must open the main screen. The second launch must go
 * straight to the main screen, which must hold seven workout cells. launch, follow and show do the
 * host's work between screens: launch resolves the launcher activity and gives the splash video a
 * surface, follow builds the activity that was last started, and show runs the looper and saves a
 * screenshot.
 */
package net.p4p.sevenmin;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import net.p4p.sevenmin.viewcontrollers.MainActivity;
import net.p4p.sevenmin.viewcontrollers.TutorialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does (App, then the manifest's launcher activity), does the host's part
 * (the splash video's surface, the permission dialog's answer) and follows each screen the app
 * opens, writing a PNG of it to target/screens. Run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * Numbers the screenshots in order; it is incremented before use, so the first file starts
     * with 1.
     */
    private int shot;

    @Test
    public void firstRunShowsTheTutorialThenLaterRunsTheWorkoutList() throws Exception {
        // Frames only as the clock advances: the player's timer asks for frames for ever.
        ShadowChoreographer.setPaused(true);
        Activity tutorial = launch();
        assertEquals(TutorialActivity.class, tutorial.getClass());

        // The user taps SKIP and allows the storage permission in the system's dialog.
        tutorial.findViewById(R.id.quit_text).performClick();
        // The test checks which permission was asked for before answering, so a change of
        // permission fails here.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(tutorial).getLastRequestedPermission().requestedPermissions[0]);
        // No dialog appears under Robolectric. The test grants the permission and calls the
        // callback itself with request code 1, which has to match the code the tutorial requests
        // with.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tutorial.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(MainActivity.class, follow(tutorial).getClass());

        // The second launch runs in the same app environment, so state written during the first
        // run carries over and the splash must now lead to the main screen.
        Activity main = launch();
        assertEquals(MainActivity.class, main.getClass());
        ViewGroup workouts = (ViewGroup) main.findViewById(R.id.workout_container);
        // Counts only the children that contain a workout_image view, so other rows in the
        // container are not counted.
        int cells = 0;
        for (int i = 0; i < workouts.getChildCount(); i++) {
            cells += workouts.getChildAt(i).findViewById(R.id.workout_image) != null ? 1 : 0;
        }
        // Seven, the same number of workouts that ContentImportTest expects from the bundled
        // content.
        assertEquals(7, cells);
    }

    /** Launches the launcher activity and lets the splash video play to its end. */
    private Activity launch() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity splash = show(Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get());
        TextureView video = find(splash.getWindow().getDecorView(), TextureView.class);
        // Robolectric gives the TextureView no real surface, so the test calls the app's listener
        // with a dummy 320 by 480 texture, as the system would.
        video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 480);
        // Two seconds of looper time; by then the splash must have finished itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(splash.isFinishing());
        return follow(splash);
    }

    /** Starts the activity that the given one started, as Android would. */
    private Activity follow(Activity from) throws Exception {
        // getNextStartedActivity takes the intent off the shadow's queue; if the activity started
        // nothing it returns null and the next line throws.
        Intent next = shadowOf(from).getNextStartedActivity();
        return show(Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get());
    }

    private Activity show(Activity activity) throws Exception {
        // Twenty rounds of 50 ms make one second of looper time. The short real sleeps between
        // rounds let work on other threads post back to the main thread.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        View root = activity.getWindow().getDecorView();
        // The decor view must already have been laid out; a width or height of 0 makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // The name is the shot number plus the activity's class name; for example, the tutorial on
        // the first launch is saved as 2-TutorialActivity.png, after the splash at 1.
        try (FileOutputStream out = new FileOutputStream(new File(dir, (++shot) + "-" + activity.getClass().getSimpleName() + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return activity;
    }

    /**
     * Depth-first search that returns the first view of the given type in child order, or null
     * when there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

package net.p4p.sevenmin.progress;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import net.p4p.sevenmin.R;
import net.p4p.sevenmin.model.managers.UserDataStorage;
import net.p4p.sevenmin.model.managers.UserSettingsManager;
import net.p4p.sevenmin.model.managers.WorkoutCustomizationManager;
import net.p4p.sevenmin.model.userdata.UserSettings;
import net.p4p.sevenmin.viewcontrollers.activitylog.ActivityLogManager;

import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;

import static org.robolectric.Shadows.shadowOf;

/** The host's part for the progress tests: clean user data, finished runs as the player records them, drawer taps. */
final class Record {

    /** No workouts, no weights, metric units; frames run only as the clock moves (the player's timer never stops). */
    static void clear() {
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        new File(UserDataStorage.FOLDER_PATH, "activity_logs").mkdirs();
        ActivityLogManager.getInstance().deleteDB();
        File[] weights = new File(UserDataStorage.FOLDER_PATH, "weights").listFiles();
        for (int i = 0; weights != null && i < weights.length; i++) weights[i].delete();
        unit(UserSettings.METRIC);
    }

    static void unit(String unitOfMeasure) {
        UserSettings settings = UserSettingsManager.getSettingsForDefaultUser();
        settings.setUnitOfMeasure(unitOfMeasure);
        UserSettingsManager.setSettingsForDefaultUser(settings);
    }

    /** Local time: today + days, at hour:00. */
    static Date at(int days, int hour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    static Date at(int year, int month, int day, int hour) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day, hour, 0);
        return c.getTime();
    }

    /** A run of the workout started at the given time, as the player logs it: every exercise done, or the last cycle quit after its first exercise. */
    static void run(String workoutId, Date at, int cycles, boolean quit) {
        ActivityLogManager log = ActivityLogManager.getInstance();
        log.playerDidStart();
        log.getCurrentActivityLog().setCreationDate(at);
        String[] ids = WorkoutCustomizationManager.getInstance().readFirst(workoutId).getExerciseIds();
        for (int c = 1; c <= cycles; c++) {
            for (int i = 0; i < ids.length; i++) {
                log.playerDidCompleteExercise(ids[i], 30, 10, quit && c == cycles && i > 0);
            }
            log.playerDidFinishCycle();
        }
        log.playerDidFinishWithWorkout(workoutId, cycles * ids.length * 40, log.getKcalForCurrentActivityLog());
    }

    static void run(String workoutId, Date at) {
        run(workoutId, at, 1, false);
    }

    /** Runs posted work, giving the billing service's threads time to answer. */
    static void idle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the drawer, taps the row with the given title and lets the drawer close. */
    static void menu(Activity main, int title) {
        idle();
        DrawerLayout drawerLayout = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        View drawer = main.findViewById(R.id.drawer);
        drawerLayout.openDrawer(drawer, false);
        ViewGroup rows = (ViewGroup) main.findViewById(R.id.menu_container);
        String text = main.getString(title).toUpperCase();
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView row = (TextView) rows.getChildAt(i).findViewById(R.id.row_text);
            if (row != null && text.equals(row.getText().toString())) rows.getChildAt(i).performClick();
        }
        for (int i = 0; i < 40 && drawerLayout.isDrawerVisible(drawer); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawerLayout.computeScroll();
        }
        idle();
    }

    /** The user turns the wheel to the value; the widget reports the change. */
    static void pick(NumberPicker picker, int value) {
        int old = picker.getValue();
        picker.setValue(value);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
    }
}

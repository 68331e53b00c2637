/*
 * Robolectric tests drive the app's screens and check the rules behind them: how the tutorial
 * exits and asks for storage, how alert editors store options and schedule alarms, how the
 * settings rows sum up the alarms, which language comes from the system locale, what happens with
 * a broken settings file, and how height and weight convert between units. A shared ShellJobsTest
 * instance resets the install around every test, and its static helpers read stored settings,
 * scheduled alarms and on-screen text. Several tests write settings directly through the alarm
 * helper and setSettingsForDefaultUser before building a screen, so the stored state is in place
 * when the screen reads it.
 */
package net.p4p.sevenmin.shell;

import android.Manifest;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.pm.PackageManager;
import android.widget.CheckBox;
import android.widget.NumberPicker;

import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;

import net.p4p.sevenmin.R;
import net.p4p.sevenmin.languages.Language;
import net.p4p.sevenmin.languages.LanguageManager;
import net.p4p.sevenmin.model.managers.UserDataStorage;
import net.p4p.sevenmin.model.managers.UserSettingsManager;
import net.p4p.sevenmin.model.managers.WeightManager;
import net.p4p.sevenmin.model.userdata.NotificationAlarm;
import net.p4p.sevenmin.model.userdata.UserSettings;
import net.p4p.sevenmin.model.userdata.Weight;
import net.p4p.sevenmin.viewcontrollers.MainActivity;
import net.p4p.sevenmin.viewcontrollers.TutorialActivity;
import net.p4p.sevenmin.viewcontrollers.settings.AlertActivity;
import net.p4p.sevenmin.viewcontrollers.settings.LazyAlertActivity;
import net.p4p.sevenmin.viewcontrollers.settings.NotificationSettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import static net.p4p.sevenmin.shell.ShellJobsTest.alarms;
import static net.p4p.sevenmin.shell.ShellJobsTest.alertEditor;
import static net.p4p.sevenmin.shell.ShellJobsTest.app;
import static net.p4p.sevenmin.shell.ShellJobsTest.drawerTap;
import static net.p4p.sevenmin.shell.ShellJobsTest.find;
import static net.p4p.sevenmin.shell.ShellJobsTest.main;
import static net.p4p.sevenmin.shell.ShellJobsTest.option;
import static net.p4p.sevenmin.shell.ShellJobsTest.pickTime;
import static net.p4p.sevenmin.shell.ShellJobsTest.settings;
import static net.p4p.sevenmin.shell.ShellJobsTest.settle;
import static net.p4p.sevenmin.shell.ShellJobsTest.started;
import static net.p4p.sevenmin.shell.ShellJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules and branches the shell jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ShellRulesTest {

    /**
     * Used here only for newInstall; the other helpers come in through the static imports.
     */
    private final ShellJobsTest install = new ShellJobsTest();

    @Before
    public void newInstall() {
        install.newInstall();
    }

    @After
    public void backToEnglish() {
        // The same reset runs after each test as before it, so nothing a test stored is left for
        // the next one.
        install.newInstall();
    }

    @Test
    public void tutorialQuitTextOnFirstRunAndLater() {
        // Granted earlier: the quit text goes on at once (the mend).
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        tutorial.findViewById(R.id.quit_text).performClick();
        // On an install where storage was already granted, quitting opens MainActivity and stores
        // that the tutorial was shown.
        assertEquals(MainActivity.class.getName(), started(tutorial).getComponent().getClassName());
        assertTrue(settings().isTutorialShown());

        // Returning user: it only closes.
        tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        // With the tutorial already marked shown, quitting only finishes the screen and starts
        // nothing.
        tutorial.findViewById(R.id.quit_text).performClick();
        assertTrue(tutorial.isFinishing());
        assertNull(started(tutorial));

        // First run, asked and denied: the main screen opens but the tutorial comes again.
        install.newInstall();
        // Denying storage on a fresh install makes the quit button go through the permission
        // request.
        shadowOf(app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        tutorial.findViewById(R.id.quit_text).performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(tutorial).getLastRequestedPermission().requestedPermissions[0]);
        started(tutorial);
        // A denial, passed with request code 1, still opens the main screen, but the shown flag
        // stays false, so the tutorial appears again on a later start.
        tutorial.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(MainActivity.class.getName(), started(tutorial).getComponent().getClassName());
        assertFalse(settings().isTutorialShown());
    }

    @Test
    public void alertEditorKeepsOneSetOfOptionsAndOneAfterDays() {
        // Extra activityType 2 opens the editor whose choice is stored under the MOTIVATION alarm,
        // as the assertion on its indexes shows.
        ActivityController<NotificationSettingsActivity> controller = Robolectric.buildActivity(NotificationSettingsActivity.class,
                new android.content.Intent(app(), NotificationSettingsActivity.class).putExtra("activityType", 2)).setup();
        NotificationSettingsActivity editor = controller.get();
        // A pause and resume cycle must not add rows a second time; the container still holds
        // exactly three options.
        controller.pause().resume();
        assertEquals(3, ((android.view.ViewGroup) editor.findViewById(R.id.container)).getChildCount());
        assertTrue(((CheckBox) option(editor, "after 3 days")).isChecked());

        // The options act as a single choice: ticking "after 5 days" unticks "after 3 days" and
        // stores only index 2.
        option(editor, "after 5 days").performClick();
        assertFalse(((CheckBox) option(editor, "after 3 days")).isChecked());
        assertEquals(Collections.singleton(2), settings().getAlarm("16058", NotificationSettingsActivity.TYPE.MOTIVATION).getIndexes());
        // Changing an option only saves the choice; no alarm is scheduled while the editor is
        // open.
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void alertTimeReadsTwelveAtNoonAndMidnightAndOpensThere() {
        NotificationSettingsActivity editor = alertEditor(R.id.workout_alert_layout);
        for (int hour : new int[]{12, 0}) {
            pickTime(editor, hour, 15);
            // In 12-hour display, both hour 12 and hour 0 show as 12, with PM for noon and AM for
            // midnight.
            assertEquals(hour == 12 ? "12:15 PM" : "12:15 AM", text(editor, R.id.time_value_text));
            editor.findViewById(R.id.time_button).performClick();
            // The dialog fragment is added only once pending transactions run, so the lookup by
            // tag comes after this.
            editor.getFragmentManager().executePendingTransactions();
            DialogFragment picker = (DialogFragment) editor.getFragmentManager().findFragmentByTag("timePickerDialog");
            // The picker opens at the stored 24-hour value, so midnight opens at 0 and not at 12.
            assertEquals(hour, find(picker.getView(), RadialPickerLayout.class).getHours());
            picker.dismiss();
            // Flushing the dismiss lets the next loop pass find its own newly opened dialog.
            editor.getFragmentManager().executePendingTransactions();
        }
    }

    /** The next time of the given weekday at h:m strictly after now. */
    static Calendar next(int weekday, int hour, int minute) {
        // Seconds and milliseconds stay those of now; callers compare results in whole minutes
        // only.
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, minute);
        // Steps one day at a time until the weekday matches and the time is strictly after now.
        // For example, at Monday 10:00, asking for Monday 9:00 skips today and returns the
        // following Monday, while Monday 11:00 returns today.
        while (at.get(Calendar.DAY_OF_WEEK) != weekday || !at.after(Calendar.getInstance())) {
            at.add(Calendar.DATE, 1);
        }
        return at;
    }

    @Test
    public void weeklyAlarmsFallOnTheirDaysAtTheTime() {
        NotificationSettingsActivity editor = alertEditor(R.id.workout_alert_layout);
        // Turns notifications on; the second click at the end turns them off again.
        editor.findViewById(R.id.notifications_switch).performClick();
        // One hour before and two hours after now: today's slot is past, then still ahead.
        for (int shift : new int[]{-1, 2}) {
            Calendar time = Calendar.getInstance();
            time.add(Calendar.HOUR_OF_DAY, shift);
            pickTime(editor, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
            for (int day = 0; day < 7; day++) {
                CheckBox box = (CheckBox) ((android.view.ViewGroup) editor.findViewById(R.id.container)).getChildAt(day).findViewById(R.id.option_checkbox);
                // Clicking only unticked boxes keeps the second pass from unticking the days the
                // first pass ticked.
                if (!box.isChecked()) {
                    box.performClick();
                }
            }
            // One alarm per ticked weekday, seven in all.
            assertEquals(7, alarms().size());
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms()) {
                // The request code of each alarm's PendingIntent is read as a Calendar DAY_OF_WEEK
                // value, which next expects.
                int day = shadowOf(alarm.operation).getRequestCode();
                Calendar expected = next(day, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
                // Dividing by 60000 compares whole minutes, since the expected time keeps the
                // current seconds.
                assertEquals("day " + day + " shift " + shift, expected.getTimeInMillis() / 60000, alarm.getTriggerAtMs() / 60000);
            }
        }
        // Unticking Sunday cancels that day's alarm only.
        option(editor, "Sunday").performClick();
        assertEquals(6, alarms().size());
        editor.findViewById(R.id.notifications_switch).performClick();
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void motivationAlarmFollowsTheChosenDaysAndTime() {
        NotificationSettingsActivity editor = alertEditor(R.id.motivation_alert_layout);
        option(editor, "after 1 day").performClick();
        pickTime(editor, 8, 15);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        // Leaving the main screen schedules the motivation alarm; building it alone is not the
        // point checked.
        main.pause().stop().destroy();
        assertEquals(1, alarms().size());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarms().get(0).getTriggerAtMs());
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // "after 1 day" places the trigger on tomorrow's day of the year.
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
        // 8:15 as minutes of the day: 8 * 60 + 15 = 495.
        assertEquals(8 * 60 + 15, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));

        // Opening the app again takes it back; turned off, leaving sets none.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Opening the main screen again cancels the pending motivation alarm.
        assertTrue(alarms().isEmpty());
        // With the editor switched off, leaving the main screen schedules nothing.
        editor.findViewById(R.id.notifications_switch).performClick();
        main.pause().stop().destroy();
        assertTrue(alarms().isEmpty());

        // All three slots stored: each keeps its own alarm.
        UserSettings settings = settings();
        // Indexes 0, 1 and 2 at 8:00 each get their own alarm, three in all, when the main screen
        // is left.
        alarm(settings, NotificationSettingsActivity.TYPE.MOTIVATION, 8 * 60, 0, 1, 2);
        UserSettingsManager.setSettingsForDefaultUser(settings);
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        assertEquals(3, alarms().size());
    }

    @Test
    public void firstRunTakesNorwegianFromTheSystem() {
        Locale system = Locale.getDefault();
        // A system locale of nb_NO makes LanguageManager select Norwegian.
        Locale.setDefault(new Locale("nb", "NO"));
        try {
            assertEquals(Language.Norwegian, new LanguageManager().getSelectedLanguage().getId());
        } finally {
            // The default locale is process-wide, so it is restored even if the assertion fails.
            Locale.setDefault(system);
        }
    }

    @Test
    public void unreadableSettingsGiveTheDefaults() throws Exception {
        // The settings file is written where the current user's settings are read from.
        File file = new File(UserDataStorage.FOLDER_PATH + "/settings", UserDataStorage.getCurrentUserId() + ".json");
        file.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(file)) {
            // Truncated JSON makes the file unreadable.
            out.write("{\"name\": ");
        }
        // The main screen still opens on the workouts title, and the tutorial flag reads false, as
        // in fresh settings.
        assertEquals("WORKOUTS", main().getTitle().toString());
        assertFalse(settings().isTutorialShown());
    }

    @Test
    public void storageAskedOncePerScreenWhenRefusedForGood() {
        shadowOf(app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        // Checks the settings screen, the screen drawerTap opens for null, and the weight tracker
        // in turn.
        for (String screen : new String[]{"SETTINGS", null, "WEIGHT TRACKER"}) {
            drawerTap(controller.get(), screen);
            // Records the last request so the check below can tell whether resuming asked again.
            Object asked = shadowOf(controller.get()).getLastRequestedPermission();
            // The refusal comes at once and resumes the screen.
            controller.pause().resume();
            // The same request object must remain, so resuming does not ask a second time; the
            // screen name is the failure message.
            assertSame(screen, asked, shadowOf(controller.get()).getLastRequestedPermission());
        }
    }

    @Test
    public void alertScreensShowThePickedTime() {
        AlertActivity alert = Robolectric.buildActivity(AlertActivity.class).setup().get();
        // onTimeSet is called directly with a null view; the label shows hour and minute without
        // padding, so 9 and 5 read "9:5".
        alert.onTimeSet(null, 9, 5);
        assertEquals("9:5", text(alert, R.id.time));
        LazyAlertActivity lazy = Robolectric.buildActivity(LazyAlertActivity.class).setup().get();
        lazy.onTimeSet(null, 7, 3);
        assertEquals("7:3", text(lazy, R.id.time));
    }

    /**
     * Builds an active alarm of the given type, with time as minutes after midnight and days as an
     * index set. It only changes the passed settings; callers save them with
     * setSettingsForDefaultUser afterwards.
     */
    static void alarm(UserSettings settings, NotificationSettingsActivity.TYPE type, int time, Integer... days) {
        NotificationAlarm alarm = new NotificationAlarm(type);
        alarm.setActive(true);
        alarm.setTime(time);
        alarm.setIndexes(new HashSet<>(Arrays.asList(days)));
        settings.setAlarm("16058", alarm);
    }

    @Test
    public void settingsRowsSumUpTheAlarms() {
        UserSettings settings = settings();
        alarm(settings, NotificationSettingsActivity.TYPE.WORKOUT, 7 * 60 + 5, 1, 2, 3, 4, 5);
        alarm(settings, NotificationSettingsActivity.TYPE.WEIGHT, 20 * 60 + 30, 0, 2);
        alarm(settings, NotificationSettingsActivity.TYPE.MOTIVATION, 19 * 60, 2);
        UserSettingsManager.setSettingsForDefaultUser(settings);
        MainActivity main = main();
        drawerTap(main, "SETTINGS");
        // Days 1 to 5 are summed up as "Working days", and minutes are padded to two digits, as in
        // 7:05.
        assertEquals("7:05 Working days", text(main, R.id.workout_alert_text));
        // Index 0 reads as Sunday and index 2 as Tuesday, so day indexes count from Sunday.
        assertEquals("20:30 Sunday, Tuesday", text(main, R.id.weight_alert_text));
        // For motivation, index 2 reads "after 5 days", the same mapping the option editor stores.
        assertEquals("19:00 after 5 days", text(main, R.id.motivation_alert_text));

        settings = settings();
        alarm(settings, NotificationSettingsActivity.TYPE.WORKOUT, 6 * 60, 0, 6, 3);
        alarm(settings, NotificationSettingsActivity.TYPE.WEIGHT, 6 * 60, 6, 4);
        settings.getAlarm("16058", NotificationSettingsActivity.TYPE.MOTIVATION).setActive(false);
        UserSettingsManager.setSettingsForDefaultUser(settings);
        // Opening settings again rebuilds the rows from the newly stored alarms.
        drawerTap(main, "SETTINGS");
        // Indexes 0 and 6 together read "Weekends", and the other days are listed before it, here
        // Wednesday from index 3.
        assertEquals("6:00 Wednesday, Weekends", text(main, R.id.workout_alert_text));
        // Indexes given as 6 and 4 are listed in day order, Thursday before Saturday.
        assertEquals("6:00 Thursday, Saturday", text(main, R.id.weight_alert_text));
        // An inactive alarm hides its row instead of showing text.
        assertEquals(android.view.View.GONE, main.findViewById(R.id.motivation_alert_text).getVisibility());
    }

    static void enterHeight(MainActivity main, int whole, int tenth) {
        // Opens the height dialog and sets the whole and tenth wheels before confirming with OK.
        main.findViewById(R.id.height_select).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.left_picker)).setValue(whole);
        ((NumberPicker) dialog.findViewById(R.id.right_picker)).setValue(tenth);
        dialog.findViewById(R.id.ok_button).performClick();
    }

    /** The rows and the height wheels convert units and round to the nearest tenth. */
    @Test
    public void heightAndWeightRowsConvertUnits() {
        WeightManager.getInstance().create(new Weight(new Date(), 70.1));
        MainActivity main = main();
        drawerTap(main, null);
        assertEquals("70.1 kg", text(main, R.id.selected_weight));
        enterHeight(main, 172, 5);
        // 172 and 5 on the wheels store 172.5, in centimetres, while the unit is metric.
        assertEquals(172.5, settings().getHeight(), 1e-9);
        drawerTap(main, "SETTINGS");
        // Leaving and coming back refreshes the rows with the new height.
        drawerTap(main, null);
        assertEquals("172.5 cm", text(main, R.id.selected_height));

        UserSettings settings = settings();
        settings.setUnitOfMeasure(UserSettings.IMPERIAL);
        UserSettingsManager.setSettingsForDefaultUser(settings);
        drawerTap(main, "SETTINGS");
        drawerTap(main, null);
        assertEquals("154.2 lb", text(main, R.id.selected_weight));
        // 172.5 cm / 30.48 = 5.66 ft, which rounds to the nearest tenth, 5.7.
        assertEquals("5.7 ft", text(main, R.id.selected_height));
        main.findViewById(R.id.height_select).performClick();
        assertEquals(5, ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.left_picker)).getValue());
        // The imperial wheels open at the rounded value: 5 whole feet and 7 tenths.
        assertEquals(7, ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.right_picker)).getValue());
        ShadowDialog.getLatestDialog().dismiss();
        enterHeight(main, 6, 1);
        // The imperial wheels read decimal feet, not feet and inches, so 6 and 1 store 6.1 * 30.48
        // cm.
        assertEquals(6.1 * 30.48, settings().getHeight(), 1e-9);
        drawerTap(main, "SETTINGS");
        drawerTap(main, null);
        assertEquals("6.1 ft", text(main, R.id.selected_height));
    }
}

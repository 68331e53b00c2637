/*
 * Robolectric tests that walk through the app's main user jobs: launch and tutorial, the main
 * drawer, about, reminders and the alert editor, profile, settings, language, and the no-internet
 * screen. Before and after each test, newInstall deletes the stored settings and weights files,
 * resets the language and grants storage permission, so no test sees another's state. Helpers
 * drive the interface the way a person would: drawerTap opens the drawer with the toolbar button
 * and taps a row by its text, frames and settle move the clock and run the main looper, and shown
 * finds visible views. Results are read back from UserSettingsManager and from Robolectric shadows
 * of started intents, alarms, notifications and dialogs.
 */
package net.p4p.sevenmin.shell;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.FacebookActivity;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import net.p4p.sevenmin.AboutActivity;
import net.p4p.sevenmin.R;
import net.p4p.sevenmin.languages.Language;
import net.p4p.sevenmin.languages.LanguageActivity;
import net.p4p.sevenmin.languages.LanguageManager;
import net.p4p.sevenmin.languages.LanguagePickerDialogFragment;
import net.p4p.sevenmin.model.managers.UserDataStorage;
import net.p4p.sevenmin.model.managers.UserSettingsManager;
import net.p4p.sevenmin.model.userdata.NotificationAlarm;
import net.p4p.sevenmin.model.userdata.UserSettings;
import net.p4p.sevenmin.p4pmodel.TextMultiLang;
import net.p4p.sevenmin.p4pmodel.Workout;
import net.p4p.sevenmin.utils.NoInternetActivity;
import net.p4p.sevenmin.viewcontrollers.MainActivity;
import net.p4p.sevenmin.viewcontrollers.SplashActivity;
import net.p4p.sevenmin.viewcontrollers.TutorialActivity;
import net.p4p.sevenmin.viewcontrollers.proscreens.ProPagerActivity;
import net.p4p.sevenmin.viewcontrollers.settings.NotificationService;
import net.p4p.sevenmin.viewcontrollers.settings.NotificationSettingsActivity;
import net.p4p.sevenmin.viewcontrollers.settings.ProfileFragment;
import net.p4p.sevenmin.viewcontrollers.settings.SettingsFragment;
import net.p4p.sevenmin.viewcontrollers.weighttracker.WeightPickerDialogActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.solovyev.android.checkout.Billing;
import org.solovyev.android.checkout.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs S1 to S10, run as their users run them. */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Fresh user data and English, as on a new install where the storage permission was granted. */
    @Before
    public void newInstall() {
        // Only the files inside these two folders are deleted; the folders stay. listFiles returns
        // null for a missing folder, and the loop condition guards against that.
        for (String folder : new String[]{"settings", "weights"}) {
            File[] files = new File(UserDataStorage.FOLDER_PATH, folder).listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                files[i].delete();
            }
        }
        // Selects the first supported language again, so a test that switched language does not
        // affect the next one.
        LanguageManager.getInstance().setSelectedLanguage(LanguageManager.getInstance().getSupportedLanguages().get(0));
        // Granting the permission lets the app write its user data files as on a device where the
        // user allowed it.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Frames come only as the clock moves: the player's forever-running timer (started by the
        // ad policy) would otherwise keep idle() busy.
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void backToEnglish() {
        // Running the same reset after each test leaves files and language as a new install for
        // whichever test runs next.
        newInstall();
    }

    /** Runs posted work, letting background threads (billing, Glide) deliver. */
    static void settle() {
        // 20 rounds of 50 ms give about one second of looper time plus about 200 ms of real time
        // for other threads.
        settle(20);
    }

    static void settle(int rounds) {
        // idleFor moves the looper clock and runs the tasks that fall due; the real sleep gives
        // background threads time to post their results back.
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interruption becomes an unchecked exception, so callers need not declare it.
                throw new IllegalStateException(e);
            }
        }
    }

    /** The host's frames: advances the clock, runs due work and draws the window (drawer slides). */
    static void frames(Activity activity, int count) {
        View root = activity.getWindow().getDecorView();
        // Width and height are at least 1 because a root that is not laid out measures 0, and a
        // bitmap cannot have a zero size.
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < count; i++) {
            SystemClock.sleep(50);
            // At most 50 tasks run per frame, so work that keeps reposting itself cannot hold the
            // loop forever.
            for (int k = 0; k < 50 && !shadowOf(Looper.getMainLooper()).isIdle(); k++) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            // Drawing the window each frame is what lets animations that advance while drawing,
            // such as the drawer's slide, move forward.
            root.draw(canvas);
        }
    }

    static MainActivity main() {
        // setup takes the activity through create, start, resume and visible; settle then lets
        // startup work from other threads arrive.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return main;
    }

    /**
     * Finds the drawer row whose row_text equals the title. Children without a row_text are
     * skipped, and an unknown title fails the test with its name.
     */
    static View row(Activity main, String title) {
        ViewGroup menu = main.findViewById(R.id.menu_container);
        for (int i = 0; i < menu.getChildCount(); i++) {
            TextView text = menu.getChildAt(i).findViewById(R.id.row_text);
            if (text != null && text.getText().toString().equals(title)) {
                return menu.getChildAt(i);
            }
        }
        throw new AssertionError("no drawer row " + title);
    }

    /** Opens the drawer with the toolbar's menu button and taps the row; the drawer slides shut. */
    static void drawerTap(Activity main, String title) {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // The drawer is opened only when it is closed, so consecutive taps also work while it
        // stays open.
        if (!drawer.isDrawerOpen(GravityCompat.START)) {
            Toolbar bar = main.findViewById(R.id.tool_bar);
            // Every ImageButton in the toolbar is clicked, which includes the navigation button
            // that opens the drawer.
            for (int i = 0; i < bar.getChildCount(); i++) {
                if (bar.getChildAt(i) instanceof ImageButton) {
                    bar.getChildAt(i).performClick();
                }
            }
            // 15 frames of 50 ms give the slide about 750 ms of clock time before the open state
            // is checked.
            frames(main, 15);
            assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        }
        // A null title taps the first row, which s3 maps to the profile screen.
        View row = title == null ? ((ViewGroup) main.findViewById(R.id.menu_container)).getChildAt(0) : row(main, title);
        row.performClick();
        frames(main, 15);
        settle(5);
    }

    /**
     * getNextStartedActivity removes the intent it returns and gives null when none is queued, so
     * each start can be read once.
     */
    static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * type.cast of a null result is null, so find returns null when no shown view has that type.
     */
    static <T extends View> T find(View view, Class<T> type) {
        return type.cast(shown(view, type::isInstance));
    }

    static View shown(View root, int id) {
        return shown(root, v -> v.getId() == id);
    }

    /** The first shown view, depth first, that the test accepts. */
    static View shown(View root, java.util.function.Predicate<View> test) {
        // A match must also be shown, meaning it and its ancestors are visible, so hidden copies
        // with the same id, such as views on other pager pages, are passed over. The search is
        // depth first, taking children in index order.
        if (test.test(root) && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = shown(((ViewGroup) root).getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The settings are read again from the manager on each call, so assertions see what the app
     * last stored.
     */
    static UserSettings settings() {
        return UserSettingsManager.getSettingsForDefaultUser();
    }

    /** Plays the splash video to its end: the host hands the TextureView its surface. */
    static Intent splashEnd() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TextureView video = splash.findViewById(R.id.texture_video);
        // The listener is called by hand with a new SurfaceTexture and a 320 x 480 size, and 1.5 s
        // of looper time lets the splash reach its end and start the next screen.
        video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 480);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(splash.isFinishing());
        return started(splash);
    }

    @Test
    public void s1Launch() {
        // On a new install the tutorial flag is unset, so the splash leads to the tutorial. Once
        // the flag is stored as true, the same splash leads to MainActivity.
        assertEquals(TutorialActivity.class.getName(), splashEnd().getComponent().getClassName());
        UserSettings settings = settings();
        settings.setTutorialShown(true);
        UserSettingsManager.setSettingsForDefaultUser(settings);
        assertEquals(MainActivity.class.getName(), splashEnd().getComponent().getClassName());
    }

    static int dot(Activity tutorial, int n) {
        // The dot id is looked up by name, so dot(tutorial, 5) resolves dot_5; the shadow reports
        // which drawable resource the image was created from.
        ImageView dot = tutorial.findViewById(app().getResources().getIdentifier("dot_" + n, "id", app().getPackageName()));
        return shadowOf(dot.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void s2QuickTutorial() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        settle();
        ViewPager pager = tutorial.findViewById(R.id.pager);
        // Five pages: on the first, dot 1 is light blue and dot 5 white, and the button reads
        // SKIP.
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(R.drawable.tutorial_light_blue_circle, dot(tutorial, 1));
        assertEquals(R.drawable.tutorial_white_circle, dot(tutorial, 5));
        assertEquals("SKIP", text(tutorial, R.id.quit_text));
        assertEquals("CHOOSE A WORKOUT", ((TextView) shown(pager, R.id.title_text)).getText().toString());

        // Jumping to the last page moves the highlight to dot 5 and turns the button into DONE
        // once the frames have run.
        pager.setCurrentItem(4);
        frames(tutorial, 15);
        assertEquals("DONE", text(tutorial, R.id.quit_text));
        assertEquals(R.drawable.tutorial_white_circle, dot(tutorial, 1));
        assertEquals(R.drawable.tutorial_light_blue_circle, dot(tutorial, 5));
        // shown finds the visible page's button, since other pages may hold views with the same
        // id.
        shown(pager, R.id.get_started_text).performClick();
        assertEquals(MainActivity.class.getName(), started(tutorial).getComponent().getClassName());
        assertTrue(tutorial.isFinishing());
        assertTrue(settings().isTutorialShown());
    }

    @Test
    public void s3MainScreenAndDrawer() {
        MainActivity main = main();
        assertEquals("WORKOUTS", main.getTitle().toString());
        // Each entry holds the row to tap (null for the first row), the expected title, and the
        // class of the fragment in the container. The list ends on the workout and tips rows.
        String[][] screens = {
                {"EXERCISES", "EXERCISES", "ExercisesFragment"},
                {"ACHIEVEMENTS", "ACHIEVEMENTS", "AchievementsWorkoutsListFragment"},
                {"WEIGHT TRACKER", "WEIGHT TRACKER", "WeightTrackerFragment"},
                {"DAILY MOTIVATION", "DAILY MOTIVATION", "MotivationListFragment"},
                {"SETTINGS", "SETTINGS", "SettingsFragment"},
                {null, "YOUR PROFILE", "ProfileFragment"},
                {"WORKOUT", "WORKOUTS", "WorkoutListFragment"},
                {"7 TIPS", "7 TIPS", "TipCategoriesFragment"}};
        for (String[] screen : screens) {
            drawerTap(main, screen[0]);
            assertEquals(screen[1], main.getTitle().toString());
            assertEquals(screen[2], main.getSupportFragmentManager().findFragmentById(R.id.container).getClass().getSimpleName());
        }

        // Unpaid: the gated rows show the lock and open the pro pager at their page.
        assertEquals(View.VISIBLE, row(main, "ACTIVITY LOG").findViewById(R.id.pro_image).getVisibility());
        assertEquals(View.VISIBLE, row(main, "TRAINER").findViewById(R.id.pro_image).getVisibility());
        // The second value of each pair is the page the pro pager must open at, read from the
        // currentPage extra.
        String[][] gated = {{"ACTIVITY LOG", "0"}, {"TRAINER", "3"}};
        for (String[] gate : gated) {
            drawerTap(main, gate[0]);
            Intent pro = started(main);
            assertEquals(ProPagerActivity.class.getName(), pro.getComponent().getClassName());
            assertEquals(Integer.parseInt(gate[1]), pro.getIntExtra("currentPage", -1));
        }

        drawerTap(main, "ABOUT");
        assertEquals(AboutActivity.class.getName(), started(main).getComponent().getClassName());
        // Opening and closing the drawer again runs no earlier choice.
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // The About start was consumed above, so a null here proves that opening and closing the
        // drawer started nothing new.
        drawer.openDrawer(GravityCompat.START);
        frames(main, 15);
        drawer.closeDrawer(GravityCompat.START);
        frames(main, 15);
        assertNull(started(main));
        drawerTap(main, "QUICK TUTORIAL");
        assertEquals(TutorialActivity.class.getName(), started(main).getComponent().getClassName());
        drawerTap(main, "SUPPORT AND FEEDBACK");
        Intent mail = started(main).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("mailto:support@app.example"), mail.getData());
        assertEquals("7 Minute Workout v1.4.7(en) [Android]", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        drawerTap(main, "FITNESS VIDEOS");
        assertEquals(Uri.parse("https://www.youtube.com/c/Passion4Profession"), started(main).getData());
        drawerTap(main, "OTHER APPS");
        assertEquals(Uri.parse("market://search?q=pub:P4P"), started(main).getData());

        // The "prover" purchase is asked for and refused by the billing stand-in.
        final List<String> billing = new ArrayList<>();
        // The proxy records each Logger call as its method name plus args[1]. That is the message
        // in every Logger method's signature of tag, message and optional throwable.
        Billing.setLogger((Logger) Proxy.newProxyInstance(Logger.class.getClassLoader(), new Class[]{Logger.class},
                (proxy, method, args) -> billing.add(method.getName() + " " + args[1])));
        drawerTap(main, "UNLOCK FULL VERSION");
        // The purchase tap starts no activity; the billing log must show that a PurchaseRequest
        // was made.
        assertNull(started(main));
        assertTrue(billing.toString(), billing.toString().contains("PurchaseRequest"));
    }

    @Test
    public void s4About() throws Exception {
        MainActivity main = main();
        drawerTap(main, "ABOUT");
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, started(main)).setup().get();
        assertEquals("7 Minute Workout", text(about, R.id.app_name_text));
        // The version label must equal the versionName of the installed package.
        assertEquals(app().getPackageManager().getPackageInfo(app().getPackageName(), 0).versionName, text(about, R.id.version_text));
    }

    /** Opens the settings screen and taps the alert row, following it to the alert editor. */
    static NotificationSettingsActivity alertEditor(int rowId) {
        MainActivity main = main();
        drawerTap(main, "SETTINGS");
        main.findViewById(rowId).performClick();
        // The editor is built from the intent that tapping the settings row started.
        return Robolectric.buildActivity(NotificationSettingsActivity.class, started(main)).setup().get();
    }

    /** The user sets the time in the editor's clock dialog and taps OK. */
    static void pickTime(NotificationSettingsActivity editor, int hour, int minute) {
        editor.findViewById(R.id.time_button).performClick();
        // Pending transactions run first so the dialog fragment is attached and can be found by
        // its tag.
        editor.getFragmentManager().executePendingTransactions();
        DialogFragment dialog = (DialogFragment) editor.getFragmentManager().findFragmentByTag("timePickerDialog");
        // The time is set on the picker's radial layout, and the OK button is found by the
        // resource name ok.
        find(dialog.getView(), RadialPickerLayout.class).setTime(new Timepoint(hour, minute));
        dialog.getView().findViewById(app().getResources().getIdentifier("ok", "id", app().getPackageName())).performClick();
    }

    /** The option rows of the alert editor: day names or "after N days". */
    static View option(NotificationSettingsActivity editor, String name) {
        // Returns the checkbox of the row whose option text equals the name; an unknown name fails
        // the test.
        ViewGroup rows = editor.findViewById(R.id.container);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((TextView) rows.getChildAt(i).findViewById(R.id.option_text)).getText().toString().equals(name)) {
                return rows.getChildAt(i).findViewById(R.id.option_checkbox);
            }
        }
        throw new AssertionError("no option " + name);
    }

    static List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    @Test
    public void s5Reminders() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        // After a full run through destroy, the first scheduled alarm is expected three days ahead
        // at 19:00.
        main.pause().stop().destroy();
        ShadowAlarmManager.ScheduledAlarm lazy = alarms().get(0);
        Calendar expected = Calendar.getInstance();
        expected.add(Calendar.DATE, 3);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(lazy.getTriggerAtMs());
        // Only the day of the year and the hour are compared, so the trigger's minutes and seconds
        // do not matter.
        assertEquals(expected.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
        assertEquals(19, at.get(Calendar.HOUR_OF_DAY));

        // The alarm fires: the service posts the reminder, whose tap opens the app.
        Intent fired = shadowOf(lazy.operation).getSavedIntent();
        assertEquals(NotificationService.class.getName(), fired.getComponent().getClassName());
        // handleIntent runs the service's work on the test thread, so the notification is posted
        // before the next line.
        Robolectric.buildIntentService(NotificationService.class, fired).create().handleIntent();
        List<Notification> posted = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(app().getString(R.string.lazy_notification), shadowOf(posted.get(0)).getContentText().toString());
        // Tapping the reminder opens SplashActivity, taken from the intent saved in the
        // notification's PendingIntent.
        assertEquals(SplashActivity.class.getName(), shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void s6AlertEditor() {
        NotificationSettingsActivity editor = alertEditor(R.id.workout_alert_layout);
        assertEquals(app().getString(R.string.workout_alert), text(editor, R.id.top_text));
        editor.findViewById(R.id.notifications_switch).performClick();
        // The switch turns the alert on, then the time is set to 7:30 and Monday is checked.
        pickTime(editor, 7, 30);
        assertEquals("7:30 AM", text(editor, R.id.time_value_text));
        option(editor, "Monday").performClick();

        // The alert is stored under the workout id 16058 with the WORKOUT type.
        NotificationAlarm alarm = settings().getAlarm("16058", NotificationSettingsActivity.TYPE.WORKOUT);
        assertTrue(alarm.isActive());
        // The time is kept as minutes after midnight: 7 * 60 + 30 = 450.
        assertEquals(7 * 60 + 30, alarm.getTime());
        // Checking Monday alone stores the single index 1.
        assertEquals(Collections.singleton(1), alarm.getIndexes());
        assertEquals(1, alarms().size());
        ShadowAlarmManager.ScheduledAlarm weekly = alarms().get(0);
        // A single alarm repeats every 7 days, and its first trigger falls on a Monday at 7:30.
        assertEquals(AlarmManager.INTERVAL_DAY * 7, weekly.getIntervalMs());
        assertEquals(NotificationService.class.getName(), shadowOf(weekly.operation).getSavedIntent().getComponent().getClassName());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(weekly.getTriggerAtMs());
        assertEquals(Calendar.MONDAY, at.get(Calendar.DAY_OF_WEEK));
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));

        MainActivity main = main();
        drawerTap(main, "SETTINGS");
        // The settings screen sums up the alert as its time followed by the chosen day.
        assertEquals("7:30 Monday", text(main, R.id.workout_alert_text));
    }

    /** A content provider standing for the gallery: the picked image's row with its file path. */
    public static class Gallery extends ContentProvider {
        /**
         * Static so the test can set the answer before and between queries; null gives a row with
         * no path.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Whatever the uri or projection, the cursor has one DATA column and one row holding
            // path.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.ImageColumns.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void s7Profile() throws Exception {
        MainActivity main = main();
        // A null title taps the first drawer row, which opens ProfileFragment.
        drawerTap(main, null);
        ProfileFragment profile = (ProfileFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);

        TextView name = main.findViewById(R.id.name);
        name.requestFocus();
        name.setText("Anna");
        // The typed name is stored and also shown in the drawer's profile header.
        assertEquals("Anna", settings().getName());
        assertEquals("Anna", text(main, R.id.profile_menu_name));

        main.findViewById(R.id.height_select).performClick();
        android.app.Dialog height = ShadowDialog.getLatestDialog();
        ((android.widget.NumberPicker) height.findViewById(R.id.left_picker)).setValue(172);
        ((android.widget.NumberPicker) height.findViewById(R.id.right_picker)).setValue(5);
        height.findViewById(R.id.ok_button).performClick();
        assertEquals(172.5, settings().getHeight(), 1e-9);
        assertEquals("172.5 cm", text(main, R.id.selected_height));

        main.findViewById(R.id.date_of_birth_select).performClick();
        main.getFragmentManager().executePendingTransactions();
        DatePickerDialog date = (DatePickerDialog) main.getFragmentManager().findFragmentByTag("DATE_OF_BIRTH");
        // Calendar.MAY is zero-based, and the label shows day/month/year, so May 15 becomes
        // 15/05/1990.
        date.onDayOfMonthSelected(1990, Calendar.MAY, 15);
        date.getView().findViewById(app().getResources().getIdentifier("ok", "id", app().getPackageName())).performClick();
        assertEquals("15/05/1990", text(main, R.id.selected_date_of_birth));
        Calendar dob = Calendar.getInstance();
        dob.setTime(settings().getDob());
        assertEquals(1990, dob.get(Calendar.YEAR));

        // The gender tap changes the gender alone: what was entered since the profile opened stays.
        main.findViewById(R.id.female_layout).performClick();
        // Name, height and date of birth are read back after the gender tap to confirm they are
        // unchanged.
        assertEquals(UserSettings.Gender.FEMALE, settings().getGender());
        assertEquals("Anna", settings().getName());
        assertEquals(172.5, settings().getHeight(), 1e-9);
        assertEquals(settings().getDob(), dob.getTime());

        main.findViewById(R.id.weight_select).performClick();
        assertEquals(WeightPickerDialogActivity.class.getName(), started(main).getComponent().getClassName());

        // The photo: the gallery answers the pick with an image; its path is stored.
        File image = new File(app().getCacheDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(new byte[]{1, 2, 3});
        }
        Gallery.path = image.getAbsolutePath();
        Robolectric.setupContentProvider(Gallery.class, "media");
        main.findViewById(R.id.image_picker).performClick();
        Intent pick = started(main);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // receiveResult hands the pick's result to the activity as if the user had chosen an
        // image.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        assertEquals(image.getAbsolutePath(), settings().getImagePath());
        // A provider that gives no path keeps the photo.
        Gallery.path = null;
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/8")));
        assertEquals(image.getAbsolutePath(), settings().getImagePath());

        main.findViewById(R.id.facebook_connect_button).performClick();
        assertEquals(FacebookActivity.class.getName(), started(main).getComponent().getClassName());
        main.findViewById(R.id.twitter_connect_button).performClick();
        // The Twitter button is still visible after the tap, and the profile fragment still has
        // its view.
        assertEquals(View.VISIBLE, main.findViewById(R.id.twitter_connect_button).getVisibility());
        assertNotNull(profile.getView());
    }

    /** Taps a seek bar at a fraction of its width, as a finger does. */
    static void touch(SeekBar bar, float fraction) {
        // x is the fraction of the bar's width, so 0 touches the left end and 1 the right; y is
        // the vertical middle. Down and up come 50 ms apart at the same point.
        float x = bar.getWidth() * fraction, y = bar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void s8Settings() {
        MainActivity main = main();
        drawerTap(main, "SETTINGS");
        main.findViewById(R.id.measure_select_layout).performClick();
        ShadowAlertDialog.getLatestAlertDialog();
        // Choosing the second item of the unit dialog stores lb/ft and shows it in the settings
        // row.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("lb/ft", settings().getUnitOfMeasure());
        assertEquals("lb/ft", text(main, R.id.measure_unit));

        touch((SeekBar) main.findViewById(R.id.music_volume), 0f);
        touch((SeekBar) main.findViewById(R.id.voice_volume), 1f);
        // A touch at the left end sets music volume to 0; one at the right end sets voice volume
        // to 1.
        assertEquals(0f, settings().getMusicVolume(), 0);
        assertEquals(1f, settings().getVoiceVolume(), 0);

        // After the unit change, the profile must show weight and height in pounds and feet.
        drawerTap(main, null);
        assertEquals("136.7 lb", text(main, R.id.selected_weight));
        assertEquals("5.5 ft", text(main, R.id.selected_height));
    }

    /**
     * Finds the language row whose original-name text equals the given name; an unknown name fails
     * the test.
     */
    static View languageRow(View list, String original) {
        ViewGroup rows = (ViewGroup) list;
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((TextView) rows.getChildAt(i).findViewById(R.id.title_original)).getText().toString().equals(original)) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no language " + original);
    }

    @Test
    public void s9Language() {
        MainActivity main = main();
        drawerTap(main, "SETTINGS");
        assertEquals("English", text(main, R.id.language));
        main.findViewById(R.id.language_select_layout).performClick();
        LanguageActivity languages = Robolectric.buildActivity(LanguageActivity.class, started(main)).setup().get();
        settle();
        languageRow(languages.findViewById(R.id.languages_list), "Italiano").performClick();
        // Choosing Italian closes the language screen and switches the stored language, the
        // default Locale and the resource configuration.
        assertTrue(languages.isFinishing());
        assertEquals(Language.Italian, settings().getLanguage());
        assertEquals("it", Locale.getDefault().getLanguage());
        assertEquals("it", app().getResources().getConfiguration().locale.getLanguage());
        Realm realm = Realm.getDefaultInstance();
        TextMultiLang title = realm.where(Workout.class).equalTo("id", "16058").findFirst().getTitle();
        // A workout title read from Realm must now resolve to its Italian text.
        assertEquals(title.getIt(), TextMultiLang.getLocalizedString(title));
        realm.close();
        assertEquals("it", LanguageManager.getLangKey());
        // The raw resource name is built with the language key, so Italian must have
        // lets_start_it.
        assertNotEquals(0, app().getResources().getIdentifier("lets_start_" + LanguageManager.getLangKey(), "raw", app().getPackageName()));

        // The dialog picker does the same and tells its dismiss listener.
        LanguagePickerDialogFragment picker = new LanguagePickerDialogFragment();
        // A one-element array lets the lambda record the dismissal.
        final boolean[] dismissed = {false};
        picker.setOnDismissListener(dialog -> dismissed[0] = true);
        picker.show(main.getFragmentManager(), "languages");
        main.getFragmentManager().executePendingTransactions();
        settle();
        // Choosing Spanish in the dialog picker both changes the language and dismisses the
        // dialog.
        languageRow(picker.getView().findViewById(R.id.languages_list), "Español").performClick();
        assertTrue(dismissed[0]);
        assertEquals(Language.Spanish, settings().getLanguage());
        assertEquals("es", Locale.getDefault().getLanguage());
    }

    @Test
    public void s10NoInternet() {
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, try again keeps the screen open. Once a connected Wi-Fi network
        // is set, the same tap finishes it.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        NoInternetActivity offline = Robolectric.buildActivity(NoInternetActivity.class).setup().get();
        offline.findViewById(R.id.try_again_button).performClick();
        assertFalse(offline.isFinishing());
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        offline.findViewById(R.id.try_again_button).performClick();
        assertTrue(offline.isFinishing());
    }
}

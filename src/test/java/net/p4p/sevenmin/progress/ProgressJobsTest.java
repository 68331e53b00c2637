/*
 * Robolectric tests for the progress screens: achievements, the activity log calendar and list,
 * the weight tracker and the weight entry screen. Runs are written with Record.run and weights
 * through WeightManager, then the screens are opened through the drawer with Record.menu or by
 * attaching a fragment directly. Screens that another tap would start are built by open() from the
 * intent the previous screen sent, and Record.idle() lets pending work finish before anything is
 * read. The helpers at the end walk view trees to read texts, count views or find a calendar cell,
 * and reach private fields by reflection where the screens expose nothing. Each test starts with
 * an empty record.
 */
package net.p4p.sevenmin.progress;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import net.p4p.sevenmin.R;
import net.p4p.sevenmin.model.managers.WeightManager;
import net.p4p.sevenmin.model.userdata.UserSettings;
import net.p4p.sevenmin.model.userdata.Weight;
import net.p4p.sevenmin.utils.ResourceHelper;
import net.p4p.sevenmin.viewcontrollers.MainActivity;
import net.p4p.sevenmin.viewcontrollers.activitylog.ActivityLogDataAdapter;
import net.p4p.sevenmin.viewcontrollers.activitylog.ActivityLogDataProvider;
import net.p4p.sevenmin.viewcontrollers.activitylog.ActivityLogFragment;
import net.p4p.sevenmin.viewcontrollers.activitylog.ActivityLogManager;
import net.p4p.sevenmin.viewcontrollers.activitylog.calendardecorators.StarSpan;
import net.p4p.sevenmin.viewcontrollers.proscreens.ProSingleActivity;
import net.p4p.sevenmin.viewcontrollers.weighttracker.WeightPickerDialogActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.view.LineChartView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** P1-P4: achievements, activity log, weight tracker and weight entry, run as their user runs them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class ProgressJobsTest {

    private static final String SEVEN_MIN = "16058";
    /**
     * Uses the default locale, like the screens, so a formatted date can be compared with the text
     * they show.
     */
    private static final SimpleDateFormat DAY = new SimpleDateFormat("d MMMM yyyy");

    @Before
    public void clean() {
        Record.clear();
        // Storage permission is granted by default because the screens store and read data on
        // external storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void p1AchievementsShowCompletenessAreasAndLevelsEarned() throws Exception {
        // Two runs on one day earn the first resolution and the first will level, 2 of 16 levels;
        // 2 / 16 = 12.5%, which the screen shows as "13%".
        Record.run(SEVEN_MIN, Record.at(0, 8));
        Record.run(SEVEN_MIN, Record.at(0, 9));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Record.menu(main, R.string.achievements);
        ViewGroup cells = (ViewGroup) main.findViewById(R.id.workout_container);
        View sevenMin = cells.getChildAt(0);
        // The third workout cell is locked behind the pro image, and tapping it starts the single
        // pro screen.
        View locked = cells.getChildAt(2);
        assertEquals("13%", text(sevenMin, R.id.completeness_value));
        assertEquals(View.VISIBLE, locked.findViewById(R.id.pro_image).getVisibility());
        locked.performClick();
        assertEquals(ProSingleActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        sevenMin.performClick();
        Activity areas = open(shadowOf(main).getNextStartedActivity());
        assertEquals("13", text(areas, R.id.percent_value));
        // One level in each of the first two areas, none in the others, as the two runs earn.
        String[] earned = {"1/4", "1/4", "0/4", "0/4"};
        for (int i = 1; i <= 4; i++) assertEquals(earned[i - 1], text(areas, ResourceHelper.getResourceId("completion_" + i, "id")));

        String today = DAY.format(new Date());
        for (int area = 1; area <= 2; area++) {
            areas.findViewById(ResourceHelper.getResourceId("area_container_" + area, "id")).performClick();
            Activity levels = open(shadowOf(areas).getNextStartedActivity());
            RecyclerView list = (RecyclerView) levels.findViewById(R.id.achievement_list);
            // In each earned area the first level row carries today's date and the second, still
            // locked, does not.
            assertTrue(texts(list.getChildAt(1)).contains(today));
            assertFalse(texts(list.getChildAt(2)).contains(today));
        }
    }

    @Test
    public void p2ActivityLogMarksDaysListsRunsAndDeletesAnUnfinishedOne() throws Exception {
        // Yesterday, unless today is the first of the month, in which case tomorrow, so both dates
        // stay in the month the calendar shows.
        Date other = Record.at(Calendar.getInstance().get(Calendar.DAY_OF_MONTH) > 1 ? -1 : 1, 10);
        Record.run(SEVEN_MIN, Record.at(0, 8));
        Record.run(SEVEN_MIN, Record.at(0, 9), 2, false);
        // A run of the other workout, flagged, which the test later deletes from the log.
        Record.run("16059", other, 2, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Record.menu(main, R.string.activity_log);
        // From the drawer the log is behind the pro screen, so the fragment is attached directly
        // to reach it.
        assertTrue(shadowOf(main).getNextStartedActivity().getComponent().getClassName().contains(".proscreens.Pro"));
        assertFalse(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ActivityLogFragment);

        main.getSupportFragmentManager().beginTransaction().replace(R.id.container, new ActivityLogFragment()).commitNow();
        Record.idle();
        View today = dayView(main, new Date());
        View otherDay = dayView(main, other);
        // Both days with runs get a background; only today's, where levels were earned, also gets
        // a star.
        assertTrue(marked(today) && starred(today));
        assertTrue(marked(otherDay) && !starred(otherDay));
        // A day 10 days away in the same month has no runs and stays unmarked.
        assertFalse(marked(dayView(main, Record.at(Calendar.getInstance().get(Calendar.DAY_OF_MONTH) > 14 ? -10 : 10, 10))));

        RecyclerView list = (RecyclerView) main.findViewById(R.id.activity_log_list);
        String rows = texts(list);
        // Earned levels appear as list rows, upper-cased, among the day's runs.
        for (String level : new String[]{"resolution_level_1", "will_level_1", "perseverance_level_1"}) {
            assertTrue(rows.contains(ResourceHelper.getString(ResourceHelper.getResourceId(level, "string")).toUpperCase()));
        }
        View run = list.getChildAt(list.getChildCount() - 1);
        assertTrue(texts(run).contains("|SEVEN MIN|2|16:00|"));
        assertEquals(24, count(run.findViewById(R.id.container), ImageView.class));
        // A swipe on this run leaves it in place, so it offers no delete button.
        swipeLeft(list, run);
        assertEquals(0f, run.findViewById(R.id.swopable_container).getTranslationX(), 0);

        // Tapping the other day reloads the list with that day's single run.
        otherDay.performClick();
        Record.idle();
        assertEquals(1, list.getChildCount());
        run = list.getChildAt(0);
        assertTrue(texts(run).contains("|SEVEN MIN BUTT|2|"));
        swipeLeft(list, run);
        // The flagged run slides left to show its delete button.
        assertTrue(run.findViewById(R.id.swopable_container).getTranslationX() < 0);
        run.findViewById(R.id.delete_button).performClick();
        Record.idle();
        assertEquals(0, list.getChildCount());
        // Deleting it empties the list and the stored log for that day and unmarks the day, while
        // today stays marked.
        assertEquals(0, ActivityLogManager.getInstance().read(other).size());
        assertFalse(marked(dayView(main, other)));
        assertTrue(marked(dayView(main, new Date())));
    }

    /** Two workouts earning the same level on a day get a row each; a tapped run reaches the list's listener; reloads keep no log file open. */
    @Test
    public void p2RowsOfTwoWorkoutsAndATappedRun() throws Exception {
        Record.run(SEVEN_MIN, Record.at(0, 8));
        Record.run("16059", Record.at(0, 9));
        ActivityLogDataProvider today = new ActivityLogDataProvider();
        Set<Long> ids = new HashSet<>();
        for (int i = 0; i < today.getCount(); i++) ids.add(today.getItem(i).getId());
        // Collecting ids in a set drops any repeat, so four distinct ids means no two rows share
        // one.
        assertEquals(4, ids.size());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ActivityLogFragment fragment = new ActivityLogFragment();
        main.getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitNow();
        Record.idle();
        // The adapter is private, so reflection installs a listener that records taps.
        Field field = ActivityLogFragment.class.getDeclaredField("mAdapter");
        field.setAccessible(true);
        final List<View> clicked = new ArrayList<>();
        ((ActivityLogDataAdapter) field.get(fragment)).setEventListener(new ActivityLogDataAdapter.EventListener() {
            public void onItemPinned(int position) {}
            public void onItemViewClicked(View v) { clicked.add(v); }
            public void onDataDeleted() {}
        });
        RecyclerView list = (RecyclerView) main.findViewById(R.id.activity_log_list);
        View run = list.getChildAt(list.getChildCount() - 1);
        run.findViewById(R.id.swopable_container).performClick();
        assertEquals(run, clicked.get(0));

        // Each run written while the log is shown reloads it; afterwards no file in the activity
        // log folder may be left open.
        for (int n = 1; n <= 10; n++) Record.run(SEVEN_MIN, Record.at(-n, 8));
        assertEquals(0, openLogFiles());
    }

    @Test
    public void p3WeightTrackerShowsHeaderChartAndListAndDeletesADay() throws Exception {
        Calendar firstOfLastMonth = Calendar.getInstance();
        firstOfLastMonth.add(Calendar.MONTH, -1);
        firstOfLastMonth.set(Calendar.DAY_OF_MONTH, 1);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        Record.menu(main, R.string.weight_tracker);
        // An entry on the first of last month at 80.0 kg and one today at 78.5 kg give a change of
        // 78.5 - 80.0 = -1.5 kg.
        addWeight(controller, firstOfLastMonth.getTime(), 80, 0);
        addWeight(controller, null, 78, 5);
        assertEquals("80.0kg|78.5kg|-1.5kg", text(main, R.id.start_text) + "|" + text(main, R.id.current_text) + "|" + text(main, R.id.difference_text));
        // The first tab's chart holds one point, the other two tabs both.
        int[] points = {1, 2, 2};
        for (int tab = 1; tab <= 3; tab++) {
            main.findViewById(ResourceHelper.getResourceId("tab_" + tab, "id")).performClick();
            assertEquals(points[tab - 1], chart(main).size());
        }

        RecyclerView list = (RecyclerView) main.findViewById(R.id.weight_list_view);
        assertEquals(3, list.getChildCount());
        // The row's hidden delete label is removed from the text before comparing.
        assertEquals(DAY.format(new Date()) + "|Weight:|78.5 kg|", texts(list.getChildAt(1)).replace("Delete|", ""));
        assertTrue(texts(list.getChildAt(2)).endsWith("|80.0 kg|"));
        list.getChildAt(1).findViewById(R.id.swapable_container).performClick();
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(WeightPickerDialogActivity.class.getName(), edit.getComponent().getClassName());
        assertTrue(edit.getBooleanExtra("isFixedDate", false));
        // The edit intent carries today's midnight, the row's weight and a fixed date.
        assertEquals(Record.at(0, 0).getTime(), edit.getLongExtra("theDate", 0));
        assertEquals(78.5, edit.getDoubleExtra("theWeight", 0), 1e-9);

        swipeLeft(list, list.getChildAt(2));
        list.getChildAt(2).findViewById(R.id.delete_button).performClick();
        Record.idle();
        // Deleting the older row removes its stored weight, and the remaining weight becomes both
        // start and current.
        assertNull(WeightManager.getInstance().readFirst(firstOfLastMonth.getTime()));
        assertEquals(2, list.getChildCount());
        assertEquals("78.5kg|78.5kg|0.0kg", text(main, R.id.start_text) + "|" + text(main, R.id.current_text) + "|" + text(main, R.id.difference_text));
    }

    @Test
    public void p4WeightEntryStoresPastDatesAsksBeforeOverwritingAndRefusesTheFuture() throws Exception {
        Date yesterday = Record.at(-1, 0);
        Activity entry = open(new Intent(RuntimeEnvironment.getApplication(), WeightPickerDialogActivity.class));
        assertEquals(DAY.format(new Date()), text(entry, R.id.date_text));
        // A future date is refused and the shown date stays today.
        pickDate(entry, Record.at(1, 0));
        assertEquals(DAY.format(new Date()), text(entry, R.id.date_text));
        pickDate(entry, yesterday);
        assertEquals(DAY.format(yesterday), text(entry, R.id.date_text));
        // The left wheel sets whole kilograms and the right one tenths: 80 and 3 give 80.3.
        Record.pick((NumberPicker) entry.findViewById(R.id.left_picker), 80);
        Record.pick((NumberPicker) entry.findViewById(R.id.right_picker), 3);
        assertEquals("80.3", text(entry, R.id.weight_text));
        entry.findViewById(R.id.save_text).performClick();
        assertTrue(entry.isFinishing());
        assertEquals(80.3, WeightManager.getInstance().readFirst(yesterday).getValue(), 1e-9);

        entry = open(new Intent(RuntimeEnvironment.getApplication(), WeightPickerDialogActivity.class));
        // A new entry starts from the last saved weight.
        assertEquals("80.3", text(entry, R.id.weight_text));
        pickDate(entry, yesterday);
        Record.pick((NumberPicker) entry.findViewById(R.id.left_picker), 79);
        entry.findViewById(R.id.save_text).performClick();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ResourceHelper.getString(R.string.a_weight_on_this_date_already_exists), shadowOf(ask).getMessage().toString());
        // Declining the overwrite keeps the screen open and the stored value unchanged.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Record.idle();
        assertFalse(entry.isFinishing());
        assertEquals(80.3, WeightManager.getInstance().readFirst(yesterday).getValue(), 1e-9);
        entry.findViewById(R.id.save_text).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Record.idle();
        assertTrue(entry.isFinishing());
        assertEquals(79.3, WeightManager.getInstance().readFirst(yesterday).getValue(), 1e-9);
        // Confirming replaces the day's weight in place, so only one entry exists.
        assertEquals(1, WeightManager.getInstance().readAscending(0).size());
    }

    /** On a tablet a row opens the entry on its own date and weight, with the date fixed, as on a phone. */
    @Test
    @Config(qualifiers = "sw600dp-w600dp-h1400dp")
    public void tabletRowOpensTheEntryOnItsDateAndWeight() throws Exception {
        WeightManager.getInstance().create(new Weight(Record.at(-1, 0), 78.5));
        WeightManager.getInstance().create(new Weight(Record.at(0, 0), 80));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Record.menu(main, R.string.weight_tracker);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.weight_list_view);
        // Rows come newest first after the header, so child 2 is yesterday's entry.
        list.getChildAt(2).findViewById(R.id.swapable_container).performClick();
        Activity edit = open(shadowOf(main).getNextStartedActivity());
        assertEquals(DAY.format(Record.at(-1, 0)) + "|78.5", text(edit, R.id.date_text) + "|" + text(edit, R.id.weight_text));
        edit.findViewById(R.id.date_text).performClick();
        Record.idle();
        // The date is fixed, so tapping it opens no date picker.
        assertNull(edit.getFragmentManager().findFragmentByTag("DATE_OF_BIRTH"));
    }

    /** On a landscape tablet the chart sits beside the list; each tab redraws it, in the user's unit. */
    @Test
    @Config(qualifiers = "sw600dp-w1000dp-h700dp-land")
    public void landscapeTabletTabsRedrawTheChartInPounds() throws Exception {
        Record.unit(UserSettings.IMPERIAL);
        WeightManager.getInstance().create(new Weight(Record.at(-45, 0), 80));
        WeightManager.getInstance().create(new Weight(Record.at(0, 0), 78));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Record.menu(main, R.string.weight_tracker);
        assertEquals(1, chart(main).size());
        // Pounds here are kilograms times 2.2: 78 kg shows as 171.6 lb, and the older 80 kg as
        // 176.0 lb.
        assertEquals(171.6f, chart(main).get(0).getY(), 1e-3);
        main.findViewById(R.id.tab_2).performClick();
        assertEquals(2, chart(main).size());
        assertEquals(176.0f, chart(main).get(0).getY(), 1e-3);
    }

    @Test
    public void poundsUserEntersChartsAndEditsWeightsInPounds() throws Exception {
        Record.unit(UserSettings.IMPERIAL);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        Record.menu(main, R.string.weight_tracker);
        addWeight(controller, null, 176, 0);
        // 176 lb entered is stored as 176 / 2.2 = 80.0 kg.
        assertEquals(80.0, WeightManager.getInstance().readFirst(new Date()).getValue(), 1e-9);
        assertEquals("176.0lb", text(main, R.id.current_text));
        assertEquals(176.0f, chart(main).get(0).getY(), 1e-3);

        RecyclerView list = (RecyclerView) main.findViewById(R.id.weight_list_view);
        assertTrue(texts(list.getChildAt(1)).endsWith("|176.0 lb|"));
        list.getChildAt(1).findViewById(R.id.swapable_container).performClick();
        Activity edit = open(shadowOf(main).getNextStartedActivity());
        assertEquals("176.0", text(edit, R.id.weight_text));
        edit.findViewById(R.id.save_text).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Record.idle();
        // Saving the unchanged edit over the same day keeps 80.0 kg, so the conversion back and
        // forth does not drift.
        assertEquals(80.0, WeightManager.getInstance().readFirst(new Date()).getValue(), 1e-9);
    }

    /** Taps ADD WEIGHT, picks the date (if given) and the wheels, saves, and comes back to the tracker. */
    private static void addWeight(ActivityController<MainActivity> controller, Date date, int whole, int tenths) {
        // The tracker is paused and stopped as when another screen covers it, and is later
        // restarted so it reloads on return.
        controller.get().findViewById(R.id.add_weight_button).performClick();
        controller.pause().stop();
        Activity entry = open(shadowOf(controller.get()).getNextStartedActivity());
        if (date != null) pickDate(entry, date);
        Record.pick((NumberPicker) entry.findViewById(R.id.left_picker), whole);
        Record.pick((NumberPicker) entry.findViewById(R.id.right_picker), tenths);
        entry.findViewById(R.id.save_text).performClick();
        assertTrue(entry.isFinishing());
        controller.restart().start().resume();
        Record.idle();
    }

    /** Taps the date, chooses the day in the date picker and presses OK. */
    private static void pickDate(Activity entry, Date date) {
        entry.findViewById(R.id.date_text).performClick();
        Record.idle();
        // The picker fragment is found by the tag the entry screen uses for it.
        DatePickerDialog picker = (DatePickerDialog) entry.getFragmentManager().findFragmentByTag("DATE_OF_BIRTH");
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Calendar months are zero-based, which this call is given as is.
        picker.onDayOfMonthSelected(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        picker.getDialog().findViewById(R.id.ok).performClick();
        Record.idle();
    }

    private static Activity open(Intent intent) {
        try {
            // The activity class is taken from the intent's component name, and the intent is
            // passed on so its extras reach the screen.
            Activity a = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            Record.idle();
            return a;
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** A finger drag from the right of the row to its left half. */
    private static void swipeLeft(RecyclerView list, View row) {
        long t = SystemClock.uptimeMillis();
        // Starts at 90% of the list width and moves 6% per step over ten steps; with a width of
        // 1000 the finger goes from 900 to 300 and lifts there.
        float y = row.getTop() + row.getHeight() / 2f;
        float x = list.getWidth() * 0.9f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x - i * list.getWidth() * 0.06f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x - list.getWidth() * 0.6f, y, 0));
        Record.idle();
    }

    /** Files under the activity log folder that this process holds open. */
    private static int openLogFiles() throws Exception {
        int n = 0;
        // Relies on the Linux /proc file system; each entry is a link whose canonical path is the
        // open file.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            n += fd.getCanonicalPath().contains("activity_logs") ? 1 : 0;
        }
        return n;
    }

    private static List<PointValue> chart(Activity main) {
        // Reads the values of the chart's first line.
        return ((LineChartView) main.findViewById(R.id.chart)).getLineChartData().getLines().get(0).getValues();
    }

    /** The calendar's shown cell for the date. */
    private static View dayView(Activity main, Date date) throws Exception {
        List<View> all = new ArrayList<>();
        collect(main.findViewById(R.id.calendar), all);
        for (View v : all) {
            // Cells of neighbouring months are present but not visible, so only visible cells are
            // compared.
            if (v.getClass().getSimpleName().equals("DayView") && v.getVisibility() == View.VISIBLE) {
                Method getDate = v.getClass().getMethod("getDate");
                getDate.setAccessible(true);
                if (CalendarDay.from(date).equals(getDate.invoke(v))) return v;
            }
        }
        // The message names the date, so a missing cell shows which day was sought.
        throw new AssertionError("no day " + date);
    }

    private static boolean marked(View day) throws Exception {
        // The calendar marks a day by setting this private background field, which is null on an
        // unmarked day.
        Field background = day.getClass().getDeclaredField("customBackground");
        background.setAccessible(true);
        return background.get(day) != null;
    }

    private static boolean starred(View day) {
        CharSequence label = ((TextView) day).getText();
        // A day's label is starred when its text carries at least one StarSpan.
        return label instanceof Spanned && ((Spanned) label).getSpans(0, label.length(), StarSpan.class).length > 0;
    }

    private static void collect(View v, List<View> out) {
        out.add(v);
        // Visits the tree depth first with each parent before its children, which is the order
        // texts() reports.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    private static int count(View root, Class<?> type) {
        List<View> all = new ArrayList<>();
        collect(root, all);
        int n = 0;
        for (View v : all) n += type.isInstance(v) ? 1 : 0;
        return n;
    }

    /** The texts shown under the view, in order, each followed by "|". */
    private static String texts(View root) {
        List<View> all = new ArrayList<>();
        collect(root, all);
        StringBuilder sb = new StringBuilder();
        for (View v : all) {
            // Only a view's own visibility is checked, so a visible text inside a hidden parent is
            // still included.
            if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().length() > 0) {
                sb.append(((TextView) v).getText()).append('|');
            }
        }
        return sb.toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        // Searches from the decor view so views in the whole window are found, including those of
        // attached fragments.
        return text(a.getWindow().getDecorView(), id);
    }
}

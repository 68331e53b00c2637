/*
 * Shows a calendar above a swipeable list of the activity logs recorded on the chosen day.
 * onViewCreated builds the list (touch guard, swipe manager wrapping an ActivityLogDataAdapter
 * backed by the fragment's realm, shadow decoration) and then hooks up the calendar and its
 * decorators. Picking a date moves both the selected-day text decorator and the adapter to that
 * date, while a deletion reported by the adapter rebuilds the calendar decorators from the dates
 * held by ActivityLogManager and AchievementManager. createSeed builds and stores one sample log
 * through ActivityLogManager.
 */
package net.p4p.sevenmin.viewcontrollers.activitylog;

import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.h6ah4i.android.widget.advrecyclerview.animator.GeneralItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.animator.SwipeDismissItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.decoration.ItemShadowDecorator;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import net.p4p.sevenmin.R;
import net.p4p.sevenmin.analytics.GAManager;
import net.p4p.sevenmin.model.userdata.ActivityLog;
import net.p4p.sevenmin.model.userdata.ExerciseLog;
import net.p4p.sevenmin.utils.FragmentWithRealm;
import net.p4p.sevenmin.viewcontrollers.achievements.AchievementManager;
import net.p4p.sevenmin.viewcontrollers.activitylog.calendardecorators.AchievementDatesDecorator;
import net.p4p.sevenmin.viewcontrollers.activitylog.calendardecorators.ActivityLogDatesDecorator;
import net.p4p.sevenmin.viewcontrollers.activitylog.calendardecorators.SelectedDayDecorator;
import net.p4p.sevenmin.viewcontrollers.activitylog.calendardecorators.SelectedDayTextDecorator;
import net.p4p.sevenmin.viewcontrollers.activitylog.calendardecorators.TodayDecorator;

public class ActivityLogFragment extends FragmentWithRealm implements OnDateSelectedListener{

    private final static String TAG = ActivityLogFragment.class.getName();
    MaterialCalendarView calendar;
    private ActivityLogDataAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView.Adapter mWrappedAdapter;
    private RecyclerViewSwipeManager mRecyclerViewSwipeManager;
    private RecyclerViewTouchActionGuardManager mRecyclerViewTouchActionGuardManager;
    /**
     * Kept as a field so onDateSelected can move its date and refreshCalendarDecorators re-adds
     * this same instance, so the highlighted day survives a decorator rebuild.
     */
    private final SelectedDayTextDecorator selectedDayTextDecorator = new SelectedDayTextDecorator();

    /**
     * Builds one log dated now for workout "16058" with three cycles of 12 exercise entries each;
     * completion is a coin flip and nextInt(10)+1 gives exercise and rest times from 1 to 10.
     * Saving replaces any stored log of the current user with the same creation millisecond.
     */
    public void createSeed(){
        ActivityLogManager manager = ActivityLogManager.getInstance();
        ActivityLog log = new ActivityLog();

        log.setCreationDate(new Date());
        log.setWorkoutId("16058");

        log.setDefaultCycles(3);
        log.setDefaultExerciseTime(30);
        log.setDefaultRestTime(10);
        log.setTotalWorkoutTime(300);
        log.setCalories(200);

        ArrayList<ExerciseLog> cycle = new ArrayList<>();

        Random r = new Random();
        int i;

        for(i=0; i<12; i++){
            ExerciseLog exercise = new ExerciseLog();
            exercise.setCompleted(r.nextBoolean());
            exercise.setExerciseTime(r.nextInt(10) + 1);
            exercise.setRestTime(r.nextInt(10) + 1);
            cycle.add(exercise);
        }
        log.addExerciseLogs(cycle);

        cycle = new ArrayList<>();

        for(i=0; i<12; i++){
            ExerciseLog exercise = new ExerciseLog();
            exercise.setCompleted(r.nextBoolean());
            exercise.setExerciseTime(r.nextInt(10) + 1);
            exercise.setRestTime(r.nextInt(10) + 1);
            cycle.add(exercise);
        }
        log.addExerciseLogs(cycle);

        cycle = new ArrayList<>();

        for(i=0; i<12; i++){
            ExerciseLog exercise = new ExerciseLog();
            exercise.setCompleted(r.nextBoolean());
            exercise.setExerciseTime(r.nextInt(10) + 1);
            exercise.setRestTime(r.nextInt(10) + 1);
            cycle.add(exercise);
        }
        log.addExerciseLogs(cycle);

        ArrayList<ActivityLog> logs = new ArrayList<>();
        logs.add(log);

        manager.create(logs);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reaching the singleton loads its class, and its static instance reads the stored logs
        // from disk the first time.
        ActivityLogManager manager = ActivityLogManager.getInstance();

        ArrayList<ActivityLog> todaysLog = manager.read(new Date());
        if(todaysLog.size() == 0){
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_activity_log_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // setup recycle view
        mRecyclerView = (RecyclerView) this.getView().findViewById(R.id.activity_log_list);
        // A vertical linear layout lists the day's logs one under another.
        mLayoutManager = new LinearLayoutManager(getContext());

        mRecyclerViewTouchActionGuardManager = new RecyclerViewTouchActionGuardManager();
        // Blocks vertical scrolling while a swipe-dismiss animation runs, so a drag cannot scroll
        // the list mid-removal.
        mRecyclerViewTouchActionGuardManager.setInterceptVerticalScrollingWhileAnimationRunning(true);
        mRecyclerViewTouchActionGuardManager.setEnabled(true);

        mRecyclerViewSwipeManager = new RecyclerViewSwipeManager();

        // adapter
        mAdapter = new ActivityLogDataAdapter(realm);
        // Only onDataDeleted reacts; the calendar dots must be rebuilt because each dates
        // decorator receives its date list once, when it is constructed.
        mAdapter.setEventListener(new ActivityLogDataAdapter.EventListener() {
            @Override
            public void onItemPinned(int position) {

            }

            @Override
            public void onItemViewClicked(View v) {

            }

            @Override
            public void onDataDeleted() {
                refreshCalendarDecorators();
            }
        });
        // The RecyclerView gets the wrapped adapter, but mAdapter is kept so onDateSelected can
        // change its date and notify it directly.
        mWrappedAdapter = mRecyclerViewSwipeManager.createWrappedAdapter(mAdapter);      // wrap for swiping

        // Item removals use the swipe-dismiss animation; change animations are turned off.
        final GeneralItemAnimator animator = new SwipeDismissItemAnimator();

        // Disable the change animation
        animator.setSupportsChangeAnimations(false);

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mWrappedAdapter);  // requires *wrapped* adapter
        mRecyclerView.setItemAnimator(animator);


        // The cast requires material_shadow_z1 to be a nine-patch drawable, otherwise it throws
        // ClassCastException.
        mRecyclerView.addItemDecoration(new ItemShadowDecorator((NinePatchDrawable) ContextCompat.getDrawable(this.getContext(), R.drawable.material_shadow_z1)));
        // Both managers attach only after the layout manager, wrapped adapter and animator are set
        // on the list.
        mRecyclerViewTouchActionGuardManager.attachRecyclerView(mRecyclerView);
        mRecyclerViewSwipeManager.attachRecyclerView(mRecyclerView);

        // setup calendar
        calendar = (MaterialCalendarView) this.getView().findViewById(R.id.calendar);
        calendar.setOnDateChangedListener(this);

        // Draws the first set of decorators; later rebuilds come only from the adapter's delete
        // callback.
        refreshCalendarDecorators();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Reports a screen view on every resume, not only on first creation.
        GAManager.trackViewForScreen("ActivityLog", null);
    }

    /**
     * Clears every decorator and adds fresh ones, because the activity and achievement date lists
     * are copied into new decorators on each call; the selected-day text decorator is reused.
     */
    private void refreshCalendarDecorators(){

        calendar.removeDecorators();
        calendar.addDecorators(new SelectedDayDecorator(),
                new TodayDecorator(),
                selectedDayTextDecorator,
                new ActivityLogDatesDecorator(ActivityLogManager.getInstance().getActivityLogDates()),
                new AchievementDatesDecorator(AchievementManager.getInstance().getAchievementDates())
        );
    }

    @Override
    public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
        // The selected flag is not checked, so any date event moves both the highlight and the
        // list; invalidateDecorators makes the calendar redraw with the new date.
        selectedDayTextDecorator.setDate(date.getDate());
        widget.invalidateDecorators();

        // The adapter gets the new date, and a full data-set change tells it to reload its rows
        // for that day.
        mAdapter.setDate(date.getDate());
        mAdapter.notifyDataSetChanged();
    };


}

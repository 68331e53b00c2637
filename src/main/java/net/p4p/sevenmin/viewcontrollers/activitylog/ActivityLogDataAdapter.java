/*
 * Binds one day's activity-log rows to a RecyclerView. There are two row kinds: achievement cards,
 * and workout cards that show each cycle's exercises as completed or skipped bars.
 * ActivityLogDataProvider supplies the items with their stable IDs and view types;
 * onCreateViewHolder picks the layout from the view type, and onBindViewHolder casts the provider
 * item to the matching Data subclass. A left swipe inside a card's swipeable container runs a
 * result action that sets the item's pinned flag and rebinds the row, so the slide amount follows
 * the flag. The delete button passes the row's creation date to ActivityLogManager.deleteDB, then
 * reloads the provider and refreshes the whole list.
 */
package net.p4p.sevenmin.viewcontrollers.activitylog;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionDefault;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionMoveToSwipedDirection;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractSwipeableItemViewHolder;
import com.h6ah4i.android.widget.advrecyclerview.utils.RecyclerViewAdapterUtils;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Date;

import net.p4p.sevenmin.App;
import net.p4p.sevenmin.R;
import net.p4p.sevenmin.model.userdata.ActivityLog;
import net.p4p.sevenmin.model.userdata.ExerciseLog;
import net.p4p.sevenmin.p4pmodel.TextMultiLang;
import net.p4p.sevenmin.p4pmodel.Workout;
import net.p4p.sevenmin.utils.ChronometyHelper;
import net.p4p.sevenmin.utils.CustomFontTextView;
import net.p4p.sevenmin.utils.MetricsHelper;
import net.p4p.sevenmin.utils.ProgressbarHelper;
import net.p4p.sevenmin.utils.ResourceHelper;
import net.p4p.sevenmin.viewcontrollers.achievements.AchievementCategory;
import net.p4p.sevenmin.viewcontrollers.achievements.AchievementItem;
import net.p4p.sevenmin.viewcontrollers.workout.utils.ViewUtils;

public class ActivityLogDataAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements SwipeableItemAdapter<ActivityLogDataAdapter.ActivityLogViewHolder> {
    private static final String TAG = ActivityLogDataAdapter.class.getName();

    /**
     * Optional; every call through it is null-checked.
     */
    private EventListener mEventListener;
    /**
     * One shared listener for every row's swipeable container, created once in the constructor
     * instead of once per bind.
     */
    private View.OnClickListener mSwipeableViewContainerOnClickListener;
    /**
     * Holds the rows for the current date; every lookup by position goes through it.
     */
    private ActivityLogDataProvider mProvider;

    /**
     * Used for the workout lookups of achievement rows, while activity rows open their own default
     * instance. Nothing in this class closes it.
     */
    private Realm realm;

    /**
     * Rebuilds the provider's rows for the given day through ActivityLogDataProvider.setDate.
     */
    public void setDate(Date date) {
        mProvider.setDate(date);
    }

    /**
     * Callbacks to the host for a left swipe that pinned a row, a click on a row's swipeable
     * container, and a finished delete.
     */
    public interface EventListener {
        void onItemPinned(int position);

        void onItemViewClicked(View v);

        void onDataDeleted();
    }

    //ViewHolders
    public class ActivityLogViewHolder extends AbstractSwipeableItemViewHolder {
        View mContainer;

        TextView title;
        TextView cycles;
        TextView totalTime;
        TextView calories;

        ViewGroup container;
        ViewGroup swipeableContainer;

        TextView deleteButton;

        /**
         * Creation date of the bound log, set in onBindViewHolder and passed to deleteDB by the
         * delete button.
         */
        Date date;

        ArrayList<RowView> rowViews;

        class RowView {
            TextView cycle;
            ArrayList<ImageView> dots;
        }

        /**
         * Finds the card's views once. The delete handler reads date at click time, so it acts on
         * whichever log the holder is bound to at that moment.
         */
        public ActivityLogViewHolder(View itemView) {
            super(itemView);
            mContainer = itemView;

            title = (TextView) itemView.findViewById(R.id.title_text);
            cycles = (TextView) itemView.findViewById(R.id.cycles_count_text);
            totalTime = (TextView) itemView.findViewById(R.id.total_time_text);
            calories = (TextView) itemView.findViewById(R.id.calories_text);


            container = (ViewGroup) itemView.findViewById(R.id.container);
            swipeableContainer = (ViewGroup) itemView.findViewById(R.id.swopable_container);

            deleteButton = (TextView) itemView.findViewById(R.id.delete_button);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    ActivityLogManager.getInstance().deleteDB(date);

                    // Rows are rebuilt from storage and the whole list is refreshed. One delete
                    // can change both the activity rows and the achievement rows, which the
                    // provider only adds when the day still has logs.
                    mProvider.reloadData();
                    notifyDataSetChanged();

                    if (mEventListener != null)
                        mEventListener.onDataDeleted();
                }
            });
        }

        /**
         * The part that the swipe slides, and the area that onGetSwipeReactionType hit-tests.
         */
        @Override
        public View getSwipeableContainerView() {
            return swipeableContainer;
        }
    }

    public class AchievementViewHolder extends RecyclerView.ViewHolder {
        View mContainer;
        TextView workoutText;
        TextView areaText;
        TextView achievementText;
        View plate;

        public AchievementViewHolder(View itemView) {
            super(itemView);
            mContainer = itemView;
            workoutText = (TextView) itemView.findViewById(R.id.title_text);
            areaText = (TextView) itemView.findViewById(R.id.area_title_text);
            achievementText = (TextView) itemView.findViewById(R.id.achievement_title_text);
            plate = itemView.findViewById(R.id.plate);
        }
    }


    /**
     * Lets the library's swipe constants be written as Swipeable.X in this class.
     */
    private interface Swipeable extends SwipeableItemConstants {
    }


    public ActivityLogDataAdapter(Realm realm) {
        // SwipeableItemAdapter requires stable ID, and also have to implement the getItemId() method appropriately.
        mProvider = new ActivityLogDataProvider();
        this.realm = realm;

        mSwipeableViewContainerOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSwipeableViewContainerClick(v);
            }
        };

        // IDs come from the provider. Activity rows use their creation time in milliseconds;
        // achievement rows use the workout id and the achievement type's ordinal.
        setHasStableIds(true);
    }

    /**
     * Passes the row's root item view to the listener rather than the clicked container.
     */
    private void onSwipeableViewContainerClick(View v) {
        if (mEventListener != null) {
            mEventListener.onItemViewClicked(RecyclerViewAdapterUtils.getParentViewHolderItemView(v));
        }

    }

    /**
     * Delegates to the provider, whose getItem throws IndexOutOfBoundsException for a position
     * outside its list.
     */
    @Override
    public long getItemId(int position) {
        return mProvider.getItem(position).getId();
    }

    @Override
    public int getItemViewType(int position) {
        return mProvider.getItem(position).getViewType();
    }

    /**
     * Only TYPE_ACHIEVEMENT gets the achievement layout; any other view type falls back to the
     * workout layout and an ActivityLogViewHolder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        if (viewType == ActivityLogDataProvider.TYPE_ACHIEVEMENT) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_log_achievement, parent, false);
            vh = new AchievementViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_log_workout, parent, false);
            vh = new ActivityLogViewHolder(v);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
        if (vh instanceof AchievementViewHolder) {
            AchievementViewHolder achievementViewHolder = ((AchievementViewHolder) vh);
            ActivityLogDataProvider.AchievementsData item = (ActivityLogDataProvider.AchievementsData) mProvider.getItem(position);
            AchievementItem ach = item.getAchievement();

            AchievementCategory.Type type = ach.getCategoryType();
            // The category title is a string resource found by name: the enum constant's name in
            // lower case followed by _title.
            String categoryTitleId = type.toString().toLowerCase() + "_title";

            // Uses the adapter's Realm and matches the workout by the string id stored with the
            // achievement row.
            Workout workout = realm.where(Workout.class).equalTo("id", item.getWorkoutId()).findFirst();

            achievementViewHolder.workoutText.setText(TextMultiLang.getLocalizedString(workout.getTitle()).toUpperCase());
            achievementViewHolder.areaText.setText(ResourceHelper.getString(ResourceHelper.getResourceId(categoryTitleId, "string")).toUpperCase() + ":");
            achievementViewHolder.achievementText.setText(ResourceHelper.getString(ResourceHelper.getResourceId(ach.getTitleId(), "string")).toUpperCase());


        } else if (vh instanceof ActivityLogViewHolder) {
            ActivityLogViewHolder activityLogViewHolder = ((ActivityLogViewHolder) vh);

            ActivityLogDataProvider.ActivityData item = (ActivityLogDataProvider.ActivityData) mProvider.getItem(position);

            final ActivityLog activityLog = item.getActivityLog();

            // Stored so that the delete button acts on this log even after recycling binds the
            // holder to another row.
            activityLogViewHolder.date = activityLog.getCreationDate();
            activityLogViewHolder.swipeableContainer.setOnClickListener(mSwipeableViewContainerOnClickListener);

            // A separate default instance is opened just for this lookup.
            Realm realm = Realm.getDefaultInstance();

            // The log's workout id is turned into a string to compare with the Workout id field.
            Workout plan = realm.where(Workout.class).equalTo("id", String.valueOf(activityLog.getWorkoutId())).findFirst();
            activityLogViewHolder.title.setText(TextMultiLang.getLocalizedString(plan.getTitle()).toUpperCase());

            // Closed only after the title has been read, because a managed Realm object can't be
            // read once its Realm is closed.
            realm.close();
            // The cycle count is the number of inner exercise-log lists, one list per cycle.
            activityLogViewHolder.cycles.setText(String.valueOf(activityLog.getExerciseLogs().size()));
            activityLogViewHolder.totalTime.setText(ChronometyHelper.setToMin(activityLog.getTotalWorkoutTime()));

            activityLogViewHolder.calories.setText(String.valueOf(activityLog.getCalories()) + "Kcal");

            ArrayList<ArrayList<ExerciseLog>> logs = activityLog.getExerciseLogs();

            // A recycled holder still has the rows of its previous item. Without this clear, rows
            // would pile up across binds.
            activityLogViewHolder.container.removeAllViews();

            // One horizontal row per cycle: a label, the cycle's 1-based number, then one bar per
            // exercise. For example, two cycles of three exercises give rows numbered 1 and 2 with
            // three bars each.
            for (int i = 0; i < logs.size(); i++) {
                ArrayList<ExerciseLog> cycleLogs = logs.get(i);

                //Create rows for ActivityLogViewHolder
                LinearLayout row_linear_layout = new LinearLayout(App.baseContext);
                row_linear_layout.setOrientation(LinearLayout.HORIZONTAL);
                row_linear_layout.setGravity(Gravity.CENTER_VERTICAL);

                CustomFontTextView title = new CustomFontTextView(App.baseContext, "OpenSans-Regular");
                title.setText(ResourceHelper.getString(R.string.cycle_colon).toUpperCase());
                title.setTextColor(ResourceHelper.getColor(R.color.D3));
                title.setTextSize(12);
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                llp.setMargins(MetricsHelper.dpToPx(16, App.baseContext), 0, 0, 0);
                title.setLayoutParams(llp);
                row_linear_layout.addView(title);

                CustomFontTextView cycle_number = new CustomFontTextView(App.baseContext, "OpenSans-Bold");
                cycle_number.setTextColor(ResourceHelper.getColor(R.color.D4));
                cycle_number.setTextSize(12);
                LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                llp2.setMargins(MetricsHelper.dpToPx(4, App.baseContext), 0, MetricsHelper.dpToPx(12, App.baseContext), 0);
                cycle_number.setLayoutParams(llp2);
                cycle_number.setText(String.valueOf(i + 1));
                row_linear_layout.addView(cycle_number);

                //creates dots on each row
                for (ExerciseLog log : cycleLogs) {

                    ImageView dot = new ImageView(App.baseContext);
                    LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp3.setMargins(MetricsHelper.dpToPx(4, App.baseContext), MetricsHelper.dpToPx(3, App.baseContext), MetricsHelper.dpToPx(4, App.baseContext), MetricsHelper.dpToPx(3, App.baseContext));
                    dot.setLayoutParams(lp3);
                    row_linear_layout.addView(dot);

                    Drawable bar;
                    // Completed exercises get the completed bar and all others the skipped bar, in
                    // list order.
                    if (log.isCompleted()) {
                        bar = ProgressbarHelper.createBar(13, ProgressbarHelper.ProgressbarType.LANDSCAPE, ProgressbarHelper.ProgressbarState.COMPLETED, App.baseContext);
                    } else {
                        bar = ProgressbarHelper.createBar(13, ProgressbarHelper.ProgressbarType.LANDSCAPE, ProgressbarHelper.ProgressbarState.SKIPPED, App.baseContext);
                    }
                    dot.setImageDrawable(bar);
                }

                activityLogViewHolder.container.addView(row_linear_layout);

            }

            // Left swipe is capped at the same -0.3f that a pinned row rests at, and right swipe
            // is disabled.
            activityLogViewHolder.setMaxLeftSwipeAmount(-0.3f);
            activityLogViewHolder.setMaxRightSwipeAmount(0);

            // Restores the pin state on every bind: pinned rows rest at -0.3f and others at 0.
            // This is how the result actions' notifyItemChanged calls take effect on screen.
            activityLogViewHolder.setSwipeItemHorizontalSlideAmount(
                    item.isPinned() ? -0.3f : 0);
        }
    }

    @Override
    public int getItemCount() {
        return mProvider.getCount();
    }

    @Override
    public SwipeResultAction onSwipeItem(ActivityLogViewHolder holder, int position, int result) {
        Log.e(TAG, "onSwipeItem(position = " + position + ", result = " + result + ")");

        // A left swipe pins the row. Any other result unpins it while the position is valid, and
        // null means no action.
        switch (result) {
            case Swipeable.RESULT_SWIPED_LEFT:
                return new SwipeLeftResultAction(this, position);
            default:
                if (position != RecyclerView.NO_POSITION) {
                    return new UnpinResultAction(this, position);
                } else {
                    return null;
                }
        }
    }

    /**
     * Touches outside the swipeable container can't start a left swipe. Inside it, activity rows
     * whose log reports all exercises performed are locked, while achievement rows and other
     * activity rows may swipe left.
     */
    @Override
    public int onGetSwipeReactionType(ActivityLogViewHolder holder, int position, int x, int y) {
        if (ViewUtils.hitTest(holder.getSwipeableContainerView(), x, y)) {
            ActivityLogDataProvider.Data data = mProvider.getItem(position);

            if(data instanceof ActivityLogDataProvider.ActivityData) {
                if(((ActivityLogDataProvider.ActivityData) data).getActivityLog().performedAllExercises()) {
                    return Swipeable.REACTION_CAN_NOT_SWIPE_LEFT;
                }
            }

            return Swipeable.REACTION_CAN_SWIPE_LEFT;
        } else {
            return Swipeable.REACTION_CAN_NOT_SWIPE_LEFT;
        }
    }

    @Override
    public void onSetSwipeBackground(ActivityLogViewHolder holder, int position, int type) {
    }


    public EventListener getEventListener() {
        return mEventListener;
    }

    public void setEventListener(EventListener eventListener) {
        mEventListener = eventListener;
    }

    /**
     * Pins a row after a left swipe; mSetPinned records whether this action changed the flag.
     */
    private static class SwipeLeftResultAction extends SwipeResultActionMoveToSwipedDirection {
        private ActivityLogDataAdapter mAdapter;
        private final int mPosition;
        private boolean mSetPinned;

        SwipeLeftResultAction(ActivityLogDataAdapter adapter, int position) {
            mAdapter = adapter;
            mPosition = position;
        }

        /**
         * Sets the flag and rebinds the row so onBindViewHolder applies the -0.3f slide amount. An
         * item that is already pinned is left alone.
         */
        @Override
        protected void onPerformAction() {
            super.onPerformAction();

            ActivityLogDataProvider.Data item = mAdapter.mProvider.getItem(mPosition);

            if (!item.isPinned()) {
                item.setPinned(true);
                mAdapter.notifyItemChanged(mPosition);
                mSetPinned = true;
            }
        }

        /**
         * Reports the pin only after the slide ends, and only if this action set it. A second left
         * swipe on a pinned row therefore sends no event.
         */
        @Override
        protected void onSlideAnimationEnd() {
            super.onSlideAnimationEnd();

            if (mSetPinned && mAdapter.mEventListener != null) {
                mAdapter.mEventListener.onItemPinned(mPosition);
            }
        }

        /**
         * onPerformAction and onSlideAnimationEnd dereference mAdapter, so they must run before
         * this cleanup.
         */
        @Override
        protected void onCleanUp() {
            super.onCleanUp();
            // clear the references
            mAdapter = null;
        }
    }

    /**
     * Clears the pin for any swipe result other than left, then rebinds so the row's slide amount
     * goes back to 0.
     */
    private static class UnpinResultAction extends SwipeResultActionDefault {
        private ActivityLogDataAdapter mAdapter;
        private final int mPosition;

        UnpinResultAction(ActivityLogDataAdapter adapter, int position) {
            mAdapter = adapter;
            mPosition = position;
        }

        @Override
        protected void onPerformAction() {
            super.onPerformAction();

            ActivityLogDataProvider.Data item = mAdapter.mProvider.getItem(mPosition);

            if (item.isPinned()) {
                item.setPinned(false);
                mAdapter.notifyItemChanged(mPosition);
            }
        }

        @Override
        protected void onCleanUp() {
            super.onCleanUp();
            // clear the references
            mAdapter = null;
        }
    }
}

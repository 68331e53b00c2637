/*
 * Drives the weight tracker list: an optional header row with a line chart of recent weights,
 * followed by one swipeable row per stored weight. WeightDataProvider supplies the rows and the
 * raw weight list. getItemViewType and getItemId read the provider's rows, and onCreateViewHolder
 * and onBindViewHolder build and fill either a HeaderViewHolder or an ItemViewHolder. The period
 * field, in months, limits which weights the chart shows, and setPeriod redraws the chart through
 * the stored header holder. Swiping a row left pins it open to reveal its delete button; deleting
 * goes through WeightManager, reloads the provider and refreshes every row.
 */
package net.p4p.sevenmin.viewcontrollers.weighttracker;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionDefault;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionMoveToSwipedDirection;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractSwipeableItemViewHolder;
import com.h6ah4i.android.widget.advrecyclerview.utils.RecyclerViewAdapterUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.ValueShape;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;

import net.p4p.sevenmin.R;
import net.p4p.sevenmin.model.managers.UserSettingsManager;
import net.p4p.sevenmin.model.managers.WeightManager;
import net.p4p.sevenmin.model.userdata.UserSettings;
import net.p4p.sevenmin.model.userdata.Weight;
import net.p4p.sevenmin.utils.MeasureUnitHelper;
import net.p4p.sevenmin.utils.ResourceHelper;
import net.p4p.sevenmin.viewcontrollers.workout.utils.ViewUtils;

import org.apache.commons.lang3.time.DateUtils;

public class WeightDataAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements SwipeableItemAdapter<WeightDataAdapter.ItemViewHolder> {
    private static final String TAG = WeightDataAdapter.class.getName();
    /**
     * Long form for list rows: day, full month name and year, formatted with the default locale
     * current at class load.
     */
    private static final DateFormat DATE_FORMAT_LONG = new SimpleDateFormat("d MMMM yyyy");
    /**
     * Short day/two-digit-month labels for the chart's x axis, also used outside this class
     * because it is public.
     */
    public static final DateFormat DATE_FORMAT_SHORT = new SimpleDateFormat("d/MM");

    /**
     * Local alias so the library's swipe constants can be written as Swipeable.NAME.
     */
    private interface Swipeable extends SwipeableItemConstants {
    }

    /**
     * Set when the header row is created; it wraps the same inflated header view as the holder
     * RecyclerView binds, so redrawing through it updates the visible chart.
     */
    HeaderViewHolder header;
    private WeightTrackerFragment mWeightTrackerFragment;
    private EventListener mEventListener;
    private View.OnClickListener mSwipeableViewContainerOnClickListener;
    private View.OnClickListener mUnderSwipeableViewButtonOnClickListener;

    private Context mContext;
    private WeightDataProvider mProvider;

    /**
     * How many months back from now the chart reaches; 1 until setPeriod changes it.
     */
    private int period = 1;

    public WeightDataAdapter(Context context) {
        mContext = context;
        mProvider = new WeightDataProvider();
        mSwipeableViewContainerOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSwipeableViewContainerClick(v);
            }
        };

        // Stable ids depend on each row having a unique id: the header uses HEADER_ID (0) and each
        // weight row uses its date in milliseconds.
        setHasStableIds(true);
    }

    public void setPeriod(int period) {
        this.period = period;

        // header stays null until a header row has been created, for example when the provider
        // omits the header on a tablet in landscape; then only the stored value changes.
        if (header != null) header.fillChart();
    }

    public int getPeriod() {
        return period;
    }

    /**
     * Walks up from the clicked container to the row's item view before handing it to the
     * listener.
     */
    private void onSwipeableViewContainerClick(View v) {
        if (mEventListener != null) {
            mEventListener.onItemViewClicked(RecyclerViewAdapterUtils.getParentViewHolderItemView(v));
        }
    }

    @Override
    public long getItemId(int position) {
        return mProvider.getItem(position).getId();
    }

    @Override
    public int getItemViewType(int position) {
        return mProvider.getItem(position).getViewType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder vh;

        // View types come from the provider's rows: TYPE_HEADER (0) for the chart, anything else
        // is treated as a weight row.
        if (viewType == WeightDataProvider.TYPE_HEADER) {
            View v = inflater.inflate(R.layout.weight_header, parent, false);
            header = new HeaderViewHolder(v);
            vh = new HeaderViewHolder(v);
        } else {
            final View v = inflater.inflate(R.layout.weight_item, parent, false);
            vh = new ItemViewHolder(v);
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.fillChart();
        } else if (holder instanceof ItemViewHolder) {
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

            // The cast holds because ItemViewHolder is only created for non-header view types, and
            // those rows are WeightData.
            final WeightDataProvider.WeightData item = (WeightDataProvider.WeightData) mProvider.getItem(position);

            itemViewHolder.swipeableContainer.setOnClickListener(mSwipeableViewContainerOnClickListener);

            final UserSettings userSettings = UserSettingsManager.getSettingsForDefaultUser();

            double weightValue;
            // Weights are stored in kilograms; only the "lb/ft" setting converts them for display.
            if (userSettings.getUnitOfMeasure().equals("lb/ft")) {
                weightValue = MeasureUnitHelper.kgToLb(item.getWeight());
            } else {
                weightValue = item.getWeight();
            }

            itemViewHolder.dateText.setText(DATE_FORMAT_LONG.format(item.getDate()));
            // One decimal in the default locale, e.g. 72.46 shows as "72.5" followed by the user's
            // weight unit.
            itemViewHolder.weightText.setText(String.format("%.1f", weightValue) +
                    " " + UserSettingsManager.getSettingsForDefaultUser().getWeightUnit());
            // Kept on the holder so the delete button removes the weight shown in this row.
            itemViewHolder.date = item.getDate();
            itemViewHolder.getSwipeStateFlags();
            // Left swipes may travel up to 30% of the row width and right swipes are disabled;
            // pinned rows are restored to the same -0.3 offset on rebind so their delete button
            // stays revealed.
            itemViewHolder.setMaxLeftSwipeAmount(-0.3f);
            itemViewHolder.setMaxRightSwipeAmount(0);
            itemViewHolder.setSwipeItemHorizontalSlideAmount(item.isPinned() ? -0.3f : 0);
        }
    }

    @Override
    public int getItemCount() {
        return mProvider.getCount();
    }

    public WeightDataProvider getProvider() {
        return mProvider;
    }

    @Override
    public SwipeResultAction onSwipeItem(ItemViewHolder holder, int position, int result) {
        Log.e(TAG, "onSwipeItem(position = " + position + ", result = " + result + ")");

        // A left swipe pins the row; any other result unpins it, and a row no longer in the
        // adapter (NO_POSITION) gets no action.
        switch (result) {
            case Swipeable.RESULT_SWIPED_LEFT:
                return new SwipeLeftResultAction(this, position);
            default:
                return position != RecyclerView.NO_POSITION ? new UnpinResultAction(this, position) : null;
        }
    }

    @Override
    public int onGetSwipeReactionType(ItemViewHolder holder, int position, int x, int y) {
        // Only touches inside the swipeable container can start a left swipe.
        if (ViewUtils.hitTest(holder.getSwipeableContainerView(), x, y)) {
            return Swipeable.REACTION_CAN_SWIPE_LEFT;
        } else {
            return Swipeable.REACTION_CAN_NOT_SWIPE_LEFT;
        }
    }

    @Override
    public void onSetSwipeBackground(ItemViewHolder holder, int position, int type) {
    }

    public EventListener getEventListener() {
        return mEventListener;
    }

    public void setEventListener(EventListener eventListener) {
        mEventListener = eventListener;
    }

    /**
     * Runs when a swipe ends in any direction other than left: clears the pinned flag and rebinds
     * the row so onBindViewHolder slides it back to 0.
     */
    private static class UnpinResultAction extends SwipeResultActionDefault {
        private WeightDataAdapter mAdapter;
        private final int mPosition;

        UnpinResultAction(WeightDataAdapter adapter, int position) {
            mAdapter = adapter;
            mPosition = position;
        }

        @Override
        protected void onPerformAction() {
            super.onPerformAction();

            // The position was captured when the swipe finished; getItem throws if the list has
            // since shrunk below it.
            WeightDataProvider.Data item = mAdapter.mProvider.getItem(mPosition);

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

    /**
     * Keeps the row slid out in the swiped direction and marks it pinned. mSetPinned records
     * whether this swipe changed the state, so onItemPinned is reported only for newly pinned rows
     * and only once the slide animation has finished.
     */
    private static class SwipeLeftResultAction extends SwipeResultActionMoveToSwipedDirection {
        private WeightDataAdapter mAdapter;
        private final int mPosition;
        private boolean mSetPinned;

        SwipeLeftResultAction(WeightDataAdapter adapter, int position) {
            mAdapter = adapter;
            mPosition = position;
        }

        @Override
        protected void onPerformAction() {
            super.onPerformAction();

            WeightDataProvider.Data item = mAdapter.mProvider.getItem(mPosition);

            if (!item.isPinned()) {
                item.setPinned(true);
                mAdapter.notifyItemChanged(mPosition);
                mSetPinned = true;
            }
        }

        @Override
        protected void onSlideAnimationEnd() {
            super.onSlideAnimationEnd();

            if (mSetPinned && mAdapter.mEventListener != null) {
                mAdapter.mEventListener.onItemPinned(mPosition);
            }
        }

        @Override
        protected void onCleanUp() {
            super.onCleanUp();
            // clear the references
            mAdapter = null;
        }
    }

    /**
     * Callbacks to the host: a row tap, a row becoming pinned after its animation, and a weight
     * being deleted.
     */
    public interface EventListener {
        void onItemViewClicked(View v);
        void onItemPinned(int position);
        void onDataDeleted();
    }

    /**
     * Header row: the add-weight button, the chart, and a text shown instead of the chart when no
     * weights fall inside the period.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {
        View addWeightButton;
        TextView noDataView;
        LineChartView lineChartView;
        LineChartData lineChartData;
        ArrayList<Weight> filteredWeights;

        public HeaderViewHolder(View convertView) {
            super(convertView);

            addWeightButton = convertView.findViewById(R.id.add_weight_button);
            addWeightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the weight picker with the adapter's context, not the header view's.
                    Intent intent = new Intent(mContext, WeightPickerDialogActivity.class);
                    mContext.startActivity(intent);
                }
            });
            lineChartView = (LineChartView) convertView.findViewById(R.id.chart);
            noDataView = (TextView) convertView.findViewById(R.id.no_data_text);
        }

        /**
         * Rebuilds filteredWeights on each call: keeps weights dated after now minus period
         * months, converts them to pounds as new Weight objects when the unit is "lb/ft" (stored
         * weights are left as they are), then sorts them ascending by date.
         */
        private void filterWeights() {
            filteredWeights = new ArrayList<>();

            Calendar startCalendar = Calendar.getInstance();
            startCalendar.setTime(new Date());
            startCalendar.add(Calendar.MONTH, -period);

            for (Iterator<Weight> iter = mProvider.getAllWeights().iterator(); iter.hasNext(); ) {
                Weight w = iter.next();
                // Strictly after the start instant, so a weight timed exactly at the cutoff is
                // left out.
                if (startCalendar.getTime().before(w.getDate())) {
                    filteredWeights.add(UserSettingsManager.getSettingsForDefaultUser().getUnitOfMeasure().equals("lb/ft") ? new Weight(w.getDate(), MeasureUnitHelper.kgToLb(w.getValue())) : w);
                }
            }

            Collections.sort(filteredWeights, new Weight.WeightComparatorAscending());
        }

        /**
         * Recomputes the filter, then either shows the no-data text or rebuilds the whole chart.
         * The x axis runs from 3 days before the first weight's day to 4 days after the last
         * one's; e.g. weights on the 10th and 20th give minDate the 7th, an end on the 24th,
         * totalDates 17, x indices 0 to 16 and points at x 3 and 13.
         */
        public void fillChart() {
            filterWeights();

            if (filteredWeights.size() == 0) {
                noDataView.setVisibility(View.VISIBLE);
                lineChartView.setVisibility(View.INVISIBLE);
            } else {
                noDataView.setVisibility(View.INVISIBLE);
                lineChartView.setVisibility(View.VISIBLE);

                // filteredWeights is sorted ascending, so index 0 is the earliest weight and the
                // last index the latest.
                Date minDate = filteredWeights.get(0).getDate();
                minDate = DateUtils.truncate(minDate, Calendar.DATE);
                minDate = DateUtils.addDays(minDate, -3);

                Date maxDate = filteredWeights.get(filteredWeights.size() - 1).getDate();
                maxDate = DateUtils.truncate(maxDate, Calendar.DATE);
                int totalDates = (int) ((DateUtils.addDays(maxDate, 4).getTime() - minDate.getTime()) / (1000 * 60 * 60 * 24));

                double minWeight = Double.POSITIVE_INFINITY;
                double maxWeight = 0;

                // Keyed by the weight's day at midnight, so when two weights share a day the later
                // one in sorted order overwrites the earlier.
                HashMap<Date, Double> weightsDict = new HashMap<>();

                for (int i = 0; i < filteredWeights.size(); i++) {
                    Weight w = filteredWeights.get(i);
                    weightsDict.put(DateUtils.truncate(w.getDate(), Calendar.DATE), w.getValue());
                    if (minWeight > w.getValue()) minWeight = w.getValue();
                    if (maxWeight < w.getValue()) maxWeight = w.getValue();
                }

                List<AxisValue> axisValues = new ArrayList<>();
                List<PointValue> values = new ArrayList<>();
                // Every day gets an axis label, but only days present in weightsDict get a point,
                // so gaps in the data are bridged by the line.
                for (int i = 0; i < totalDates; i++) {
                    Date theDate = DateUtils.addDays(minDate, i);
                    if (weightsDict.containsKey(theDate)) {
                        values.add(new PointValue(i, weightsDict.get(theDate).floatValue()));
                    }
                    axisValues.add(new AxisValue(i).setLabel(DATE_FORMAT_SHORT.format(theDate)));
                }

                List<Line> lines = new ArrayList<>();
                Line line = new Line(values);

                line.setColor(ResourceHelper.getColor("D4"));
                line.setStrokeWidth(1);
                line.setPointColor(ResourceHelper.getColor("B3"));
                line.setShape(ValueShape.CIRCLE);
                line.setPointRadius(4);

                lines.add(line);

                lineChartData = new LineChartData(lines);

                lineChartData.setAxisXBottom(new Axis(axisValues).setHasLines(false).setMaxLabelChars(6));
                lineChartData.setAxisYLeft(new Axis().setHasLines(true).setMaxLabelChars(4));
                lineChartData.setBaseValue(Float.NEGATIVE_INFINITY);

                lineChartView.setLineChartData(lineChartData);

                // Automatic viewport calculation is turned off so the fixed range below is not
                // replaced. The y range is padded by 2 after truncating to int, e.g. min 71.8 and
                // max 74.3 give bottom 69 and top 76.
                lineChartView.setViewportCalculationEnabled(false);
                Viewport v = new Viewport(0, (int) maxWeight + 2, totalDates, (int) minWeight - 2);
                lineChartView.setMaximumViewport(v);
                lineChartView.setCurrentViewport(v);
            }
        }
    }

    /**
     * Weight row: a swipeable container holding date and value, with a delete button underneath
     * that is uncovered when the row is pinned.
     */
    class ItemViewHolder extends AbstractSwipeableItemViewHolder {
        View mContainer;
        TextView dateText;
        TextView weightLabelText;
        TextView weightText;
        ViewGroup swipeableContainer;
        TextView deleteButton;
        Date date;

        public ItemViewHolder(View itemView) {
            super(itemView);
            mContainer = itemView;
            dateText = (TextView) itemView.findViewById(R.id.date_text);
            weightLabelText = (TextView) itemView.findViewById(R.id.weight_label_text);
            // Runs once per holder creation, not per bind, so the colon is added once to the label
            // from the layout.
            weightLabelText.setText(weightLabelText.getText() + ":");
            weightText = (TextView) itemView.findViewById(R.id.weight_text);
            swipeableContainer = (ViewGroup) itemView.findViewById(R.id.swapable_container);
            deleteButton = (TextView) itemView.findViewById(R.id.delete_button);
            // Deletes the stored weight by the date set in onBindViewHolder, reloads the
            // provider's lists, refreshes all rows (including the chart) and then tells the
            // listener.
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WeightManager.getInstance().delete(date);
                    mProvider.reloadData();
                    notifyDataSetChanged();

                    if (mEventListener != null) {
                        mEventListener.onDataDeleted();
                    }
                }
            });
        }

        /**
         * The swipe library moves this view, and onGetSwipeReactionType hit-tests against it.
         */
        @Override
        public View getSwipeableContainerView() {
            return swipeableContainer;
        }
    }
}

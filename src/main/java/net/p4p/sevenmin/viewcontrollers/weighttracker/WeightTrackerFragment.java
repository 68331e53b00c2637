/*
 * Shows the user's recorded weights as a swipeable list, a header with the first and latest weight
 * and the change between them, and a line chart of the last one, two or three months.
 * onViewCreated finds the views and wraps the list adapter in the swipe manager; it draws the
 * chart only when the layout has a chart block, fills the header, and selects the one-month
 * period. The adapter's period is shared state: filterForMonths sets it, and filterWeights reads
 * it to choose which stored weights fillChart plots. Weight values are read as kilograms and
 * converted to pounds when the user's unit setting is "lb/ft". Item clicks and the add button open
 * the weight picker activity, and deletions refresh the header and chart.
 */
package net.p4p.sevenmin.viewcontrollers.weighttracker;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.animator.GeneralItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.animator.SwipeDismissItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.decoration.ItemShadowDecorator;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager;

import java.util.ArrayList;
import java.util.Calendar;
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
import net.p4p.sevenmin.advertising.BannerManager;
import net.p4p.sevenmin.advertising.InterstitialManager;
import net.p4p.sevenmin.analytics.GAManager;
import net.p4p.sevenmin.model.managers.UserSettingsManager;
import net.p4p.sevenmin.model.managers.WeightManager;
import net.p4p.sevenmin.model.userdata.UserSettings;
import net.p4p.sevenmin.model.userdata.Weight;
import net.p4p.sevenmin.utils.ActivityWithCheckout;
import net.p4p.sevenmin.utils.MeasureUnitHelper;
import net.p4p.sevenmin.utils.ResourceHelper;

import org.apache.commons.lang3.time.DateUtils;

/**
 * Manages weight tracker list.
 * Shows the start, current and difference weights in the header and a chart of the selected period.
 */
public class WeightTrackerFragment extends Fragment {

    private static final String LOG_TAG = "WeightTrackerFragment";

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView.Adapter mWrappedAdapter;
    private RecyclerViewTouchActionGuardManager mRecyclerViewTouchActionGuardManager;
    private RecyclerViewSwipeManager mRecyclerViewSwipeManager;

    private TextView startText;
    private TextView currentText;
    private TextView differenceText;

    private ViewGroup tab1;
    private ViewGroup tab2;
    private ViewGroup tab3;
    private View underline1;
    private View underline2;
    private View underline3;
    private WeightDataAdapter mAdapter;
    private TextView tab1_text;
    private TextView tab2_text;
    private TextView tab3_text;
    /**
     * Static, so it outlives this fragment instance for the rest of the process; once set, the
     * plain system prompt is not requested again.
     */
    private static boolean permissionRequested;

    /**
     * The chart view and the no-data text are assigned only when the layout has a chart block;
     * fillChart uses them without null checks.
     */
    LineChartData lineChartData;
    LineChartView lineChartView;

    /**
     * Rebuilt by filterWeights on every fillChart, already in the display unit; fillChart treats
     * its first entry as the earliest and its last as the latest.
     */
    ArrayList<Weight> filteredWeights;

    TextView noDataView;
    /**
     * Set in the same branch as the chart views, so a non-null value here is the test for whether
     * a chart can be drawn.
     */
    View addWeightButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_weight_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        startText = (TextView) getView().findViewById(R.id.start_text);
        currentText = (TextView) getView().findViewById(R.id.current_text);
        differenceText = (TextView) getView().findViewById(R.id.difference_text);
        tab1_text = (TextView) getView().findViewById(R.id.tab_1_text);
        tab2_text = (TextView) getView().findViewById(R.id.tab_2_text);
        tab3_text = (TextView) getView().findViewById(R.id.tab_3_text);

        mRecyclerView = (RecyclerView) getView().findViewById(R.id.weight_list_view);
        mLayoutManager = new LinearLayoutManager(getContext());

        // touch guard manager  (this class is required to suppress scrolling while swipe-dismiss animation is running)
        mRecyclerViewTouchActionGuardManager = new RecyclerViewTouchActionGuardManager();
        mRecyclerViewTouchActionGuardManager.setInterceptVerticalScrollingWhileAnimationRunning(true);
        mRecyclerViewTouchActionGuardManager.setEnabled(true);

        // swipe manager
        mRecyclerViewSwipeManager = new RecyclerViewSwipeManager();

        // Item clicks open the editor for that entry, and deletions recompute the header, which
        // also redraws the chart.
        mAdapter = new WeightDataAdapter(getContext());
        mAdapter.setEventListener(new WeightDataAdapter.EventListener() {
            @Override
            public void onItemPinned(int position) {
            }

            @Override
            public void onItemViewClicked(View v) {
               handleOnItemViewClicked(v);
            }

            @Override
            public void onDataDeleted() {
                adjustBlueHeader();
            }
        });

        // The RecyclerView gets the wrapper, while mAdapter is kept for the period and for looking
        // up items by position.
        mWrappedAdapter = mRecyclerViewSwipeManager.createWrappedAdapter(mAdapter);
        final GeneralItemAnimator animator = new SwipeDismissItemAnimator();

        // Disable the change animation in order to make turning back animation of swiped item works properly.
        animator.setSupportsChangeAnimations(false);

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mWrappedAdapter);  // requires *wrapped* adapter
        mRecyclerView.setItemAnimator(animator);
        NinePatchDrawable drawable = (NinePatchDrawable) ContextCompat
                .getDrawable(getContext(), R.drawable.material_shadow_z1);
        mRecyclerView.addItemDecoration(new ItemShadowDecorator(drawable));

        mRecyclerViewTouchActionGuardManager.attachRecyclerView(mRecyclerView);
        mRecyclerViewSwipeManager.attachRecyclerView(mRecyclerView);

        // The chart block is optional in the layout; without it the add button and chart fields
        // stay null and every chart refresh is skipped.
        View chartBlockView = getView().findViewById(R.id.chart_block);
        if (chartBlockView != null) {
            addWeightButton = getView().findViewById(R.id.add_weight_button);
            addWeightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opened with no extras, unlike an item click, which passes a fixed date and
                    // that entry's weight.
                    Intent intent = new Intent(getContext(), WeightPickerDialogActivity.class);
                    getContext().startActivity(intent);
                }
            });
            lineChartView = (LineChartView) getView().findViewById(R.id.chart);
            noDataView = (TextView) getView().findViewById(R.id.no_data_text);
            // Drawn with whatever period the adapter starts with; filterForMonths(1) below sets
            // one month and redraws it.
            fillChart();
        }

        adjustBlueHeader();

        // The casts require these tab views to be LinearLayouts in the layout.
        tab1 = (LinearLayout) getView().findViewById(R.id.tab_1);
        tab2 = (LinearLayout) getView().findViewById(R.id.tab_2);
        tab3 = (LinearLayout) getView().findViewById(R.id.tab_3);
        tab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               filterForMonths(1);
            }
        });

        tab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterForMonths(2);
            }
        });

        tab3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               filterForMonths(3);
            }
        });
        underline1 = getView().findViewById(R.id.underline_1);
        underline2 = getView().findViewById(R.id.underline_2);
        underline3 = getView().findViewById(R.id.underline_3);
        // Must run after the underline views are found, since it changes their visibility; it
        // makes one month the default tab.
        filterForMonths(1);

        // Both managers take the host activity cast to ActivityWithCheckout, so this fragment can
        // only be hosted by such an activity.
        BannerManager.getInstance().handleBannerVisibility(getView().findViewById(R.id.banner_view), (ActivityWithCheckout) getActivity());
        InterstitialManager.getInstance().handleImageInterstitialAd(InterstitialManager.ImagePlacement.GENARAL, InterstitialManager.ATTEMPTS, InterstitialManager.IMAGE_TIMEOUT, (ActivityWithCheckout) getActivity());
    }

    /**
     * Ask for permission to access external storage
     */
    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume while the permission is missing. Without a rationale to show, the
        // system prompt comes once while the app runs: the main screen builds this fragment anew
        // on each resume, and a permanent denial answers at once and resumes it.
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // True when the user has denied the permission before without choosing not to be asked
            // again; the explanation dialog then appears on each resume until the permission is
            // granted or that choice is made.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                new AlertDialog.Builder(getActivity())
                        .setMessage(ResourceHelper.getString(R.string.allow_access_to_weight))
                        .setPositiveButton(ResourceHelper.getString(R.string.allow), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Request code 1 is what the host activity's permission result
                                // callback receives.
                                ActivityCompat.requestPermissions(getActivity(),
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        1);
                            }

                        })
                        .setNegativeButton(ResourceHelper.getString(R.string.forbid), new DialogInterface.OnClickListener() {
                            // Declining only closes the dialog; the permission stays missing and
                            // the dialog returns on the next resume.
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .create()
                        .show();
                return;
            } else if (!permissionRequested) {
                // The flag is set before the request, so the resume that follows the prompt's
                // answer does not ask again.
                permissionRequested = true;
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1);
            }
        }
        // Tracked unless the explanation dialog was shown.
        GAManager.trackViewForScreen("WeightTracker", null);
    }


    /**
     * Sets the chart period, redraws the chart and highlights the matching tab. Only 1, 2 and 3
     * change the tab styling. Any other value still sets the period but leaves the tabs as they
     * were.
     */
    private void filterForMonths(int months) {
        // The period is stored first because fillChart reads it back through filterWeights.
        mAdapter.setPeriod(months);
        // Skipped when the layout has no chart block.
        if (addWeightButton != null) {
            fillChart();
        }
        switch (months) {
            case 1: {
                tab1_text.setTypeface(null, Typeface.BOLD);
                tab2_text.setTypeface(null, Typeface.NORMAL);
                tab3_text.setTypeface(null, Typeface.NORMAL);
                underline1.setVisibility(View.VISIBLE);
                underline2.setVisibility(View.INVISIBLE);
                underline3.setVisibility(View.INVISIBLE);

                break;
            }
            case 2: {
                tab1_text.setTypeface(null, Typeface.NORMAL);
                tab2_text.setTypeface(null, Typeface.BOLD);
                tab3_text.setTypeface(null, Typeface.NORMAL);
                underline1.setVisibility(View.INVISIBLE);
                underline2.setVisibility(View.VISIBLE);
                underline3.setVisibility(View.INVISIBLE);
                break;
            }
            case 3: {
                tab1_text.setTypeface(null, Typeface.NORMAL);
                tab2_text.setTypeface(null, Typeface.NORMAL);
                tab3_text.setTypeface(null, Typeface.BOLD);
                underline1.setVisibility(View.INVISIBLE);
                underline2.setVisibility(View.INVISIBLE);
                underline3.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    /**
     * Fills the header from all stored weights: the first entry is the start, the last is the
     * current weight, and the difference is current minus start. With 80.0 and 77.5 the header
     * shows 80.0, 77.5 and -2.5; with no weights all three show 0.0.
     */
    private void adjustBlueHeader() {
        ArrayList<Weight> weights = WeightManager.getInstance().readAscending(0);
        double first;
        double last;
        if (weights.size() > 0) {
            UserSettings userSettings = UserSettingsManager.getSettingsForDefaultUser();
            // The unit check happens once here, and both ends are converted together so the
            // difference is in the same unit as the values.
            if (userSettings.getUnitOfMeasure().equals("lb/ft")) {
                first = MeasureUnitHelper.kgToLb(weights.get(0).getValue());
                last = MeasureUnitHelper.kgToLb(weights.get(weights.size() - 1).getValue());
            } else {
                first = weights.get(0).getValue();
                last = weights.get(weights.size() - 1).getValue();
            }

            // String.format without a locale uses the device's default, so the decimal separator
            // may be a comma; the unit text is appended with no space.
            startText.setText(String.format("%.1f", first) + UserSettingsManager.getSettingsForDefaultUser().getWeightUnit());
            currentText.setText(String.format("%.1f", last) + UserSettingsManager.getSettingsForDefaultUser().getWeightUnit());
            differenceText.setText(String.format("%.1f", last - first) + UserSettingsManager.getSettingsForDefaultUser().getWeightUnit());
        } else {
            startText.setText(String.format("%.1f", 0.0F) + UserSettingsManager.getSettingsForDefaultUser().getWeightUnit());
            currentText.setText(String.format("%.1f", 0.0F) + UserSettingsManager.getSettingsForDefaultUser().getWeightUnit());
            differenceText.setText(String.format("%.1f", 0.0F) + UserSettingsManager.getSettingsForDefaultUser().getWeightUnit());
        }

        //refresh chart
        if (addWeightButton != null) {
            fillChart();
        }
    }

    /**
     * Opens the weight picker to edit the clicked entry, locked to that entry's date.
     */
    private void handleOnItemViewClicked(View v) {
        int childAdapterPosition = mRecyclerView.getChildAdapterPosition(v);
        // NO_POSITION comes back when the view is no longer bound to an item, so the click is
        // ignored.
        if (childAdapterPosition != RecyclerView.NO_POSITION) {
            WeightDataProvider.WeightData item = (WeightDataProvider.WeightData) mAdapter.getProvider().getItem(childAdapterPosition);
            Intent intent = new Intent(getContext(), WeightPickerDialogActivity.class);
            intent.putExtra(WeightPickerDialogFragment.IS_FIXED_DATE, true);
            intent.putExtra(WeightPickerDialogFragment.THE_DATE, item.getDate().getTime());
            // The weight is sent in the display unit, converting kilograms to pounds for "lb/ft"
            // users, while the date is sent as epoch milliseconds.
            intent.putExtra(WeightPickerDialogFragment.THE_WEIGHT, UserSettingsManager.getSettingsForDefaultUser().getUnitOfMeasure().equals("lb/ft") ? MeasureUnitHelper.kgToLb(item.getWeight()) : item.getWeight());
            getContext().startActivity(intent);
        }
    }

    /**
     * Keeps weights dated strictly after now minus the period in months, converting each kept
     * value to pounds for "lb/ft" users.
     */
    private void filterWeights() {
        filteredWeights = new ArrayList<Weight>();
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTime(new Date());
        // Calendar.add keeps month arithmetic valid: one month back from 31 March gives the last
        // day of February, not an invalid date.
        startCalendar.add(Calendar.MONTH, -mAdapter.getPeriod());

        Iterator it = WeightManager.getInstance().readAscending(0).iterator();
        while(it.hasNext()) {
            Weight w = (Weight) it.next();
            // A weight dated exactly at the cutoff instant is excluded because before() is strict.
            if (startCalendar.getTime().before(w.getDate())) {
                // For pound users a new Weight holds the converted value, so the stored object is
                // not changed; kilogram users get the stored objects themselves.
                filteredWeights.add(UserSettingsManager.getSettingsForDefaultUser().getUnitOfMeasure().equals("lb/ft") ? new Weight(w.getDate(), MeasureUnitHelper.kgToLb(w.getValue())) : w);
            }
        }
    }

    /**
     * Redraws the chart for the current period, or shows the no-data text when the period has no
     * weights.
     */
    public void fillChart() {
        filterWeights();
        if (filteredWeights.size() == 0) {
            noDataView.setVisibility(View.VISIBLE);
            lineChartView.setVisibility(View.INVISIBLE);
        } else {
            noDataView.setVisibility(View.INVISIBLE);
            lineChartView.setVisibility(View.VISIBLE);
            // The x axis runs from midnight three days before the earliest weight to midnight four
            // days after the latest, giving margin on both sides.
            Date minDate = filteredWeights.get(0).getDate();
            minDate = DateUtils.truncate(minDate, Calendar.DAY_OF_MONTH);
            minDate = DateUtils.addDays(minDate, -3);

            Date maxDate = filteredWeights.get(filteredWeights.size() - 1).getDate();
            maxDate = DateUtils.truncate(maxDate, Calendar.DAY_OF_MONTH);
            maxDate = DateUtils.addDays(maxDate, 4);

            // Whole days between the two midnights. With weights on 10 May 14:00 and 12 May 09:00,
            // the range is 7 May to 16 May, so totalDates is 9 and the labels run from 7 May to 15
            // May.
            int totalDates = (int) ((maxDate.getTime() - minDate.getTime())  / (1000*60*60*24));

            // Min starts at positive infinity so the first weight always replaces it; the list is
            // non-empty in this branch, so both bounds end up set from real values.
            double minWeight = Double.POSITIVE_INFINITY;
            double maxWeight = 0;
            HashMap<Date, Double> weightsDict = new HashMap<Date, Double>();
            for (int i = 0; i < filteredWeights.size(); i++) {
                Weight w = filteredWeights.get(i);
                // Keyed by the day's midnight; when one day has several weights, the later entry
                // in the list overwrites the earlier.
                weightsDict.put(DateUtils.truncate(w.getDate(), Calendar.DAY_OF_MONTH), w.getValue());
                if (minWeight > w.getValue()) {
                    minWeight = w.getValue();
                }
                if (maxWeight < w.getValue()) {
                    maxWeight = w.getValue();
                }
            }

            List<AxisValue> axisValues = new ArrayList<AxisValue>();
            List<PointValue> values = new ArrayList<PointValue>();
            // Each day in the range gets an axis label, but only days with a weight get a point.
            // In the example, points sit at x=3 for 10 May and x=5 for 12 May.
            for (int i = 0; i < totalDates; i++) {
                // addDays works through Calendar from a local midnight, so each key lookup matches
                // the midnight dates stored in the map.
                Date theDate = DateUtils.addDays(minDate, i);
                if (weightsDict.containsKey(theDate)) {
                    values.add(new PointValue(i, weightsDict.get(theDate).floatValue()));
                }
                axisValues.add(new AxisValue(i).setLabel(WeightDataAdapter.DATE_FORMAT_SHORT.format(theDate)));
            }

            List<Line> lines = new ArrayList<Line>();
            Line line = new Line(values);
            line.setColor(ResourceHelper.getColor("D4"));
            line.setStrokeWidth(1);
            line.setPointColor(ResourceHelper.getColor("B3"));
            line.setShape(ValueShape.CIRCLE);
            line.setPointRadius(4);
            lines.add(line);

            lineChartData = new LineChartData(lines);
            lineChartData.setAxisXBottom(new Axis(axisValues)
                    .setHasLines(false)
                    .setMaxLabelChars(6));

            lineChartData.setAxisYLeft(new Axis()
                    .setHasLines(true)
                    .setMaxLabelChars(4));
            lineChartData.setBaseValue(Float.NEGATIVE_INFINITY);
            lineChartView.setLineChartData(lineChartData);
            // Automatic viewport calculation is turned off so the fixed viewport below is not
            // replaced by the library's own fit.
            lineChartView.setViewportCalculationEnabled(false);

            // Viewport takes left, top, right, bottom: x spans the whole day range, and y runs
            // from the truncated minimum minus 2 to the truncated maximum plus 2. For weights 77.6
            // to 80.4 that is 75 to 82.
            Viewport v = new Viewport(0, (int)maxWeight + 2, totalDates, (int)minWeight - 2);

            // Setting both the maximum and the current viewport to the same rectangle shows the
            // whole range with no room to scroll past it.
            lineChartView.setMaximumViewport(v);
            lineChartView.setCurrentViewport(v);

        }
    }

}

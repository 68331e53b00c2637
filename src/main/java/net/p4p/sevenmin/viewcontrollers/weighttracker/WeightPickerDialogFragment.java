/*
 * Lets the user pick a body weight and a date for it, then saves the pair as a new Weight record.
 * onCreateView reads the unit setting and sizes two NumberPickers, one for whole units and one for
 * tenths. It then seeds the weight from a default, then the latest stored weight, then the host
 * activity's extras, with each later source replacing the earlier one. The visible weight and date
 * texts are the shared state: the pickers and the date dialog rewrite them, and saveAndClose and
 * saveWeight parse them back, so both texts must keep the formats written here.
 */
package net.p4p.sevenmin.viewcontrollers.weighttracker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import net.p4p.sevenmin.R;
import net.p4p.sevenmin.advertising.InterstitialManager;
import net.p4p.sevenmin.model.managers.UserSettingsManager;
import net.p4p.sevenmin.model.managers.WeightManager;
import net.p4p.sevenmin.model.userdata.UserSettings;
import net.p4p.sevenmin.model.userdata.Weight;
import net.p4p.sevenmin.utils.ActivityWithCheckout;
import net.p4p.sevenmin.utils.MeasureUnitHelper;
import net.p4p.sevenmin.utils.ResourceHelper;

/**
 * Acts as the listener for the library DatePickerDialog opened from the date text, receiving the
 * chosen day in onDateSet.
 */
public class WeightPickerDialogFragment extends DialogFragment implements  DatePickerDialog.OnDateSetListener {

    private static final String TAG = WeightPickerDialogFragment.class.getName();

    /**
     * Intent extra keys: THE_DATE holds epoch milliseconds, THE_WEIGHT a value in the user's
     * display unit, and IS_FIXED_DATE locks the date text.
     */
    public static final String THE_DATE = "theDate";
    public static final String THE_WEIGHT = "theWeight";
    public static final String IS_FIXED_DATE = "isFixedDate";

    WeightTrackerFragment mWeightTrackerFragment;

    TextView weightText;
    TextView upperWeightUnitText;
    TextView lowerWeightUnitText;
    TextView dateText;

    NumberPicker leftNumberPicker;
    NumberPicker rightNumberPicker;

    DateFormat dateFormat;

    Date theDate;
    double theWeight;

    UserSettings userSettings;

    public void setWeightTrackerFragment(WeightTrackerFragment value) {
        mWeightTrackerFragment = value;
    }

    public WeightPickerDialogFragment() {
        // The same format both writes and reads the date text, so it must round-trip. Because it
        // keeps only day, month and year, a parsed date falls at midnight of that day.
        dateFormat = new SimpleDateFormat("d MMMM yyyy");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.fragment_weight_picker_dialog, container, false);

        weightText = (TextView) rootView.findViewById(R.id.weight_text);
        upperWeightUnitText = (TextView) rootView.findViewById(R.id.upper_weight_unit_text);
        lowerWeightUnitText = (TextView) rootView.findViewById(R.id.lower_weight_unit_text);
        dateText = (TextView) rootView.findViewById(R.id.date_text);

        leftNumberPicker = (NumberPicker) rootView.findViewById(R.id.left_picker);
        rightNumberPicker = (NumberPicker) rootView.findViewById(R.id.right_picker);

        userSettings = UserSettingsManager.getSettingsForDefaultUser();

        // Keeps the weight part of the unit pair, so "kg/cm" shows "kg".
        String unitOfMeasure = userSettings.getUnitOfMeasure().split("/")[0];

        upperWeightUnitText.setText(unitOfMeasure);
        lowerWeightUnitText.setText(unitOfMeasure);

        // Any unit other than "kg/cm" gets the wider pound range, 70 to 440, instead of 30 to 200.
        if(userSettings.getUnitOfMeasure().equals("kg/cm")){
            leftNumberPicker.setMaxValue(200);
            leftNumberPicker.setMinValue(30);
        } else {
            leftNumberPicker.setMaxValue(440);
            leftNumberPicker.setMinValue(70);
        }
        // The right picker holds only the tenths digit.
        rightNumberPicker.setMaxValue(9);
        rightNumberPicker.setMinValue(0);


        // Without wrapping, scrolling past 200 kg stops there instead of jumping back to 30.
        leftNumberPicker.setWrapSelectorWheel(false);
        rightNumberPicker.setWrapSelectorWheel(false);

        final WeightManager weightManager = WeightManager.getInstance();

        leftNumberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Relies on weightText always holding "whole.tenth", as setWeightData writes it.
                // For example, "62.5" with the left picker moved to 63 becomes "63.5".
                String rightWeight = weightText.getText().toString().split("\\.")[1];
                String leftWeight = String.valueOf(leftNumberPicker.getValue());
                weightText.setText(leftWeight + "." + rightWeight);
            }
        });

        rightNumberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

                // Keeps the whole part and swaps the tenths digit, so "62.0" with the right picker
                // set to 5 becomes "62.5".
                String leftWeight = weightText.getText().toString().split("\\.")[0];

                String rightWeight = String.valueOf(rightNumberPicker.getValue());

                weightText.setText(leftWeight + "." + rightWeight);

            }
        });

        TextView saveText = (TextView) rootView.findViewById(R.id.save_text);

        saveText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(TAG, "SAVE PRESSED");
                saveAndClose();
            }
        });

        // Defaults to now. The time of day is lost once the date text is parsed at save.
        theDate = new Date();

        // The float 136.7f widens to a double slightly below 136.7, but setWeightData rounds it to
        // 1367 tenths and shows "136.7".
        theWeight = (userSettings.getUnitOfMeasure().equals("kg/cm")) ? 62 : 136.7f;


        //see if there has been a weight earlier set
        double latestWeight = weightManager.getLatestWeightInKilograms();
        // A result of 0 is taken to mean no weight has been stored. Stored weights are in
        // kilograms, so lb/ft users see the value converted.
        if(latestWeight != 0){
            //a weight was measured earlier, so use it
            if(userSettings.getUnitOfMeasure().equals("lb/ft")){
                theWeight = MeasureUnitHelper.kgToLb(latestWeight);
            } else {
                theWeight = latestWeight;
            }
        }

        //if a theDate and theWeight is passed use it else set it to today
        boolean isFixedDate = false;
        // The values come from the hosting activity's intent extras, on phones and tablets alike.
        Bundle bundle = getActivity().getIntent().getExtras();
        if (bundle != null) {
            //determine if a fixed date is set: in that case no changing of dates is possible
            isFixedDate = bundle.getBoolean(IS_FIXED_DATE, false);

            // Bundle.getLong and getDouble return 0 for a missing key, so 0 counts as not passed
            // and the earlier value stays.
            long theDateMillis = bundle.getLong(THE_DATE);
            if(theDateMillis != 0) {
                theDate = new Date(theDateMillis);
            }
            double theWeightTmp = bundle.getDouble(THE_WEIGHT);
            if(theWeightTmp != 0){
                theWeight = theWeightTmp;
            }
        }

        // Must run after dateText is bound above, because it sets the text's listener and color.
        setFixedDate(isFixedDate);

        dateText.setText(dateFormat.format(theDate));

        setWeightData(theWeight);

        // The cast requires the host to be an ActivityWithCheckout, otherwise it throws
        // ClassCastException.
        InterstitialManager.getInstance().handleImageInterstitialAd
                (InterstitialManager.ImagePlacement.GENARAL, InterstitialManager.ATTEMPTS,InterstitialManager.IMAGE_TIMEOUT,((ActivityWithCheckout)getActivity()));
        return rootView;
    }


    /**
     * A fixed date removes the click handler and dims the text. Otherwise a click opens the date
     * picker, with the text shown in a different color.
     */
    public void setFixedDate(boolean fixedDate) {
        if(fixedDate) {
            dateText.setOnClickListener(null);
            dateText.setTextColor(ResourceHelper.getColor(R.color.D2));
        } else {
            dateText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Calendar selectedCal = Calendar.getInstance();
                    Date selectedDate;
                    try {
                        // Seeds the picker from the date currently shown, falling back to today if
                        // the text cannot be parsed.
                        selectedDate = dateFormat.parse(dateText.getText().toString());
                    } catch (ParseException e) {
                        Log.e(TAG, "Date parse exception: "+dateText.getText().toString());
                        selectedDate = new Date();
                    }
                    selectedCal.setTime(selectedDate);

                    DatePickerDialog dpd = DatePickerDialog.newInstance(
                            WeightPickerDialogFragment.this,
                            selectedCal.get(Calendar.YEAR), // Initial year selection
                            selectedCal.get(Calendar.MONTH), // Initial month selection
                            selectedCal.get(Calendar.DATE) // Inital day selection
                    );

                    dpd.setAccentColor(ResourceHelper.getColor(R.color.B4));
                    dpd.show(getActivity().getFragmentManager(), "DATE_OF_BIRTH");
                }
            });
            dateText.setTextColor(ResourceHelper.getColor(R.color.D4));
        }
    }

    /**
     * Sets the text and both pickers from one value. For example, 62.96 gives 630 tenths, so the
     * left picker shows 63 and the right picker 0.
     */
    private void setWeightData(double weightValue) {
        // round to tenths first so the decimal digit never becomes 10
        long tenths = Math.round(weightValue * 10);
        int leftint = (int) (tenths / 10);
        int rightint = (int) (tenths % 10);

        weightText.setText(leftint + "." + rightint);
        leftNumberPicker.setValue(leftint);
        rightNumberPicker.setValue(rightint);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Lets the dialog window draw behind a translucent status bar; the title is removed so
        // only the inflated layout shows.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        Calendar selectedDate = Calendar.getInstance();
        selectedDate.set(year, monthOfYear, dayOfMonth);

        Calendar today = Calendar.getInstance();
        today.setTime(new Date());
        // Accepts only dates up to today. Picking tomorrow leaves the date text unchanged without
        // any message.
        if (selectedDate.get(Calendar.YEAR) < today.get(Calendar.YEAR)
                || selectedDate.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                && selectedDate.get(Calendar.DAY_OF_YEAR) <= today.get(Calendar.DAY_OF_YEAR)) {

            Date weightDate = selectedDate.getTime();
            dateText.setText(dateFormat.format(weightDate));
        }
    }

    /**
     * Checks for an existing entry on the shown date first, then asks before saving. The host
     * activity is finished only after a save.
     */
    private void saveAndClose() {
        WeightManager weightManager = WeightManager.getInstance();
        Date weightDate;
        try {
            String weightDateString = dateText.getText().toString();
            weightDate = dateFormat.parse(weightDateString);
        } catch (ParseException e) {
            Log.e(TAG, "exception while parsing date", e);
            // An unparsable date text aborts the save, and the dialog stays open.
            return;
        }

        // A non-null result means a weight is already recorded for that day, which triggers the
        // confirmation prompt.
        Weight dbWeight = weightManager.readFirst(weightDate);
        if (dbWeight != null) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(ResourceHelper.getString(R.string.a_weight_on_this_date_already_exists))
                    .setPositiveButton(ResourceHelper.getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            //handle override
                            saveWeight();
                            // Finishing the activity also closes this dialog, so this call comes
                            // only after the save.
                            quit();
                        }
                    })
                    .setNegativeButton(ResourceHelper.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //handle keep
                        }
                    })
                    .create().show();
        } else {
            saveWeight();
            quit();
        }
    }

    /**
     * Closes the whole host activity, not just this fragment, so the host is assumed to exist only
     * to show this picker.
     */
    private void quit() {
        //finish the hosting activity
        this.getActivity().finish();
    }

    private void saveWeight() {

        WeightManager weightManager = WeightManager.getInstance();

        String weightDateString = dateText.getText().toString();
        // Reads the weight back from the text the pickers keep, such as "136.7", rather than from
        // the pickers themselves.
        double weightValue = Double.parseDouble(weightText.getText().toString());

        if(userSettings.getUnitOfMeasure().equals("lb/ft")){
            // Converts pounds back to kilograms; kg/cm values are stored as shown.
            weightValue = MeasureUnitHelper.lbToKg(weightValue);
        }

        Date weightDate;
        try {
            weightDate = dateFormat.parse(weightDateString);
        } catch (ParseException e) {
            Log.e(TAG, "exception while parsing date", e);
            return;
        }

        Log.e(TAG, "SAVING THIS: "+weightValue);

        Weight weight = new Weight(weightDate,weightValue);
        // Always adds a new record, including when the user confirmed saving over an existing
        // date.
        weightManager.create(weight);

    }
}

/*
 * Shows the alert settings screen, keeps it in portrait on phones, and writes a time chosen in a
 * time picker into a text view as "hour:minute". onCreate loads the layout, then resolves each
 * name in alertSettingTitles to a view by its resource-id name and stores it in the views map.
 * onTimeSet later reads that map under the key "time". onResume and onPause start and stop AATKit
 * ad placement auto-reload for the image and video placement ids held by the App instance, in
 * mirrored order.
 */
package net.p4p.sevenmin.viewcontrollers.settings;

import android.app.TimePickerDialog;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.intentsoftware.addapptr.AATKit;

import java.util.LinkedHashMap;
import java.util.Map;

import net.p4p.sevenmin.App;
import net.p4p.sevenmin.R;
import net.p4p.sevenmin.model.managers.UserSettingsManager;
import net.p4p.sevenmin.utils.ResourceHelper;

public class AlertActivity extends AppCompatActivity implements TimePickerDialog.OnTimeSetListener{

    private Resources resources;


    /**
     * Views keyed by the id name they were found under. LinkedHashMap keeps them in the order of
     * alertSettingTitles. getViews fills this map and onTimeSet reads it.
     */
    private Map<String, View> views = new LinkedHashMap<String, View>();

    UserSettingsManager userSettingsManager;

    public static final int WORKOUT_ALERT = 0;
    public static final int WEIGHT_ALERT = 1;

    public static final String ALERT_TYPE = "alertType";
    private String alertPrefix;
    private String[] alertPrefixes;
    private String[] alertSettingTitles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tablet flag comes from a boolean resource. Portrait is forced only when the flag is
        // false, so tablets keep their orientation freedom.
        if (!ResourceHelper.getBoolean(R.bool.is_tablet)) {
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_alert);
        // The picked time goes to the view found under "time".
        resources = getResources();
        // Must be assigned before getViews runs, because getViews loops over it.
        alertSettingTitles = new String[]{"time"};
        getViews();
    }

    private void getViews(){


        for (int i=0;i<alertSettingTitles.length;i++){

            String viewTitle = alertSettingTitles[i];

            // Resolves the numeric id from its name in this app's package, so each name in
            // alertSettingTitles must match an id name in the layout.
            int resId = resources.getIdentifier(viewTitle, "id", getPackageName());
            views.put(viewTitle, findViewById(resId));
        }

    }
    private void setValuesToViews(){

    }
    private void initStateChangeListeners(){

        for (String key : views.keySet()){

            View view = views.get(key);

            if (view instanceof  CompoundButton){
                CompoundButton btn = (CompoundButton)view;

                btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    }
                });

            }
            else if (view instanceof TextView){
                TextView tv = (TextView) view;
                tv.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
            }
        }

    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Joins the raw numbers with a colon and no padding: hour 9 and minute 5 give "9:5", and
        // 14 and 30 give "14:30".
        String timeText = String.valueOf(hourOfDay)+":"+String.valueOf(minute);
        ((TextView)views.get("time")).setText(timeText);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // AATKit is told of the resume before auto-reload starts for both placements. onPause
        // undoes these steps in reverse order.
        AATKit.onActivityResume(this);
        AATKit.startPlacementAutoReload(((App)getApplication()).getImagePlacementId());
        AATKit.startPlacementAutoReload(((App)getApplication()).getVideoPlacementId());

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops auto-reload for both placements before AATKit is told of the pause, the reverse of
        // onResume.
        AATKit.stopPlacementAutoReload(((App)getApplication()).getImagePlacementId());
        AATKit.stopPlacementAutoReload(((App)getApplication()).getVideoPlacementId());
        AATKit.onActivityPause(this);
    }
    
}

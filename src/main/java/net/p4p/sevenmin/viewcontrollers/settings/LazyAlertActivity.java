/*
 * Shows the lazy-alert screen and puts a time chosen in a time picker into the text view with id
 * time, as "hour:minute". onCreate loads the layout and caches that view in timeText, which
 * onTimeSet writes to directly. onResume and onPause start and stop AATKit ad placement
 * auto-reload for the App's image and video placement ids, in mirrored order.
 */
package net.p4p.sevenmin.viewcontrollers.settings;

import android.app.TimePickerDialog;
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

public class LazyAlertActivity extends AppCompatActivity implements TimePickerDialog.OnTimeSetListener{

    /**
     * Cached in onCreate and written by onTimeSet. It is null until onCreate has run.
     */
    private TextView timeText;
    private Resources resources;



    UserSettingsManager userSettingsManager;


    private String alertPrefix;
    private String[] alertPrefixes;
    private String[] alertSettingTitles;

    private Map<String, View> views = new LinkedHashMap<String, View>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike AlertActivity, no requested orientation is set here, even on phones.
        setContentView(R.layout.activity_lazy_alert);
        timeText = (TextView) findViewById(R.id.time);
    }

    private void getViews(){

        for (int i=0;i<alertSettingTitles.length;i++){

            String viewTitle = alertSettingTitles[i];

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
        // Hour and minute are joined unpadded: 7 and 0 give "7:0", and 21 and 45 give "21:45".
        String result = String.valueOf(hourOfDay)+":"+String.valueOf(minute);
        timeText.setText(result);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resume is reported to AATKit first, then auto-reload starts for the image placement and
        // then the video placement.
        AATKit.onActivityResume(this);
        AATKit.startPlacementAutoReload(((App)getApplication()).getImagePlacementId());
        AATKit.startPlacementAutoReload(((App)getApplication()).getVideoPlacementId());

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops both placements' auto-reload before reporting the pause, mirroring onResume.
        AATKit.stopPlacementAutoReload(((App)getApplication()).getImagePlacementId());
        AATKit.stopPlacementAutoReload(((App)getApplication()).getVideoPlacementId());
        AATKit.onActivityPause(this);
    }
    
}

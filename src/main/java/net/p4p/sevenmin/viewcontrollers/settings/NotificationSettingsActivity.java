/*
 * Lets the user switch one kind of reminder on or off, choose its time and pick which options
 * apply, then reschedules system alarms to match. The kind (workout, weight or motivation) arrives
 * as a TYPE ordinal in an intent extra. onResume rebuilds the screen from the default user's
 * stored NotificationAlarm for the selected workout. Every change from the switch, the time picker
 * or an option row reloads that alarm, updates it, saves the settings and calls
 * touchNotifications. touchNotifications turns the active flag, day checks and minute-of-day time
 * into weekly AlarmManager entries, one per weekday, and does nothing for motivation.
 */
package net.p4p.sevenmin.viewcontrollers.settings;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.intentsoftware.addapptr.AATKit;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.p4p.sevenmin.App;
import net.p4p.sevenmin.R;
import net.p4p.sevenmin.model.managers.UserSettingsManager;
import net.p4p.sevenmin.model.userdata.NotificationAlarm;
import net.p4p.sevenmin.model.userdata.UserSettings;
import net.p4p.sevenmin.utils.ActivityWithCheckout;
import net.p4p.sevenmin.utils.ResourceHelper;

public class NotificationSettingsActivity extends ActivityWithCheckout implements NotificationSettingsItem.ItemCheckListener{

    public static final String TYPE_KEY = "activityType";

    private static final String TAG = NotificationSettingsActivity.class.getName();

    private ViewGroup parent;
    private TextView topText;
    private TextView topText2;
    private TextView timeValueText;

    /**
     * Rows are kept in the same order as the option list, so list position equals the index each
     * row reports. onCheckedChange uses that to uncheck rows by stored index.
     */
    private ArrayList<NotificationSettingsItem> checkItems;
    private Switch notificationSwitch;
    /**
     * Fixed in onCreate for the activity's life. Its ordinal also feeds the notificationType extra
     * and the pending-intent request codes.
     */
    private TYPE type;

    public enum TYPE {
        WORKOUT,
        WEIGHT,
        MOTIVATION
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extra holds a TYPE ordinal and defaults to WORKOUT. A value outside 0..2 makes the
        // array lookup throw.
        int key = this.getIntent().getIntExtra(TYPE_KEY,TYPE.WORKOUT.ordinal());
        type = TYPE.values()[key];

        setContentView(R.layout.activity_notification_settings);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AATKit.stopPlacementAutoReload(((App)getApplication()).getImagePlacementId());
        AATKit.stopPlacementAutoReload(((App)getApplication()).getVideoPlacementId());
        AATKit.onActivityPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        AATKit.onActivityResume(this);
        AATKit.startPlacementAutoReload(((App)getApplication()).getImagePlacementId());
        AATKit.startPlacementAutoReload(((App)getApplication()).getVideoPlacementId());

        // Views, listeners and rows are set up in onResume rather than onCreate, so the screen is
        // rebuilt from saved settings each time the activity comes back.
        topText = (TextView) findViewById(R.id.top_text);
        topText2 = (TextView) findViewById(R.id.top_text_2);

        parent = (ViewGroup)findViewById(R.id.container);

        notificationSwitch = (Switch)findViewById(R.id.notifications_switch);

        UserSettings settings = UserSettingsManager.getSettingsForDefaultUser();

        // The alarm shown depends on the user's selected workout as well as on the type.
        NotificationAlarm alarm = settings.getAlarm(settings.getSelectedWorkout(), type);


        // INVISIBLE hides the option rows while keeping their space in the layout whenever the
        // alarm is off.
        if (alarm.isActive()){
            parent.setVisibility(View.VISIBLE);
        }
        else {
            parent.setVisibility(View.INVISIBLE);
        }

        notificationSwitch.setChecked(alarm.isActive());

        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Settings are read fresh instead of reusing the alarm from onResume, so changes
                // saved by other handlers since then are kept.
                UserSettings settings = UserSettingsManager.getSettingsForDefaultUser();
                NotificationAlarm alarm = settings.getAlarm(settings.getSelectedWorkout(), type);
                alarm.setActive(isChecked);
                settings.setAlarm(settings.getSelectedWorkout(),alarm);
                UserSettingsManager.setSettingsForDefaultUser(settings);

                if (isChecked){
                    parent.setVisibility(View.VISIBLE);
                }
                else {
                    parent.setVisibility(View.INVISIBLE);
                }
                // Reschedules or cancels the system alarms to match the new active flag.
                touchNotifications();
            }
        });

        timeValueText = (TextView) findViewById(R.id.time_value_text);
        // The stored time is minutes after midnight: 785 splits into hour 13 and minute 5.
        setTimeText(alarm.getTime()/60,alarm.getTime() % 60);

        final View timeButton = findViewById(R.id.time_button);


        timeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current time is read back from the label text, not from the stored alarm.
                // This relies on the "h:mm AM/PM" form built by setTimeText.
                String timeText = timeValueText.getText().toString().split(" ")[0];
                String ampm = timeValueText.getText().toString().split(" ")[1];



                // Turns the 12-hour label back into 0..23: "12:30 AM" gives 12 % 12 + 0 = 0, "1:05
                // PM" gives 1 + 12 = 13, and "12:00 PM" gives 0 + 12 = 12.
                int hour = Integer.parseInt(timeText.split(":")[0]) % 12 + ( (ampm.equals("PM"))? 12:0 );
                int minute = Integer.parseInt(timeText.split(":")[1]);


                // The final false opens the picker in 12-hour mode, matching the label.
                TimePickerDialog tpd = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int second) {
                        NotificationSettingsActivity.this.setTimeText(hourOfDay,minute);
                        UserSettings settings = UserSettingsManager.getSettingsForDefaultUser();
                        NotificationAlarm alarm = settings.getAlarm(settings.getSelectedWorkout(), type);
                        // Saved as minutes after midnight, so 13:05 becomes 13 * 60 + 5 = 785.
                        alarm.setTime(hourOfDay * 60 + minute);
                        settings.setAlarm(settings.getSelectedWorkout(), alarm);
                        UserSettingsManager.setSettingsForDefaultUser(settings);
                        touchNotifications();
                    }
                }, hour, minute, false);

                tpd.show(getFragmentManager(), "timePickerDialog");

            }
        });


        checkItems = new ArrayList<NotificationSettingsItem>();
        // Clearing the container keeps rows from piling up, since onResume runs again on each
        // return. Each new item adds its own row to parent when it is constructed.
        parent.removeAllViews();

        ArrayList<String> values = null;

        // Weight and workout reminders list the seven weekdays, while motivation lists three
        // after-N-days options. Both text views get the same title string.
        switch (type){
            case WEIGHT:

                topText.setText(ResourceHelper.getString(ResourceHelper.getResourceId("weight_alert","string")));
                topText2.setText(ResourceHelper.getString(ResourceHelper.getResourceId("weight_alert","string")));
                values = getWeekDays();
                break;
            case MOTIVATION:

                topText.setText(ResourceHelper.getString(ResourceHelper.getResourceId("lazy_notification","string")));
                topText2.setText(ResourceHelper.getString( ResourceHelper.getResourceId("lazy_notification","string")));
                values= getAfterTimeOptions();
                break;
            case WORKOUT:

                topText.setText(ResourceHelper.getString(ResourceHelper.getResourceId("workout_alert","string")));
                topText2.setText(ResourceHelper.getString(ResourceHelper.getResourceId("workout_alert","string")));
                values = getWeekDays();
        }

        int count = 0;
        for (String val : values){
            NotificationSettingsItem item = new NotificationSettingsItem(this,parent,val,count);
            // The saved check is applied while the new item still has no listener, so restoring it
            // does not call onCheckedChange.
            item.setChecked(alarm.isChecked(count));
            item.setCheckedChangeListener(this);
            checkItems.add(item);
            count++;
        }
    }

    @Override
    public void onCheckedChange(int index, boolean isChecked) {

        UserSettings settings = UserSettingsManager.getSettingsForDefaultUser();
        NotificationAlarm alarm = settings.getAlarm(settings.getSelectedWorkout(), type);

        // Motivation options are exclusive: clear all previous selections first
        if (type==TYPE.MOTIVATION){
            // Unchecking a row here fires that row's own listener, so this method runs again for
            // that row with false before the outer call continues. The outer call then clears all
            // indexes and stores only the new one, leaving at most one option selected.
            Set<Integer> checked = alarm.getIndexes();
            for (int c: checked){
                checkItems.get(c).setChecked(false);
            }
            alarm.setIndexes(new HashSet<Integer>());
        }

        if (isChecked){
            alarm.addIndex(index);
        }
        else{
            alarm.removeIndex(index);
        }
        // Saved and rescheduled on every change. For motivation, touchNotifications returns
        // without scheduling anything.
        settings.setAlarm(settings.getSelectedWorkout(),alarm);
        UserSettingsManager.setSettingsForDefaultUser(settings);
        touchNotifications();
    }


    /**
     * Minutes below 10 get a leading zero: 13 and 5 give "1:05 PM". Hour 0 reads 12 AM, hour 12
     * reads 12 PM.
     */
    private void setTimeText(int hour,int minute){
        String min = "";
        if (minute<10){
            min="0";
        }
        String ampm = (hour<12)?" AM":" PM";

        // The time button's click handler parses this "h:mm AM/PM" form by splitting on the space
        // and the colon, so the two must change together.
        timeValueText.setText(String.valueOf(hour % 12 == 0 ? 12 : hour % 12)+":"+min+String.valueOf(minute)+ampm);
    }

    private ArrayList<String> getWeekDays(){
        ArrayList<String> days = new ArrayList<String>();
        // "EEEE" gives the full weekday name in the default locale.
        final SimpleDateFormat sdf = new SimpleDateFormat("EEEE", Locale.getDefault());
        final Calendar c = Calendar.getInstance();
        // Runs from SUNDAY (1) to SATURDAY (7), so list index i - 1 is the day that
        // touchNotifications schedules for DAY_OF_WEEK i, with Sunday at index 0.
        for (int d = Calendar.SUNDAY; d <= Calendar.SATURDAY; d++) {
            c.set(Calendar.DAY_OF_WEEK, d);
            days.add(sdf.format(c.getTime()));
        }
        return days;
    }
    private ArrayList<String> getAfterTimeOptions(){
        ArrayList<String> options = new ArrayList<String>();
        // d takes the values 1, 3 and 5, giving three options. Only 1 uses the singular string,
        // and the number fills the string's format placeholder.
        for (int d = 1; d <=5; d+=2) {
            String option = (d==1)?ResourceHelper.getString(R.string.after_ph_day):ResourceHelper.getString(R.string.after_ph_days);
            String.format(option,d);
            options.add(String.format(option,d));
        }
        return options;
    }

    private void testNotification(){
        final Resources res = this.getResources();
        final Bitmap picture = BitmapFactory.decodeResource(res, R.mipmap.ic_launcher);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.notification3)
                        .setLargeIcon(picture)
                        .setContentTitle("My notification")
                        .setContentText("Hello World!");

// Creates an explicit intent for an Activity in your app

        Intent resultIntent = new Intent(this, NotificationSettingsActivity.class);


        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
// The stack builder object will contain an artificial back stack for the
// started Activity.
        stackBuilder.addParentStack(NotificationSettingsActivity.class);
// Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
// mId allows you to update the notification later on.
        mNotificationManager.notify(12, mBuilder.build());



    }


    private void touchNotifications(){

        // Motivation reminders are not handled here. The method returns before any alarm is set or
        // cancelled.
        if (type == TYPE.MOTIVATION)
            return;



        UserSettings settings = UserSettingsManager.getSettingsForDefaultUser();
        NotificationAlarm notificationAlarm = settings.getAlarm(settings.getSelectedWorkout(),type);


        // All seven days share this one intent, which carries the type ordinal. The days differ
        // only by request code.
        Intent intent = new Intent(this, NotificationService.class);
        intent.putExtra("notificationType",type.ordinal());


        AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
                    for (int i=1;i<8;i++){

                        // Request code combines the alarm type and the day of week
                        String pendingIntentIdString = String.valueOf(type.ordinal())+String.valueOf(i);

                        // The type ordinal and day number are joined as digits: workout (0) on day
                        // 3 gives "03", so 3, and weight (1) on day 3 gives 13. The two types
                        // therefore never collide for days 1..7.
                        int pendingIntentId = Integer.parseInt(pendingIntentIdString);

                        // FLAG_CANCEL_CURRENT drops any existing pending intent with this code and
                        // makes a fresh one, which is then either cancelled or scheduled below.
                        PendingIntent pintent = PendingIntent.getService(App.baseContext, pendingIntentId, intent, PendingIntent.FLAG_CANCEL_CURRENT);

                        // Day i is skipped when the alarm is off or its weekday row i - 1 is
                        // unchecked, and any alarm already set for that day is cancelled.
                        if (!notificationAlarm.isActive() || !notificationAlarm.isChecked(i-1)){

                            alarm.cancel(pintent);

                        }
                        else{
                            // Starts from now with only hour and minute replaced, so seconds and
                            // milliseconds keep their current values.
                            Calendar calendar = Calendar.getInstance();
                            calendar.set(Calendar.HOUR_OF_DAY, notificationAlarm.getTime()/60);
                            calendar.set(Calendar.MINUTE, notificationAlarm.getTime() % 60);

                            int day = calendar.get(Calendar.DAY_OF_WEEK);
                            int daysAhead = 0;
                            // Counts the days from today to target weekday i. Today Tuesday (3)
                            // with target Friday (6) gives 3, and today Friday (6) with target
                            // Tuesday (3) gives 7 - 3 = 4.
                            if (day<i){
                                daysAhead = i-day;
                            }
                            else if (day==i){

                                // On the same weekday the alarm fires today only if its time is
                                // more than 20 seconds ahead; otherwise it moves a week on.
                                if (System.currentTimeMillis()+20000 < calendar.getTimeInMillis()) {
                                    daysAhead = 0;
                                }
                                else {
                                    daysAhead = 7;

                                }
                            }
                            else{
                                daysAhead = 7 - (day - i);
                            }
                            calendar.add(Calendar.DAY_OF_MONTH,daysAhead);
                            // Wakes the device and repeats every seven days from that first
                            // trigger time.
                            alarm.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),AlarmManager.INTERVAL_DAY*7, pintent);

                        }



                    }



    }

}

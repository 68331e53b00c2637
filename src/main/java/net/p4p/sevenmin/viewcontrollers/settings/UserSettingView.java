/*
 * Builds one row of the settings and profile screens. The constructor takes a Type, inflates that
 * row's layout straight into the given parent and attaches listeners, so the UserSettingView
 * object itself carries no visible content. Most rows read the default user's UserSettings from
 * UserSettingsManager to fill in their text. On user input they fetch the settings again, change
 * one field and save them back. Alert rows only show a summary built by formDayList and
 * formTimeText, while weight, advertising, photo and social rows hand off to other activities,
 * dialogs or the App object.
 */
package net.p4p.sevenmin.viewcontrollers.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.p4p.sevenmin.App;
import net.p4p.sevenmin.R;
import net.p4p.sevenmin.advertising.AdvertisingSettingsActivity;
import net.p4p.sevenmin.model.managers.UserSettingsManager;
import net.p4p.sevenmin.model.managers.WeightManager;
import net.p4p.sevenmin.model.userdata.NotificationAlarm;
import net.p4p.sevenmin.model.userdata.UserSettings;
import net.p4p.sevenmin.utils.ActivityWithCheckout;
import net.p4p.sevenmin.utils.MeasureUnitHelper;
import net.p4p.sevenmin.utils.ResourceHelper;
import net.p4p.sevenmin.viewcontrollers.MainActivity;
import net.p4p.sevenmin.viewcontrollers.weighttracker.WeightPickerDialogActivity;

import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.Sku;

/**
 * Uses View for its Context constructor, the static inflate helper and the VISIBLE, INVISIBLE and
 * GONE constants; nothing in this class draws or measures, and each row exists through the views
 * it adds to parent.
 */
public class UserSettingView extends View {
    private static final String TAG = UserSettingView.class.getName();

    /**
     * Shared display format for the date of birth, used both when the row is built and after a new
     * date is picked; with no Locale given it follows the default locale.
     */
    private static SimpleDateFormat simpleDate = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * Name label in the activity's profile menu; the name watcher copies each saved edit into it
     * so the menu stays in step with the field.
     */
    TextView profileMenuName;

    /**
     * Each constant picks one branch of the constructor's switch; the header constants only
     * inflate a title layout and attach no listeners.
     */
    public enum Type {
        RestorePurchasesHeader,
        RestorePurchases,
        PreferencesHeader,
        Language,
        UnitOfMeasurement,
        SoundHeader,
        MusicVolume,
        VoiceVolume,
        SoundEffects,
        NotificationsHeader,
        WorkoutAlert,
        WeightAlert,
        MotivationNotification,
        NameNphoto,
        Gender,
        DataHeader,
        Weight,
        Height,
        DateOfBirth,
        SocialHeader,
        TwitterConnect,
        FacebookConnect,
        AdvertisingSettings,
    }

    /**
     * Editable name field; an unset name is shown as the R.string.name text in color D2, while a
     * real name uses color D4.
     */
    EditText nameText;

    /**
     * Set only when the container holds a ProfileFragment, otherwise it stays null; the name,
     * photo and gender listeners call it without checking.
     */
    private ProfileFragment profileFragment;

    /**
     * Requires an AppCompatActivity for the fragment lookup and, for RestorePurchases, an
     * ActivityWithCheckout. Each branch adds its layout to parent, so building rows one after
     * another sets their order in the parent.
     */
    public UserSettingView(final Activity activity, Type type, final ViewGroup parent) {
        super(activity);

        Fragment fragment = ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof ProfileFragment) {
            profileFragment = (ProfileFragment) fragment;
        }

        switch (type) {
            case RestorePurchasesHeader:
                // View.inflate with a non-null root attaches the layout to parent and returns
                // parent, so findViewById on the result searches every row already added to it.
                View v = inflate(activity, R.layout.purchases_header_setting, parent);
                TextView textView = (TextView) v.findViewById(R.id.purchases_title_text);
                textView.setText(R.string.inapppurchases);
                break;
            case RestorePurchases:
                View view = inflate(activity, R.layout.blue_button_setting, parent);
                ViewGroup restoreRoot = (ViewGroup) view.findViewById(R.id.restore_select_layout);
                TextView restoreText = (TextView) restoreRoot.findViewById(R.id.blue_title_text);
                restoreText.setText(R.string.restore_purchases);
                restoreRoot.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // loadInventory starts an asynchronous load; the listener below runs once
                        // the products are known, not during this click.
                        Inventory inventory = ((ActivityWithCheckout) activity).getCheckout().loadInventory();
                        inventory.whenLoaded(new Inventory.Listener() {
                            @Override
                            public void onLoaded(Inventory.Products products) {
                                // Looks up the in-app product type and queries each of its SKUs
                                // for the PURCHASED state; the toast is shown once loading
                                // finishes, including when the product is unsupported.
                                Inventory.Product product = products.get("inapp");
                                if (product.supported) {
                                    for (Sku sku : product.getSkus()) {
                                        product.getPurchaseInState(sku, Purchase.State.PURCHASED);
                                    }
                                }
                                Toast.makeText(App.baseContext, String.format("%s - OK!", ResourceHelper.getString(R.string.restore_purchases)), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
                break;
            case PreferencesHeader:
                inflate(activity, R.layout.preferences_header_setting, parent);
                break;
            case Language:
                inflate(activity, R.layout.language_setting, parent);
                break;
            case UnitOfMeasurement:
                View unitOfMeasurementView = inflate(activity, R.layout.unit_of_measurement_setting, parent);
                initUnitOfMeasurement(unitOfMeasurementView);
                break;
            case SoundHeader:
                inflate(activity, R.layout.sound_header_setting, parent);
                break;
            case MusicVolume:
                View musicVolumeView = inflate(activity, R.layout.music_volume_setting, parent);
                initMusicVolume(musicVolumeView);
                break;
            case VoiceVolume:
                View voiceVolumeView = inflate(activity, R.layout.voice_volume_setting, parent);
                initVoiceVolume(voiceVolumeView);
                break;
            case SoundEffects:
                initSoundEffects(activity, parent);
                break;

            case NotificationsHeader:
                inflate(activity, R.layout.notifications_header_setting, parent);
                break;

            case WorkoutAlert:
                initWorkoutAlert(activity, parent);
                break;
            case WeightAlert:
                initWeightAlert(activity, parent);
                break;
            case MotivationNotification:
                initMotivationAlert(activity, parent);
                break;

            case NameNphoto:
                initNameNPhoto(activity, parent);
                break;
            case Gender:
                initGender(activity, parent);
                break;

            case DataHeader:
                inflate(activity, R.layout.data_header_setting, parent);
                break;
            case Weight:
                initWeight(activity, parent);
                break;
            case Height:
                initHeight(activity, parent);
                break;
            case DateOfBirth:
                initDateOfBirth(activity, parent);
                break;

            case SocialHeader:
                inflate(activity, R.layout.social_header_setting, parent);
                break;
            case FacebookConnect:
                initFacebookConnect(activity, parent);
                break;
            case TwitterConnect:
                initTwitterConnect(activity, parent);
                break;
            case AdvertisingSettings:
                View advertisingView = inflate(activity, R.layout.advertising_setting, parent);
                initAdvertisingSettings(activity, advertisingView);
                break;
        }
    }

    /**
     * Tapping anywhere on advertising_select_layout opens AdvertisingSettingsActivity; nothing is
     * read or saved by this row.
     */
    private void initAdvertisingSettings(final Activity activity, View view) {
        ViewGroup advertisingRoot = (ViewGroup) view.findViewById(R.id.advertising_select_layout);
        advertisingRoot.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(activity, AdvertisingSettingsActivity.class);
                activity.startActivity(intent);
            }
        });
    }

    /**
     * The TextView is the single path for saving: the dialog only changes its text, and the
     * watcher persists every change of that text as the unit.
     */
    private void initUnitOfMeasurement(View view) {

        ViewGroup measureRoot = (ViewGroup) view.findViewById(R.id.measure_select_layout);

        final TextView text = (TextView) view.findViewById(R.id.measure_unit);
        final UserSettings userSettings = UserSettingsManager.getSettingsForDefaultUser();
        // Set before the watcher is attached, so filling in the stored value does not trigger a
        // save.
        text.setText(userSettings.getUnitOfMeasure());

        text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Settings are fetched again when the event fires instead of reusing the instance
                // read when the row was built, then written back whole; the other rows' listeners
                // follow the same get, change, set order.
                UserSettings userSettings = UserSettingsManager.getSettingsForDefaultUser();
                userSettings.setUnitOfMeasure(s.toString());
                UserSettingsManager.setSettingsForDefaultUser(userSettings);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        measureRoot.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String selectionText = UserSettingsManager.getSettingsForDefaultUser().getUnitOfMeasure();

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                final String[] measures = getContext().getResources().getStringArray(R.array.measurement_units);
                // Preselects the stored unit; if it matches no entry of measurement_units, the
                // first entry (index 0) is checked.
                int index = 0;
                for (int i = 0; i < measures.length; i++) {
                    if (measures[i].equals(selectionText)) {
                        index = i;
                        break;
                    }
                }
                builder.setSingleChoiceItems(measures, index, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // setText fires the watcher above, which saves the unit; cancel closes the
                        // dialog at once, so no confirm button is needed.
                        text.setText(measures[which]);
                        dialog.cancel();
                    }
                }).setTitle(getContext().getResources().getString(R.string.unit_of_measure));

                // The negative button needs no action because AlertDialog dismisses itself after a
                // button click.
                builder.setNegativeButton(getContext().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();

            }
        });

    }

    /**
     * Volume is stored as a fraction and shown as progress out of 100: a stored 0.75 becomes 75,
     * and releasing the bar at 40 saves 0.4.
     */
    private void initMusicVolume(View view) {

        SeekBar seekBar = (SeekBar) view.findViewById(R.id.music_volume);

        UserSettings userSettings = UserSettingsManager.getSettingsForDefaultUser();
        // The cast truncates rather than rounds, so a stored 0.755 shows as 75.
        seekBar.setProgress((int) (userSettings.getMusicVolume() * 100));


        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                UserSettings userSettings = UserSettingsManager.getSettingsForDefaultUser();
                // Written only in onStopTrackingTouch, so the positions passed while dragging are
                // not saved, only the one where the touch ends.
                userSettings.setMusicVolume(seekBar.getProgress() / 100f);
                UserSettingsManager.setSettingsForDefaultUser(userSettings);
            }
        });

    }

    /**
     * Same scaling as the music row but on the voice volume field: a stored 0.5 shows as 50 and
     * releasing at 20 saves 0.2.
     */
    private void initVoiceVolume(View view) {

        SeekBar seekBar = (SeekBar) view.findViewById(R.id.voice_volume);

        UserSettings userSettings = UserSettingsManager.getSettingsForDefaultUser();
        seekBar.setProgress((int) (userSettings.getVoiceVolume() * 100));


        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                UserSettings userSettings = UserSettingsManager.getSettingsForDefaultUser();
                userSettings.setVoiceVolume(seekBar.getProgress() / 100f);
                UserSettingsManager.setSettingsForDefaultUser(userSettings);
            }
        });

    }


    /**
     * The switch starts from the stored flag, set before its listener is attached so loading it
     * saves nothing, and every toggle after that is saved immediately.
     */
    private void initSoundEffects(Activity activity, ViewGroup parent) {

        View view = inflate(activity, R.layout.sound_effects_setting, parent);

        final CompoundButton compoundButton = (CompoundButton) view.findViewById(R.id.sound_effects);

        final UserSettings userSettings = UserSettingsManager.getSettingsForDefaultUser();
        compoundButton.setChecked(userSettings.hasSoundEffects());

        compoundButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                UserSettings userSettings = UserSettingsManager.getSettingsForDefaultUser();
                userSettings.setSoundEffects(isChecked);
                UserSettingsManager.setSettingsForDefaultUser(userSettings);
            }
        });


    }

    // Indexes run from 0 (Sunday) to 6 (Saturday); Calendar days of week are 1-based.
    private String formDayList(Set<Integer> indexes) {
        // Returns text such as Monday, Wednesday, Saturday for indexes {1, 3, 6} in an English
        // locale; an empty set gives an empty string, which the callers avoid by checking the size
        // first.
        Set<Integer> workingDays = new HashSet();
        Set<Integer> weekendDays = new HashSet();

        // Indexes 1 to 5 map to Calendar MONDAY (2) to FRIDAY (6); values outside 0 to 6 are never
        // picked up by either loop.
        for (int i = 1; i < 6; i++) {
            if (indexes.contains(i))
                workingDays.add(i + 1);
        }
        // Visits only 0 and 6, mapping them to SUNDAY (1) and SATURDAY (7).
        for (int i = 0; i < 7; i += 6) {
            if (indexes.contains(i))
                weekendDays.add(i + 1);
        }

        // Day names come from the default locale through the EEEE pattern; setting DAY_OF_WEEK on
        // the current calendar moves it to that weekday, which is enough to format its name.
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE", Locale.getDefault());
        Calendar c = Calendar.getInstance();

        String text = "";
        // All five weekdays collapse into the working_days string; otherwise the chosen ones are
        // sorted and listed Monday first, comma separated.
        if (workingDays.size() == 5) {
            text = text + ResourceHelper.getString(ResourceHelper.getResourceId("working_days", "string"));
        } else {
            ArrayList<Integer> daysArray = new ArrayList(workingDays);
            Collections.sort(daysArray);
            for (int i = 0; i < daysArray.size(); i++) {
                c.set(Calendar.DAY_OF_WEEK, daysArray.get(i));
                text = text + sdf.format(c.getTime());
                if (i<daysArray.size()-1)
                    text = text + ", ";
            }
        }

        // Both weekend days append the weekends string, a lone Sunday goes in front of the list
        // and a lone Saturday at the end. Example: {0, 2, 4} gives Sunday, Tuesday, Thursday, and
        // {1, 2, 3, 4, 5, 6} gives the working_days text followed by Saturday.
        if (weekendDays.size() == 2) {
            if (!text.equals(""))
                text = text + ", ";
            text = text + ResourceHelper.getString(ResourceHelper.getResourceId("weekends", "string"));
        } else if (weekendDays.contains(Calendar.SUNDAY)) {
            c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            String s = sdf.format(c.getTime());
            if (!text.equals(""))
                s = s + ", ";
            text = s + text;
        } else if (weekendDays.contains(Calendar.SATURDAY)) {
            c.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
            String s = sdf.format(c.getTime());
            if (!text.equals(""))
                s = ", "+s;
            text = text + s;
        }

        return text;
    }

    /**
     * Turns minutes after midnight into H:MM with an unpadded hour and a two-digit minute: 545
     * gives 9:05 and 1230 gives 20:30.
     */
    private String formTimeText(int timeValue) {
        int hour = timeValue / 60;
        int minute = timeValue % 60;

        return hour + ":" + (minute < 10 ? "0" : "") + minute;
    }

    /**
     * Shows the selected workout's WORKOUT alarm as time then days, e.g. 7:30 Monday, Friday; with
     * the alarm off or no days chosen the summary line is removed with GONE.
     */
    private void initWorkoutAlert(Activity activity, ViewGroup parent) {

        View view = inflate(activity, R.layout.workout_alert_setting, parent);

        TextView alertText = (TextView) view.findViewById(R.id.workout_alert_text);

        final UserSettings userSettings = UserSettingsManager.getSettingsForDefaultUser();
        final NotificationAlarm notificationAlarm = userSettings.getAlarm(userSettings.getSelectedWorkout(), NotificationSettingsActivity.TYPE.WORKOUT);
        if (notificationAlarm.isActive() && notificationAlarm.getIndexes().size() > 0) {
            Set<Integer> indexes = notificationAlarm.getIndexes();

            String text = formDayList(indexes);
            text = formTimeText(notificationAlarm.getTime()) + " " + text;

            alertText.setText(text);
        } else {
            alertText.setVisibility(GONE);
        }

    }

    /**
     * Same summary as the workout row, but for the selected workout's WEIGHT alarm.
     */
    private void initWeightAlert(Activity activity, ViewGroup parent) {

        View view = inflate(activity, R.layout.weight_alert_setting, parent);
        TextView alertText = (TextView) view.findViewById(R.id.weight_alert_text);

        final UserSettings userSettings = UserSettingsManager.getSettingsForDefaultUser();
        final NotificationAlarm notificationAlarm = userSettings.getAlarm(userSettings.getSelectedWorkout(), NotificationSettingsActivity.TYPE.WEIGHT);

        if (notificationAlarm.isActive() && notificationAlarm.getIndexes().size() > 0) {

            Set<Integer> indexes = notificationAlarm.getIndexes();
            String text = formDayList(indexes);
            text = formTimeText(notificationAlarm.getTime()) + " " + text;

            alertText.setText(text);

        } else {
            alertText.setVisibility(GONE);
        }

    }

    /**
     * Unlike the other alert rows, the indexes here are not weekdays: the last index visited
     * becomes the number 2·i+1, which is formatted into an after_ph_day or after_ph_days string.
     */
    private void initMotivationAlert(Activity activity, ViewGroup parent) {

        View view = inflate(activity, R.layout.motivation_notification_setting, parent);
        TextView alertText = (TextView) view.findViewById(R.id.motivation_alert_text);

        final UserSettings userSettings = UserSettingsManager.getSettingsForDefaultUser();
        final NotificationAlarm notificationAlarm = userSettings.getAlarm(userSettings.getSelectedWorkout(), NotificationSettingsActivity.TYPE.MOTIVATION);

        if (notificationAlarm.isActive() && notificationAlarm.getIndexes().size() > 0) {

            Set<Integer> indexes = notificationAlarm.getIndexes();
            String stringName = "";
            String dayFormat = "";
            int index = -1;
            // Only the index visited last decides the text, because both stringName and index are
            // overwritten on each pass. Index 0 picks the singular string with 1; index 2 picks
            // the plural string with 5. Iteration order follows the Set.
            for (int i : indexes) {
                if (i == 0)
                    stringName = "after_ph_day";
                else
                    stringName = "after_ph_days";
                // Index 1 gives 3 and uses the plural string.
                index = i * 2 + 1;
            }

            // The resource is found by name at run time; stringName is never empty here because
            // the set holds at least one element.
            dayFormat = ResourceHelper.getString(ResourceHelper.getResourceId(stringName, "string"));

            // Example: time 480 with last index 1 gives 8:00 followed by the plural string
            // formatted with 3.
            String text = formTimeText(notificationAlarm.getTime()) + " " + String.format(dayFormat, index);

            alertText.setText(text);
        } else {
            alertText.setVisibility(GONE);
        }
    }

    /**
     * Shows the stored photo or a placeholder and wires the name field so edits are saved only
     * while ProfileFragment reports name editing.
     */
    private void initNameNPhoto(final Activity activity, ViewGroup parent) {
        View view = inflate(activity, R.layout.name_n_photo_setting, parent);

        final UserSettings userSettings = UserSettingsManager.getSettingsForDefaultUser();

        CircleImageView imagePicker = (CircleImageView) view.findViewById(R.id.image_picker);
        int placeholderResourceId = ResourceHelper.getResourceId("placeholder_profile", "drawable");
        String imagePath = userSettings.getImagePath();
        // An empty path means no photo was chosen; a path whose file no longer exists also falls
        // back to placeholder_profile.
        if (imagePath.equals(""))
            Glide.with(activity).load(placeholderResourceId).into(imagePicker);
        else {
            File file = new File(imagePath);
            if (file.exists()) {
                Glide.with(activity).load(file).into(imagePicker);
            } else {
                Glide.with(activity).load(placeholderResourceId).into(imagePicker);
            }
        }

        imagePicker.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                profileFragment.clearAllFocus();

                Intent i = new Intent(Intent.ACTION_PICK);
                i.setType("image/*");
                // The request code must match the hosting activity's onActivityResult handling of
                // the picked image.
                activity.startActivityForResult(i, MainActivity.LOAD_IMAGE_RESULTS);
            }
        });

        nameText = (EditText) view.findViewById(R.id.name);
        // Looked up on the activity's whole view hierarchy rather than on parent; the text watcher
        // mirrors saved names into it.
        profileMenuName = (TextView) activity.findViewById(R.id.profile_menu_name);

        String name = userSettings.getName();
        // The placeholder and colors are set before either listener is attached, so this first
        // setText saves nothing.
        if (name.equals("")) {
            nameText.setText(R.string.name);
            nameText.setTextColor(ResourceHelper.getColor(R.color.D2));
        } else {
            nameText.setText(name);
            nameText.setTextColor(ResourceHelper.getColor(R.color.D4));
        }

        nameText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus clears the placeholder only when no name is stored, so a real name
                // stays for editing; then editing is turned on and the soft keyboard is forced
                // open.
                if (hasFocus) {
                    UserSettings userSettings = UserSettingsManager.getSettingsForDefaultUser();
                    if (userSettings.getName().equals("")) {
                        nameText.setText("");
                        nameText.setTextColor(ResourceHelper.getColor(R.color.D4));
                    }
                    profileFragment.setNameEditing(true);
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                } else {
                    // Editing is switched off before the placeholder is restored, so the watcher's
                    // isNameEditing check keeps the placeholder text from being saved as the name.
                    profileFragment.setNameEditing(false);
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    if (nameText.getText().toString().equals("")) {
                        nameText.setText(R.string.name);
                        nameText.setTextColor(ResourceHelper.getColor(R.color.D2));
                    }
                }
            }
        });

        nameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Each newline typed into the field is removed from the text, and any removal then
                // clears all focus through ProfileFragment.
                boolean containsNewLines = false;
                for (int i = 0; i < s.length(); i++) {
                    Log.e(TAG, "char: " + (("" + s.charAt(i)).equals("\n")));
                    if (("" + s.charAt(i)).equals("\n")) {
                        containsNewLines = true;
                        s.replace(i, i + 1, "");
                    }
                }
                if (containsNewLines)
                    profileFragment.clearAllFocus();

                // The placeholder writes in the focus listener run before setNameEditing(true) or
                // after setNameEditing(false), so they skip this branch and only real edits are
                // saved and mirrored.
                if (profileFragment.isNameEditing()) {
                    profileMenuName.setText(s.toString());
                    UserSettings userSettings = UserSettingsManager.getSettingsForDefaultUser();
                    userSettings.setName(s.toString());
                    UserSettingsManager.setSettingsForDefaultUser(userSettings);
                }

            }
        });
    }

    /**
     * At build time only the stored gender's icon and label switch to active; with no gender
     * stored the layout's own images and colors stay. Each click saves the choice and sets both
     * options, the chosen one active in its color and the other inactive in D2.
     */
    private void initGender(final Activity activity, ViewGroup parent) {

        final View rootView = inflate(activity, R.layout.gender_setting, parent);
        ViewGroup male = (ViewGroup) rootView.findViewById(R.id.male_layout);
        ViewGroup female = (ViewGroup) rootView.findViewById(R.id.female_layout);
        final ImageView maleImageView = (ImageView) rootView.findViewById(R.id.male_image);
        final ImageView femaleImageView = (ImageView) rootView.findViewById(R.id.female_image);
        final TextView txtMale = (TextView) rootView.findViewById(R.id.male_text);
        final TextView txtFemale = (TextView) rootView.findViewById(R.id.female_text);

        final UserSettings userSettings = UserSettingsManager.getSettingsForDefaultUser();

        if (userSettings.getGender() == UserSettings.Gender.MALE) {
            maleImageView.setImageResource(R.drawable.gender_male_active);
            txtMale.setTextColor(ResourceHelper.getColor(R.color.B1));
        } else if (userSettings.getGender() == UserSettings.Gender.FEMALE) {
            femaleImageView.setImageResource(R.drawable.gender_female_active);
            txtFemale.setTextColor(ResourceHelper.getColor(R.color.GenderPinkColor));
        }

        male.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                profileFragment.clearAllFocus();
                UserSettings userSettings = UserSettingsManager.getSettingsForDefaultUser();
                userSettings.setGender(UserSettings.Gender.MALE);
                UserSettingsManager.setSettingsForDefaultUser(userSettings);

                maleImageView.setImageResource(R.drawable.gender_male_active);
                txtMale.setTextColor(ResourceHelper.getColor(R.color.B1));

                femaleImageView.setImageResource(R.drawable.gender_female_inactive);
                txtFemale.setTextColor(ResourceHelper.getColor(R.color.D2));
            }
        });

        female.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                profileFragment.clearAllFocus();
                UserSettings userSettings = UserSettingsManager.getSettingsForDefaultUser();
                userSettings.setGender(UserSettings.Gender.FEMALE);
                UserSettingsManager.setSettingsForDefaultUser(userSettings);

                femaleImageView.setImageResource(R.drawable.gender_female_active);
                txtFemale.setTextColor(ResourceHelper.getColor(R.color.GenderPinkColor));

                maleImageView.setImageResource(R.drawable.gender_male_inactive);
                txtMale.setTextColor(ResourceHelper.getColor(R.color.D2));
            }
        });

    }


    /**
     * Shows the latest logged weight in the chosen unit with one decimal; the text is set only
     * here, while the editing itself happens in WeightPickerDialogActivity.
     */
    private void initWeight(final Activity activity, ViewGroup parent) {

        View view = inflate(activity, R.layout.weight_setting, parent);

        TextView selectedWeight = (TextView) view.findViewById(R.id.selected_weight);
        final UserSettings userSettings = UserSettingsManager.getSettingsForDefaultUser();

        double defaultValue;
        // Fallback when no weight is logged: 62.0 for kg/cm, otherwise 136.7 in pounds.
        if (userSettings.getUnitOfMeasure().equals("kg/cm"))
            defaultValue = 62.0;
        else
            defaultValue = 136.7;

        // WeightManager reports kilograms and 0 means no weight; under lb/ft the value is
        // converted with kgToLb before rounding, otherwise shown as is.
        double userWeight = WeightManager.getInstance().getLatestWeightInKilograms();
        if (userWeight == 0) {
            // Use default value.
        } else {
            if (userSettings.getUnitOfMeasure().equals("lb/ft"))
                defaultValue = MeasureUnitHelper.kgToLb(userWeight);
            else
                defaultValue = userWeight;
        }

        // Rounds to one decimal: 72.38 gives left 72 and right 4, shown as "72.4 kg". The value is
        // rebuilt through a string so the display shows exactly one decimal digit.
        int left = (int) (Math.round(defaultValue * 10) / 10);
        int right = (int) (Math.round(defaultValue * 10) % 10);

        defaultValue = Double.parseDouble(left + "." + right);
        String weightText = defaultValue + " ";
        // The unit label is the first half of the unit pair: kg or lb.
        if (userSettings.getUnitOfMeasure().equals("lb/ft"))
            weightText += "lb/ft".split("/")[0];
        else
            weightText += "kg/cm".split("/")[0];
        selectedWeight.setText(weightText);

        ViewGroup selectedWeightRoot = (ViewGroup) view.findViewById(R.id.weight_select);
        selectedWeightRoot.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(activity, WeightPickerDialogActivity.class);
                activity.startActivity(intent);
            }
        });

    }

    /**
     * Height is stored in centimetres; the row and the picker show cm or decimal feet, and
     * confirming the picker converts feet back with ftToCm before saving.
     */
    private void initHeight(final Activity activity, ViewGroup parent) {

        final View view = inflate(activity, R.layout.height_setting, parent);

        ViewGroup heightRoot = (ViewGroup) view.findViewById(R.id.height_select);
        final TextView selectedHeight = (TextView) view.findViewById(R.id.selected_height);
        final UserSettings userSettings = UserSettingsManager.getSettingsForDefaultUser();

        double defaultValue;
        // Defaults are float literals widened to double: 167.6f is about 167.6000061, yet times 10
        // it still rounds to 1676, giving 167.6 cm; 5.5f is exact.
        if (userSettings.getUnitOfMeasure().equals("kg/cm"))
            defaultValue = 167.6f;
        else
            defaultValue = 5.5f;

        double userHeight = userSettings.getHeight();
        if (userHeight == 0) {
            // Use default value.
        } else {
            if (userSettings.getUnitOfMeasure().equals("lb/ft"))
                defaultValue = MeasureUnitHelper.cmToFt(userHeight);
            else
                defaultValue = userHeight;
        }

        // Same one-decimal split as the weight row: 5.83 ft times 10 rounds to 58, so left is 5
        // and right is 8.
        int left = (int) (Math.round(defaultValue * 10) / 10);
        int right = (int) (Math.round(defaultValue * 10) % 10);

        defaultValue = Double.parseDouble(left + "." + right);
        String heightText = defaultValue + " ";

        // The unit label is the second half of the unit pair: cm or ft.
        if (userSettings.getUnitOfMeasure().equals("lb/ft"))
            heightText += "lb/ft".split("/")[1];
        else
            heightText += "kg/cm".split("/")[1];

        selectedHeight.setText(heightText);

        heightRoot.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                LayoutInflater inflater = activity.getLayoutInflater();
                // Inflated with a null root because the AlertDialog takes the view through
                // setView.
                final View layout = inflater.inflate(R.layout.short_weight_picker_dialog, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setView(layout);
                final Dialog dialog = builder.create();


                final NumberPicker leftPicker, rightPicker;

                leftPicker = (NumberPicker) layout.findViewById(R.id.left_picker);
                rightPicker = (NumberPicker) layout.findViewById(R.id.right_picker);
                TextView unitTextView = (TextView) layout.findViewById(R.id.lower_weight_unit_text);
                final UserSettings userSettings = UserSettingsManager.getSettingsForDefaultUser();


                // Picker ranges: 3 to 9 whole feet or 100 to 260 whole centimetres, plus one
                // decimal digit from the right picker. The default below is rounded the same way
                // as the row text.
                if (userSettings.getUnitOfMeasure().equals("lb/ft")) {

                    unitTextView.setText("lb/ft".split("/")[1]);
                    leftPicker.setMaxValue(9);
                    leftPicker.setMinValue(3);
                } else {

                    unitTextView.setText("kg/cm".split("/")[1]);
                    leftPicker.setMaxValue(260);
                    leftPicker.setMinValue(100);
                }

                rightPicker.setMaxValue(9);
                rightPicker.setMinValue(0);
                leftPicker.setWrapSelectorWheel(true);
                rightPicker.setWrapSelectorWheel(true);


                // Recomputed from the settings at click time, so a height saved from an earlier
                // opening of this dialog is the starting value.
                double defaultValue;
                if (userSettings.getUnitOfMeasure().equals("kg/cm"))
                    defaultValue = 167.6f;
                else
                    defaultValue = 5.5f;

                double userHeight = userSettings.getHeight();
                if (userHeight == 0) {
                    // Use default value.
                } else {
                    if (userSettings.getUnitOfMeasure().equals("lb/ft"))
                        defaultValue = MeasureUnitHelper.cmToFt(userHeight);
                    else
                        defaultValue = userHeight;
                }

                int left = (int) (Math.round(defaultValue * 10) / 10);
                int right = (int) (Math.round(defaultValue * 10) % 10);
                // Example: a stored 172.4 cm sets the pickers to 172 and 4; in feet, 5.7 sets 5
                // and 7.
                leftPicker.setValue(left);
                rightPicker.setValue(right);

                TextView okButton = (TextView) layout.findViewById(R.id.ok_button);
                okButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The right value is read through the dialog, which finds the same
                        // right_picker as rightPicker.
                        int left = leftPicker.getValue();
                        int right = ((NumberPicker) dialog.findViewById(R.id.right_picker)).getValue();


                        // The two pickers join as a decimal, so feet are decimal feet: 5 and 9
                        // mean 5.9 ft, not 5 ft 9 in; under lb/ft that is converted to centimetres
                        // before saving.
                        String newValue = left + "." + right;
                        UserSettings userSettings = UserSettingsManager.getSettingsForDefaultUser();

                        if (userSettings.getUnitOfMeasure().equals("lb/ft"))
                            userSettings.setHeight(MeasureUnitHelper.ftToCm(Double.parseDouble(newValue)));
                        else
                            userSettings.setHeight(Double.parseDouble(newValue));
                        UserSettingsManager.setSettingsForDefaultUser(userSettings);

                        // The row text is rebuilt from the picker values directly, not converted
                        // back from the saved centimetres.
                        double defaultValue = Double.parseDouble(left + "." + right);


                        String heightText = defaultValue + " ";
                        if (userSettings.getUnitOfMeasure().equals("lb/ft"))
                            heightText += "lb/ft".split("/")[1];
                        else
                            heightText += "kg/cm".split("/")[1];

                        selectedHeight.setText(heightText);
                        dialog.dismiss();
                    }
                });

                TextView cancelButton = (TextView) layout.findViewById(R.id.cancel_button);
                cancelButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });


                dialog.show();

            }
        });

    }


    /**
     * Shows the stored date of birth as dd/MM/yyyy, or leaves the layout's text when none is
     * stored; tapping opens a material date picker whose choice is saved and shown.
     */
    private void initDateOfBirth(final Activity activity, ViewGroup parent) {

        View view = inflate(activity, R.layout.date_of_birth_setting, parent);

        ViewGroup dateOfBirthRoot = (ViewGroup) view.findViewById(R.id.date_of_birth_select);
        final TextView selectedDateOfBirth = (TextView) view.findViewById(R.id.selected_date_of_birth);

        final UserSettings userSettings = UserSettingsManager.getSettingsForDefaultUser();
        if (userSettings.getDob() != null)
            selectedDateOfBirth.setText(simpleDate.format(userSettings.getDob()));


        dateOfBirthRoot.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                new Date();
                final Calendar c = Calendar.getInstance();

                UserSettings userSettings = UserSettingsManager.getSettingsForDefaultUser();
                // The picker starts at the stored date, or at today minus 20 years when none is
                // set.
                if (userSettings.getDob() != null) {
                    c.setTime(userSettings.getDob());
                } else {
                    c.add(Calendar.YEAR, -20);
                }

                final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.YEAR, year);
                        // monthOfYear uses the same 0-based numbering as Calendar.MONTH, so it is
                        // set unchanged; the time of day is the current one because the calendar
                        // starts from now.
                        calendar.set(Calendar.MONTH, monthOfYear);
                        calendar.set(Calendar.DATE, dayOfMonth);

                        UserSettings userSettings = UserSettingsManager.getSettingsForDefaultUser();
                        userSettings.setDob(calendar.getTime());
                        UserSettingsManager.setSettingsForDefaultUser(userSettings);

                        selectedDateOfBirth.setText(simpleDate.format(userSettings.getDob()));
                    }
                };

                DatePickerDialog dialog = DatePickerDialog.newInstance(
                        dateSetListener,
                        c.get(Calendar.YEAR),
                        c.get(Calendar.MONTH),
                        c.get(Calendar.DAY_OF_MONTH)
                );

                dialog.setAccentColor(ResourceHelper.getColor(R.color.B4));

                // Shown through the platform FragmentManager under the tag DATE_OF_BIRTH.
                dialog.show(activity.getFragmentManager(), "DATE_OF_BIRTH");

            }
        });

    }


    /**
     * Without a current access token the login button shows and the sharing switch is hidden with
     * INVISIBLE, which keeps its space; with a token it is the reverse. This choice is made only
     * when the row is built.
     */
    private void initFacebookConnect(final Activity activity, ViewGroup parent) {

        View view = inflate(activity, R.layout.facebook_connect_setting, parent);

        final TextView loginButton = (TextView) view.findViewById(R.id.facebook_connect_button);
        loginButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requests the publish_actions permission; no callback is registered here, so this
                // row does not react to the login result.
                LoginManager.getInstance().logInWithPublishPermissions(activity, Arrays.asList("publish_actions"));
            }
        });

        final Switch fbSwitch = (Switch) view.findViewById(R.id.facebook_connect_switch);
        // The switch mirrors a flag on the App object and is set before its listener, so loading
        // the stored value does not write it again.
        fbSwitch.setChecked(((App) activity.getApplication()).ismFbEnabled());
        fbSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ((App) activity.getApplication()).setmFbEnabled(isChecked);
            }
        });

        if (AccessToken.getCurrentAccessToken() == null) {
            loginButton.setVisibility(VISIBLE);
            fbSwitch.setVisibility(INVISIBLE);
        } else {
            loginButton.setVisibility(INVISIBLE);
            fbSwitch.setVisibility(VISIBLE);
        }


    }

    /**
     * Works like the Facebook row, but the login button authorizes through the App's Twitter auth
     * client, and on success the row rechecks the active session to swap the button for the
     * switch.
     */
    private void initTwitterConnect(final Activity activity, ViewGroup parent) {

        View view = inflate(activity, R.layout.twitter_connect_setting, parent);

        final TextView loginButton = (TextView) view.findViewById(R.id.twitter_connect_button);
        final Switch twitterSwitch = (Switch) view.findViewById(R.id.twitter_connect_switch);

        loginButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((App) activity.getApplication()).getTwitterAuthClient().authorize(activity, new Callback<TwitterSession>() {
                    @Override
                    public void success(Result<TwitterSession> result) {
                        // Visibility follows the session manager's active session rather than the
                        // result alone.
                        if (Twitter.getInstance().core.getSessionManager().getActiveSession() == null) {
                            loginButton.setVisibility(VISIBLE);
                            twitterSwitch.setVisibility(INVISIBLE);
                        } else {
                            loginButton.setVisibility(INVISIBLE);
                            twitterSwitch.setVisibility(VISIBLE);
                        }

                        // The session's user name and id are only logged.
                        final TwitterSession session = result.data;
                        final String text = "@" + session.getUserName() + " logged in! (#" + session.getUserId() + ")";
                        Log.e(TAG, "SESSION INFO: " + text);
                    }

                    @Override
                    public void failure(TwitterException exception) {
                        // On failure the row stays as it was and the error is only logged.
                        Log.e("TwitterKit", "Login with Twitter failure", exception);
                    }
                });
            }
        });

        twitterSwitch.setChecked(((App) activity.getApplication()).ismTwitterEnabled());
        twitterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ((App) activity.getApplication()).setmTwitterEnabled(isChecked);
            }
        });

        // Initial state comes from the active session at build time, the same test the success
        // callback repeats.
        if (Twitter.getInstance().core.getSessionManager().getActiveSession() == null) {
            loginButton.setVisibility(VISIBLE);
            twitterSwitch.setVisibility(INVISIBLE);
        } else {
            loginButton.setVisibility(INVISIBLE);
            twitterSwitch.setVisibility(VISIBLE);
        }

    }

}

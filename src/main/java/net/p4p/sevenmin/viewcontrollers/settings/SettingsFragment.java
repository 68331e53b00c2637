/*
 * Builds the settings screen. onCreateView only inflates and keeps the root view, and every
 * onResume rebuilds the content through recreateUI before logging the screen view. recreateUI
 * empties the settings container and constructs ten UserSettingView rows against it. It then shows
 * the selected language's localized name and wires the language and three alert rows to open
 * LanguageActivity or NotificationSettingsActivity. It ends with the same storage-permission check
 * as the profile screen, followed by banner and interstitial handling. recreateUI depends on
 * rootView, so it is valid only after onCreateView has run, which the fragment lifecycle
 * guarantees before onResume.
 */
package net.p4p.sevenmin.viewcontrollers.settings;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.p4p.sevenmin.R;
import net.p4p.sevenmin.advertising.BannerManager;
import net.p4p.sevenmin.advertising.InterstitialManager;
import net.p4p.sevenmin.analytics.GAManager;
import net.p4p.sevenmin.languages.LanguageActivity;
import net.p4p.sevenmin.languages.LanguageManager;
import net.p4p.sevenmin.utils.ActivityWithCheckout;
import net.p4p.sevenmin.utils.ResourceHelper;

public class SettingsFragment extends Fragment {
    private static String TAG = SettingsFragment.class.getName();

    public SettingsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field because recreateUI looks up every view from it again on each resume.
        this.rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        return this.rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilding here instead of in onCreateView means that coming back from LanguageActivity
        // or NotificationSettingsActivity reruns the whole setup. The language label, for example,
        // is then read again from LanguageManager.
        this.recreateUI();

        GAManager.trackViewForScreen("Settings", null);
    }

    private void recreateUI() {
        ViewGroup viewContainer = (ViewGroup) this.rootView.findViewById(R.id.settings_container);
        // Removes every child left from the previous pass before new rows are constructed against
        // the same container.
        viewContainer.removeAllViews();

        // Rows are built in display order: a preferences header with language and units, a sound
        // header with music and voice volume, and a notifications header with three alert rows.
        List<UserSettingView>settingsViews = new ArrayList<UserSettingView>();
        settingsViews.add(new UserSettingView(this.getActivity(), UserSettingView.Type.PreferencesHeader, viewContainer));
        settingsViews.add(new UserSettingView(this.getActivity(), UserSettingView.Type.Language,viewContainer));
        settingsViews.add(new UserSettingView(this.getActivity(), UserSettingView.Type.UnitOfMeasurement, viewContainer));
        settingsViews.add(new UserSettingView(this.getActivity(), UserSettingView.Type.SoundHeader, viewContainer));
        settingsViews.add(new UserSettingView(this.getActivity(), UserSettingView.Type.MusicVolume, viewContainer));
        settingsViews.add(new UserSettingView(this.getActivity(), UserSettingView.Type.VoiceVolume, viewContainer));
        settingsViews.add(new UserSettingView(this.getActivity(), UserSettingView.Type.NotificationsHeader, viewContainer));
        settingsViews.add(new UserSettingView(this.getActivity(), UserSettingView.Type.WorkoutAlert, viewContainer));
        settingsViews.add(new UserSettingView(this.getActivity(), UserSettingView.Type.WeightAlert, viewContainer));
        settingsViews.add(new UserSettingView(this.getActivity(), UserSettingView.Type.MotivationNotification, viewContainer));

        ViewGroup language = (ViewGroup) this.rootView.findViewById(R.id.language_select_layout);
        TextView langValue = (TextView) this.rootView.findViewById(R.id.language);
        // Shows the localized name of the language currently selected in LanguageManager. Because
        // this runs on every resume, a change made in LanguageActivity appears once this fragment
        // resumes.
        langValue.setText(LanguageManager.getInstance().getSelectedLanguage().getLocalizedName());
        language.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getActivity(), LanguageActivity.class);
                // Started through the host activity rather than the fragment, so any result would
                // go to the activity, not to this fragment.
                getActivity().startActivity(intent);
            }
        });

        ViewGroup workoutAlertLayout = (ViewGroup) this.rootView.findViewById(R.id.workout_alert_layout);

        workoutAlertLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), NotificationSettingsActivity.class);
                // All three alert rows open the same activity and differ only in the TYPE ordinal
                // stored under TYPE_KEY. Reordering the TYPE constants therefore changes the
                // number each row sends.
                intent.putExtra(NotificationSettingsActivity.TYPE_KEY, NotificationSettingsActivity.TYPE.WORKOUT.ordinal());
                getActivity().startActivity(intent);
            }
        });

        ViewGroup weightAlertLayout = (ViewGroup) this.rootView.findViewById(R.id.weight_alert_layout);

        weightAlertLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), NotificationSettingsActivity.class);
                // Sends the WEIGHT ordinal. If, for example, WEIGHT were the second constant, the
                // extra would be 1.
                intent.putExtra(NotificationSettingsActivity.TYPE_KEY, NotificationSettingsActivity.TYPE.WEIGHT.ordinal());
                getActivity().startActivity(intent);
            }
        });

        ViewGroup motivationAlertLayout = (ViewGroup) this.rootView.findViewById(R.id.motivation_alert_layout);

        motivationAlertLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), NotificationSettingsActivity.class);
                intent.putExtra(NotificationSettingsActivity.TYPE_KEY, NotificationSettingsActivity.TYPE.MOTIVATION.ordinal());
                getActivity().startActivity(intent);
            }
        });

        //Check permission to write external storage
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Same decision as on the profile screen: an explanation dialog when a rationale
            // should be shown, otherwise a single direct request per process, guarded by the flag
            // below.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                new AlertDialog.Builder(this.getActivity())
                        .setMessage(ResourceHelper.getString(R.string.allow_access_to_settings))
                        .setPositiveButton(ResourceHelper.getString(R.string.allow), new AlertDialog.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(getActivity(),
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        1);
                            }
                        })
                        .setNegativeButton(ResourceHelper.getString(R.string.forbid), new AlertDialog.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // ignore action
                            }
                        })
                        .create()
                        .show();
                // Returning here skips the banner and interstitial handling for this pass only.
                // onResume still logs the screen view, because tracking happens after recreateUI
                // returns.
                return;
            } else if (!permissionRequested) {
                // No explanation needed, we can request the permission. Asked once while the app
                // runs: the main screen builds this fragment anew on each resume, and a permanent
                // denial answers at once and resumes it.
                permissionRequested = true;
                // Uses request code 1, the same code the profile screen and the dialog's allow
                // button use.
                ActivityCompat.requestPermissions(this.getActivity(),
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1);
            }
        }

        // Handling banner and interstitial visibility
        BannerManager.getInstance().handleBannerVisibility(this.rootView.findViewById(R.id.banner_view), (ActivityWithCheckout) this.getActivity());
        InterstitialManager.getInstance().handleImageInterstitialAd(
                InterstitialManager.ImagePlacement.GENARAL,
                InterstitialManager.ATTEMPTS,
                InterstitialManager.IMAGE_TIMEOUT,
                (ActivityWithCheckout) getActivity()
        );
    }

    private View rootView;
    /**
     * Static and separate from ProfileFragment's flag, so a direct request made on one screen does
     * not stop the other screen from making its own.
     */
    private static boolean permissionRequested;
}

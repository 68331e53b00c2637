/*
 * Builds the profile screen: it inflates the layout, constructs nine UserSettingView rows against
 * its settings container, makes a tap on that container drop focus from the name field, and starts
 * banner and interstitial handling. Each resume checks the write-external-storage permission
 * before logging the screen view. If the system says a rationale should be shown, an allow/forbid
 * dialog appears. Otherwise the system prompt is requested directly, guarded by a static flag. The
 * name-editing flag is reset on each view creation and only stored and returned for callers
 * through its setter and getter.
 */
package net.p4p.sevenmin.viewcontrollers.settings;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import net.p4p.sevenmin.R;
import net.p4p.sevenmin.advertising.BannerManager;
import net.p4p.sevenmin.advertising.InterstitialManager;
import net.p4p.sevenmin.analytics.GAManager;
import net.p4p.sevenmin.utils.ActivityWithCheckout;
import net.p4p.sevenmin.utils.ResourceHelper;

/**
 * Profile fragment
 */

public class ProfileFragment extends Fragment {
    private static final String TAG = ProfileFragment.class.getName();

    public ProfileFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile, container, false);
        // Reset on every view creation, so a rebuilt view starts out of editing mode whatever
        // value the previous view left behind.
        isNameEditing = false;

        // Initialising container layout and setting elements to it
        this.viewContainer = (ViewGroup) rootView.findViewById(R.id.settings_container);
        // Each row receives the host activity and the same container, in screen order: name and
        // photo, then gender, then a data header with weight, height and birth date, then a social
        // header with the two connect rows.
        UserSettingView[] views = new UserSettingView[]
        {
            new UserSettingView(getActivity(), UserSettingView.Type.NameNphoto, this.viewContainer),
            new UserSettingView(getActivity(), UserSettingView.Type.Gender, this.viewContainer),
            new UserSettingView(getActivity(), UserSettingView.Type.DataHeader, this.viewContainer),
            new UserSettingView(getActivity(), UserSettingView.Type.Weight, this.viewContainer),
            new UserSettingView(getActivity(), UserSettingView.Type.Height, this.viewContainer),
            new UserSettingView(getActivity(), UserSettingView.Type.DateOfBirth, this.viewContainer),
            new UserSettingView(getActivity(), UserSettingView.Type.SocialHeader, this.viewContainer),
            new UserSettingView(getActivity(), UserSettingView.Type.FacebookConnect, this.viewContainer),
            new UserSettingView(getActivity(), UserSettingView.Type.TwitterConnect, this.viewContainer)
        };

        // Looked up only after the rows are constructed. Both the container's click handler and
        // clearAllFocus check it for null before use.
        this.name = (EditText) rootView.findViewById(R.id.name);

        // A tap on the container clears focus from the name field, which ends text entry in it.
        this.viewContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ProfileFragment.this.name != null){
                    ProfileFragment.this.name.clearFocus();
                }
            }
        });

        // Handling banner visibility
        BannerManager.getInstance().handleBannerVisibility(rootView.findViewById(R.id.banner_view), (ActivityWithCheckout) getActivity());
        // The host activity is cast to ActivityWithCheckout here and for the banner call above, so
        // this fragment must be hosted by such an activity.
        InterstitialManager.getInstance().handleImageInterstitialAd(
                InterstitialManager.ImagePlacement.GENARAL,
                InterstitialManager.ATTEMPTS,
                InterstitialManager.IMAGE_TIMEOUT,
                (ActivityWithCheckout) getActivity()
        );
        return rootView;
    }

    /**
     * Only stores the flag; within this class, onCreateView is the only other place that writes
     * it.
     */
    public void setNameEditing(boolean value) {
        this.isNameEditing = value;
    }

    public boolean isNameEditing() {
        return isNameEditing;
    }

    /**
     * Lets the host end name entry in the same way a tap on the settings container does.
     */
    public void clearAllFocus() {

        if (name != null){
            name.clearFocus();
        }
    }

    /**
     * The storage permission check runs on every resume; without a rationale to show, the system
     * prompt comes once while the app runs.
     */
    @Override
    public void onResume() {
        super.onResume();

        //Check permission to write external storage
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // True when the user denied before without choosing never to be asked again. The
            // dialog's allow button then issues the request with code 1, and the forbid button
            // does nothing.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                new AlertDialog.Builder(this.getActivity())
                        .setMessage(ResourceHelper.getString(R.string.allow_access_to_settings))
                        .setPositiveButton(ResourceHelper.getString(R.string.allow), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(getActivity(),
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        1);
                            }
                        })
                        .setNegativeButton(ResourceHelper.getString(R.string.forbid), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // ignore action
                            }
                        })
                        .create()
                        .show();
                // Returning here also skips the screen-view tracking at the end of the method for
                // this resume.
                return;
            } else if (!permissionRequested) {
                // No explanation needed, we can request the permission. Asked once while the app
                // runs: the main screen builds this fragment anew on each resume, and a permanent
                // denial answers at once and resumes it.
                permissionRequested = true;
                ActivityCompat.requestPermissions(this.getActivity(),
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1);
            }
        }

        // Reached unless the explanation dialog was shown.
        GAManager.trackViewForScreen("Profile", null);
    }

    //--------------------------------------------------------------------------------------------//
    ViewGroup viewContainer;
    EditText name;
    private boolean isNameEditing;
    /**
     * Static, so the flag outlives any single instance of this fragment. SettingsFragment keeps
     * its own flag, so each screen can make its own direct request.
     */
    private static boolean permissionRequested;
}

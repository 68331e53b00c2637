/*
 * Shows a screen where the user picks a favourite trainer from six TrainerView items. onCreate
 * applies the selected language's locale, locks phones to portrait, makes this activity the click
 * listener of every item and collects the items in trainersArray. A click asks ResourceManager
 * which files that trainer still lacks, and reportReceived either saves the choice at once or
 * first offers a download. refreshTrainerSelection then ticks the item whose id matches the stored
 * setting. onResume and onPause start and stop ad placement reloading, and onResume also asks for
 * external storage write permission.
 */
package net.p4p.sevenmin.viewcontrollers.trainer;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.intentsoftware.addapptr.AATKit;

import java.util.ArrayList;
import java.util.Locale;

import net.p4p.sevenmin.App;
import net.p4p.sevenmin.R;
import net.p4p.sevenmin.analytics.GAManager;
import net.p4p.sevenmin.languages.LanguageManager;
import net.p4p.sevenmin.model.managers.ResourceManager;
import net.p4p.sevenmin.model.managers.UserSettingsManager;
import net.p4p.sevenmin.model.userdata.UserSettings;
import net.p4p.sevenmin.utils.ActivityWithRealm;
import net.p4p.sevenmin.utils.ResourceHelper;

public class TrainerListActivity extends ActivityWithRealm implements View.OnClickListener, ResourceManager.ResourceStateRequester {

    private static final String TAG = TrainerListActivity.class.getName();
    TrainerView markView;
    TrainerView belenView;
    TrainerView tysonView;
    TrainerView trissaView;
    TrainerView akioView;
    TrainerView yumiView;
    /**
     * Filled in onCreate in layout order. refreshTrainerSelection walks only this list, so a
     * TrainerView left out of it never has its checkbox updated.
     */
    ArrayList<TrainerView> trainersArray = new ArrayList<TrainerView>();
    /**
     * Each new activity instance starts with false, so a recreated screen may ask again.
     */
    private boolean permissionRequested;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        Resources resources = getResources();
        Configuration config = resources.getConfiguration();
        // The locale is set before setContentView so that the views inflated from the layout, and
        // the strings set below, use the chosen language.
        config.locale = new Locale(LanguageManager.getInstance().getSelectedLanguage().getSystemName());
        resources.updateConfiguration(config, null);

        // Only non-tablets are forced to portrait; tablets keep the device orientation.
        if (!ResourceHelper.getBoolean(R.bool.is_tablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_trainer_list);

        //Set text from strings
        TextView trainerText = (TextView)findViewById(R.id.title_text);
        // The trailing asterisk on the title points to the footnote text below, which starts with
        // "* ".
        trainerText.setText(ResourceHelper.getString(R.string.favorite_trainer) + "*");

        TextView subscriptText = (TextView)findViewById(R.id.subscript_text);
        subscriptText.setText("* " + ResourceHelper.getString(R.string.favorite_trainer_subscript));

        // If the layout lacks any of these ids, findViewById gives null and setOnClickListener
        // throws.
        markView = (TrainerView)findViewById(R.id.mark_view);
        markView.setOnClickListener(this);
        trainersArray.add(markView);

        belenView = (TrainerView)findViewById(R.id.belen_view);
        belenView.setOnClickListener(this);
        trainersArray.add(belenView);

        tysonView = (TrainerView)findViewById(R.id.tyson_view);
        tysonView.setOnClickListener(this);
        trainersArray.add(tysonView);

        trissaView = (TrainerView)findViewById(R.id.trissa_view);
        trissaView.setOnClickListener(this);
        trainersArray.add(trissaView);

        akioView = (TrainerView)findViewById(R.id.akio_view);
        akioView.setOnClickListener(this);
        trainersArray.add(akioView);

        yumiView = (TrainerView)findViewById(R.id.yumi_view);
        yumiView.setOnClickListener(this);
        trainersArray.add(yumiView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The ad kit is resumed and both placements reload on their own while the screen is
        // visible; onPause stops them in the reverse order.
        AATKit.onActivityResume(this);
        AATKit.startPlacementAutoReload(((App)getApplication()).getImagePlacementId());
        AATKit.startPlacementAutoReload(((App)getApplication()).getVideoPlacementId());

        // Runs on every resume, so the ticked item always reflects the stored setting.
        refreshTrainerSelection();

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // True after an earlier denial that did not block further prompts, so this explanation
            // dialog appears again on each resume while that state lasts.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                //show dialog
                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setMessage(ResourceHelper.getString(R.string.allow_access_to_trainer))
                        .setPositiveButton(ResourceHelper.getString(R.string.allow), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Request code 1, the same as the direct request below.
                                ActivityCompat.requestPermissions(TrainerListActivity.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        1);
                            }
                        })
                        .setNegativeButton(ResourceHelper.getString(R.string.forbid),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }).create();
                alertDialog.show();
                // Leaving here skips the screen tracking call at the end for this resume.
                return;
            } else if (!permissionRequested) {
                // Asked once per screen: a permanent denial answers at once and resumes the screen.
                permissionRequested = true;
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1);
            }
        }
        // Reached when permission is granted or a request was just started, but not after the
        // explanation dialog.
        GAManager.trackViewForScreen("TrainerSelector", null);
    }

    @Override
    public void onClick(View v) {
        // Only the TrainerViews register this activity as their click listener, so the cast holds.
        TrainerView tView = (TrainerView)v;

        // The answer arrives through reportReceived, since this activity is passed as the
        // requester.
        ResourceManager.getInstance().getMissingResourcesForTrainer(tView.getTrainerId(), this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AATKit.stopPlacementAutoReload(((App)getApplication()).getImagePlacementId());
        AATKit.stopPlacementAutoReload(((App)getApplication()).getVideoPlacementId());
        AATKit.onActivityPause(this);
    }

    @Override
    public void reportReceived(final String trainerId, final ArrayList<String> urls) {
        // An empty list means nothing is missing, so the trainer is saved at once; otherwise the
        // user decides whether to download.
        if(urls.size() > 0){
            askToDownload(trainerId, urls);
        }else{
            setNewTrainer(trainerId);
        }
    }

    private void askToDownload(final String trainerId, final ArrayList<String> urls){
        final Dialog dialog = new Dialog(this);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Android requires requestWindowFeature before setContentView; the order of these two
        // lines must stay.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.ask_to_download_dialog);

        TextView okText = (TextView)dialog.findViewById(R.id.ok_text);
        TextView cancelText = (TextView)dialog.findViewById(R.id.cancel_text);

        okText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The download is only started here; the trainer is saved straight away without
                // waiting for it to finish.
                ResourceManager.getInstance().downloadResources(TrainerListActivity.this, urls);
                setNewTrainer(trainerId);
                dialog.dismiss();
            }
        });

        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling leaves the previously stored trainer selected.
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void setNewTrainer(String trainerId){
        // Read, modify and write back the default user's settings, then re-tick the list.
        UserSettings userSettings = UserSettingsManager.getSettingsForDefaultUser();
        userSettings.setTrainerId(trainerId);
        UserSettingsManager.setSettingsForDefaultUser(userSettings);
        refreshTrainerSelection();
    }

    private void refreshTrainerSelection(){
        UserSettings userSettings = UserSettingsManager.getSettingsForDefaultUser();
        String trainerId = userSettings.getTrainerId();
        // With no stored trainer, such as for a new user, the item whose id is "1" shows as
        // selected.
        if(trainerId == null){
            trainerId = "1";
        }

        for(TrainerView tView : trainersArray){
            // The comparison ignores case, so a stored "ab" ticks the item with id "AB". Every
            // item with a matching id is ticked, and all the others are cleared.
            if(tView.getTrainerId().equalsIgnoreCase(trainerId)){
                tView.checkBox.setChecked(true);
            }else{
                tView.checkBox.setChecked(false);
            }
        }
    }

}

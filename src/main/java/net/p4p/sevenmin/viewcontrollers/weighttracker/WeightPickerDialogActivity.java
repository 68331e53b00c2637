/*
 * Hosts the weight picker layout, started from the chart header's add button. onCreate applies the
 * user's selected language to the resource configuration before inflating the layout, and keeps
 * phones in portrait. onResume and onPause mirror each other for AATKit: resume notifies it first
 * and then starts auto-reload of the image and video placements, and pause stops both reloads
 * before notifying it.
 */
package net.p4p.sevenmin.viewcontrollers.weighttracker;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import com.intentsoftware.addapptr.AATKit;

import java.util.Locale;

import net.p4p.sevenmin.App;
import net.p4p.sevenmin.R;
import net.p4p.sevenmin.languages.LanguageManager;
import net.p4p.sevenmin.utils.ActivityWithCheckout;
import net.p4p.sevenmin.utils.ResourceHelper;

public class WeightPickerDialogActivity extends ActivityWithCheckout {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set preferred language
        Resources resources = getResources();
        Configuration config = resources.getConfiguration();
        config.locale = new Locale(LanguageManager.getInstance().getSelectedLanguage().getSystemName());
        // This must run before setContentView so that strings in the inflated layout use the
        // selected language.
        resources.updateConfiguration(config, null);

        if (!ResourceHelper.getBoolean(R.bool.is_tablet)) {
            //only portrait on phones
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_weight_picker_dialog);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The activity is reported to AATKit before its placements start reloading.
        AATKit.onActivityResume(this);
        AATKit.startPlacementAutoReload(((App) getApplication()).getImagePlacementId());
        AATKit.startPlacementAutoReload(((App) getApplication()).getVideoPlacementId());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reloading stops before the pause is reported, the reverse of the order in onResume.
        AATKit.stopPlacementAutoReload(((App) getApplication()).getImagePlacementId());
        AATKit.stopPlacementAutoReload(((App) getApplication()).getVideoPlacementId());
        AATKit.onActivityPause(this);
    }
}

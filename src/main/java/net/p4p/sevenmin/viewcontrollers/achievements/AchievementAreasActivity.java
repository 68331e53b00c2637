/*
 * Shows the achievements screen for one workout, whose id arrives in the launching intent under
 * WORKOUT_ID and is kept in the package-visible workoutId field. onCreate locks phones to
 * portrait, applies the user's selected language to the resources, then inflates the layout, sets
 * up the toolbar with a back arrow and a custom title font, and sets up the banner and image
 * interstitial ads. onResume and onPause pair up: ad auto reload for the image and video
 * placements runs only while the activity is in the foreground.
 */
package net.p4p.sevenmin.viewcontrollers.achievements;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.intentsoftware.addapptr.AATKit;

import java.lang.reflect.Field;
import java.util.Locale;

import net.p4p.sevenmin.App;
import net.p4p.sevenmin.R;
import net.p4p.sevenmin.advertising.BannerManager;
import net.p4p.sevenmin.advertising.InterstitialManager;
import net.p4p.sevenmin.languages.LanguageManager;
import net.p4p.sevenmin.utils.ActivityWithRealm;
import net.p4p.sevenmin.utils.ResourceHelper;

public class AchievementAreasActivity extends ActivityWithRealm {

    private static final String TAG = AchievementAreasActivity.class.getName();
    String workoutId = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only devices whose is_tablet resource is false get locked to portrait; tablets keep free
        // rotation.
        if (!ResourceHelper.getBoolean(R.bool.is_tablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The locale must be applied before setContentView so that the layout and the title
        // strings set below resolve in the selected language rather than the system one; passing
        // null metrics keeps the current display metrics.
        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        conf.locale = new Locale(LanguageManager.getInstance().getSelectedLanguage().getSystemName());
        res.updateConfiguration(conf, null);

        // With no extras, workoutId stays null; it is assigned before setContentView so it is
        // already set when a fragment in this layout reads it.
        final Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            workoutId = bundle.getString(WORKOUT_ID, null);
        }

        setContentView(R.layout.activity_achievement_areas);
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        TextView titleTextView = null;

        // The toolbar does not expose its title view, so it is read via reflection to apply a custom font
        try {
            Field f = toolbar.getClass().getDeclaredField("mTitleTextView");
            f.setAccessible(true);
            titleTextView = (TextView) f.get(toolbar);
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
        }

        if (titleTextView != null) {
            Typeface font = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");
            titleTextView.setTypeface(font);
        }

        setTitle(R.string.achievements);

        BannerManager.getInstance().handleBannerVisibility(findViewById(R.id.banner_view), this);
        InterstitialManager.getInstance().handleImageInterstitialAd(InterstitialManager.ImagePlacement.GENARAL, InterstitialManager.ATTEMPTS, InterstitialManager.IMAGE_TIMEOUT, this);
    }


    @Override
    protected void onResume() {
        super.onResume();

        // The activity is reported to AATKit first, then auto reload starts for both placement ids
        // held by App.
        AATKit.onActivityResume(this);
        AATKit.startPlacementAutoReload(((App) getApplication()).getImagePlacementId());
        AATKit.startPlacementAutoReload(((App) getApplication()).getVideoPlacementId());
    }


    @Override
    protected void onPause() {
        super.onPause();

        // The order is the reverse of onResume: reloading stops for both placements before the
        // pause is reported.
        AATKit.stopPlacementAutoReload(((App) getApplication()).getImagePlacementId());
        AATKit.stopPlacementAutoReload(((App) getApplication()).getVideoPlacementId());
        AATKit.onActivityPause(this);
    }

    /**
     * This key has the same value as AchievementListActivity.WORKOUT_ID, so either constant can
     * read or write the extra.
     */
    public static String WORKOUT_ID = "workoutId";
}

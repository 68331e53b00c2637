/*
 * Shows one tip in full. onCreate forces portrait unless the device is a tablet and applies the
 * saved language to the resources. It then reads the tip id from the TIP_ID extra, resolves it
 * through TipsManager, and fills the title, image and description before starting banner and
 * interstitial handling. onResume and onPause pair AATKit's activity callbacks with starting and
 * stopping auto-reload for the image and video placements. onResume also logs a category/tip path.
 */
package net.p4p.sevenmin.viewcontrollers.seventips;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.intentsoftware.addapptr.AATKit;

import java.util.Locale;

import net.p4p.sevenmin.App;
import net.p4p.sevenmin.R;
import net.p4p.sevenmin.advertising.BannerManager;
import net.p4p.sevenmin.advertising.InterstitialManager;
import net.p4p.sevenmin.analytics.GAManager;
import net.p4p.sevenmin.languages.LanguageManager;
import net.p4p.sevenmin.utils.ActivityWithCheckout;
import net.p4p.sevenmin.utils.ResourceHelper;

/**
 * Activity which houses Tip details view
 */

public class TipDetailsActivity extends ActivityWithCheckout {

    //region Static Fields

    private static final String TAG = TipDetailsActivity.class.getName();
    /**
     * Extra key for the tip id, which is read as a long with -1 as the value when it is absent.
     */
    public static final String TIP_ID = "TipId";
    //endregion

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!ResourceHelper.getBoolean(R.bool.is_tablet)){
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        //Setting language based on previously saved setting
        Resources resources = this.getResources();

        Configuration config = resources.getConfiguration();
        // Applied before setContentView, so the layout is inflated with the language saved in
        // LanguageManager rather than the device locale.
        config.locale = new Locale(LanguageManager.getInstance().getSelectedLanguage().getSystemName());

        resources.updateConfiguration(config, null);


        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            long id = bundle.getLong(TIP_ID, -1);

            if ( id != -1){
                // The long id is narrowed to int and used as an index into TipType.values(); for
                // example, id 2 selects the third constant. The tip is assigned only here, and
                // every later line reads it.
                this.tip = TipsManager.getInstance().getTipByType(TipsManager.TipType.values()[(int) id]);
            }
        }

        this.setContentView(R.layout.fragment_tip_details);

        this.titleText = (TextView) this.findViewById(R.id.title_text);
        // The title is upper-cased with the device's default locale, not the locale set above.
        this.titleText.setText(ResourceHelper.getString(this.tip.getTitleId()).toUpperCase());

        this.imageView = (ImageView) this.findViewById(R.id.main_image);
        Glide.with(this).load(this.tip.getImgId()).into(this.imageView);

        this.descriptionText = (TextView) this.findViewById(R.id.description_text);
        this.descriptionText.setText(ResourceHelper.getString(this.tip.getLongDescriptionId()));


        // Handling banner and interstitial visibility
        BannerManager.getInstance().handleBannerVisibility(this.findViewById(R.id.banner_view), this);
        InterstitialManager.getInstance().handleImageInterstitialAd(
                InterstitialManager.ImagePlacement.GENARAL,
                InterstitialManager.ATTEMPTS,
                InterstitialManager.IMAGE_TIMEOUT,
                this
        );
    }

    @Override
    protected void onResume() {
        super.onResume();

        AATKit.onActivityResume(this);
        // Auto-reload for both placements runs only while this activity is in the foreground.
        // onPause stops it, in the reverse order of these calls.
        AATKit.startPlacementAutoReload(((App) getApplication()).getImagePlacementId());
        AATKit.startPlacementAutoReload(((App) getApplication()).getVideoPlacementId());

        // The label has the form "category title/tip title", for example "A/B". The category comes
        // from TipsManager.getCategoryForTip for the current tip.
        GAManager.trackViewForScreen("7TipsItemDetail", String.format("%s/%s",
                ResourceHelper.getString(TipsManager.getInstance().getCategoryForTip(this.tip).getTitleId()),
                ResourceHelper.getString(this.tip.getTitleId())));


    }

    @Override
    protected void onPause() {
        super.onPause();

        AATKit.stopPlacementAutoReload(((App) getApplication()).getImagePlacementId());
        AATKit.stopPlacementAutoReload(((App) getApplication()).getVideoPlacementId());
        // Called after both reloads are stopped, mirroring onResume, where AATKit is resumed
        // before the reloads start.
        AATKit.onActivityPause(this);
    }

    TipsManager.Tip tip;

    //--------------------------------------------------------------------------------------------//

    //region View elements
    TextView titleText;
    ImageView imageView;
    TextView descriptionText;
    //endregion
}

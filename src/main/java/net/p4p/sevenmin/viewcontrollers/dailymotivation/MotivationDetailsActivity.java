/*
 * Shows one daily motivation's number, title and description next to a randomly chosen trainer
 * image, with banner and interstitial ads. The motivation index comes in through the launching
 * intent's extras and is looked up in the MotivationManager singleton before any view is filled.
 * The app's chosen language is applied to the resources before the layout is inflated. onResume
 * and onPause turn ad auto-reloading on and off and report the screen view.
 */
package net.p4p.sevenmin.viewcontrollers.dailymotivation;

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

public class MotivationDetailsActivity extends ActivityWithCheckout {

    private static final String TAG = MotivationDetailsActivity.class.getName();

    /**
     * Extras key. The adapter stores the index as a long, so it is read with getLong here.
     */
    public static final String DAILY_MOTIVATION_INDEX = "DailyMotivationNumber";

    MotivationManager.Motivation motivation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Phones are locked to portrait. Tablets keep whatever orientation the device uses.
        if(!ResourceHelper.getBoolean(R.bool.is_tablet))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        //Apply the selected app language
        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        String languageCode = LanguageManager.getInstance().getSelectedLanguage().getSystemName();
        // The locale is replaced before setContentView so that the strings resolved below and in
        // the layout use the selected language.
        conf.locale = new Locale(languageCode);
        res.updateConfiguration(conf,null);

        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            // -1 is the fallback when the key is absent; any other value is narrowed to int for
            // the lookup.
            long index = extras.getLong(DAILY_MOTIVATION_INDEX, -1);
            if (index != -1) {
                motivation = MotivationManager.getInstance().getMotivationWithIndex((int)index);
            }
        }


        setContentView(R.layout.activity_daily_motivation);

        TextView mNumberText = (TextView) findViewById(R.id.number_text);
        mNumberText.setText("#"+motivation.getIndex());

        TextView mTitleText = (TextView) findViewById(R.id.title_text);
        mTitleText.setText(ResourceHelper.getString(motivation.getTitleId()));

        TextView mDescriptionText = (TextView) findViewById(R.id.description_text);
        mDescriptionText.setText(ResourceHelper.getString(motivation.getDescriptionId()));

        ImageView mainImage = (ImageView) findViewById(R.id.main_image);

        loadRandomTrainer(mainImage);


        //Ads
        BannerManager.getInstance().handleBannerVisibility(findViewById(R.id.banner_view), this);
        InterstitialManager.getInstance().handleImageInterstitialAd(InterstitialManager.ImagePlacement.GENARAL, InterstitialManager.ATTEMPTS, InterstitialManager.IMAGE_TIMEOUT, this);
	}

    @Override
    protected void onResume() {
        super.onResume();

        // Paired with onActivityPause in onPause, so the ad SDK tracks this activity's foreground
        // state.
        AATKit.onActivityResume(this);

        //start or continue automatic ad reloading
        AATKit.startPlacementAutoReload(((App) getApplication()).getImagePlacementId());
        // Reloading runs only while the activity is visible; onPause stops both placements in the
        // same order.
        AATKit.startPlacementAutoReload(((App) getApplication()).getVideoPlacementId());

        //Log screen for GA
        GAManager.trackViewForScreen("MotivationDetail", String.format("%d", motivation.getIndex()));
    }

    @Override
    protected void onPause() {
        super.onPause();

        //stop ad reloading if it is not needed anymore
        AATKit.stopPlacementAutoReload(((App) getApplication()).getImagePlacementId());
        AATKit.stopPlacementAutoReload(((App) getApplication()).getVideoPlacementId());

        AATKit.onActivityPause(this);
    }


    private void loadRandomTrainer(ImageView imageView) {
        // random()*5 lies in [0,5) and rounding gives 0 to 5, so index is 1 to 6. For example,
        // 0.3*5 = 1.5 rounds to 2, giving 3. The end values 1 and 6 each come from only half-width
        // intervals, so they are half as likely as the others.
        int index = (int)Math.round(Math.random() * 5) + 1;
        int link;

        switch (index) {
            case 1:
                link = R.drawable.mark_happy;
                break;

            case 2:
                link = R.drawable.belen_happy;
                break;


            case 3:
                link = R.drawable.tyson_happy;
                break;


            case 4:
                link = R.drawable.trissa_happy;
                break;


            case 5:
                link = R.drawable.akio_happy;
                break;


            case 6:
                link = R.drawable.yumi_happy;
                break;


            // Range 1 to 6 is fully covered above, so this branch only keeps link definitely
            // assigned.
            default:
                link = R.drawable.mark_happy;

        }

        // Glide loads the drawable resource into the view and ties the request to this activity.
        Glide.with(this).load(link).into(imageView);
    }

}

/*
 * Shows the two tip categories, food and weight. Each category comes from TipsManager as an image
 * loaded with Glide and an upper-cased title. Tapping either block opens TipListActivity with that
 * category's type ordinal in the extras. Banner and interstitial handling run when the view is
 * created, and the screen view is logged on each resume. The onCreate, onPause and onDestroy
 * overrides only call through to the superclass.
 */
package net.p4p.sevenmin.viewcontrollers.seventips;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import net.p4p.sevenmin.R;
import net.p4p.sevenmin.advertising.BannerManager;
import net.p4p.sevenmin.advertising.InterstitialManager;
import net.p4p.sevenmin.analytics.GAManager;
import net.p4p.sevenmin.utils.ActivityWithCheckout;
import net.p4p.sevenmin.utils.ResourceHelper;

/**
 * 7Tips fragment
 */

public class TipCategoriesFragment extends Fragment {
    private static final String TAG = TipCategoriesFragment.class.getName();

    public TipCategoriesFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tips, container, false);

        //initialising food container
        View foodsContainer = rootView.findViewById(R.id.foods_container);
        this.foodImage = (ImageView) rootView.findViewById(R.id.foods_image);
        this.foodText = (TextView) rootView.findViewById(R.id.foods_text);

        // Declared final so the click listener below can capture it. The same category object
        // supplies the image, the title and the id sent on click.
        final TipsManager.Category foodCategory = TipsManager.getInstance().getFoodCategory();
        // Glide bound to this fragment ties the load to the fragment's lifecycle. The image is
        // loaded from the category's resource id.
        Glide.with(this).load(foodCategory.getImgId()).into(this.foodImage);
        // toUpperCase without an argument uses the device's default locale, not the language
        // selected in LanguageManager.
        this.foodText.setText(ResourceHelper.getString(foodCategory.getTitleId()).toUpperCase());
        foodsContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //start list activity of the clicked category
                Intent intent = new Intent(getActivity(), TipListActivity.class);

                Bundle bundle = new Bundle();
                // The type's ordinal is stored as a long under CATEGORY_ID. For example, ordinal 0
                // is sent as 0L, so reordering the category type constants changes the value the
                // list screen receives.
                bundle.putLong(TipListActivity.CATEGORY_ID, foodCategory.getType().ordinal());

                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        //initialising tips container
        View weightContainer = rootView.findViewById(R.id.tips_container);
        this.weightImage = (ImageView) rootView.findViewById(R.id.tips_image);
        this.weightText = (TextView) rootView.findViewById(R.id.tips_text);

        final TipsManager.Category weightCategory = TipsManager.getInstance().getWeightCategory();
        Glide.with(this).load(weightCategory.getImgId()).into(this.weightImage);
        this.weightText.setText(ResourceHelper.getString(weightCategory.getTitleId()).toUpperCase());
        weightContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //start list activity of the clicked category
                Intent intent = new Intent(getActivity(), TipListActivity.class);

                Bundle bundle = new Bundle();
                // Built the same way as the food block, with the weight category's ordinal.
                bundle.putLong(TipListActivity.CATEGORY_ID, weightCategory.getType().ordinal());

                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        // Handling banner and interstitial visibility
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

    @Override
    public void onResume() {
        super.onResume();

        // Logged on every resume, including a return from TipListActivity, not only on the first
        // display.
        GAManager.trackViewForScreen("7Tips", null);
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    //--------------------------------------------------------------------------------------------//
    private ImageView foodImage;
    private TextView foodText;

    private ImageView weightImage;
    private TextView weightText;
}

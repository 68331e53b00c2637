/*
 * Shows one tip category as a header image and an upper-case title above a list of that category's
 * tips, which TipListAdapter supplies. onCreate reads the category from the launching intent as a
 * CategoryType ordinal and looks up the shared Category in TipsManager. It then builds the
 * toolbar, the header and the list, in that order. On tablets the list is a grid whose
 * double-width cells must sit at the same positions where the adapter uses its wide layout, while
 * phones get a single column locked to portrait. onResume and onPause pair up to start and stop ad
 * placement reloading, and onResume also records a screen view named after the category.
 */
package net.p4p.sevenmin.viewcontrollers.seventips;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.intentsoftware.addapptr.AATKit;

import java.lang.reflect.Field;
import java.util.Locale;

import net.p4p.sevenmin.App;
import net.p4p.sevenmin.R;
import net.p4p.sevenmin.advertising.BannerManager;
import net.p4p.sevenmin.advertising.InterstitialManager;
import net.p4p.sevenmin.analytics.GAManager;
import net.p4p.sevenmin.languages.LanguageManager;
import net.p4p.sevenmin.utils.ActivityWithCheckout;
import net.p4p.sevenmin.utils.ResourceHelper;
import net.p4p.sevenmin.viewcontrollers.seventips.TipsManager.Category;
import net.p4p.sevenmin.viewcontrollers.seventips.TipsManager.CategoryType;

public class TipListActivity extends ActivityWithCheckout {

    private static final String TAG = TipListActivity.class.getName();

    /**
     * Extra key for the category, sent as a long that onCreate uses as an index into
     * CategoryType.values(), so 0 selects FOOD and 1 selects WEIGHT.
     */
    public static final String CATEGORY_ID = "CategoryId";

    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    /**
     * The category on screen; the header, the adapter and the screen-view tracking in onResume all
     * read from it.
     */
    private Category tipCategory = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only phones are fixed to portrait, so tablets can rotate, which is why the grid below
        // chooses its column count from the current orientation.
        if (!ResourceHelper.getBoolean(R.bool.is_tablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Applies the app's selected language to the resources before the layout is inflated or
        // any string is read, so views and texts below use that locale.
        Resources resources = getResources();
        Configuration config = resources.getConfiguration();
        config.locale = new Locale(LanguageManager.getInstance().getSelectedLanguage().getSystemName());
        resources.updateConfiguration(config, null);

        Bundle param = getIntent().getExtras();
        if (param != null) {
            // -1 is the default when the extra is missing; any other value is cast to int and used
            // as an index, so it has to be within CategoryType's range.
            long categoryId = param.getLong(CATEGORY_ID, -1);
            if (categoryId != -1) {

                CategoryType[] allCategories = CategoryType.values();
                CategoryType category = allCategories[(int)categoryId];

                tipCategory = TipsManager.getInstance().getCategoryByType(category);
            }
        }

        setContentView(R.layout.fragment_tip_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.drawable.arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The toolbar's title view is private, so it is fetched by reflection to set its font
        TextView tv = null;
        try {
            Field titleField = toolbar.getClass().getDeclaredField("mTitleTextView");
            titleField.setAccessible(true);
            tv = (TextView) titleField.get(toolbar);

        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) { }

        // tv stays null if either reflection step failed, and the title then keeps the toolbar's
        // default font.
        if (tv != null) {
            Typeface regularFont = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");
            tv.setTypeface(regularFont);
        }

        // The title is set after the font, and it is the text that the reflected title view shows.
        setTitle(R.string.seven_tips);

        ImageView backgroundImgView = (ImageView) findViewById(R.id.category_image);
        TextView titleTextView = (TextView) findViewById(R.id.category_text);

        Glide.with(this).load(tipCategory.getImgId()).into(backgroundImgView);
        titleTextView.setText(ResourceHelper.getString(tipCategory.getTitleId()).toUpperCase());

        mRecyclerView = (RecyclerView) findViewById(R.id.tips_list);
        mRecyclerView.setHasFixedSize(true);

        mAdapter = new TipListAdapter(this, tipCategory);
        mRecyclerView.setAdapter(mAdapter);

        // Copied into final locals below so that the anonymous span lookup can read it.
        boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        if (ResourceHelper.getBoolean(R.bool.is_tablet)) {
            // Tablets get 4 columns in landscape and 3 in portrait.
            final int spanCount = isLandscape ? 4 : 3;
            final boolean landscape = isLandscape;

            GridLayoutManager glm = new GridLayoutManager(this, spanCount, GridLayoutManager.VERTICAL, false);
            glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {

                    // Position 0, and position 3 in portrait only, take two columns;
                    // TipListAdapter.getItemViewType gives wide layouts to exactly these
                    // positions. Portrait with 3 columns: row one is item 0 (2) plus item 1 (1),
                    // row two is item 2 (1) plus item 3 (2), and later rows hold three items. In
                    // landscape with 4 columns, row one is item 0 (2) plus items 1 and 2.
                    return position == 0 || (position == 3 && !landscape) ? 2 : 1;
                }
            });
            mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    // A 10-pixel gap on every side of each cell, so neighbouring cells end up 20
                    // pixels apart.
                    outRect.left = 10;
                    outRect.top = 10;
                    outRect.right = 10;
                    outRect.bottom = 10;
                }
            });
            mLayoutManager = glm;
        } else {
            mLayoutManager = new LinearLayoutManager(this);
        }

        mRecyclerView.setLayoutManager(mLayoutManager);

        // The banner view and this activity are handed to the ad managers once the layout exists.
        BannerManager.getInstance().handleBannerVisibility(findViewById(R.id.banner_view), this);
        InterstitialManager.getInstance().handleImageInterstitialAd(InterstitialManager.ImagePlacement.GENARAL, InterstitialManager.ATTEMPTS, InterstitialManager.IMAGE_TIMEOUT, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both placement reloads started here are stopped in onPause, and there the activity is
        // notified last, mirroring this order.
        AATKit.onActivityResume(this);
        AATKit.startPlacementAutoReload(((App)getApplication()).getImagePlacementId());
        AATKit.startPlacementAutoReload(((App)getApplication()).getVideoPlacementId());

        // Runs on every resume, so coming back to this screen counts as another view of it.
        GAManager.trackViewForScreen("7TipsCategoryDetail", ResourceHelper.getString(tipCategory.getTitleId()));
    }

    @Override
    protected void onPause() {
        super.onPause();
        AATKit.stopPlacementAutoReload(((App)getApplication()).getImagePlacementId());
        AATKit.stopPlacementAutoReload(((App)getApplication()).getVideoPlacementId());
        AATKit.onActivityPause(this);
    }
}

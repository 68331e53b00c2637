/*
 * Lists the achievements of one area for one workout. onCreate reads the area index and workout id
 * from the intent extras and hands both to an AchievementListAdapter shown in a vertical
 * RecyclerView, then sets up the banner and the image interstitial ads. onResume starts ad
 * reloading and logs the screen view with the area's English title, and onPause stops that
 * reloading again.
 */
package net.p4p.sevenmin.viewcontrollers.achievements;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.intentsoftware.addapptr.AATKit;

import net.p4p.sevenmin.App;
import net.p4p.sevenmin.R;
import net.p4p.sevenmin.advertising.BannerManager;
import net.p4p.sevenmin.advertising.InterstitialManager;
import net.p4p.sevenmin.analytics.GAManager;
import net.p4p.sevenmin.utils.ActivityWithCheckout;
import net.p4p.sevenmin.utils.ResourceHelper;

public class AchievementListActivity extends ActivityWithCheckout {

    private static final String TAG = AchievementListActivity.class.getName();

    private RecyclerView achievementList;
    RecyclerView.Adapter mAdapter;

    private int areaIndex;
    private String workoutId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Phones are locked to portrait, as on the areas screen; tablets may rotate.
        if (!ResourceHelper.getBoolean(R.bool.is_tablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_achievements);
        // Without extras, areaIndex keeps its default of 0 and workoutId stays null, and both are
        // still passed to the adapter and the analytics call.
        final Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            areaIndex = bundle.getInt(AREA_INDEX);
            // The key is read through AchievementAreasActivity.WORKOUT_ID, which has the same
            // value as this class's WORKOUT_ID that the areas fragment uses when it puts the
            // extra.
            workoutId = bundle.getString(AchievementAreasActivity.WORKOUT_ID);
        }


        achievementList = (RecyclerView) findViewById(R.id.achievement_list);
        AchievementListAdapter adapter = new AchievementListAdapter(workoutId, this, areaIndex);
        achievementList.setAdapter(adapter);

        // The size is marked fixed, and a LinearLayoutManager gives the list a vertical,
        // one-column layout.
        achievementList.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        achievementList.setLayoutManager(mLayoutManager);

        BannerManager.getInstance().handleBannerVisibility(findViewById(R.id.banner_view), this);
        InterstitialManager.getInstance().handleImageInterstitialAd(InterstitialManager.ImagePlacement.GENARAL, InterstitialManager.ATTEMPTS, InterstitialManager.IMAGE_TIMEOUT, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AATKit.onActivityResume(this);
        AATKit.startPlacementAutoReload(((App) getApplication()).getImagePlacementId());
        AATKit.startPlacementAutoReload(((App) getApplication()).getVideoPlacementId());

        // The screen view is logged on every resume with the area's English title, looked up by
        // areaIndex.
        GAManager.trackViewForScreen("AchievementDetail", AchievementManager.getAchievementEnglishTitle(areaIndex));
    }

    @Override
    protected void onPause() {
        super.onPause();

        AATKit.stopPlacementAutoReload(((App) getApplication()).getImagePlacementId());
        AATKit.stopPlacementAutoReload(((App) getApplication()).getVideoPlacementId());
        AATKit.onActivityPause(this);
    }

    public static String AREA_INDEX = "areaIndex";
    public static String WORKOUT_ID = "workoutId";

}

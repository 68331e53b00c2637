/*
 * Shows the list of supported languages and closes once the user picks one. The activity is the
 * adapter's selection listener, so a tap goes from the adapter into LanguageManager and then back
 * here to finish. While the screen is visible, it keeps AATKit image and video placements
 * reloading and shows a banner and an interstitial.
 */
package net.p4p.sevenmin.languages;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.intentsoftware.addapptr.AATKit;

import net.p4p.sevenmin.App;
import net.p4p.sevenmin.R;
import net.p4p.sevenmin.advertising.BannerManager;
import net.p4p.sevenmin.advertising.InterstitialManager;
import net.p4p.sevenmin.utils.ActivityWithCheckout;
import net.p4p.sevenmin.utils.ResourceHelper;

public class LanguageActivity extends ActivityWithCheckout implements LanguageAdapter.LanguageSelectedListener {
    private static final String TAG = LanguageActivity.class.getName();

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private LanguageAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Phones are locked to portrait, while tablets keep rotation; the is_tablet resource flag
        // decides which applies.
        if(!ResourceHelper.getBoolean(R.bool.is_tablet)) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_language);



    }

    @Override
    protected void onResume() {
        super.onResume();
        AATKit.onActivityResume(this);
        AATKit.startPlacementAutoReload(((App) getApplication()).getImagePlacementId());
        AATKit.startPlacementAutoReload(((App) getApplication()).getVideoPlacementId());
        // The list and a fresh adapter are rebuilt on every resume, so the checkmarks reflect
        // whichever language is selected at that moment.
        mRecyclerView = (RecyclerView) findViewById(R.id.languages_list);
        mLayoutManager = new LinearLayoutManager(this);
        mAdapter = new LanguageAdapter(this, this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        BannerManager.getInstance().handleBannerVisibility(findViewById(R.id.banner_view), this);
        InterstitialManager.getInstance().handleImageInterstitialAd(InterstitialManager.ImagePlacement.GENARAL, InterstitialManager.ATTEMPTS, InterstitialManager.IMAGE_TIMEOUT, this);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reloading is stopped before AATKit is told of the pause, the reverse of the order used
        // in onResume.
        AATKit.stopPlacementAutoReload(((App) getApplication()).getImagePlacementId());
        AATKit.stopPlacementAutoReload(((App) getApplication()).getVideoPlacementId());
        AATKit.onActivityPause(this);
    }

    @Override
    public void languageSelected() {
        finish();
    }
}

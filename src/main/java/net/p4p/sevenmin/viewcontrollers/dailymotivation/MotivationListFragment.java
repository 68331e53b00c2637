/*
 * Builds the motivation list screen: a header image, a randomly picked quote with its author, a
 * RecyclerView of all motivations, and banner and interstitial ads. The hosting activity must be
 * an ActivityWithCheckout, because both the adapter and the ad managers cast it. The screen view
 * is reported on each resume.
 */
package net.p4p.sevenmin.viewcontrollers.dailymotivation;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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

public class MotivationListFragment extends Fragment{

    private static String TAG = MotivationListFragment.class.getName();

    RecyclerView.Adapter mAdapter;
    RecyclerView mRecyclerView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_daily_motivation_list, container, false);

        ImageView mainImage = (ImageView) rootView.findViewById(R.id.main_image);
        // Glide is tied to the fragment's lifecycle here.
        Glide.with(this).load(R.drawable.motivation_header).into(mainImage);

        TextView quoteText = (TextView) rootView.findViewById(R.id.quote_text);
        TextView authorText = (TextView) rootView.findViewById(R.id.author_text);

        // random()*22 rounded gives 0 to 22, which covers the 23 quotes the manager builds. For
        // example, 0.5*22 = 11 picks the twelfth quote. The first and last quotes are half as
        // likely as the rest.
        int index = (int) Math.round(Math.random() * 22);
        MotivationManager.Quote quote = MotivationManager.getInstance().getAllQuotes().get(index);

        quoteText.setText(ResourceHelper.getString(quote.getQuoteId()));
        authorText.setText(ResourceHelper.getString(quote.getAuthorId()));


        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.daily_motivations_list);
        // The activity is passed as the context, and the adapter later casts it to reach the
        // checkout.
        mAdapter = new MotivationListAdapter(getActivity());
        mRecyclerView.setAdapter(mAdapter);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        // A vertical linear layout with one motivation row per line.
        mRecyclerView.setLayoutManager(mLayoutManager);

        //Ads
        BannerManager.getInstance().handleBannerVisibility(rootView.findViewById(R.id.banner_view), (ActivityWithCheckout)getActivity());
        // Both ad calls need the host to be an ActivityWithCheckout.
        InterstitialManager.getInstance().handleImageInterstitialAd(InterstitialManager.ImagePlacement.GENARAL, InterstitialManager.ATTEMPTS, InterstitialManager.IMAGE_TIMEOUT, (ActivityWithCheckout)getActivity());


        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        //Log Screen for GA
        GAManager.trackViewForScreen("Motivation", null);
    }
}

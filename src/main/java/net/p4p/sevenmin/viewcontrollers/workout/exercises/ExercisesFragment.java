/*
 * Shows every exercise as a grid. The column count depends on the device type and orientation, and
 * item spacing keeps the outer margins equal to the gaps between cells. The data provider and
 * adapter are built on each view creation, and the hosting activity must be an
 * ActivityWithCheckout, which the adapter, banner and interstitial calls all cast to.
 */
package net.p4p.sevenmin.viewcontrollers.workout.exercises;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.h6ah4i.android.widget.advrecyclerview.animator.GeneralItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.animator.RefactoredDefaultItemAnimator;

import net.p4p.sevenmin.R;
import net.p4p.sevenmin.advertising.BannerManager;
import net.p4p.sevenmin.advertising.InterstitialManager;
import net.p4p.sevenmin.utils.ActivityWithCheckout;
import net.p4p.sevenmin.utils.FragmentWithRealm;
import net.p4p.sevenmin.utils.ResourceHelper;

public class ExercisesFragment extends FragmentWithRealm {
    private static final String TAG = ExercisesFragment.class.getName();
    private RecyclerView mRecyclerView;
    private GridLayoutManager mLayoutManager;
    private ExercisesAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_exercises, container, false);
        // Declared final so the anonymous item decoration below can read the column count.
        final int span;

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        // Phones keep 2 columns; tablets switch to 3 in portrait and 4 in landscape.
        mLayoutManager = new GridLayoutManager(getActivity(), 2, GridLayoutManager.VERTICAL, false);
        if (ResourceHelper.getBoolean(R.bool.is_tablet)){
            if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                span = 3;
            }else{
                span = 4;
            }
            mLayoutManager.setSpanCount(span);
        }else{
            span = 2;
        }
        // Gives edge cells 10 px on the outer side and inner cells 5 px per side, so two
        // neighbours leave a 10 px gap. Example with span 3: position 0 gets left 10 and top 10;
        // position 2 gets right 10; position 4 gets left 5, top 5 and right 5.
        mRecyclerView.addItemDecoration(
                new RecyclerView.ItemDecoration() {
                    @Override
                    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                        super.getItemOffsets(outRect, view, parent, state);
                        int position =parent.getChildLayoutPosition(view);
                        outRect.left = (position % span) == 0 ? 10 : 5;
                        outRect.top = (position < span) ? 10 : 5;
                        outRect.right = (position % span) == (span -1)  ? 10 : 5;
                        outRect.bottom = 5;
                    }
                }
        );

        // adapter
        mAdapter = new ExercisesAdapter(getActivity(),new ExercisesDataProvider());
        // The layout manager, adapter and animator are set together here, after the decoration has
        // been added.
        final GeneralItemAnimator animator = new RefactoredDefaultItemAnimator();
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(animator);
        // The banner and the image interstitial are set up against the same checkout-enabled
        // activity.
        BannerManager.getInstance().handleBannerVisibility(rootView.findViewById(R.id.banner_view), ((ActivityWithCheckout)getActivity()));
        InterstitialManager.getInstance().handleImageInterstitialAd(InterstitialManager.ImagePlacement.GENARAL,InterstitialManager.ATTEMPTS,InterstitialManager.IMAGE_TIMEOUT, ((ActivityWithCheckout)getActivity()));
        return rootView;
    }
}

/*
 * Shows a fixed, ordered list of workouts as inflated cells, each with a cover image, a title
 * image, a lock icon and a label for fresh workouts. onCreateView builds one cell per workout id
 * and keeps the cells in a list indexed like the id list. onResume then fills the cells, sets
 * their click handlers and asks the Checkout inventory for in-app purchases to decide which lock
 * icons stay visible. A click opens the workout details, the single pro offer or a no-internet
 * screen, depending on purchases, connectivity and the workout's pro-only and offline flags. The
 * host activity must be an ActivityWithCheckout, because the ad managers and every purchase check
 * cast to it.
 */
package net.p4p.sevenmin.viewcontrollers.workout.list;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import net.p4p.sevenmin.App;
import net.p4p.sevenmin.R;
import net.p4p.sevenmin.advertising.BannerManager;
import net.p4p.sevenmin.advertising.InterstitialManager;
import net.p4p.sevenmin.analytics.GAManager;
import net.p4p.sevenmin.p4pmodel.Workout;
import net.p4p.sevenmin.utils.ActivityWithCheckout;
import net.p4p.sevenmin.utils.FragmentWithRealm;
import net.p4p.sevenmin.utils.NoInternetActivity;
import net.p4p.sevenmin.utils.ResourceHelper;
import net.p4p.sevenmin.viewcontrollers.proscreens.ProSingleActivity;
import net.p4p.sevenmin.viewcontrollers.workout.details.WorkoutDetailsActivity;
import net.p4p.sevenmin.viewcontrollers.workout.details.WorkoutDetailsFragment;

import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.Sku;

public class WorkoutListFragment extends FragmentWithRealm {
    private final static String TAG = WorkoutListFragment.class.getName();

    // workout order
    private ArrayList<String> workoutIds;
    /**
     * One cell view per entry of workoutIds, at the same index. Separators go only into the layout
     * and never into this list, so index i always pairs workoutIds.get(i) with its cell.
     */
    private ArrayList<View> woViewContainers;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_workouts_list, container, false);

        // build the list with the needed ids
        workoutIds = new ArrayList<>();
        // The order of these adds is the on-screen order of the cells. onResume and the purchase
        // callback walk both lists by the same index.
        workoutIds.add("16058");
        workoutIds.add("16065");
        workoutIds.add("16064");
        workoutIds.add("16063");
        workoutIds.add("16060");
        workoutIds.add("16059");
        workoutIds.add("16062");

        // build the wo view containers
        ViewGroup woContainer = (ViewGroup) rootView.findViewById(R.id.workout_container);
        woViewContainers = new ArrayList<>();
        // Each cell is inflated against workout_container with attachToRoot false and then added
        // explicitly, so it takes its layout params from the container.
        for (int i = 0; i < workoutIds.size(); i++) {
            View view = inflater.inflate(R.layout.workouts_list_cell, woContainer, false);
            woContainer.addView(view);
            woViewContainers.add(view);

            // A separator follows every cell except the last, so the seven ids give six
            // separators.
            if (i < workoutIds.size()-1) woContainer.addView(inflater.inflate(R.layout.workout_list_separator, woContainer, false));
        }

        // banner if not pro
        BannerManager.getInstance().handleBannerVisibility(rootView.findViewById(R.id.banner_view), (ActivityWithCheckout)getActivity());


        // handle interstitial - delay is from constant
        InterstitialManager.getInstance().handleImageInterstitialAd(InterstitialManager.ImagePlacement.GENARAL,
                InterstitialManager.ATTEMPTS, InterstitialManager.IMAGE_TIMEOUT,(ActivityWithCheckout)getActivity());

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // load images
        for (int i = 0; i < workoutIds.size(); i++) {
            // Final because the click listener built below captures it, so each cell's listener
            // keeps its own workout id.
            final String workoutId = workoutIds.get(i);
            View workoutViewContainer = woViewContainers.get(i);

            // Images are resolved by name, so drawables named cover_image_<id> and
            // title_image_<id> must exist for every id; the resolved ids go straight to Glide.
            int imageId = ResourceHelper.getResourceId("cover_image_" + workoutId, "drawable");
            int titleImageId = ResourceHelper.getResourceId("title_image_" + workoutId, "drawable");

            ImageView imageView = (ImageView) workoutViewContainer.findViewById(R.id.workout_image);
            Glide.with(this).load(imageId).into(imageView);

            ImageView titleImageView = (ImageView) workoutViewContainer.findViewById(R.id.workout_title_image);
            Glide.with(this).load(titleImageId).into(titleImageView);

            // do we want to show "PRO" image
            ImageView proImage = (ImageView) workoutViewContainer.findViewById(R.id.pro_image);
            Glide.with(this).load(R.drawable.locked_icon).into(proImage);
            // First, synchronous lock state: hidden when the build's is_pro flag is set or the
            // workout isn't pro-only, shown otherwise. The inventory callback at the end of
            // onResume sets it again once purchases have loaded.
            if (ResourceHelper.getBoolean(R.bool.is_pro) || !Workout.isOnlyInPro(workoutId)) {
                proImage.setVisibility(View.INVISIBLE);
            }
            else {
                proImage.setVisibility(View.VISIBLE);
            }

            // new or fresh
            ImageView newLabel = (ImageView) workoutViewContainer.findViewById(R.id.new_label);
            // The label is only ever made visible here. A cell whose workout isn't fresh keeps the
            // visibility its layout gives it.
            if (Workout.isFresh(workoutId)) {
                newLabel.setVisibility(View.VISIBLE);
            }

            // Set again on every resume, replacing the earlier listener on the same cell.
            workoutViewContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // check whether the user has a purchase
                    final ActivityWithCheckout activity = (ActivityWithCheckout) getActivity();
                    final Checkout checkout = activity.getCheckout();
                    // Purchases are read on every click rather than cached, and navigation happens
                    // inside the callback once the inventory has loaded.
                    checkout.loadInventory().whenLoaded(new Inventory.Listener() {
                        @Override
                        public void onLoaded(Inventory.Products products) {
                            boolean isPro = false;

                            // Only the in-app product type is checked. Any SKU in the PURCHASED
                            // state that has a token counts as pro, and the loop stops at the
                            // first one.
                            final Inventory.Product product = products.get("inapp");
                            for (Sku sku : product.getSkus()) {
                                final Purchase purchase = product.getPurchaseInState(sku, Purchase.State.PURCHASED);
                                if (purchase != null && purchase.token != null) {
                                    isPro = true;
                                    break;
                                }
                            }

                            // A buyer goes straight to the details screen and skips the
                            // connectivity and pro-only checks below.
                            if (isPro) {
                                Intent intent = new Intent(getActivity(), WorkoutDetailsActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putString(WorkoutDetailsFragment.WORKOUT_ID, workoutId);
                                intent.putExtras(bundle);
                                startActivity(intent);
                            } else {
                                // internet is needed unless it's an offline workout
                                if (App.isConnectedInternet() || Workout.isOfflineWorkout(workoutId)) {
                                    // check if workout is only in pro
                                    if (!Workout.isOnlyInPro(workoutId)) {
                                        // go to workout
                                        Intent intent = new Intent(getActivity(), WorkoutDetailsActivity.class);
                                        // A non-buyer reaches the details screen only when online
                                        // or when the workout is an offline one, and only if the
                                        // workout isn't pro-only.
                                        Bundle bundle = new Bundle();
                                        bundle.putString(WorkoutDetailsFragment.WORKOUT_ID, workoutId);
                                        intent.putExtras(bundle);
                                        startActivity(intent);
                                    } else {
                                        // A pro-only workout sends a non-buyer to the single pro
                                        // offer screen.
                                        Intent intent = new Intent(getActivity(), ProSingleActivity.class);
                                        getActivity().startActivity(intent);
                                    }
                                } else {
                                    // Offline and not an offline workout: the no-internet screen
                                    // opens whatever the pro-only flag says.
                                    Intent intent = new Intent(getActivity(), NoInternetActivity.class);
                                    startActivity(intent);
                                }
                            }
                        }
                    });


                }
            });
        }
        // show or hide the pro icons depending on purchases
        ActivityWithCheckout activity = (ActivityWithCheckout) getActivity();
        final Checkout checkout = activity.getCheckout();
        // Second, asynchronous pass over the lock icons. It runs after the inventory loads and
        // overrides the visibility set in the loop above.
        checkout.loadInventory().whenLoaded(new Inventory.Listener() {
            @Override
            public void onLoaded(Inventory.Products products) {
                // Ends up as the first purchased SKU that has a token, or null when there is none.
                Purchase pp = null;
                final Inventory.Product product = products.get("inapp");
                for (Sku sku : product.getSkus()) {
                    final Purchase purchase = product.getPurchaseInState(sku, Purchase.State.PURCHASED);
                    if (purchase != null && purchase.token != null) {
                        pp = purchase;
                        break;
                    }
                }

                for (int i = 0; i < workoutIds.size(); i++) {

                    final View container = woViewContainers.get(i);
                    if (container != null) {
                        final ImageView proImage = (ImageView) container.findViewById(R.id.pro_image);
                        // The lock is shown when nothing is purchased and then hidden again for
                        // workouts that aren't pro-only. Only a pro-only workout without a
                        // purchase keeps it. The is_pro resource used in the first pass plays no
                        // part here.
                        proImage.setVisibility(pp == null ? View.VISIBLE : View.INVISIBLE);
                        if (!Workout.isOnlyInPro(workoutIds.get(i))) {
                            proImage.setVisibility(View.INVISIBLE);
                        }
                    }
                }

            }
        });

        // ga
        GAManager.trackViewForScreen("WorkoutsList", null);

    }
}

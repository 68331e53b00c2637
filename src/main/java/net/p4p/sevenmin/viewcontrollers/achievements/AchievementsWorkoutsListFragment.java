/*
 * Shows a fixed list of seven workouts on an achievements screen. Each workout gets an inflated
 * cell with cover, title and lock images, and each cell opens either a purchase screen or that
 * workout's achievement areas. onCreateView builds the cells and keeps them in woViewContainers in
 * the same order as workoutIds, so index i pairs an id with its cell. onResume then loads the
 * images and, once the checkout inventory has loaded, sets each cell's lock, completeness text and
 * click target. The two helpers at the end check whether a package is installed and open an app's
 * store page, falling back to a browser.
 */
package net.p4p.sevenmin.viewcontrollers.achievements;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import net.p4p.sevenmin.R;
import net.p4p.sevenmin.advertising.BannerManager;
import net.p4p.sevenmin.advertising.InterstitialManager;
import net.p4p.sevenmin.analytics.GAManager;
import net.p4p.sevenmin.p4pmodel.Workout;
import net.p4p.sevenmin.utils.ActivityWithCheckout;
import net.p4p.sevenmin.utils.FragmentWithRealm;
import net.p4p.sevenmin.utils.ResourceHelper;
import net.p4p.sevenmin.viewcontrollers.proscreens.ProSingleActivity;

import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.Sku;

/**
 * Relies on the inherited realm field to look up workouts, and on the host activity being an
 * ActivityWithCheckout, because it is cast to that type for ads and inventory loading.
 */
public class AchievementsWorkoutsListFragment extends FragmentWithRealm {

    private static final String TAG = AchievementsWorkoutsListFragment.class.getName();
    /**
     * Workout ids in display order; filled in onCreateView and read by index in onResume and in
     * the inventory callback.
     */
    private ArrayList<String> workoutIds;
    /**
     * Holds cell views only, never separators, so woViewContainers.get(i) is always the cell for
     * workoutIds.get(i).
     */
    private ArrayList<View> woViewContainers;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_achievements_workouts_list, container, false);
        // Rebuilt on each onCreateView, so a recreated view gets a fresh list that lines up with
        // its new cells.
        workoutIds = new ArrayList<String>();
        workoutIds.add("16058");
        workoutIds.add("16065");
        workoutIds.add("16064");
        workoutIds.add("16063");
        workoutIds.add("16060");
        workoutIds.add("16059");
        workoutIds.add("16062");
        ViewGroup woContainer = (ViewGroup) rootView.findViewById(R.id.workout_container);
        woViewContainers = new ArrayList<>();
        // Separators go only between cells: seven ids give seven cells and six separators, with
        // none after the last.
        for (int i = 0; i < workoutIds.size(); i++) {
            View view = inflater.inflate(R.layout.achievements_workouts_list_cell, woContainer, false);
            woContainer.addView(view);
            woViewContainers.add(view);
            if (i < workoutIds.size() - 1) {
                woContainer.addView(inflater.inflate(R.layout.workout_list_separator, woContainer, false));
            }
        }


        // Both casts throw ClassCastException if the host activity is not an ActivityWithCheckout.
        BannerManager.getInstance().handleBannerVisibility(rootView.findViewById(R.id.banner_view), (ActivityWithCheckout) getActivity());
        InterstitialManager.getInstance().handleImageInterstitialAd(InterstitialManager.ImagePlacement.GENARAL, InterstitialManager.ATTEMPTS, InterstitialManager.IMAGE_TIMEOUT, (ActivityWithCheckout) getActivity());


        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume. Drawable ids are looked up by name built from the workout id, as
        // "cover_image_" plus the id and "title_image_" plus the id. The lock icon is loaded into
        // every cell here; the inventory callback below decides whether it shows.
        for (int i = 0; i < workoutIds.size(); i++) {
            String workoutId = workoutIds.get(i);
            View workoutViewContainer = woViewContainers.get(i);
            int imageId = ResourceHelper.getResourceId("cover_image_" + workoutId, "drawable");
            int titleImageId = ResourceHelper.getResourceId("title_image_" + workoutId, "drawable");

            ImageView imageView = (ImageView) workoutViewContainer.findViewById(R.id.workout_image);
            Glide.with(this).load(imageId).into(imageView);

            ImageView titleImageView = (ImageView) workoutViewContainer.findViewById(R.id.workout_title_image);
            Glide.with(this).load(titleImageId).into(titleImageView);

            ImageView proImage = (ImageView) workoutViewContainer.findViewById(R.id.pro_image);
            Glide.with(this).load(R.drawable.locked_icon).into(proImage);
        }

        ((ActivityWithCheckout) getActivity()).getCheckout().loadInventory().whenLoaded(new Inventory.Listener() {
            @Override
            public void onLoaded(Inventory.Products products) {
                // The inventory loads asynchronously, so cells keep their earlier lock state and
                // listeners until this callback runs. Only the "inapp" product group is examined.
                final Inventory.Product product = products.get("inapp");

                // pp becomes the first SKU purchase in PURCHASED state that carries a token, or
                // stays null if there is none; a single such purchase unlocks every cell.
                Purchase pp = null;
                for (Sku sku : product.getSkus()) {
                    Purchase purchase = product.getPurchaseInState(sku, Purchase.State.PURCHASED);
                    if (purchase != null && (purchase.token != null)) {
                        pp = purchase;
                        break;
                    }
                }

                for (int i = 0; i < workoutIds.size(); i++) {
                    final String workoutId = workoutIds.get(i);
                    View container = woViewContainers.get(i);
                    if (container != null) {
                        ImageView proImage = (ImageView) container.findViewById(R.id.pro_image);
                        // A cell is locked only when all three conditions hold: no purchase was
                        // found, the is_pro resource flag is false, and the workout is pro-only.
                        // If any one fails, the cell is open.
                        if (pp == null && !ResourceHelper.getBoolean(R.bool.is_pro) && Workout.isOnlyInPro(workoutId)) {
                            proImage.setVisibility(View.VISIBLE);
                            // A locked cell opens the purchase screen instead of the workout's
                            // achievements.
                            container.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(getActivity(), ProSingleActivity.class);
                                    getActivity().startActivity(intent);

                                }
                            });
                        } else {
                            // INVISIBLE rather than GONE keeps the lock's space in the cell
                            // layout.
                            proImage.setVisibility(View.INVISIBLE);
                            View completenessLayout = container.findViewById(R.id.completeness_layout);
                            TextView completenessLabel = (TextView) container.findViewById(R.id.competeness_label);
                            TextView completenessText = (TextView) container.findViewById(R.id.completeness_value);
                            // The completeness row is shown only when the workout exists in the
                            // realm; otherwise the row's visibility is left as inflated. The value
                            // comes from AchievementManager, so a progress of 40 shows as 40% next
                            // to the label with a colon appended.
                            Workout workout = realm.where(Workout.class).equalTo("id", workoutIds.get(i)).findFirst();
                            if (workout != null) {
                                String labelText = ResourceHelper.getString(R.string.completeness);
                                StringBuilder sb = new StringBuilder(labelText);
                                sb.append(":");
                                completenessLayout.setVisibility(View.VISIBLE);
                                completenessLabel.setText(sb.toString());
                                completenessText.setText(String.valueOf(AchievementManager.getInstance().getProgress(workoutIds.get(i))) + "%");
                            }

                            // workoutId is a final local per iteration, so each cell's listener
                            // passes its own id as the WORKOUT_ID extra.
                            container.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(getActivity(), AchievementAreasActivity.class);
                                    Bundle extras = new Bundle();
                                    extras.putString(AchievementAreasActivity.WORKOUT_ID, workoutId);
                                    intent.putExtras(extras);
                                    startActivity(intent);

                                }
                            });
                        }

                    }


                }


            }
        });

        // Tracked on every resume, not only the first time the screen is shown.
        GAManager.trackViewForScreen("AchievementsWorkoutsList", null);
    }

    /**
     * Returns true when PackageManager finds the package and false when it throws
     * NameNotFoundException.
     */
    private boolean isInstalled(String packageName) {
        PackageManager packageManager = getActivity().getPackageManager();
        boolean appInstalled = false;
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            appInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            appInstalled = false;
        }
        return appInstalled;
    }

    /**
     * Resolves the store-page intent against installed activities. If the Play Store package can
     * handle it, the intent is pinned to that component and started; otherwise the web store page
     * is opened.
     */
    public void openInMarket(String appId) {

        Intent rateIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + appId));
        boolean marketFound = false;

        // find all applications able to handle our rateIntent
        final List<ResolveInfo> otherApps = getActivity().getPackageManager()
                .queryIntentActivities(rateIntent, 0);
        for (ResolveInfo otherApp : otherApps) {
            // look for Google Play application
            if (otherApp.activityInfo.applicationInfo.packageName
                    .equals("com.android.vending")) {
                ActivityInfo otherAppActivity = otherApp.activityInfo;
                ComponentName componentName = new ComponentName(
                        otherAppActivity.applicationInfo.packageName,
                        otherAppActivity.name
                );
                // open in a new task; if the Google Play was already open,
                // this make sure it still go to the app page you requested
                rateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                // this make sure only the Google Play app is allowed to
                // intercept the intent
                rateIntent.setComponent(componentName);
                startActivity(rateIntent);
                marketFound = true;
                break;

            }
        }

        // if GP not present on device, open web browser
        if (!marketFound) {
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appId));
            startActivity(webIntent);
        }
    }
}

/*
 * Fills the achievements overview for one workout with four area tiles, one per entry of
 * AchievementManager's category list. onCreate takes the workout id from the hosting
 * AchievementAreasActivity. onCreateView binds the header views and the four tiles by resource
 * name and gives every tile one click listener. onResume reads the workout title from Realm, loads
 * the cover and title images, then shows each area's image, title and "n/4" progress and an
 * overall percentage. A click opens AchievementListActivity for that area, or the pro screen when
 * the area is locked.
 */
package net.p4p.sevenmin.viewcontrollers.achievements;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import io.realm.Realm;

import java.util.ArrayList;

import net.p4p.sevenmin.R;
import net.p4p.sevenmin.advertising.BannerManager;
import net.p4p.sevenmin.advertising.InterstitialManager;
import net.p4p.sevenmin.analytics.GAManager;
import net.p4p.sevenmin.p4pmodel.TextMultiLang;
import net.p4p.sevenmin.p4pmodel.Workout;
import net.p4p.sevenmin.utils.ActivityWithCheckout;
import net.p4p.sevenmin.utils.ResourceHelper;
import net.p4p.sevenmin.viewcontrollers.proscreens.ProSingleActivity;

public class AchievementAreasFragment extends Fragment {
    private static final String TAG = AchievementAreasFragment.class.getName();

    /**
     * Each list below is filled in tile order, so index i in every list and in
     * achievementCategories refers to the same area.
     */
    ImageView mainImage, workoutTitleImage;
    TextView titleText, percentValue;
    ArrayList<TextView> titleArrayList, completionArrayList;
    ArrayList<ImageView> imageArrayList;
    ArrayList<AchievementCategory> achievementCategories;
    String workoutId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageArrayList = new ArrayList<>();
        titleArrayList = new ArrayList<>();
        completionArrayList = new ArrayList<>();
        // Read once in onCreate, so the fragment must be hosted by AchievementAreasActivity, and a
        // later change to the activity's field is not picked up.
        workoutId = ((AchievementAreasActivity) getActivity()).workoutId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.fragment_achievement_areas, container, false);

        mainImage = (ImageView) rootView.findViewById(R.id.main_image);
        workoutTitleImage = (ImageView) rootView.findViewById(R.id.workout_title_image);
        titleText = (TextView) rootView.findViewById(R.id.title_text);
        percentValue = (TextView) rootView.findViewById(R.id.percent_value);

        // The same list object the manager holds is kept here; onResume and the click handler
        // expect at least four entries in tile order.
        achievementCategories = AchievementManager.getInstance().categories;

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index;

                // Container ids map to indexes 0 to 3 in layout order; any other id falls through
                // to 3.
                if (v.getId() == ResourceHelper.getResourceId("area_container_1", "id")) {
                    index = 0;
                } else if (v.getId() == ResourceHelper.getResourceId("area_container_2", "id")) {
                    index = 1;
                } else if (v.getId() == ResourceHelper.getResourceId("area_container_3", "id")) {
                    index = 2;
                } else {
                    index = 3;
                }

                // A tile opens its list when the build is pro or the category is not pro; the area
                // index and workoutId travel as extras, otherwise the pro purchase screen opens
                // instead.
                if (ResourceHelper.getBoolean(R.bool.is_pro) || !achievementCategories.get(index).isPro()) {
                    Intent intent = new Intent(getActivity(), AchievementListActivity.class);
                    intent.putExtra(AchievementListActivity.AREA_INDEX, index);
                    intent.putExtra(AchievementListActivity.WORKOUT_ID, workoutId);
                    getActivity().startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), ProSingleActivity.class);
                    startActivity(intent);
                }
            }
        };

        // Ids are looked up by name, so the layout must define area_image_1 to area_image_4,
        // area_title_N, completion_N and area_container_N for N from 1 to 4.
        for (int i = 0; i < 4; i++) {
            imageArrayList.add((ImageView) rootView.findViewById(ResourceHelper.getResourceId("area_image_" + (i + 1), "id")));
            titleArrayList.add((TextView) rootView.findViewById(ResourceHelper.getResourceId("area_title_" + (i + 1), "id")));
            completionArrayList.add((TextView) rootView.findViewById(ResourceHelper.getResourceId("completion_" + (i + 1), "id")));

            LinearLayout areaContainer = (LinearLayout) rootView.findViewById(ResourceHelper.getResourceId("area_container_" + (i + 1), "id"));
            areaContainer.setOnClickListener(onClickListener);
        }

        // Both ad helpers need the host cast to ActivityWithCheckout, so the hosting activity must
        // be of that type as well.
        BannerManager.getInstance().handleBannerVisibility(rootView.findViewById(R.id.banner_view), ((ActivityWithCheckout) getActivity()));
        InterstitialManager.getInstance().handleImageInterstitialAd(InterstitialManager.ImagePlacement.GENARAL, InterstitialManager.ATTEMPTS, InterstitialManager.IMAGE_TIMEOUT, ((ActivityWithCheckout) getActivity()));
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        Realm realm = Realm.getDefaultInstance();
        // String.valueOf turns a null workoutId into the text "null", which is then compared
        // against the id field.
        Workout workout = realm.where(Workout.class).equalTo("id", String.valueOf(workoutId)).findFirst();

        if (titleText != null) {
            titleText.setText(TextMultiLang.getLocalizedString(workout.getTitle()).toUpperCase());
        }
        // The title is read before close because objects obtained from a Realm cannot be read once
        // that Realm is closed.
        realm.close();

        // Drawable names are built from the workout id: for id "3" these are cover_image_3 and
        // title_image_3.
        int imageId = ResourceHelper.getResourceId("cover_image_" + workoutId, "drawable");
        int titleImageId = ResourceHelper.getResourceId("title_image_" + workoutId, "drawable");
        Glide.with(getActivity()).load(imageId).into(mainImage);
        Glide.with(getActivity()).load(titleImageId).into(workoutTitleImage);

        long totalProgress = 0;
        for (int i = 0; i < 4; i++) {
            AchievementCategory area = achievementCategories.get(i);
            imageArrayList.get(i).setImageResource(ResourceHelper.getResourceId(area.getImageTitle(workoutId), "drawable"));
            titleArrayList.get(i).setText(ResourceHelper.getString(ResourceHelper.getResourceId(area.getTitleId(), "string")).toUpperCase());
            // A locked area shows no count (INVISIBLE keeps its space in the layout) and adds
            // nothing to totalProgress.
            if (ResourceHelper.getBoolean(R.bool.is_pro) || !area.isPro()) {
                int achievementProgress = area.getProgress(workoutId);
                totalProgress += achievementProgress;
                completionArrayList.get(i).setText(achievementProgress + "/4");
            } else {
                completionArrayList.get(i).setVisibility(View.INVISIBLE);
            }

        }

        // Four areas of four levels give at most 16 steps; for progress 3, 4, 2 and 0 the total is
        // 9, and 100 * 9 / 16.0 = 56.25 rounds to 56. Locked areas count as zero, but the divisor
        // stays 16.
        totalProgress = Math.round(100L * totalProgress / 16.0);
        percentValue.setText(totalProgress + "");

        GAManager.trackViewForScreen("Achievements", null);
    }
}

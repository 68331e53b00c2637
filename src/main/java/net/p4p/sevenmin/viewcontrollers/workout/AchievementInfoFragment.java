/*
 * Shows one achievement's badge. The achievement type arrives as an enum ordinal in the fragment
 * arguments, and onCreate turns it back into an AchievementItem.Type. onCreateView asks
 * AchievementManager for the item and its category, then fills in the category image and the two
 * upper-cased titles. The whole container stays invisible until Glide has loaded the background
 * badge. The share button hands control back to the hosting PlayerActivity through
 * nextSocialStep(true).
 */
package net.p4p.sevenmin.viewcontrollers.workout;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import net.p4p.sevenmin.R;
import net.p4p.sevenmin.utils.ResourceHelper;
import net.p4p.sevenmin.viewcontrollers.achievements.AchievementCategory;
import net.p4p.sevenmin.viewcontrollers.achievements.AchievementItem;
import net.p4p.sevenmin.viewcontrollers.achievements.AchievementManager;
import net.p4p.sevenmin.viewcontrollers.workout.player.PlayerActivity;

/**
 * Fragment that shows achievement image with info.
 * Details are read based on the type of the achievement.
 */
public class AchievementInfoFragment extends Fragment {
    private static final String TAG = AchievementInfoFragment.class.getName();
    /**
     * Argument key for the ordinal of an AchievementItem.Type; the creator must store that ordinal
     * with putInt under this key.
     */
    public static final String ITEM_TYPE = "item_type";

    /**
     * Stays null when the fragment is created without arguments; otherwise onCreate sets it.
     */
    private AchievementItem.Type achievementType;
    private RelativeLayout mainContainer;
    private ImageView backgroundImage, categoryImage;
    private TextView categoryTitle, itemTitle, shareButton;

    public AchievementInfoFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // getInt returns 0 when the key is absent, which selects the first Type constant; an
            // ordinal outside 0..values().length-1 makes the next line throw
            // ArrayIndexOutOfBoundsException.
            int typeOrdinal = getArguments().getInt(ITEM_TYPE);
            achievementType = AchievementItem.Type.values()[typeOrdinal];
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_achievement_info, container, false);

        mainContainer = (RelativeLayout) rootView.findViewById(R.id.main_container);
        // Hidden so the titles and category image never show over an empty background; only
        // onResourceReady below makes it visible.
        mainContainer.setVisibility(View.INVISIBLE);

        backgroundImage = (ImageView) rootView.findViewById(R.id.background_image);
        categoryImage = (ImageView) rootView.findViewById(R.id.image_view);
        categoryTitle = (TextView) rootView.findViewById(R.id.ach_category_text);
        itemTitle = (TextView) rootView.findViewById(R.id.ach_item_text);
        shareButton = (TextView) rootView.findViewById(R.id.spread_text);

        AchievementItem achievementItem = AchievementManager.getInstance().getItemByType(achievementType);
        // The category is found through the item's category type, so the item has to be resolved
        // first.
        AchievementCategory achievementCategory = AchievementManager.getInstance().getCategoryByType(achievementItem.getCategoryType());

        // ResourceHelper turns the category's image name into a drawable id at runtime.
        Glide.with(this).load(ResourceHelper.getResourceId(achievementCategory.getAlertImageTitle(), "drawable")).into(categoryImage);
        // A category title such as "Level" is shown as "LEVEL:".
        categoryTitle.setText((ResourceHelper.getString(ResourceHelper.getResourceId(achievementCategory.getTitleId(), "string")) + ":").toUpperCase());
        itemTitle.setText(ResourceHelper.getString(ResourceHelper.getResourceId(achievementItem.getTitleId(), "string")).toUpperCase());

        Glide.with(this)
                .load(R.drawable.bg_alert_badge)
                .listener(new RequestListener<Integer, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, Integer model, Target<GlideDrawable> target, boolean isFirstResource) {
                        // Returning false leaves failure handling to Glide; the container then
                        // stays invisible, because only onResourceReady reveals it.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, Integer model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        mainContainer.setVisibility(View.VISIBLE);
                        // Returning false lets Glide still put the drawable into backgroundImage.
                        return false;
                    }
                })
                .into(backgroundImage);

        // The host activity must be a PlayerActivity, or the cast in onClick throws
        // ClassCastException.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PlayerActivity) getActivity()).nextSocialStep(true);
            }
        });
        return rootView;
    }
}

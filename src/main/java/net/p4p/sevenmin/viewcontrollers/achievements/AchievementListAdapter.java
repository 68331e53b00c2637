/*
 * Shows one achievement category as a scrolling list: a header row with the category image, title,
 * completion count and description, then one row per achievement in that category. The constructor
 * takes the category from the shared AchievementManager by position, and every bind reads from it,
 * so the category stays fixed for the adapter's life. getItemViewType and getItemCount reserve
 * position 0 for the header, which shifts each achievement to its position minus one. Item rows
 * rebuild their title views on every bind, choosing a plain, struck-through or locked look from
 * pro status and whether the stored workout id has reached the achievement.
 */
package net.p4p.sevenmin.viewcontrollers.achievements;

import android.content.Context;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.p4p.sevenmin.R;
import net.p4p.sevenmin.model.managers.ResourceManager;
import net.p4p.sevenmin.model.userdata.WorkoutCustomization;
import net.p4p.sevenmin.utils.CanvasTextView;
import net.p4p.sevenmin.utils.CustomFontTextView;
import net.p4p.sevenmin.utils.ResourceHelper;

public class AchievementListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static String TAG = AchievementListAdapter.class.getName();
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    String workoutId;

    private Context mContext;

    WorkoutCustomization mCustomWorkout;

    private RecyclerView mAchievementList;
    RecyclerView mWorkout_ExerciseList;
    /**
     * The pattern gives the day number, the full month name and a four-digit year; a
     * SimpleDateFormat built from a pattern alone takes month names from the default locale.
     */
    DateFormat dateFormat = new SimpleDateFormat("d MMMM yyyy");
    AchievementCategory area;

    /**
     * position indexes the manager's category list, so it must be 0 to 3 or read throws; mContext
     * is kept because item rows create their text views and load the lock icon with it.
     */
    AchievementListAdapter(String workoutId, Context context, int position){
        this.workoutId = workoutId;
        mContext = context;
        area = AchievementManager.getInstance().read(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        RecyclerView.ViewHolder vh;

        if (viewType == TYPE_HEADER) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.achievement_list_header, parent, false);
            vh = new HeaderViewHolder(v);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.achievement_list_item, parent, false);
            vh = new ItemViewHolder(v);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatches on holder class rather than position; this works because onCreateViewHolder
        // makes a HeaderViewHolder only for TYPE_HEADER, which only position 0 gets.
        if(holder instanceof HeaderViewHolder){
            HeaderViewHolder   viewHolder = (HeaderViewHolder)  holder;
            viewHolder.areaImage.setImageResource(ResourceHelper.getResourceId(area.getImageTitle(workoutId), "drawable"));
            viewHolder.titleText.setText(ResourceHelper.getString(ResourceHelper.getResourceId(area.getTitleId(), "string")).toUpperCase());
            // Progress is shown out of four, e.g. a category progress of 3 renders as "3/4".
            viewHolder.completionText.setText(area.getProgress(workoutId) + "/4");
            viewHolder.descriptionText.setText(ResourceHelper.getString(ResourceHelper.getResourceId(area.getDescriptionId(), "string")));

        } else {
            ItemViewHolder   viewHolder = (ItemViewHolder) holder;
            // Subtracts one because position 0 is the header, so position 1 maps to the first
            // achievement.
            AchievementItem item = area.getAchievementItems().get(position-1);
            // Holders are recycled and this branch adds title views on every bind; clearing first
            // keeps a reused row from stacking titles left by earlier achievements.
            viewHolder.titleGroup.removeAllViews();
            String title = ResourceHelper.getString(ResourceHelper.getResourceId(item.getTitleId(), "string")).toUpperCase();

            // The achievement is shown normally when the is_pro flag is set or when the item
            // itself is not marked pro; only a pro item without the flag falls to the locked
            // branch below.
            if (ResourceHelper.getBoolean(R.bool.is_pro) || !item.isPro()) {
                viewHolder.isProImage.setVisibility(View.INVISIBLE);

                CustomFontTextView textView = new CustomFontTextView(
                        mContext, "OpenSans-Regular");
                textView.setText(title);
                textView.setTextColor(ResourceHelper.getColor(R.color.D4));
                textView.setTextSize(12);
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                llp.setMargins(0, 0, 0, 0);
                textView.setLayoutParams(llp);

                viewHolder.titleGroup.addView(textView);

                // isAchieved returns the date the achievement was reached for this workout, or
                // null, so the date doubles as the achieved flag.
                Date achievedDate = item.isAchieved(workoutId);
                if(achievedDate != null){
                    viewHolder.imageView.setImageResource(R.drawable.checked);
                    //date text (unlocked)
                    textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                    CustomFontTextView unlockedTextView = new CustomFontTextView(mContext, "OpenSans-Regular");
                    String unlocked = ResourceHelper.getString(R.string.unlocked_ph);
                    // Fills the placeholder in the unlocked_ph string with the formatted date;
                    // only the literal "%s" is replaced, so the string resource must contain it.
                    unlocked = unlocked.replace("%s", dateFormat.format(achievedDate));
                    unlockedTextView.setText(unlocked);
                    unlockedTextView.setTextColor(ResourceHelper.getColor(R.color.D3));
                    unlockedTextView.setTextSize(11);
                    llp.setMargins(0, 0, 0, 0);
                    unlockedTextView.setLayoutParams(llp);
                    viewHolder.titleGroup.addView(unlockedTextView);
                } else {
                    viewHolder.imageView.setImageResource(R.drawable.unchecked);
                }
            }else {
                // Locked presentation: the lock icon is shown and the title is drawn by
                // CanvasTextView sized to fill the container.
                viewHolder.isProImage.setVisibility(View.VISIBLE);

                CanvasTextView textView = new CanvasTextView(mContext, title, "OpenSans-Regular", 12);
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                llp.setMargins(0, 0, 0, 0);
                textView.setLayoutParams(llp);

                viewHolder.titleGroup.addView(textView);
            }
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for the header.
        return area.getAchievementItems().size()+1;
    }

    public int getItemViewType(int position) {
        if (position == 0)
            return TYPE_HEADER;
        return TYPE_ITEM;
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        boolean descriptionDeployed = false;
        /**
         * These field initializers run after super(itemView) returns, so itemView is already set
         * when findViewById is called.
         */
        ImageView areaImage = (ImageView) itemView.findViewById(R.id.area_image);
        TextView titleText = (TextView) itemView.findViewById(R.id.title_text);
        TextView completionText = (TextView) itemView.findViewById(R.id.completion_text);
        TextView descriptionText = (TextView) itemView.findViewById(R.id.description_text);


        public HeaderViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void onClick(View v) {

        }
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder implements ResourceManager.ResourceDownloadListener {
        ImageView imageView;
        ViewGroup titleGroup;
        ImageView isProImage;
        TextView titleText;
        TextView dateText;

        public ItemViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.image_view);
            titleGroup = (LinearLayout) itemView.findViewById(R.id.title_container);
            isProImage = (ImageView) itemView.findViewById(R.id.area_is_pro);

            // The lock icon is loaded once per holder; binding only toggles its visibility.
            Glide.with(mContext)
                    .load(R.drawable.locked_icon)
                    .into(isProImage);
        }

        @Override
        public void resourceDownloaded() {

        }

    }
}

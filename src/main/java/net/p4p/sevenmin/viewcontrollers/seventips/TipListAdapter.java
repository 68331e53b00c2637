/*
 * Binds the tips of one category to list rows and opens a tip's detail screen when a row is
 * tapped. getItemViewType chooses a normal or wide layout from the position, and
 * onCreateViewHolder inflates the matching layout and records that type in the holder.
 * onBindViewHolder then fills the holder from the tip at the same index in the category's list.
 * Each holder keeps the tip it last showed, and its click handler passes that tip's TipType
 * ordinal to TipDetailsActivity.
 */
package net.p4p.sevenmin.viewcontrollers.seventips;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import net.p4p.sevenmin.App;
import net.p4p.sevenmin.R;
import net.p4p.sevenmin.utils.ResourceHelper;

public class TipListAdapter extends RecyclerView.Adapter<TipListAdapter.TipItemViewHolder> {

    private static final String TAG = TipListAdapter.class.getName();

    /**
     * WIDE_TYPE rows inflate tip_item_wide, and on tablets they are the only rows that get a
     * description.
     */
    private static final int NORMAL_TYPE = 1;
    private static final int WIDE_TYPE = 2;

    /**
     * Used to check orientation and as the starting context of the detail intent.
     */
    private Context context;
    private TipsManager.Category tipCategory = null;

    public TipListAdapter(Context inContext, TipsManager.Category category) {
        this.context = inContext;
        this.tipCategory = category;
    }

    @Override
    public TipItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(viewType == NORMAL_TYPE ?
                                R.layout.tip_item :
                               R.layout.tip_item_wide, parent, false);
        return new TipItemViewHolder(v, viewType);
    }

    @Override
    public void onBindViewHolder(TipListAdapter.TipItemViewHolder holder, int position) {

        TipsManager.Tip tip = tipCategory.getTipsList().get(position);

        holder.tip = tip;
        Glide.with(App.baseContext).load(tip.getImgId()).into(holder.mainImage);
        holder.titleText.setText(ResourceHelper.getString(tip.getTitleId()).toUpperCase());
        // On tablets only wide holders get a description, and normal holders leave that view as
        // inflated; on phones every row gets one.
        if (ResourceHelper.getBoolean(R.bool.is_tablet)) {
            if (holder.type == WIDE_TYPE) {
                holder.descriptionText.setText(ResourceHelper.getString(tip.getShortDescriptionId()));
            }
        } else {
            holder.descriptionText.setText(ResourceHelper.getString(tip.getShortDescriptionId()));
        }
    }

    @Override
    public int getItemCount() {
        // Seven rows for either category as TipsManager builds them.
        return tipCategory.getTipsList().size();
    }

    @Override
    public int getItemViewType(int position) {
        int viewType = NORMAL_TYPE;
        // Follows the same rule as the span lookup in TipListActivity. On a tablet, position 0 is
        // always wide and position 3 only in portrait, while phones always get NORMAL_TYPE. For
        // example, position 3 is wide on a portrait tablet and normal on a landscape one.
        boolean isLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        if (ResourceHelper.getBoolean(R.bool.is_tablet)) {
            if (position == 0) {
                viewType = WIDE_TYPE;
            } else if (position == 3 && !isLandscape) {
                viewType = WIDE_TYPE;
            }
        }

        return viewType;
    }

    public class TipItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * The layout type this holder was inflated for, which onBindViewHolder reads to decide
         * whether to fill the description.
         */
        int type = NORMAL_TYPE;

        ImageView mainImage;
        TextView titleText;
        TextView descriptionText;

        /**
         * Replaced on every bind, so a recycled holder opens the tip it is showing now.
         */
        TipsManager.Tip tip;

        public TipItemViewHolder(View v, int viewType) {
            super(v);

            v.setOnClickListener(this);
            v.setClickable(true);

            type = viewType;

            titleText = (TextView) v.findViewById(R.id.title_text);
            mainImage = (ImageView) v.findViewById(R.id.main_image);
            descriptionText = (TextView) v.findViewById(R.id.description_text);
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(context, TipDetailsActivity.class);
            Bundle data = new Bundle();
            // The tip is sent as its TipType ordinal in a long, for example 7 for Weight_Fiber.
            data.putLong(TipDetailsActivity.TIP_ID, tip.getType().ordinal());
            intent.putExtras(data);

            context.startActivity(intent);
        }
    }
}

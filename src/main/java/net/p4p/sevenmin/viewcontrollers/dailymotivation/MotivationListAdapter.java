/*
 * Binds the list of motivations to rows in which each title is shown either plainly or blurred
 * with a lock icon. A row for a closed motivation checks the checkout inventory asynchronously:
 * any in-app SKU in PURCHASED state with a token unlocks it. The same check runs again on click to
 * open either the details screen or the pro purchase screen. The context passed in must be an
 * ActivityWithCheckout, because both paths cast it to get the checkout.
 */
package net.p4p.sevenmin.viewcontrollers.dailymotivation;

import android.content.Context;
import android.content.Intent;
import android.graphics.BlurMaskFilter;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;

import net.p4p.sevenmin.R;
import net.p4p.sevenmin.utils.ActivityWithCheckout;
import net.p4p.sevenmin.utils.ResourceHelper;
import net.p4p.sevenmin.viewcontrollers.proscreens.ProSingleActivity;

import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.ProductTypes;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.Sku;

public class MotivationListAdapter extends RecyclerView.Adapter<MotivationListAdapter.ItemViewHolder> {

    private static final String TAG = MotivationListAdapter.class.getName();

    /**
     * Each row holds its currently bound motivation. That field is written in onBindViewHolder and
     * read by the click handler and by the inventory callbacks.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        MotivationManager.Motivation motivation;

        TextView titleText;
        TextView titleBlurredText;
        TextView numberText;
        ImageView theImage;

        public ItemViewHolder(View itemView, int viewType) {
            super(itemView);

            itemView.setOnClickListener(this);
            itemView.setClickable(true);
            titleText = (TextView) itemView.findViewById(R.id.title_text);
            titleBlurredText = (TextView) itemView.findViewById(R.id.title_blurred_text);
            numberText = (TextView) itemView.findViewById(R.id.number_text);
            theImage = (ImageView) itemView.findViewById(R.id.the_image);

        }

        @Override
        public void onClick(View v) {
            // Closed entries go to details only after the inventory shows a purchase; otherwise
            // the pro screen opens.
            if (motivation.isClosed()) {

                ((ActivityWithCheckout)(context)).getCheckout().loadInventory().whenLoaded(new Inventory.Listener() {
                    @Override
                    public void onLoaded(Inventory.Products products) {
                        final Inventory.Product product = products.get(ProductTypes.IN_APP);
                        // Any purchased in-app SKU counts, not one tied to this motivation.
                        for (Sku sku : product.getSkus()) {
                            final Purchase purchase = product.getPurchaseInState(sku, Purchase.State.PURCHASED);
                            if (purchase != null && purchase.token != null) {
                                Intent i = new Intent(context, MotivationDetailsActivity.class);
                                Bundle extras = new Bundle();
                                extras.putLong(MotivationDetailsActivity.DAILY_MOTIVATION_INDEX, motivation.getIndex());
                                i.putExtras(extras);
                                context.startActivity(i);
                                // Returning stops the loop from falling through to the pro screen
                                // once a purchase is found.
                                return;
                            }
                        }

                        Intent i = new Intent(context, ProSingleActivity.class);
                        context.startActivity(i);
                    }
                });
            } else {
                Intent i = new Intent(context, MotivationDetailsActivity.class);
                Bundle extras = new Bundle();
                extras.putLong(MotivationDetailsActivity.DAILY_MOTIVATION_INDEX, motivation.getIndex());
                i.putExtras(extras);
                context.startActivity(i);
            }
        }



        public void applyBlur() {
            // The blur radius scales with the text, so 36px text gets a 12px blur.
            float radius = titleBlurredText.getTextSize() / 3;
            BlurMaskFilter filter = new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL);
            titleBlurredText.getPaint().setMaskFilter(filter);
        }
    }

    /**
     * Used both to start activities and, via a cast, to reach the checkout.
     */
    private Context context;
    private List<MotivationManager.Motivation> motivationList;

    public MotivationListAdapter(Context context) {
        this.context = context;
        // The adapter works directly on the singleton's list of 50 entries, in index order.
        this.motivationList = MotivationManager.getInstance().getAllMotivations();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.daily_motivation_item, parent, false);

        return new ItemViewHolder(v, viewType);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int position) {
        final MotivationManager.Motivation  motivation = motivationList.get(position);
        holder.motivation = motivation;

        holder.numberText.setText("#"+motivation.getIndex());

        if (motivation.isClosed()) {
            ((ActivityWithCheckout)(context)).getCheckout().loadInventory().whenLoaded(new Inventory.Listener() {
                @Override
                public void onLoaded(Inventory.Products products) {
                    // RecyclerView may have rebound this holder to another motivation before the
                    // callback runs; a stale result is dropped so it cannot overwrite the newer
                    // row.
                    if (holder.motivation != motivation) return;
                    final Inventory.Product product = products.get(ProductTypes.IN_APP);
                    for (Sku sku : product.getSkus()) {
                        final Purchase purchase = product.getPurchaseInState(sku, Purchase.State.PURCHASED);
                        if (purchase != null && purchase.token != null) {
                            // Unlocked look: plain upper-case title, blurred title hidden, arrow
                            // at 0.6 alpha.
                            holder.titleText.setText(ResourceHelper.getString(motivation.getTitleId()).toUpperCase());
                            holder.titleText.setVisibility(View.VISIBLE);
                            holder.titleBlurredText.setVisibility(View.GONE);

                            Glide.with(context).load(R.drawable.arrow_right_clean).into(holder.theImage);
                            holder.theImage.setAlpha(0.6f);
                            return;
                        }
                    }

                    // Locked look: the title goes into the blurred view, which gets the mask
                    // filter, and the lock icon is shown.
                    holder.titleBlurredText.setText(ResourceHelper.getString(motivation.getTitleId()).toUpperCase());
                    holder.titleText.setVisibility(View.GONE);
                    holder.titleBlurredText.setVisibility(View.VISIBLE);
                    holder.applyBlur();

                    Glide.with(context).load(R.drawable.locked_icon).into(holder.theImage);
                    // Alpha is reset to 1.0 because a recycled holder may still carry the 0.6 from
                    // an unlocked row.
                    holder.theImage.setAlpha(1.0f);
                }
            });
        } else {
            // Open motivations skip the inventory and get the unlocked look at once.
            holder.titleText.setText(ResourceHelper.getString(motivation.getTitleId()).toUpperCase());
            holder.titleText.setVisibility(View.VISIBLE);
            holder.titleBlurredText.setVisibility(View.GONE);

            Glide.with(context).load(R.drawable.arrow_right_clean).into(holder.theImage);
            holder.theImage.setAlpha(0.6f);
        }
    }

    @Override
    public int getItemCount() {
        return motivationList.size();
    }
}

/*
 * Fills a grid of exercise cells from an ExercisesDataProvider and decides for each cell whether
 * the exercise is unlocked. Both binding and clicking ask the checkout of the hosting activity to
 * load the in-app inventory, then act in the load callback. So the context must be an
 * ActivityWithCheckout, and results arrive after the call returns. An exercise counts as unlocked
 * if any in-app SKU is purchased with a token, or if the exercise is freely available. Unlocked
 * cells show a plain thumbnail and open the details screen; locked cells show a blurred, faded
 * thumbnail with a lock and open the pro screen.
 */
package net.p4p.sevenmin.viewcontrollers.workout.exercises;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import jp.wasabeef.glide.transformations.BlurTransformation;

import net.p4p.sevenmin.App;
import net.p4p.sevenmin.R;
import net.p4p.sevenmin.p4pmodel.Exercise;
import net.p4p.sevenmin.utils.ActivityWithCheckout;
import net.p4p.sevenmin.viewcontrollers.proscreens.ProSingleActivity;
import net.p4p.sevenmin.viewcontrollers.workout.ExerciseDetailsActivity;

import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.ProductTypes;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.Sku;

public class ExercisesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = ExercisesAdapter.class.getName();
    /**
     * Cast to ActivityWithCheckout on every bind and click, so the adapter must be built with such
     * an activity.
     */
    private Context mContext;
    private ExercisesDataProvider mProvider;

    public ExercisesAdapter(Context context,ExercisesDataProvider dataProvider){
        mContext = context;
        mProvider = dataProvider;
        setHasStableIds(true); // this is required for animating purpose
    }

    /**
     * Returns the exercise id as the row id. The bind callback compares this id with the holder's
     * id to notice that the holder has been recycled.
     */
    @Override
    public long getItemId(int position) {
        return mProvider.getItem(position).getId();
    }

    /**
     * The adapter has one view type, so every cell is inflated from the same grid item layout.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v =  inflater.inflate(R.layout.exercise_grid_item, parent, false);
        return new ExerciseViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Every row is cast to ExerciseData, because the provider holds no other kind of row.
        final ExercisesDataProvider.Data item = mProvider.getItem(position);
        final ExerciseViewHolder exeViewHolder = (ExerciseViewHolder) holder;
        final ExercisesDataProvider.ExerciseData exeData = (ExercisesDataProvider.ExerciseData) item;
        exeViewHolder.titleText.setText(exeData.titleEnglish);
        // Only the upper-case English title is shown; the localized title view is hidden.
        exeViewHolder.localeTitleText.setVisibility(View.GONE);
        ((ActivityWithCheckout)mContext).getCheckout().loadInventory().whenLoaded(new Inventory.Listener() {
            @Override
            public void onLoaded(Inventory.Products products) {
                // A holder rebound to another row before the inventory loaded is left to that row.
                if (exeViewHolder.getItemId() != exeData.getId()) return;
                // Any one purchased in-app SKU with a token unlocks every exercise, so the loop
                // stops at the first such purchase.
                final Inventory.Product product = products.get(ProductTypes.IN_APP);
                for (Sku sku : product.getSkus()) {
                    Purchase purchase = product.getPurchaseInState(sku, Purchase.State.PURCHASED);
                    if (purchase != null && purchase.token != null){
                        exeViewHolder.lockImage.setVisibility(View.INVISIBLE);
                        Glide.with(exeViewHolder.mContainer.getContext())
                                .load(exeData.imgUrlString)
                                .into(exeViewHolder.imageView);
                        // Alpha and lock visibility are set on every path because holders are
                        // reused, and a cell that was locked before would keep the 0.2 fade.
                        exeViewHolder.imageView.setAlpha(1f);
                        return;
                    }
                }
                // With no purchase found, only the exercises that Exercise.isFreelyAvailable
                // accepts stay unlocked.
                if (Exercise.isFreelyAvailable(String.valueOf(exeData.getId()))) {
                    exeViewHolder.lockImage.setVisibility(View.INVISIBLE);
                    Glide.with(exeViewHolder.mContainer.getContext())
                            .load(exeData.imgUrlString)
                            .into(exeViewHolder.imageView);
                    exeViewHolder.imageView.setAlpha(1f);
                } else{
                    // Locked cell: the lock is shown, the thumbnail is loaded blurred (radius 15,
                    // sampling 3) and the image is faded to 20% opacity.
                    exeViewHolder.lockImage.setVisibility(View.VISIBLE);
                    Glide.with(exeViewHolder.mContainer.getContext())
                            .load(exeData.imgUrlString)
                            .bitmapTransform(new BlurTransformation(exeViewHolder.mContainer.getContext(), 15, 3))
                            .into(exeViewHolder.imageView);
                    exeViewHolder.imageView.setAlpha(0.2f);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mProvider.getCount();
    }

    /**
     * Holds the views of one grid cell; the whole cell view is the click target.
     */
    public class ExerciseViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener{
        public LinearLayout mContainer;
        TextView titleText;
        TextView localeTitleText;
        ImageView imageView;
        ImageView lockImage;

        public ExerciseViewHolder(View view) {
            super(view);
            mContainer = (LinearLayout) view.findViewById(R.id.item_container);
            titleText = ((TextView) view.findViewById(R.id.title_text));
            localeTitleText = ((TextView) view.findViewById(R.id.locale_title_text));
            imageView = ((ImageView) view.findViewById(R.id.image_view));
            lockImage = ((ImageView) view.findViewById(R.id.lock_image));
            view.setOnClickListener(this);
        }
        /**
         * The position is read when the click happens, but it is used only after the inventory
         * loads, to look up the exercise id to open.
         */
        @Override
        public void onClick(final View v) {
            final int adapterPosition = getAdapterPosition();
            final int layoutPosition = getLayoutPosition();
            ((ActivityWithCheckout)mContext).getCheckout().loadInventory().whenLoaded(new Inventory.Listener() {
                @Override
                public void onLoaded(Inventory.Products products) {
                    final Inventory.Product product = products.get(ProductTypes.IN_APP);
                    for (Sku sku : product.getSkus()) {
                        Purchase purchase = product.getPurchaseInState(sku, Purchase.State.PURCHASED);
                        if (purchase != null && purchase.token != null) {
                            // Purchased path: opens the exercise details screen without a
                            // transition animation, passing the exercise id as a string under the
                            // ExerciseId extra.
                            Intent intent = new Intent(mContext, ExerciseDetailsActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            intent.putExtra("ExerciseId", String.valueOf(mProvider.getItem(adapterPosition).getId()));
                            mContext.startActivity(intent);
                            return;
                        }
                    }
                    // This check uses the same rule as binding, so a cell that was shown as
                    // unlocked opens its details here.
                    if (Exercise.isFreelyAvailable(String.valueOf(mProvider.getItem(adapterPosition).getId()))){
                        Intent intent = new Intent(mContext, ExerciseDetailsActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        intent.putExtra("ExerciseId", String.valueOf(mProvider.getItem(adapterPosition).getId()));
                        mContext.startActivity(intent);
                    } else{
                        // Locked exercise: opens the pro screen with no exercise passed along.
                        Intent intent = new Intent(mContext, ProSingleActivity.class);
                        mContext.startActivity(intent);
                    }
                }
            });
        }
        private TextWatcher textAutoResizeWatcher(final TextView view, final int MIN_SP, final int MAX_SP) {
            TextWatcher watcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence text, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence text, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    int widthLimitPixels = view.getWidth() - view.getPaddingRight() - view.getPaddingLeft();
                    Paint paint = new Paint();
                    float fontSizeSP = pixelsToSp(view.getTextSize());
                    paint.setTextSize(spToPixels(fontSizeSP));
                    String viewText = view.getText().toString();
                    float widthPixels = paint.measureText(viewText);
                    if(widthPixels < widthLimitPixels){
                        while(widthPixels < widthLimitPixels && fontSizeSP <= MAX_SP){
                            fontSizeSP += 1;
                            paint.setTextSize(spToPixels(fontSizeSP));
                            widthPixels = paint.measureText(viewText);
                        }
                        --fontSizeSP; //take one step back
                    }else {
                        while (widthPixels > widthLimitPixels || fontSizeSP > MAX_SP) {
                            if (fontSizeSP < MIN_SP) {
                                fontSizeSP = MIN_SP;
                                break;
                            }
                            fontSizeSP -= 1;
                            paint.setTextSize(spToPixels(fontSizeSP));
                            widthPixels = paint.measureText(viewText);
                        }
                    }
                    view.setTextSize(fontSizeSP);
                }
            };
            return watcher;
        }
        private float pixelsToSp(float px) {
            float scaledDensity = App.baseContext.getResources().getDisplayMetrics().scaledDensity;
            return px / scaledDensity;
        }
        private float spToPixels(float sp) {
            float scaledDensity = App.baseContext.getResources().getDisplayMetrics().scaledDensity;
            return sp * scaledDensity;
        }
    }

}

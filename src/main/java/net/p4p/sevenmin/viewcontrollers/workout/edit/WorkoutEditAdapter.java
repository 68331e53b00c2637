/*
 * Drives a reorderable RecyclerView for editing a workout. Position 0 is a header with exercise
 * time, rest time and cycle options; the rows after it are exercises, followed by a footer with a
 * randomize switch when one is present. Item data, stable ids and view types all come from a
 * WorkoutEditDataProvider. Each user change (a drag move, a header option tap or a randomize
 * toggle) writes to the provider, notifies the RecyclerView, then calls enableRestoreIfNotOriginal
 * so the hosting WorkoutEditActivity refreshes its restore and save controls. Saving or restoring
 * delegates to the provider and then closes that activity.
 */
package net.p4p.sevenmin.viewcontrollers.workout.edit;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;

import net.p4p.sevenmin.App;
import net.p4p.sevenmin.R;
import net.p4p.sevenmin.languages.LanguageManager;
import net.p4p.sevenmin.utils.ResourceHelper;
import net.p4p.sevenmin.viewcontrollers.workout.utils.ViewUtils;

public class WorkoutEditAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements DraggableItemAdapter<WorkoutEditAdapter.ExerciseViewHolder> {

    private static final String TAG = WorkoutEditAdapter.class.getName();

    /**
     * Single source of item data; the holders read the header's HeaderData from position 0 and the
     * footer's FooterData from the last position.
     */
    private WorkoutEditDataProvider mProvider;
    /**
     * Must be a WorkoutEditActivity, because save, restore and the button-state methods cast it to
     * Activity and to WorkoutEditActivity.
     */
    private Context mContext;

    public WorkoutEditAdapter(Context context, WorkoutEditDataProvider provider) {
        this.mContext = context;
        this.mProvider = provider;

        // DraggableItemAdapter requires stable ID, and also
        // have to implement the getItemId() method appropriately.
        setHasStableIds(true);
    }

    /**
     * Ids come from the provider's items, so each must be unique and stay with its item when it
     * moves, or the stable-id drag animations attach to the wrong rows.
     */
    @Override
    public long getItemId(int position) {
        return mProvider.getItem(position).getId();
    }

    /**
     * The provider's view type is compared against TYPE_HEADER and TYPE_FOOTER in
     * onCreateViewHolder, so the holder class always matches the item at that position.
     */
    @Override
    public int getItemViewType(int position) {
        return mProvider.getItem(position).getViewType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        RecyclerView.ViewHolder holder;
        // view type 0: header, 2: footer, otherwise: exercise
        if (viewType==WorkoutEditDataProvider.TYPE_HEADER) {
            View v = inflater.inflate(R.layout.workoutedit_exercise_header, parent, false);
            holder = new HeaderViewHolder(v);
        }else
        if (viewType==WorkoutEditDataProvider.TYPE_FOOTER) {
            View v = inflater.inflate(R.layout.workoutedit_exercise_footer, parent, false);
            holder = new FooterViewHolder(v);
        }else {
            View v = inflater.inflate(R.layout.workoutedit_exercise_item, parent, false);
            holder = new ExerciseViewHolder(v);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        // The item's view type picks the cast below; it is the same value onCreateViewHolder used,
        // so the holder cast matches.
        WorkoutEditDataProvider.Data item = mProvider.getItem(position);

        if (item.getViewType() == WorkoutEditDataProvider.TYPE_HEADER) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder)holder;
            headerViewHolder.setButtonValues();
            // On tablets the header also hosts the randomize switch, so its checked state and
            // listener are bound here; on phones the header's randomize field stays null and this
            // call is skipped.
            if(ResourceHelper.getBoolean(R.bool.is_tablet)){
                headerViewHolder.initRandomizeValue();
            }
        }else
        if (item.getViewType() == WorkoutEditDataProvider.TYPE_FOOTER) {
            FooterViewHolder footerViewHolder = (FooterViewHolder)holder;
            // Rebound on every bind so a recycled footer shows the current FooterData value and
            // gets a fresh listener.
            footerViewHolder.initRandomizeValue();
        }
        else {
            ExerciseViewHolder exeViewHolder = (ExerciseViewHolder)holder;
            WorkoutEditDataProvider.ExerciseData exeData = (WorkoutEditDataProvider.ExerciseData)item;

            // set text
            exeViewHolder.titleText.setText(exeData.titleEnglish);
            // The localized title is hidden when the language key is "en" in any letter case,
            // since the English title is already shown above it.
            if(LanguageManager.getLangKey().equalsIgnoreCase("en")){
                exeViewHolder.localeTitleText.setVisibility(View.GONE);
            }
            else{
                exeViewHolder.localeTitleText.setVisibility(View.VISIBLE);
                exeViewHolder.localeTitleText.setText(exeData.titleLocalized);
            }
            // orderText is only looked up on tablets, so the same check guards it here. The
            // position counts the header at 0, so the first exercise shows "1".
            if(ResourceHelper.getBoolean(R.bool.is_tablet))
                exeViewHolder.orderText.setText(String.format("%d",position));

            // Glide loads the image asynchronously into the row's ImageView, tied to the container
            // view's context.
            Glide.with(exeViewHolder.mContainer.getContext())
                    .load(exeData.imgUrlString).into(exeViewHolder.imageView);
        }
    }

    @Override
    public int getItemCount() {

        // The count includes the header and, when present, the footer, not just the exercises.
        return mProvider.getCount();
    }

    @Override
    public void onMoveItem(int fromPosition, int toPosition) {

        // A drop on the same position changes nothing, so the provider, notification and button
        // refresh are skipped.
        if (fromPosition == toPosition) {
            return;
        }

        // The provider is reordered before notifyItemMoved so that any rebind triggered by the
        // notification reads items in their new order.
        mProvider.moveItem(fromPosition, toPosition);

        notifyItemMoved(fromPosition, toPosition);
        enableRestoreIfNotOriginal();
    }

    @Override
    public boolean onCheckCanStartDrag(ExerciseViewHolder holder, int position, int x, int y) {
        // x, y --- relative from the itemView's top-left
        final View containerView = holder.mContainer;
        // The drag handle is the whole container, so a touch anywhere inside it can start a drag.
        final View dragHandleView = holder.mContainer;

        // Converts itemView-relative touch coordinates into the container's own space using its
        // layout offset plus its current translation, rounded by adding 0.5 before truncation,
        // e.g. left 16 and translation 3.6 give 16 + (int) 4.1 = 20.
        final int offsetX = containerView.getLeft() + (int) (ViewCompat.getTranslationX(containerView) + 0.5f);
        final int offsetY = containerView.getTop() + (int) (ViewCompat.getTranslationY(containerView) + 0.5f);

        return ViewUtils.hitTest(dragHandleView, x - offsetX, y - offsetY);
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(ExerciseViewHolder holder, int position) {
        // exclude the header, and on phones also the footer
        if(ResourceHelper.getBoolean(R.bool.is_tablet))
            return new ItemDraggableRange(1, mProvider.getCount()-1);
        else
            return new ItemDraggableRange(1, mProvider.getCount()-2);
    }

    /* VIEW HOLDERS BEGIN HERE*/

    public class ExerciseViewHolder extends AbstractDraggableItemViewHolder {
        /**
         * The container serves as both the drag surface checked in onCheckCanStartDrag and the
         * context source for Glide.
         */
        public LinearLayout mContainer;
        TextView titleText;
        TextView localeTitleText;
        ImageView imageView;
        TextView orderText;

        public ExerciseViewHolder(View view) {
            super(view);

            mContainer = (LinearLayout) view.findViewById(R.id.item_container);
            titleText = (TextView) view.findViewById(R.id.title_text);
            localeTitleText = (TextView) view.findViewById(R.id.locale_title_text);
            imageView = (ImageView) view.findViewById(R.id.image_view);
            // On phones orderText stays null; onBindViewHolder uses the same tablet check before
            // touching it.
            if(ResourceHelper.getBoolean(R.bool.is_tablet))
                orderText = (TextView) view.findViewById(R.id.order_text);
        }

        /**
         * Builds a watcher that, after each text change, fits the font size to the view's inner
         * width in 1 sp steps, within MIN_SP and MAX_SP.
         */
        private TextWatcher textAutoResizeWatcher(final TextView view, int MIN_SP, int MAX_SP){
            return new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    int widthLimitPixels;
                    // Only the width inside the horizontal padding is available for text.
                    widthLimitPixels = view.getWidth() - view.getPaddingRight() - view.getPaddingLeft();

                    Paint paint = new Paint();
                    // The current pixel size goes to sp and back so the Paint measures with the
                    // same size the view draws.
                    float fontSizeSP = pixelsToSp(view.getTextSize());
                    paint.setTextSize(spToPixels(fontSizeSP));
                    String viewText = view.getText().toString();

                    float widthPixels = paint.measureText(viewText);
                    // Grow branch: steps up until the text reaches the limit or the size passes
                    // MAX_SP, then backs off one step. E.g. with a 200 px limit: 14 sp measures
                    // 150, 15 sp 190, 16 sp 205, so the loop stops at 16 and the result is 15 sp.
                    if(widthPixels < widthLimitPixels){
                        //need to increase font size
                        while(widthPixels < widthLimitPixels && fontSizeSP <= MAX_SP){
                            fontSizeSP += 1;
                            paint.setTextSize(spToPixels(fontSizeSP));
                            widthPixels = paint.measureText(viewText);
                        }
                        //decrease just one step
                        fontSizeSP -= 1;
                    }
                    else{
                        //need to decrease font size
                        while(widthPixels > widthLimitPixels || fontSizeSP > MAX_SP){
                            if(fontSizeSP < MIN_SP) {
                                fontSizeSP = MIN_SP;
                                break;
                            }
                            fontSizeSP -= 1;
                            paint.setTextSize(spToPixels(fontSizeSP));
                            widthPixels = paint.measureText(viewText);
                        }
                    }
                    // TextView.setTextSize(float) takes its value in sp, matching the unit used by
                    // the loops.
                    view.setTextSize(fontSizeSP);
                }
            };
        }
        /**
         * scaledDensity includes the user's font scale; e.g. with a scaledDensity of 3, 42 px is
         * 14 sp.
         */
        private float pixelsToSp(float px) {
            float scaledDensity = App.baseContext.getResources().getDisplayMetrics().scaledDensity;
            return px/scaledDensity;
        }
        /**
         * Inverse of pixelsToSp, using the same scaledDensity so the two round-trip.
         */
        private float spToPixels(float sp) {
            float scaledDensity = App.baseContext.getResources().getDisplayMetrics().scaledDensity;
            return sp*scaledDensity;
        }
    }

    /**
     * Binds three mutually exclusive option groups to the HeaderData at position 0. A tap restyles
     * its group, writes the model, rebinds the header and refreshes the activity's buttons.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder{

        /**
         * Selects which HeaderData setter setModelValue calls; any value other than EXERCISE or
         * REST goes to the cycles setter.
         */
        private static final int EXERCISE = 0;
        private static final int REST = 1;
        private static final int CYCLES = 2;

        TextView exercise30Option;
        TextView exercise45Option;
        TextView exercise60Option;
        TextView rest_10_option;
        TextView rest_15_option;
        TextView rest_20_option;
        TextView cycles_1_option;
        TextView cycles_2_option;
        TextView cycles_3_option;
        Switch randomize;

        public HeaderViewHolder(View view) {
            super(view);

            exercise30Option = (TextView) view.findViewById(R.id.exercise_30_option);
            exercise45Option = (TextView) view.findViewById(R.id.exercise_45_option);
            exercise60Option = (TextView) view.findViewById(R.id.exercise_60_option);
            rest_10_option = (TextView) view.findViewById(R.id.rest_10_option);
            rest_15_option = (TextView) view.findViewById(R.id.rest_15_option);
            rest_20_option = (TextView) view.findViewById(R.id.rest_20_option);
            cycles_1_option = (TextView) view.findViewById(R.id.cycles_1_option);
            cycles_2_option = (TextView) view.findViewById(R.id.cycles_2_option);
            cycles_3_option = (TextView) view.findViewById(R.id.cycles_3_option);

            // Listeners are set once per created holder. They read the provider when clicked, not
            // when created, so a recycled header stays correct.
            setButtonViews();

            // Only tablets have the switch in the header, which is why initRandomizeValue is
            // called only on tablets.
            if(ResourceHelper.getBoolean(R.bool.is_tablet))
                randomize = (Switch) view.findViewById(R.id.randomize_switch);
        }

        /**
         * Each listener passes the tapped view first and the other two of its group after it,
         * followed by the value that view stands for.
         */
        private void setButtonViews(){


            exercise30Option.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectButton(exercise30Option, exercise45Option, exercise60Option);
                    setModelValue(EXERCISE, 30);
                    enableRestoreIfNotOriginal();
                }
            });

            exercise45Option.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectButton(exercise45Option, exercise30Option, exercise60Option);
                    setModelValue(EXERCISE, 45);
                    enableRestoreIfNotOriginal();
                }
            });

            exercise60Option.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectButton(exercise60Option, exercise30Option, exercise45Option);
                    setModelValue(EXERCISE, 60);
                    enableRestoreIfNotOriginal();
                }
            });

            rest_10_option.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectButton(rest_10_option, rest_15_option, rest_20_option);
                    setModelValue(REST, 10);
                    enableRestoreIfNotOriginal();
                }
            });

            rest_15_option.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectButton(rest_15_option, rest_10_option, rest_20_option);
                    setModelValue(REST, 15);
                    enableRestoreIfNotOriginal();
                }
            });

            rest_20_option.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectButton(rest_20_option, rest_10_option, rest_15_option);
                    setModelValue(REST, 20);
                    enableRestoreIfNotOriginal();
                }
            });

            cycles_1_option.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectButton(cycles_1_option, cycles_2_option, cycles_3_option);
                    setModelValue(CYCLES, 1);
                    enableRestoreIfNotOriginal();
                }
            });

            cycles_2_option.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectButton(cycles_2_option, cycles_1_option, cycles_3_option);
                    setModelValue(CYCLES, 2);
                    enableRestoreIfNotOriginal();
                }
            });

            cycles_3_option.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectButton(cycles_3_option, cycles_1_option, cycles_2_option);
                    setModelValue(CYCLES, 3);
                    enableRestoreIfNotOriginal();
                }
            });
        }

        /**
         * Styling every member of a group on each call keeps exactly one option highlighted: the
         * chosen one gets the button drawable and W4 text, the rest a transparent background and
         * D4 text.
         */
        private void selectButton(TextView selected, TextView... unselectedArray){
            selected.setBackground(ResourceHelper.getDrawable(R.drawable.workout_edit_button));
            selected.setTextColor(ResourceHelper.getColor(R.color.W4));
            for (TextView unselected: unselectedArray) {
                unselected.setBackgroundColor(Color.TRANSPARENT);
                unselected.setTextColor(ResourceHelper.getColor(R.color.D4));
            }
        }

        /**
         * notifyItemChanged(0) rebinds the header, so setButtonValues re-applies the highlighting
         * from the value just stored.
         */
        private void setModelValue(int valueType, int value){
            WorkoutEditDataProvider.HeaderData headerData = (WorkoutEditDataProvider.HeaderData) mProvider.getItem(0);
            if(valueType==EXERCISE)
                headerData.setExeTime(value);
            else if(valueType==REST)
                headerData.setRestTime(value);
            else
                headerData.setCycles(value);
            notifyItemChanged(0);
        }

        /**
         * Any stored value that is not 30 or 45 highlights 60; likewise rest falls back to 20 and
         * cycles to 3. A stored exercise time of 40 would therefore show as 60.
         */
        public void setButtonValues(){
            WorkoutEditDataProvider.HeaderData headerData = (WorkoutEditDataProvider.HeaderData) mProvider.getItem(0);

            if(headerData.getExeTime()==30){
                selectButton(exercise30Option, exercise45Option, exercise60Option);
            }
            else if(headerData.getExeTime()==45)
                selectButton(exercise45Option, exercise30Option, exercise60Option);
            else
                selectButton(exercise60Option, exercise30Option, exercise45Option);

            if(headerData.getRestTime()==10) {
                selectButton(rest_10_option, rest_15_option, rest_20_option);
            }
            else if(headerData.getRestTime()==15)
                selectButton(rest_15_option, rest_10_option, rest_20_option);
            else
                selectButton(rest_20_option, rest_10_option, rest_15_option);

            if(headerData.getCycles()==1) {
                selectButton(cycles_1_option, cycles_2_option, cycles_3_option);
            }
            else if(headerData.getCycles()==2)
                selectButton(cycles_2_option, cycles_1_option, cycles_3_option);
            else
                selectButton(cycles_3_option, cycles_1_option, cycles_2_option);
        }

        /**
         * The old listener is removed before syncing the switch from the model, so that
         * programmatic change does not randomize or restore the order. A new listener then
         * replaces it on every bind.
         */
        public void initRandomizeValue(){
            WorkoutEditDataProvider.HeaderData headerData = (WorkoutEditDataProvider.HeaderData) mProvider.getItem(0);
            if(randomize.isChecked()!=headerData.isRandom()){
                randomize.setOnCheckedChangeListener(null);
                randomize.setChecked(headerData.isRandom());           //Do not notify listener
            }
            randomize.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    WorkoutEditDataProvider.HeaderData headerData = (WorkoutEditDataProvider.HeaderData) mProvider.getItem(0);
                    headerData.setRandom(isChecked);
                    // The provider reorders the exercises. Then every row after the header is
                    // rebound, e.g. 12 rows from position 1 when the count is 13.
                    if(isChecked)
                        mProvider.randomizeExercises();
                    else
                        mProvider.restoreInitialExeOrder();
                    notifyItemRangeChanged(1,getItemCount()-1);
                    enableRestoreIfNotOriginal();
                }
            });
        }

    }

    /**
     * Phone-layout footer holding the randomize switch, bound to the FooterData at the last
     * position.
     */
    public class FooterViewHolder extends RecyclerView.ViewHolder{

        Switch randomize;

        public FooterViewHolder(View convertView) {
            super(convertView);

            randomize = (Switch) convertView.findViewById(R.id.randomize_switch);
        }

        public void initRandomizeValue(){
            // The footer is always the last item, so its data is read at getItemCount()-1.
            WorkoutEditDataProvider.FooterData footerData = (WorkoutEditDataProvider.FooterData) mProvider.getItem(getItemCount()-1);
            if(randomize.isChecked()!=footerData.isRandom()){
                randomize.setOnCheckedChangeListener(null);
                randomize.setChecked(footerData.isRandom());           //Do not notify listener
            }
            randomize.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    WorkoutEditDataProvider.FooterData footerData = (WorkoutEditDataProvider.FooterData) mProvider.getItem(getItemCount()-1);
                    footerData.setRandom(isChecked);
                    if(isChecked)
                        mProvider.randomizeExercises();
                    else
                        mProvider.restoreInitialExeOrder();
                    // count-2 covers only the exercises between header and footer, e.g. positions
                    // 1 to 12 when there are 14 items.
                    notifyItemRangeChanged(1,getItemCount()-2);
                    enableRestoreIfNotOriginal();
                }
            });
        }
    }

    /*SAVE AND RESTORE BUTTONS METHODS BEGIN HERE*/
    public void saveCustomization(){
        // The provider persists the edits, then the hosting activity is finished, which requires
        // mContext to be an Activity.
        mProvider.saveCustomization();
        ((Activity)mContext).finish();
    }

    /**
     * The provider's restore runs before the activity closes, so the screen is never left showing
     * a stale order.
     */
    public void restoreCustomization(){
        mProvider.restoreCustomization();
        ((Activity)mContext).finish();
    }

    /**
     * Restore is enabled exactly when the provider reports a non-default state; the save button is
     * then adjusted from the provider's own needsSaved check.
     */
    public void enableRestoreIfNotOriginal(){
        WorkoutEditActivity workoutEditActivity = (WorkoutEditActivity)mContext;
        if(mProvider.isDefault())
            workoutEditActivity.setRestoreEnabled(false);
        else
            workoutEditActivity.setRestoreEnabled(true);
        adjustSaveButtonVisibility();
    }

    private void adjustSaveButtonVisibility(){
        WorkoutEditActivity workoutEditActivity = (WorkoutEditActivity)mContext;
        boolean needsSaved = mProvider.needsSaved();
        // INVISIBLE rather than GONE keeps the button's layout space, so nearby views do not shift
        // when it toggles.
        workoutEditActivity.saveButton.setVisibility(needsSaved ? View.VISIBLE : View.INVISIBLE);
    }
}

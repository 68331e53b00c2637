/*
 * Binds LanguageManager's supported languages to rows showing a flag image, native name, localized
 * name and checkbox, and turns a row tap into a language change. Positions index straight into the
 * manager's list, so its order is the row order. Every holder's checkbox is kept in one shared
 * list, so a tap can clear all the others before marking its own. The listener is told only after
 * the manager has stored and persisted the choice.
 */
package net.p4p.sevenmin.languages;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import net.p4p.sevenmin.R;

public class LanguageAdapter extends RecyclerView.Adapter {
    private static final String TAG = LanguageAdapter.class.getName();
    private LanguageSelectedListener listener;

    public class LanguageViewHolder extends  RecyclerView.ViewHolder implements View.OnClickListener{
        LinearLayout mContainer;
        ImageView imageView;
        TextView titleOriginal;
        TextView titleLocalized;
        CheckBox checkBox;
        LanguageModel languageModel;

        public LanguageViewHolder(View view) {
            super(view);
            mContainer = (LinearLayout) view.findViewById(R.id.item_container);
            imageView = (ImageView) view.findViewById(R.id.image_view);
            titleOriginal = (TextView) view.findViewById(R.id.title_original);
            titleLocalized = (TextView) view.findViewById(R.id.title_localized);
            checkBox = (CheckBox) itemView.findViewById(R.id.check_box);
            // Registered once per created holder, not per bind, so the list covers every row view
            // RecyclerView has inflated.
            checkBoxes.add(checkBox);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Clearing every known checkbox first leaves only the tapped row checked without
            // rebinding the list.
            for (CheckBox box : checkBoxes) {
                box.setChecked(false);
            }
            checkBox.setChecked(true);
            setNewLanguage(languageModel);
        }
    }


    private ArrayList<CheckBox> checkBoxes;
    private Context mContext;

    public LanguageAdapter(Context ctx, LanguageSelectedListener listener) {
        mContext = ctx;
        this.listener = listener;
        checkBoxes = new ArrayList<>();
        // Stable ids let RecyclerView match rows to languages across changes; getItemId supplies
        // them from getNumericId.
        setHasStableIds(true);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.language_holder, parent, false);
        return new LanguageViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        LanguageModel langModel = LanguageManager.getInstance().getSupportedLanguages().get(position);
        LanguageViewHolder langViewHolder = (LanguageViewHolder) holder;
        langViewHolder.languageModel = langModel;
        langViewHolder.titleOriginal.setText(langModel.getOriginalName());
        // The selected language shows only its native name with its box checked. Every other row
        // also shows the localized name, and its box is cleared explicitly because the holder may
        // be recycled from the selected row.
        if (LanguageManager.getInstance().getSelectedLanguage().getId() != langModel.getId()) {
            langViewHolder.titleLocalized.setText(langModel.getLocalizedName());
            langViewHolder.titleLocalized.setVisibility(View.VISIBLE);
            langViewHolder.checkBox.setChecked(false);
        } else {
            langViewHolder.titleLocalized.setVisibility(View.GONE);
            langViewHolder.checkBox.setChecked(true);
        }

        Glide.with(langViewHolder.mContainer.getContext()).load(langModel.getFlagUrl()).into(langViewHolder.imageView);

    }

    @Override
    public int getItemCount() {
        return LanguageManager.getInstance().getSupportedLanguages().size();
    }

    @Override
    public long getItemId(int position) {
        return LanguageManager.getInstance().getSupportedLanguages().get(position).getNumericId();
    }

    /**
     * The order is: the manager switches locale and broadcasts, then writes to user settings, and
     * only then does the listener run, which in LanguageActivity finishes the screen.
     */
    private void setNewLanguage(LanguageModel languageModel) {
        LanguageManager.getInstance().setSelectedLanguage(languageModel);
        LanguageManager.getInstance().persistSelectedLanguage();
        if (listener != null) {
            listener.languageSelected();
        }

    }


    public interface LanguageSelectedListener {
        void languageSelected();
    }


}

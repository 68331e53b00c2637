/*
 * Builds one option row by inflating a text-and-checkbox layout and adding it to the given parent.
 * Checkbox changes are reported, together with the row's index, to an ItemCheckListener. The
 * inflated row, not this View, is what goes into parent; this object only holds the checkbox, the
 * index and the listener.
 */
package net.p4p.sevenmin.viewcontrollers.settings;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import net.p4p.sevenmin.R;

public class NotificationSettingsItem extends View {

    CheckBox optionCheckBox;
    /**
     * Null until setCheckedChangeListener is called, so checkbox changes before then, including
     * setChecked, reach no one.
     */
    ItemCheckListener listener = null;
    /**
     * The row's position in its list, passed back to the listener so the caller can map it to
     * stored data.
     */
    int index;

    public NotificationSettingsItem(Context context,ViewGroup parent, String text,int index) {
        super(context);
        View v= inflate(context, R.layout.notification_settings_item, null);
        this.index = index;
        TextView optionText = (TextView) v.findViewById(R.id.option_text);
        optionText.setText(text);
        optionCheckBox = (CheckBox) v.findViewById(R.id.option_checkbox);
        optionCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (listener!=null)
                    listener.onCheckedChange(NotificationSettingsItem.this.index,isChecked);
            }
        });


        // The row is attached during construction, so rows appear in the order the items are
        // created.
        parent.addView(v);
    }

    public void setChecked(boolean isChecked){
        optionCheckBox.setChecked(isChecked);
    }

    public boolean isChecked(){
       return optionCheckBox.isChecked();
    }

    public void setCheckedChangeListener(ItemCheckListener listener){
        this.listener = listener;
    }


    public interface ItemCheckListener{
        void onCheckedChange(int index,boolean isChecked);
    }
}

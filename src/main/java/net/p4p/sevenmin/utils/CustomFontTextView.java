/*
 * It has only a (Context, String) constructor, so it is created in code, not inflated from layout
 * XML. A missing font asset makes createFromAsset throw during construction.
 */
package net.p4p.sevenmin.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

/**
 * A TextView in the font assets/fonts/<fontName>.ttf.
 */
public class CustomFontTextView extends TextView {
    public CustomFontTextView(Context context, String fontName) {
        super(context);
        setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName + ".ttf"));
    }
}

/*
 * A ScrollView that shifts the main_image matrix by the full horizontal scroll change and 40% of
 * the vertical one, so scrolling 50 px down moves the image 20 px and it trails the content.
 */
package net.p4p.sevenmin.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.ScrollView;

import net.p4p.sevenmin.R;

public class ParallaxScrollView extends ScrollView {
    public ParallaxScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    ImageView imageView = null;

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        int dx = l - oldl;
        int dy = t - oldt;

        // The view is looked up on the first scroll, once children exist, and cached after that.
        if(imageView == null){
            imageView = (ImageView) findViewById(R.id.main_image);
        }

        imageView.getImageMatrix().postTranslate(dx, Math.round(dy * 0.4));

        imageView.invalidate();

    }
}

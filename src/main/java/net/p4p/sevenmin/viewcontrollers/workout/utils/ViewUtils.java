package net.p4p.sevenmin.viewcontrollers.workout.utils;

import android.view.View;

public class ViewUtils {
    /**
     * Whether (x, y), in the parent's coordinates, lies on v as it is drawn (with its translation).
     */
    public static boolean hitTest(View v, int x, int y) {
        int tx = (int) (v.getTranslationX() + 0.5f);
        int ty = (int) (v.getTranslationY() + 0.5f);
        return x >= v.getLeft() + tx && x <= v.getRight() + tx && y >= v.getTop() + ty && y <= v.getBottom() + ty;
    }
}

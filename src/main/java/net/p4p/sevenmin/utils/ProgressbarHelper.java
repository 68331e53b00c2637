/*
 * Builds the drawable for one progress-bar segment. The state picks the height and the fill and
 * stroke colours, mostly from named colour resources. The type picks the shape: portrait is a
 * fully rounded rectangle of the given width, and landscape is a circle of that width. Heights
 * come from dp constants that depend on the is_tablet resource.
 */
package net.p4p.sevenmin.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RoundRectShape;

import net.p4p.sevenmin.R;

public class ProgressbarHelper {
    public static enum ProgressbarType {PORTRAIT, LANDSCAPE};

    public static enum ProgressbarState {UNDONE, SKIPPED, COMPLETED, ACTIVE_REST, ACTIVE };

    /**
     * Read once at class load, which therefore needs App's context to be set. The normal height is
     * 50 dp on tablets and 36 on phones; the active height is 70 and 45.
     */
    private static int HEIGHT = ResourceHelper.getBoolean(R.bool.is_tablet) ? 50 : 36;
    private static int ACTIVE_HEIGHT = ResourceHelper.getBoolean(R.bool.is_tablet) ? 70 : 45;

    public static Drawable createBar(int width, ProgressbarType type, ProgressbarState state, Context context) {

        // Width is converted from dp to px. A radius of half the width fully rounds the short
        // ends, so a 20 px width gives 10 px corners.
        width = MetricsHelper.dpToPx(width, context);
        float radius = width / 2.0F;
        int border = 2;

        int height;
        int fillColor;
        int strokeColor;

        // Comparing ordinals matches comparing the constants. Completed, skipped, undone and
        // active rest all keep the normal height; undone alone fills white with a G5 outline.
        if (state.ordinal() == ProgressbarState.COMPLETED.ordinal()) {

            height = MetricsHelper.dpToPx(HEIGHT, context);

            fillColor = ResourceHelper.getColor("B4");
            strokeColor = ResourceHelper.getColor("B4");
        }
        else if (state.ordinal() == ProgressbarState.SKIPPED.ordinal()){

            height = MetricsHelper.dpToPx(HEIGHT, context);

            fillColor = ResourceHelper.getColor("G5");
            strokeColor = ResourceHelper.getColor("G5");

        }
        else if (state.ordinal() == ProgressbarState.UNDONE.ordinal()) {

            height = MetricsHelper.dpToPx(HEIGHT, context);

            fillColor = Color.WHITE;
            strokeColor = ResourceHelper.getColor("G5");
        }
        else if (state.ordinal() == ProgressbarState.ACTIVE_REST.ordinal()) {

            height = MetricsHelper.dpToPx(HEIGHT, context);

            fillColor = ResourceHelper.getColor("B2");
            strokeColor = ResourceHelper.getColor("B2");
        }
        else {
            // Only ACTIVE reaches this branch, and it is the only state given the taller height.
            height = MetricsHelper.dpToPx(ACTIVE_HEIGHT, context);

            fillColor = ResourceHelper.getColor("Y4");
            strokeColor = ResourceHelper.getColor("Y4");
        }

        FingerDrawable drawable;
        if (type.ordinal() == ProgressbarType.PORTRAIT.ordinal()) {

            // Eight values give the x and y radius for each of the four corners.
            float[] radiuses = new float[] {
                    radius, radius,
                    radius, radius,
                    radius, radius,
                    radius, radius
            };
            // Null inset and inner radii make a solid shape with no hole.
            RoundRectShape rectShape = new RoundRectShape(radiuses, null, null);

            drawable = new FingerDrawable(rectShape, fillColor, strokeColor, border);

            drawable.setIntrinsicHeight(height);
            drawable.setIntrinsicWidth(width);

        }
        else {
            OvalShape oval = new OvalShape();

            drawable = new FingerDrawable(oval, fillColor, strokeColor, border);

            // The landscape circle ignores the height chosen from the state and uses the width for
            // both sides.
            drawable.setIntrinsicHeight(width);
            drawable.setIntrinsicWidth(width);

        }

        return drawable;
    }

}

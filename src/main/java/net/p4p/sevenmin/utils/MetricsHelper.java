/*
 * Converts dp to pixels by the display density, rounded to the nearest pixel; for example, 10 dp
 * at density 1.5 gives 15 px.
 */
package net.p4p.sevenmin.utils;

import android.content.Context;

public class MetricsHelper {
    public static int dpToPx(int dp, Context ctx) {
        return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
    }
}

/*
 * Static shortcuts to resources through the application context in App.baseContext, so callers
 * need no Context. Every method requires that context to be set.
 */
package net.p4p.sevenmin.utils;

import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import net.p4p.sevenmin.App;

public class ResourceHelper {
    private static String TAG = ResourceHelper.class.getName();

    public static int getStatusBarHeight() {
        // The result stays -1 when the platform's status_bar_height dimension is not found;
        // otherwise it is that dimension in pixels.
        int result = -1;
        int resourceId = App.baseContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = App.baseContext.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static String[] getStringArray(int id) {
        return App.baseContext.getResources().getStringArray(id);
    }

    public static String getString(int id) {
        return App.baseContext.getResources().getString(id);
    }

    public static boolean getBoolean(int id) {
        return App.baseContext.getResources().getBoolean(id);
    }

    public static Drawable getDrawable(int id) {
        return ContextCompat.getDrawable(App.baseContext, id);
    }

    /**
     * Looks the name up in the app's own package; getIdentifier returns 0 when nothing matches.
     */
    public static int getResourceId(String name, String type) {
        return App.baseContext.getResources().getIdentifier(name, type, App.baseContext.getPackageName());
    }

    /**
     * Resolves a colour by resource name, such as "B4". An unknown name gives id 0, and getColor
     * then throws Resources.NotFoundException.
     */
    public static int getColor(String name) {
        return App.baseContext.getResources().getColor(getResourceId(name, "color"));
    }

    public static int getColor(int id) {
        return App.baseContext.getResources().getColor(id);
    }
}

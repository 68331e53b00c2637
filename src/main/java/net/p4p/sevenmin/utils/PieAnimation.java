/*
 * A one-shot frame animation of a pie shrinking 6 degrees per one-second frame, measured from the
 * top. A duration of 10 gives sweeps of 60, 54 and so on down to 0.
 */
package net.p4p.sevenmin.utils;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;

public class PieAnimation extends AnimationDrawable {

    public PieAnimation(int duration, int color) {

        int maximum = 60;
        int maximumAngle = 360;
        int startAngle = maximumAngle / maximum * duration;

        this.setOneShot(true);

        // The step is one second's share of a 60-second circle, so a duration of n seconds yields
        // n + 1 frames, the last one empty.
        for (int i = startAngle; i >= 0; i-= maximumAngle / maximum) {
            ArcShape arc = new ArcShape(-90, i);
            ShapeDrawable frame = new ShapeDrawable(arc);
            frame.getPaint().setColor(color);
            addFrame(frame, 1000);
        }

    }

}

/*
 * Draws its shape twice: first filled with the drawable's own paint, set to fillColor, then
 * outlined by a separate anti-aliased stroke paint of the given colour and width.
 */
package net.p4p.sevenmin.utils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;

/**
 * A shape filled with one colour and outlined with another.
 */
public class FingerDrawable extends ShapeDrawable {
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public FingerDrawable(Shape shape, int fillColor, int strokeColor, int borderPx) {
        super(shape);
        getPaint().setColor(fillColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(strokeColor);
        // A stroke is centred on the outline, so half of borderPx falls inside the fill and half
        // outside it.
        strokePaint.setStrokeWidth(borderPx);
    }

    @Override
    protected void onDraw(Shape shape, Canvas canvas, Paint paint) {
        super.onDraw(shape, canvas, paint);
        // Drawn after the fill so the outline sits on top of it.
        shape.draw(canvas, strokePaint);
    }
}

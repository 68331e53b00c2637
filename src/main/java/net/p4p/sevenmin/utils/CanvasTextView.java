/*
 * A View that draws one line of text in a font loaded from assets, using a blurred black paint,
 * with its baseline recalculated from the view's height on each size change. The text, font and
 * size come from the first constructor; the attribute constructor sets up only the paint, leaving
 * no text and size 0.
 */
package net.p4p.sevenmin.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class CanvasTextView extends View {

    private final static String TAG = CanvasTextView.class.getName();

    private Paint mPaint;
    private float mX;
    private float mY;
    private Path mPath;

    Context mContext;
    String mTtfName;
    int mTextSize;
    String mText;

    public int height;
    public int width;
    int hOffset;

    private Bitmap mBitmap;
    private Canvas mCanvas;

    public CanvasTextView(Context c, String text, String ttfName, int textSizeInDp) {
        super(c);

        mContext = c;
        mTtfName = ttfName;
        mText = text;
        mTextSize = MetricsHelper.dpToPx(textSizeInDp, c);

        // mTextSize is set before init() because init copies it into the paint.
        init();
        // The font is read from the asset path fonts/<ttfName>.ttf.
        mPaint.setTypeface(Typeface.createFromAsset(c.getAssets(), "fonts/" + ttfName + ".ttf"));
    }

    public CanvasTextView(Context c, AttributeSet attrs) {
        super(c, attrs);

        init();

    }

    private void init() {
        // create paint
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.BLACK);
        // A 54 px NORMAL blur spreads both inside and outside the glyph edges, so the text is
        // drawn as soft blurred shapes.
        mPaint.setMaskFilter(new BlurMaskFilter(54, BlurMaskFilter.Blur.NORMAL));

        mPaint.setTextSize(mTextSize);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The baseline sits half the text size below the centre, so a height of 200 px with 40 px
        // text gives 120.
        hOffset = h / 2 + mTextSize/2 ;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The text starts 15 px from the left edge.
        canvas.drawText(mText, 15, hOffset, mPaint);
    }
}

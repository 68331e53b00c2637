/*
 * Draws a small star image centred horizontally above a calendar day's text. It is attached as a
 * span by the achievement decorator, and its size depends on whether the tablet flag is set.
 */
package net.p4p.sevenmin.viewcontrollers.activitylog.calendardecorators;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.LineBackgroundSpan;

import net.p4p.sevenmin.App;
import net.p4p.sevenmin.R;
import net.p4p.sevenmin.utils.ResourceHelper;

public class StarSpan implements LineBackgroundSpan {

	@Override
	public void drawBackground(Canvas canvas, Paint paint, int left,
			int right, int top, int baseline, int bottom,
			CharSequence charSequence, int start, int end, int lineNum) {
		// Decoded from resources on every draw call, which is why it is recycled at the end.
		Bitmap bmp = BitmapFactory.decodeResource(App.baseContext.getResources(),
                R.drawable.star);

        if(ResourceHelper.getBoolean(R.bool.is_tablet)) {
			// Tablet size is 12x11; x = right/2 - 6 centres it, so with right = 100 the star spans
			// x 44 to 56, and y = -11 puts it just above the line.
			bmp = Bitmap.createScaledBitmap(bmp, 12, 11, false);
					canvas.drawBitmap(bmp, right/2-6,-11, paint);
        }
        else{
			bmp = Bitmap.createScaledBitmap(bmp, 24, 22, false);

			// Phone size is 24x22, offset by half its width and by its full height so it sits
			// centred above the text.
			canvas.drawBitmap(bmp, right/2-12,-22, paint);
		}
        
        // Releases the per-call bitmap once it has been drawn.
        bmp.recycle();
	}

}

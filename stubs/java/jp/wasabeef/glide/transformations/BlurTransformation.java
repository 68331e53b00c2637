// Stands in for glide-transformations' BlurTransformation for Glide 3 (the served version has
// another constructor): scales the bitmap down by the sampling factor and box-blurs it by the
// radius.
package jp.wasabeef.glide.transformations;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

public class BlurTransformation extends BitmapTransformation {

    private final int radius;
    private final int sampling;

    public BlurTransformation(Context context, int radius, int sampling) {
        super(context);
        this.radius = radius;
        this.sampling = sampling;
    }

    /**
     * This stub blurs with two box passes and takes no bitmap from the pool, unlike the library,
     * which draws into a pooled bitmap, so blurred output here will not match the library's
     * pixels.
     */
    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        int w = Math.max(1, toTransform.getWidth() / sampling);
        int h = Math.max(1, toTransform.getHeight() / sampling);
        int[] pixels = new int[w * h];
        int[] pass = new int[w * h];
        Bitmap.createScaledBitmap(toTransform, w, h, true).getPixels(pixels, 0, w, 0, 0, w, h);
        boxBlur(pixels, pass, w, h, true);
        boxBlur(pass, pixels, w, h, false);
        Bitmap blurred = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, w, 0, 0, w, h);
        return blurred;
    }

    /**
     * Averages each pixel with its neighbours up to radius away along rows or along columns.
     */
    private void boxBlur(int[] in, int[] out, int w, int h, boolean alongRows) {
        int length = alongRows ? w : h;
        for (int line = 0; line < (alongRows ? h : w); line++) {
            for (int i = 0; i < length; i++) {
                int[] sum = new int[4];
                int count = 0;
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++, count++) {
                    int pixel = in[alongRows ? line * w + k : k * w + line];
                    for (int c = 0; c < 4; c++) {
                        sum[c] += pixel >>> (24 - 8 * c) & 0xff;
                    }
                }
                out[alongRows ? line * w + i : i * w + line] = sum[0] / count << 24 | sum[1] / count << 16
                        | sum[2] / count << 8 | sum[3] / count;
            }
        }
    }

    @Override
    public String getId() {
        return "BlurTransformation(radius=" + radius + ", sampling=" + sampling + ")";
    }
}

/*
 * Downscales an image into a bitmap taken from Glide's pool and blurs it in two separable box-blur
 * passes: rows into a temporary array, then columns back into the pixel array. The result's size
 * is the source size divided by sampling, whatever outWidth and outHeight ask for. The radius and
 * sampling values drive both the pixel math and the cache identity. updateDiskCacheKey, equals and
 * hashCode all combine them, so Glide reuses a result only for the same settings.
 */
package app.util.ui.image.transform;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Blurs an image: it is scaled down by the sampling factor, then box-blurred with the radius
 * (in pixels of the scaled image) across and down.
 */
public class BlurTransformation extends BitmapTransformation {
    private static final String ID = "app.util.ui.image.transform.BlurTransformation";
    public final int radius;
    public final int sampling;

    public BlurTransformation(int radius, int sampling) {
        this.radius = radius;
        // A sampling of zero or less becomes 1, which keeps the full size and avoids dividing by
        // zero below.
        this.sampling = Math.max(1, sampling);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // Integer division, raised to at least 1 so a tiny source never yields a zero-sized
        // bitmap; for example, 250 px wide with sampling 4 gives 62.
        int width = Math.max(1, toTransform.getWidth() / sampling);
        int height = Math.max(1, toTransform.getHeight() / sampling);
        Bitmap bitmap = pool.get(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The scaled canvas draws the whole source into the smaller bitmap, and the filter flag
        // smooths the downscale.
        canvas.scale(1f / sampling, 1f / sampling);
        canvas.drawBitmap(toTransform, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
        int[] pixels = new int[width * height];
        int[] temp = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // The first pass treats rows as lines (length width, step 1, next row width apart) and
        // writes into temp. The second treats columns as lines (length height, step width, next
        // column 1 apart), reading temp and writing back into pixels, so the blurred result ends
        // in pixels.
        boxBlur(pixels, temp, width, height, 1, width);
        boxBlur(temp, pixels, height, width, width, 1);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Replaces each pixel of every line by the mean of the pixels within radius along the line
     * (edge pixels repeat), keeping a running sum per channel.
     */
    private void boxBlur(int[] in, int[] out, int length, int lines, int step, int lineStep) {
        // The number of pixels averaged; radius 2 gives 5, and radius 0 gives 1, which copies the
        // line unchanged.
        int window = 2 * radius + 1;
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            int a = 0, r = 0, g = 0, b = 0;
            // Primes the sums for a window centred on pixel 0, with indices below 0 clamped to the
            // edge. With radius 2 that adds pixel 0 three times, plus pixels 1 and 2.
            for (int i = -radius; i <= radius; i++) {
                int p = in[base + clamp(i, length) * step];
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                // The mean is written before the window slides, and integer division truncates
                // each channel.
                out[base + i * step] = (a / window) << 24 | (r / window) << 16 | (g / window) << 8 | b / window;
                // Slides the window one step: the pixel at i+radius+1 enters and the one at
                // i-radius leaves, both clamped, so the sums then cover the window around i+1.
                // Alpha uses an unsigned shift so the top byte stays positive.
                int add = in[base + clamp(i + radius + 1, length) * step];
                int sub = in[base + clamp(i - radius, length) * step];
                a += (add >>> 24) - (sub >>> 24);
                r += ((add >> 16) & 0xff) - ((sub >> 16) & 0xff);
                g += ((add >> 8) & 0xff) - ((sub >> 8) & 0xff);
                b += (add & 0xff) - (sub & 0xff);
            }
        }
    }

    /**
     * Clamping repeats the first or last pixel of the line for indices outside 0..length-1.
     */
    private static int clamp(int i, int length) {
        return i < 0 ? 0 : i >= length ? length - 1 : i;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // The key text joins the class id, radius and sampling, so cached files differ when the
        // settings differ.
        messageDigest.update((ID + radius + sampling).getBytes(Charset.forName("UTF-8")));
    }

    @Override
    public boolean equals(Object o) {
        // Equality compares only radius and sampling, matching the values the cache key uses.
        return o instanceof BlurTransformation && ((BlurTransformation) o).radius == radius
                && ((BlurTransformation) o).sampling == sampling;
    }

    @Override
    public int hashCode() {
        return ID.hashCode() + radius * 1000 + sampling * 10;
    }
}

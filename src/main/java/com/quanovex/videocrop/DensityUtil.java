/*
 * Converts dp to pixels, and scales bitmaps to a target height or width while keeping their aspect
 * ratio.
 */
package com.quanovex.videocrop;

import android.content.Context;
import android.graphics.Bitmap;

public class DensityUtil {

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before the cast rounds to nearest: 10 dp at density 2.625 is 26.25, and 26.75
        // truncates to 26.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 按高度等比缩放。bitmap 为 null 或目标高度不大于 0（如 View 尚未布局）时返回 null。
     */
    public static Bitmap setBitmapHeightSize(Bitmap bitmap, int height) {
        if (bitmap == null || height <= 0 || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            return null;
        }
        // Width follows the ratio, at least 1 px: a 1920x1080 bitmap scaled to height 90 gets
        // width 160.
        int width = Math.max(1, Math.round((float) bitmap.getWidth() * height / bitmap.getHeight()));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * 按宽度等比缩放。bitmap 为 null 或目标宽度不大于 0 时返回 null。
     */
    public static Bitmap setBitmapWidthSize(Bitmap bitmap, int width) {
        if (bitmap == null || width <= 0 || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            return null;
        }
        // A 1000x1 bitmap scaled to width 10 rounds to height 0, which is raised to 1.
        int height = Math.max(1, Math.round((float) bitmap.getHeight() * width / bitmap.getWidth()));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}

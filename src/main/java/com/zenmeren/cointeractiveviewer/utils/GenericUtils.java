/*
 * Recolours a drawable resource into a new bitmap of the same size.
 */
package com.zenmeren.cointeractiveviewer.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

public class GenericUtils {

    /**
     * The drawable's bitmap painted in the given colour, keeping its alpha.
     */
    public static Bitmap changeResourceColor(Context context, int drawableResId, int color) {
        Bitmap source = BitmapFactory.decodeResource(context.getResources(), drawableResId);
        // A new ARGB_8888 bitmap starts fully transparent, so only pixels that the source covers
        // get colour.
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        // With the filter colour as source, SRC_IN gives each pixel that colour scaled by the
        // drawable pixel's alpha, so an icon becomes a solid tinted shape with the same edges.
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        new Canvas(result).drawBitmap(source, 0, 0, paint);
        return result;
    }
}

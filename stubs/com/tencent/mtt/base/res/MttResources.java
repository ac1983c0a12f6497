// Stand-in for the host's resource helper (MttResources flavour); shares ResourceUtils' lookups.
package com.tencent.mtt.base.res;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.tencent.mtt.ContextHolder;

public class MttResources extends ResourceUtils {
    public static String getFormatString(int id, Object... args) {
        return getFormattedString(id, args);
    }

    /** The drawable as a bitmap (decoded, or drawn when it is not a bitmap file). */
    public static Bitmap getBitmap(int id) {
        Bitmap bmp = BitmapFactory.decodeResource(res(), id);
        if (bmp != null) return bmp;
        Drawable d = ContextHolder.getAppContext().getDrawable(id);
        if (d == null) return null;
        int w = Math.max(1, d.getIntrinsicWidth()), h = Math.max(1, d.getIntrinsicHeight());
        bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, w, h);
        d.draw(new Canvas(bmp));
        return bmp;
    }
}

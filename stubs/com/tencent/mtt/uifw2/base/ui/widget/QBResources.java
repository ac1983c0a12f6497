// Stand-in for the host UI framework's resource access: the widgets' resource ids are resolved here through the
// context's Resources (id 0 means none).
package com.tencent.mtt.uifw2.base.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

public class QBResources {
    public static final int DEFAULT_ID = 0;

    public static Drawable getDrawable(Context context, int id) {
        return id == 0 ? null : context.getResources().getDrawable(id, context.getTheme());
    }

    public static int getColor(Context context, int id) {
        return id == 0 ? Color.TRANSPARENT : context.getResources().getColor(id, context.getTheme());
    }

    /** A drawable when given, else the colour, else null. */
    static Drawable background(Context context, int drawableId, int colorId) {
        if (drawableId != 0) {
            return getDrawable(context, drawableId);
        }
        return colorId != 0 ? new ColorDrawable(getColor(context, colorId)) : null;
    }

    /** Pressed and disabled fall back to the normal colour; alpha (0-255) applies to the disabled one. */
    static ColorStateList textColors(Context context, int normalId, int pressedId, int disabledId, int alpha) {
        int normal = getColor(context, normalId);
        int pressed = pressedId != 0 ? getColor(context, pressedId) : normal;
        int disabled = disabledId != 0 ? getColor(context, disabledId) : normal;
        if (alpha >= 0 && alpha < 255) {
            disabled = (disabled & 0x00FFFFFF) | (Color.alpha(disabled) * alpha / 255 << 24);
        }
        return new ColorStateList(new int[][] {
                {android.R.attr.state_pressed}, {-android.R.attr.state_enabled}, {}},
                new int[] {pressed, disabled, normal});
    }

    /** Normal and pressed states of a background or image. */
    static Drawable states(Context context, Drawable normal, int pressedId) {
        if (pressedId == 0 || normal == null) {
            return normal;
        }
        StateListDrawable d = new StateListDrawable();
        d.addState(new int[] {android.R.attr.state_pressed}, getDrawable(context, pressedId));
        d.addState(new int[0], normal);
        return d;
    }

    /** The red dot some widgets show at their top right corner. */
    public static void drawTopRightDot(Canvas canvas, View view, int size, int offsetRight) {
        if (size <= 0) {
            size = (int) (8 * view.getResources().getDisplayMetrics().density);
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.RED);
        float r = size / 2f;
        canvas.drawCircle(view.getWidth() - offsetRight - r, r + view.getPaddingTop(), r, paint);
    }
}

// Stand-in for the host UI framework's image view: an ImageView whose set...Ids setters take resource ids and
// that can show a red dot at its top right.
package com.tencent.mtt.uifw2.base.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.ImageView;

public class QBImageView extends ImageView {
    int disabledAlpha = 255;
    boolean topRightIcon;
    int topRightIconSize;
    int topRightIconOffset;

    public QBImageView(Context context) {
        super(context);
    }

    public void setImageNormalIntIds(int drawableId) {
        setImageDrawable(QBResources.getDrawable(getContext(), drawableId));
    }

    /** Normal, pressed and disabled images, the night mask colour, the pressed mask colour and the alpha (0-255)
     * of the disabled look (without a disabled image). */
    public void setImageNormalPressDisableIntIds(int normalId, int pressedId, int disabledId, int maskColorId,
            int pressedMaskColorId, int alpha) {
        setImageDrawable(QBResources.states(getContext(), QBResources.getDrawable(getContext(), normalId), pressedId));
        disabledAlpha = alpha;
        setImageAlpha(isEnabled() ? 255 : disabledAlpha);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setImageAlpha(enabled ? 255 : disabledAlpha);
    }

    /** Night-mode masking: the stand-in has one skin, so images are drawn as they are. */
    public void setUseMaskForNightMode(boolean use) {
    }

    public void setNeedTopRightIcon(boolean need) {
        setNeedtopRightIcon(need, null, 0, 0, 0);
    }

    /** iconType names the kind of mark (e.g. "new"); the stand-in draws every kind as a red dot. */
    public void setNeedTopRightIcon(boolean need, String iconType) {
        setNeedtopRightIcon(need, iconType, 0, 0, 0);
    }

    public void setNeedtopRightIcon(boolean need, String text, int size, int offsetRight, int style) {
        topRightIcon = need;
        topRightIconSize = size;
        topRightIconOffset = offsetRight;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (topRightIcon) {
            QBResources.drawTopRightDot(canvas, this, topRightIconSize, topRightIconOffset);
        }
    }

    /** Resources are the same in every skin here, so a redraw is all a skin switch needs. */
    public void switchSkin() {
        invalidate();
    }
}

// Stand-in for the host UI framework's relative layout: the Android view it names, with resource-id background setters.
package com.tencent.mtt.uifw2.base.ui.widget;

import android.content.Context;

public class QBRelativeLayout extends android.widget.RelativeLayout {
    public QBRelativeLayout(Context context) {
        super(context);
    }

    /** A drawable when drawableId is set, else the colour colorId (0 means none). */
    public void setBackgroundIds(int drawableId, int colorId) {
        setBackground(QBResources.background(getContext(), drawableId, colorId));
    }
}

// Stand-in for the host UI framework's divider line: the Android view it names, with resource-id background setters.
package com.tencent.mtt.uifw2.base.ui.widget;

import android.content.Context;

public class QBLineView extends android.view.View {
    public QBLineView(Context context) {
        super(context);
    }

    /** A drawable when drawableId is set, else the colour colorId (0 means none). */
    public void setBackgroundIds(int drawableId, int colorId) {
        setBackground(QBResources.background(getContext(), drawableId, colorId));
    }

    public void setBackgroundNormalIds(int drawableId, int colorId) {
        setBackgroundIds(drawableId, colorId);
    }
}

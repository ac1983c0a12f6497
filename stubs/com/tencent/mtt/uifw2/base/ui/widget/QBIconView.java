// Stand-in for the host UI framework's icon view: a QBImageView.
package com.tencent.mtt.uifw2.base.ui.widget;

import android.content.Context;

public class QBIconView extends QBImageView {
    public QBIconView(Context context) {
        super(context);
    }
}

// Stand-in for the host UI framework's image-and-text view: an icon-and-text view.
package com.tencent.mtt.uifw2.base.ui.widget;

import android.content.Context;

public class QBImageTextView extends QBIconTextView {
    public QBImageTextView(Context context) {
        super(context);
    }
}

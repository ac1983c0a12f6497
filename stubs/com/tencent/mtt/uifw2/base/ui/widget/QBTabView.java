// Stand-in for the host UI framework's tab view: an icon-and-text view.
package com.tencent.mtt.uifw2.base.ui.widget;

import android.content.Context;

public class QBTabView extends QBIconTextView {
    public QBTabView(Context context) {
        super(context);
    }
}

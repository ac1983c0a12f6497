// Stand-in for the host UI framework's badge view: a small text mark.
package com.tencent.mtt.uifw2.base.ui.widget;

import android.content.Context;
import android.view.View;

public class QBBadgeView extends QBTextView {
    public QBBadgeView(Context context) {
        super(context);
    }

    /** The width the badge takes for its current text. */
    public int getBadgeWidth() {
        if (getWidth() > 0) {
            return getWidth();
        }
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        measure(spec, spec);
        return getMeasuredWidth();
    }
}

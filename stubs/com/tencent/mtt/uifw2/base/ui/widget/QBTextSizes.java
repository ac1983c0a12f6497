// Stand-in for the host UI framework's text sizes.
package com.tencent.mtt.uifw2.base.ui.widget;

public class QBTextSizes {
    /** The default size: the view keeps its own text size. */
    public static final int DEFAULT = 0;
}

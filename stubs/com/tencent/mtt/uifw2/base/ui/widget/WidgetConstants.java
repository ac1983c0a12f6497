// Stand-in for the host UI framework's widget constants.
package com.tencent.mtt.uifw2.base.ui.widget;

public class WidgetConstants {
    /** No resource. */
    public static final int NONE = 0;
}

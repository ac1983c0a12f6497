// Stand-in for the host UI framework's resource-id constants.
package com.tencent.mtt.uifw2.base.ui.widget;

public class QBResourceIds {
    /** No resource. */
    public static final int NONE = 0;
}

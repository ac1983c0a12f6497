// Stand-in for the host UI framework's resource constants.
package com.tencent.mtt.uifw2.base.ui.widget;

public class UIResources {
    /** No resource. */
    public static final int NO_ID = 0;
}

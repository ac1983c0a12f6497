// Stand-in for the host browser's title-bar parameters.
package com.tencent.mtt.base.page.title;

public class TitleBarParams {
    public int leftButtonType;
    public int rightButtonType;
    public int leftButtonId;
    public int rightButtonId;
    public int iconResId;
    public String title;
    public String leftText;
    public String rightText;
}

// Stand-in for the host browser's toast helper; shows a Toast through Toaster.
package com.tencent.mtt.base.ui;

public class ToastHelper {
    public static void show(int resId, int duration) {
        Toaster.showRes(resId, duration);
    }

    public static void show(String text, int duration) {
        Toaster.showText(text, duration);
    }
}

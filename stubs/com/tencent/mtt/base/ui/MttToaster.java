// Stand-in for the host browser's toaster (MTT names); shows a Toast through Toaster.
package com.tencent.mtt.base.ui;

public class MttToaster {
    public static void show(int resId, int duration) {
        Toaster.showRes(resId, duration);
    }

    public static void show(String text, int duration) {
        Toaster.showText(text, duration);
    }

    public static void showRes(int resId, int duration) {
        Toaster.showRes(resId, duration);
    }

    public static void showText(String text, int duration) {
        Toaster.showText(text, duration);
    }

    public static void showToast(int resId, int duration) {
        Toaster.showRes(resId, duration);
    }

    public static void showToastText(String text, int duration) {
        Toaster.showText(text, duration);
    }
}

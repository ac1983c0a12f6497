// Stand-in for the host browser's QB toast; shows a Toast through Toaster.
package com.tencent.mtt.base.ui;

public class QbToast {
    public static void show(String text, int duration) {
        Toaster.showText(text, duration);
    }
}

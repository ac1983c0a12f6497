// Stand-in for the host UI framework's switch button: an Android Switch.
package com.tencent.mtt.uifw2.base.ui.widget;

import android.content.Context;
import android.view.View;
import android.widget.Switch;

public class QBSwitchButton extends Switch {
    public interface OnSwitchListener {
        void onSwitchChanged(View view, boolean isOn);
    }

    public QBSwitchButton(Context context) {
        super(context);
    }
}

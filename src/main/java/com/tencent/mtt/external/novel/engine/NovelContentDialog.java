/*
 * Shows a given view in a full-screen dialog with no title over the current activity, and passes a
 * cancel on to that view's own cancel listener when the view is a NovelWaitingView. The
 * constructor sets up cancelling before it sets the content. Both the content view and the window
 * are sized to match their parent.
 */
package com.tencent.mtt.external.novel.engine;

import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import com.tencent.mtt.base.functionwindow.FunctionWindowManager;
import com.tencent.mtt.base.ui.dialog.base.BaseDialog;
import com.tencent.mtt.external.R;
import com.tencent.mtt.external.novel.base.ui.NovelWaitingView;

class NovelContentDialog extends BaseDialog {
    public NovelContentDialog(View view, boolean cancelable)
    {
        super(FunctionWindowManager.getInstance().getCurrentActivity(), R.style.novel_dialog_theme);
        // Android only accepts window feature requests before content is added, so this has to
        // come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // cancelable controls both back-key and outside-touch cancelling. When false, only
        // an explicit dismiss closes the dialog.
        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelable);
        setOnCancelListener(new DialogCancelListener(view));
        contentView = view;
        setContentView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        getWindow().setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    }

    View contentView = null;

    static class DialogCancelListener implements DialogInterface.OnCancelListener {
        public DialogCancelListener(View view) {
            this.view = view;
        }

        View view = null;
        @Override
        public void onCancel(DialogInterface dialog) {
            // The instanceof test is false for a null view and for any other view type, so
            // cancelling such a dialog notifies nobody.
            if (view instanceof NovelWaitingView) {
                NovelWaitingView waitingView = (NovelWaitingView)view;
                if (waitingView.onCancelListener != null)
                    waitingView.onCancelListener.onCancel(waitingView);
            }
        }
    }
}

/*
 * Builds a full-width bar dialog anchored to the bottom-left of the screen, with a share button on
 * the left and a confirm button on the right labelled with the shelf-delete string. Both buttons
 * report to the caller's itemListener, and they carry the ids 102 and 103. The window height
 * depends on orientation and is applied when the dialog starts and again on every configuration
 * change. setButtonsEnabled switches the confirm button and, the first time buttons are enabled,
 * plays a short wiggle on the share button; a persisted setting records that the wiggle has run.
 */
package com.tencent.mtt.external.novel.shelf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;

import com.tencent.mtt.base.res.ResourceUtils;
import com.tencent.mtt.base.ui.dialog.base.BaseDialog;
import com.tencent.mtt.base.utils.DeviceUtils;
import com.tencent.mtt.external.R;
import com.tencent.mtt.external.novel.base.ui.listener.ThrottledClickListener;
import com.tencent.mtt.external.novel.outhost.NovelInterfaceImpl;
import com.tencent.mtt.uifw2.base.ui.widget.QBFrameLayout;
import com.tencent.mtt.uifw2.base.ui.widget.QBTextView;
import com.tencent.mtt.uifw2.base.ui.widget.QBView;

public class NovelShareDialog extends BaseDialog
{

    private QBFrameLayout contentLayout;

    private QBTextView confirmButton;
    private QBTextView shareButton;

    public NovelShareDialog(final Context ctx, final View.OnClickListener itemListener,
            final DialogInterface.OnDismissListener dismissListener)
    {
        super(ctx, R.style.novel_share_dialog_theme);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        enableShowingFilter(true);
        // Must run before the listeners below are attached, because the two buttons only exist
        // after initViews creates them.
        initViews();
        this.setOnDismissListener(dismissListener);
        confirmButton.setOnClickListener(itemListener);
        // Only the share button goes through ThrottledClickListener, with a 2500 ms interval; the
        // confirm button gets itemListener directly.
        shareButton.setOnClickListener(new ThrottledClickListener(itemListener, 2500L));
    }

    private boolean isLandscape()
    {
        // A square screen counts as portrait, because the comparison is strict.
        return DeviceUtils.getScreenWidth() > DeviceUtils.getScreenHeight();
    }

    private void initViews()
    {
        contentLayout = new QBFrameLayout(getContext());
        // The layout is given its orientation-based height here; onStart and onConfigChange also
        // size the window itself to the same value.
        contentLayout
                .setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, getDialogHeight(),
                        Gravity.CENTER));
        contentLayout.setBackgroundNormalIds(0, R.color.novel_share_dialog_bg);
        setContentView(contentLayout);

        QBView splitLine = new QBView(getContext());
        splitLine.setBackgroundIds(0, R.color.novel_share_dialog_line);
        // A 1-pixel-high strip across the top edge of the bar.
        android.widget.FrameLayout.LayoutParams splitLineParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, 1, Gravity.TOP);
        contentLayout.addView(splitLine, splitLineParams);

        shareButton = new QBTextView(getContext());
        shareButton.setText(ResourceUtils.getString(R.string.novel_share));
        shareButton.setTextSize(ResourceUtils.getDimensionPixelSize(R.dimen.novel_share_dialog_text_size));
        shareButton.setTextColorIds(R.color.novel_text_normal, R.color.novel_text_pressed, R.color.novel_text_disabled, 255);
        shareButton.setId(102);
        shareButton.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams shareParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        shareParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        shareParams.leftMargin = ResourceUtils.getDimensionPixelSize(R.dimen.novel_share_dialog_margin);
        contentLayout.addView(shareButton, shareParams);

        confirmButton = new QBTextView(getContext());
        confirmButton.setText(ResourceUtils.getString(R.string.novel_shelf_delete));
        confirmButton.setTextColorIds(R.color.novel_button_text_normal, R.color.novel_button_text_pressed,
                R.color.novel_button_text_pressed, 255);
        confirmButton.setTextSize(ResourceUtils.getDimensionPixelSize(R.dimen.novel_share_dialog_text_size));
        confirmButton.setId(103);
        confirmButton.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams confirmParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        confirmParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        confirmParams.rightMargin = ResourceUtils.getDimensionPixelSize(R.dimen.novel_share_dialog_margin);
        // The params are attached to the view first, so the one-argument addView below keeps them.
        confirmButton.setLayoutParams(confirmParams);
        contentLayout.addView(confirmButton);
    }

    private int getDialogHeight()
    {
        return isLandscape() 
                ? ResourceUtils.getDimensionPixelSize(R.dimen.novel_share_dialog_height_landscape) 
                : ResourceUtils.getDimensionPixelSize(R.dimen.novel_share_dialog_height_portrait);
    }

    /**
     * The confirm button follows the flag, but the share button is forced enabled and clickable in
     * every case.
     */
    public void setButtonsEnabled(final boolean buttonEnabled)
    {
        if (confirmButton!=null) {
            confirmButton.setClickable(buttonEnabled);
            confirmButton.setEnabled(buttonEnabled);
        }
        if (shareButton!=null) {
            shareButton.setClickable(true);
            shareButton.setEnabled(true);
            // The wiggle needs both a true flag and the setting, which defaults to true; the
            // setting is cleared before the animation starts, so it plays at most once while the
            // stored value stays false.
            if (buttonEnabled && 
                    NovelInterfaceImpl.getInstance().sContext.settings.getBoolean("key_novel_list_share_btn_anim", true)) {
                NovelInterfaceImpl.getInstance().sContext.settings.setBoolean("key_novel_list_share_btn_anim", false);
                // Rotates between -15 and 15 degrees about the view's centre; 100 ms per pass with
                // 8 repeats in REVERSE mode gives 9 swings, about 900 ms.
                RotateAnimation animation = new RotateAnimation(-15, 15, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                animation.setDuration(100);
                animation.setRepeatCount(8);
                animation.setRepeatMode(Animation.REVERSE);
                shareButton.startAnimation(animation);
            }
        }
    }

    @Override
    public void onConfigChange()
    {
        super.onConfigChange();
        Window window = this.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Recomputes the height because rotating the device can swap which dimension is larger.
        params.height = getDialogHeight();
        window.setAttributes(params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // FLAG_NOT_TOUCH_MODAL sends touches outside the dialog window to the windows behind it.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

        WindowManager.LayoutParams params = window.getAttributes();
        // With y at 0 and bottom gravity, the bar sits flush against the bottom of the screen.
        params.gravity = Gravity.LEFT | Gravity.BOTTOM;
        params.y = 0;
        window.setAttributes(params);

        window.setWindowAnimations(R.style.novel_share_dialog_anim);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean ret = true;

        // 监听menu按键
        if (KeyEvent.KEYCODE_MENU == keyCode) {
            this.dismiss();
        } else {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

    @SuppressLint("InlinedApi")
    @Override
    protected void onStart()
    {
        super.onStart();
        // Width fills the screen; the height follows orientation at the moment the dialog starts.
        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, getDialogHeight());
    }

    @Override
    public void onSwitchSkin()
    {
        super.onSwitchSkin();
        // Re-applies the colour resource ids on the layout so it picks up the new skin.
        contentLayout.switchSkin();
    }
}

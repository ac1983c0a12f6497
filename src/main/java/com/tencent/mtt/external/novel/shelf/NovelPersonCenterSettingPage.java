/*
 * Renders a settings page with one switch for novel sync and keeps that switch in step with the
 * signed-in account. initView builds the title bar and a sync section and seeds the switch from
 * UserSettingManager. It then lets updateSyncSwitch override the switch's checked and enabled
 * state according to the account. The page registers as a login listener in the constructor and
 * unregisters in destroy, and onLoginSuccess runs updateSyncSwitch again. Flipping the switch
 * reaches onSwitchChanged, which writes the new value to UserSettingManager; other clicks are
 * dispatched by view id in onClick.
 */
package com.tencent.mtt.external.novel.shelf;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.tencent.mtt.base.account.AccountInfo;
import com.tencent.mtt.base.account.AccountManager;
import com.tencent.mtt.base.nativepage.PageDimens;
import com.tencent.mtt.base.nativepage.PageWindow;
import com.tencent.mtt.base.nativepage.TitleBar;
import com.tencent.mtt.base.res.ResourceUtils;
import com.tencent.mtt.base.stat.StatManager;
import com.tencent.mtt.browser.engine.BrowserEngine;
import com.tencent.mtt.browser.setting.manager.UserSettingManager;
import com.tencent.mtt.browser.share.ShareBundle;
import com.tencent.mtt.external.R;
import com.tencent.mtt.external.novel.base.data.NovelMessage;
import com.tencent.mtt.external.novel.base.data.NovelPayListener;
import com.tencent.mtt.external.novel.base.tools.NovelActionDispatcher;
import com.tencent.mtt.external.novel.base.ui.NovelBasePage;
import com.tencent.mtt.external.novel.base.ui.NovelPageGroup;
import com.tencent.mtt.external.novel.base.ui.NovelSwitchItem;
import com.tencent.mtt.external.novel.base.ui.NovelTitleBar;
import com.tencent.mtt.uifw2.base.ui.widget.QBLinearLayout;
import com.tencent.mtt.uifw2.base.ui.widget.QBSwitchButton;

public class NovelPersonCenterSettingPage extends NovelBasePage implements AccountManager.LoginListener, NovelPayListener,
        NovelActionDispatcher.ActionHandler, QBSwitchButton.OnSwitchListener {
    protected TitleBar titleBar;
    protected QBLinearLayout contentLayout;

    NovelSwitchItem syncSwitch;
    QBLinearLayout syncContainer;

    /**
     * Value read from UserSettingManager when the switch is created; updateSyncSwitch may override
     * the checked state straight afterwards.
     */
    boolean syncChecked = false;


    public NovelPersonCenterSettingPage(Context context, FrameLayout.LayoutParams layoutParams, PageWindow windowCallback) {
        super(context, layoutParams, windowCallback);

        // Views are built before the login listener is added, so onLoginSuccess always finds
        // syncSwitch already created.
        initView();
        AccountManager.getInstance().addLoginListener(this);
    }

    @Override
    public String getTitle() {
        return ResourceUtils.getString(R.string.novel_person_center_setting_title);
    }

    @Override
    public int getBackgroundColor() {
        return ResourceUtils.getColor(R.color.novel_page_bg);
    }

    @Override
    public Drawable getBackgroundDrawable() {
        return null;
    }

    @Override
    public String getPageName() {
        return "NovelPersonCenterSettingPage";
    }


    /**
     * True only when the parent group is a NovelShelfPageGroup that reports ready; any other
     * parent gives false.
     */
    protected boolean isSyncChecked() {
        if (parentGroup instanceof NovelShelfPageGroup) {
            return (((NovelPageGroup) parentGroup).isReady());
        } else
            return false;
    }

    public void initView() {
        contentLayout = new QBLinearLayout(getContext());
        contentLayout.setBackgroundNormalIds(0, R.color.novel_setting_bg);
        contentLayout.setOrientation(QBLinearLayout.VERTICAL);

        TitleBar.Config titleCfg = new TitleBar.Config();
        titleCfg.leftButtonType = 1;
        titleCfg.backgroundRes = R.drawable.novel_title_bar_bg;
        titleCfg.title = ResourceUtils.getString(R.string.novel_person_center_setting_title);
        titleCfg.backText = ResourceUtils.getString(R.string.novel_title_back);

        titleBar = new NovelTitleBar(this, titleCfg, 1, getNovelContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, PageDimens.titleBarHeight);
        contentLayout.addView(titleBar, lp);

        // The section and the switch are created only if missing, so a second call to initView
        // does not build them again.
        if (syncContainer == null)
            syncContainer = createSectionLayout(2);


        if (syncSwitch == null) {
            syncSwitch = new NovelSwitchItem(getContext(), 103);
            // onSwitchChanged recognises this switch by id 107.
            syncSwitch.setId(107);
            syncChecked = UserSettingManager.getInstance().isNovelSyncEnabled();
            // Registers this page as the switch listener, so changes arrive in onSwitchChanged.
            syncSwitch.setSwitch(true, this);
            syncSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click anywhere on the item toggles the switch.
                    syncSwitch.toggle();
                }

            });
            syncSwitch.setChecked(syncChecked);

            syncSwitch.setTitle(ResourceUtils.getString(R.string.novel_sync_switch_text));
            // Runs after setChecked, so the account check decides the initial state.
            updateSyncSwitch();
            syncContainer.addView(syncSwitch);
        }

        // The section is added only when it has no parent, which avoids adding the same view
        // twice.
        if ((syncContainer != null) && (syncContainer.getParent() == null))
            contentLayout.addView(syncContainer);

        addView(contentLayout);
    }

    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        switch (v.getId()) {
            case 1:
                // 回退
                getPageGroup().back(false);
                break;
            case 110:
                StatManager.getInstance().reportAction("AKNG4");
                getNovelContext().getPageController().open(this);
                break;
            case 111:
                // 分享
                StatManager.getInstance().reportAction("AKHG1");
                ShareBundle userdata = new ShareBundle(5);
                userdata.setFromWhere(0);
                BrowserEngine.getInstance().share(userdata);
                break;
            default:
                break;
        }
    }

    @Override
    public void onChapterUiEvent(NovelMessage message) {

    }

    @Override
    public void onSwitchChanged(View switchView, boolean isOn) {
        // Only id 107 is handled, and its new state is written straight to the user setting under
        // its key.
        if (switchView != null) {
            switch (switchView.getId()) {
                case 107:
                    UserSettingManager.getInstance().setBoolean("key_novel_is_syn_tencent_wenxue", isOn);
                    break;
            }
        }
    }


    void updateSyncSwitch() {
        AccountInfo accountInfo = AccountManager.getInstance().getCurrentUserInfo();
        // True only when a user is signed in with a QQ account; a null account info counts as
        // signed out.
        boolean isQBAcct = !(accountInfo == null || !accountInfo.isLogined() || !accountInfo.isQQAccount());

        // Checked only if that holds and sync is enabled in settings, so a signed-out user always
        // sees the switch unchecked.
        boolean originState = !(!isQBAcct || !(UserSettingManager.getInstance().isNovelSyncEnabled()));
        syncSwitch.setChecked(originState);

        // Enabled, clickable and focusable all follow the same account check, which locks the
        // switch for anyone without a signed-in QQ account.
        syncSwitch.setEnabled(isQBAcct);
        syncSwitch.setClickable(isQBAcct);
        syncSwitch.setFocusable(isQBAcct);
    }

    @Override
    public boolean handleAction(int action, String url, String title,
                                boolean isReceivedWebLogo) {
        return false;
    }

    @Override
    public void onLoginSuccess() {
        // Only a successful login refreshes the switch; login failures and state changes leave it
        // untouched.
        updateSyncSwitch();
    }

    @Override
    public void onLoginFailed(int resultCode, String strResult) {
    }

    @Override
    public void onStateChanged(int previousState) {
    }


    @Override
    public boolean isSwipeEnabled() {
        return true;
    }

    @Override
    public boolean pageUp(boolean isAnimation) {
        return false;
    }

    @Override
    public boolean pageDown(boolean isAnimation) {
        return false;
    }

    @Override
    public void switchSkin() {
        super.switchSkin();
    }

    @Override
    public void destroy() {
        // Removes the login listener that the constructor added.
        AccountManager.getInstance().removeLoginListener(this);
    }
}

/*
 * Runs a share in two steps: it first asks NovelDataManager for Midas pay info, then gives that
 * info, with a share icon, to the browser ShareHelper. The share outcome is mapped onto a
 * ShareCallback, and a statistics step is recorded at each stage. On fallback a function window is
 * opened and the caller's callback is parked in callbacks. The next success or failure of any
 * later share then reaches that share's own callback plus every parked one, and the list is
 * cleared.
 */
package com.tencent.mtt.external.novel.engine;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mtt.base.functionwindow.FunctionWindowManager;
import com.tencent.mtt.browser.pay.MidasPayInfo;
import com.tencent.mtt.external.R;
import com.tencent.mtt.external.novel.base.stat.NovelStatistics;

import java.util.ArrayList;

public class NovelShareHelper {
    static NovelShareHelper sInstance = null;

    public static NovelShareHelper getInstance() {
        if (sInstance == null) {
            sInstance = new NovelShareHelper();
        }
        return sInstance;
    }

    static String sShareSource = "YOUR_PF";
    static String sPfKey = "pfkey";
    static String sQqAppId = "YOUR_APP_ID";

    /**
     * Holds callbacks whose share fell back and which still wait for the outcome of a later share;
     * only success or failure empties it, fallback never does.
     */
    ArrayList<ShareCallback> callbacks = new ArrayList<ShareCallback>();
    NovelShareHelper() {
    }

    public void share(final Activity activity, final ShareCallback callback, final int from) {
        NovelDataManager.getInstance().requestMidasPayInfo(new NovelDataManager.PayInfoCallback() {
            @Override
            public void onPayInfo(MidasPayInfo authInfo) {
                // Everything below runs only once the pay info has arrived, so the share dialog
                // opens asynchronously after share() returns.
                NovelStatistics.getInstance().recordStep(57);
                authInfo.iconResId = R.drawable.novel_share_icon;
                com.tencent.mtt.browser.share.ShareListener dialogListener = new com.tencent.mtt.browser.share.ShareListener() {
                    @Override
                    public void onShareSuccess() {
                        NovelStatistics.getInstance().recordStep(59);
                        if (callback != null) {
                            callback.onSuccess();
                        }
                        if (null != callbacks && callbacks.size() > 0) {
                            for (ShareCallback cb : callbacks) {
                                // The current callback is skipped because it was notified just
                                // above. A callback parked by an earlier fallback and reused for
                                // this share is therefore called once, not twice.
                                if (null != cb && cb != callback) {
                                    cb.onSuccess();
                                }
                            }
                            // Clearing after delivery means a parked callback receives at most one
                            // outcome.
                            callbacks.clear();
                        }
                    }

                    @Override
                    public void onShareFailed(int errCode) {
                        NovelStatistics.getInstance().recordStep(60);
                        if (callback != null) {
                            callback.onFailure(errCode);
                        }
                        if (null != callbacks && callbacks.size() > 0) {
                            for (ShareCallback cb : callbacks) {
                                if (null != cb && cb != callback) {
                                    cb.onFailure(errCode);
                                }
                            }
                            callbacks.clear();
                        }
                    }

                    @Override
                    public void onShareFallback() {
                        NovelStatistics.getInstance().recordStep(61);
                        if (callback != null) {
                            callback.onFallback();
                        }
                        Bundle bundle = new Bundle();
                        bundle.putInt(com.tencent.mtt.base.res.ResourceUtils.getString(R.string.novel_share_bundle_key),
                                com.tencent.mtt.base.res.ResourceUtils.getInteger(R.integer.novel_share_bundle_value));
                        FunctionWindowManager.getInstance().startFunctionWindow(106, bundle);

                        // The callback gets onFallback now and is parked, so it also hears the
                        // result of whichever share finishes next.
                        if (null != callback) {
                            addCallback(callback);
                        }
                    }
                };
                com.tencent.mtt.browser.share.ShareHelper qqShare = new com.tencent.mtt.browser.share.ShareHelper();
                qqShare.share(activity, null, authInfo, dialogListener);
            }
        }, from);

    }

    void addCallback(ShareCallback callback) {
        // Null callbacks are ignored, and the contains check keeps any one callback from being
        // parked twice.
        if (null != callbacks && null != callback
                && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public static interface ShareCallback {
        public void onSuccess();

        public void onFailure(int errCode);

        public void onFallback();
    }
}

package com.tencent.mtt.external.novel.base.manager;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.tencent.mtt.base.ui.notification.NotificationBar;
import com.tencent.mtt.browser.window.BrowserWindow;
import com.tencent.mtt.browser.window.BrowserWindowManager;
import com.tencent.mtt.external.novel.base.core.NovelContextBase;
import com.tencent.mtt.external.novel.base.model.SnapshotHost;
import com.tencent.mtt.external.novel.inhost.NovelActivityInterface;
import com.tencent.mtt.external.novel.outhost.NovelInterfaceImpl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Window bookkeeping behind NovelSnapshotManager: which browser window shows which novel (its
 * reader bundle, book id and title), the rendered snapshots, and the shelf alert.
 */
public abstract class NovelManagerBase implements SnapshotHost {
    static final int MAX_SNAPSHOTS = 6;

    public NovelContextBase host = null;
    /** Snapshots by "" + windowId + isNight + isLandscape, oldest first. */
    protected final Map<String, Bitmap> snapshotCache = new LinkedHashMap<String, Bitmap>();
    public final Map<Integer, Bundle> windowBundles = new HashMap<Integer, Bundle>();
    public final Map<Integer, String> windowToNovelId = new HashMap<Integer, String>();
    public final Map<Integer, String> windowToNovelTitle = new HashMap<Integer, String>();

    public abstract void navigateNovel(int msg, Bundle bundle, boolean showAnimation);

    public abstract void openNovelContentPage(Bundle bundle);

    public void onNovelEvent(String event) {
    }

    public boolean containsWindow(int windowId) {
        return windowBundles.containsKey(windowId);
    }

    @Override
    public void saveWindowBundle(Bundle bundle) {
        BrowserWindow window = BrowserWindowManager.getInstance().getCurrentWindow();
        if (window == null || bundle == null) {
            return;
        }
        int windowId = window.getWindowId();
        windowBundles.put(windowId, bundle);
        windowToNovelId.put(windowId, bundle.getString("book_id"));
        windowToNovelTitle.put(windowId, bundle.getString("book_title"));
        // the window shows new text: its old snapshots are stale
        dropSnapshots(windowId);
    }

    /** Opens the novel shown in that window again, with the bundle it was saved with. */
    public void startNovelContentActivity(int windowId) {
        Bundle bundle = windowBundles.get(windowId);
        if (bundle == null) {
            return;
        }
        bundle.putBoolean("book_content_from_multi", true);
        NovelActivityInterface activity = NovelInterfaceImpl.getInstance().getActivityInterface();
        if (activity != null) {
            activity.openContentPage(bundle);
        } else {
            openNovelContentPage(bundle);
        }
    }

    /** Shows title with an action that opens the shelf named by data's shelf_cp_id. */
    public void showAlert(String channel, String title, String action, final Bundle data) {
        final Bundle params = data == null ? new Bundle() : data;
        if (channel != null) {
            params.putString("book_url_channel", channel);
        }
        NotificationBar bar = new NotificationBar(title, action, 3000);
        bar.setOnActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateNovel(22, params, true);
            }
        });
        bar.show();
    }

    /**
     * A book was bought: windows showing it drop their snapshots and read the chapter again
     * instead of the saved (pay prompt) text.
     */
    public void sendPayEvent(String bookId, int payType) {
        for (Map.Entry<Integer, String> e : windowToNovelId.entrySet()) {
            if (bookId != null && bookId.equals(e.getValue())) {
                dropSnapshots(e.getKey());
                Bundle bundle = windowBundles.get(e.getKey());
                if (bundle != null) {
                    bundle.putBoolean("book_bundle_save", false);
                }
            }
        }
        onNovelEvent(host.eventKey + ":" + payType + ":" + bookId);
    }

    /** Keeps at most MAX_SNAPSHOTS snapshots, dropping the oldest other than the new one. */
    protected void onSnapshotCreated(String key, Bitmap snapshot) {
        Iterator<String> it = snapshotCache.keySet().iterator();
        while (snapshotCache.size() > MAX_SNAPSHOTS && it.hasNext()) {
            if (!it.next().equals(key)) {
                it.remove();
            }
        }
    }

    void dropSnapshots(int windowId) {
        Iterator<String> it = snapshotCache.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            if (key.startsWith(windowId + "true") || key.startsWith(windowId + "false")) {
                it.remove();
            }
        }
    }
}

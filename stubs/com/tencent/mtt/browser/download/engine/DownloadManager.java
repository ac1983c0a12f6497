// Stand-in for the host's download engine: nothing is fetched.
package com.tencent.mtt.browser.download.engine;

public class DownloadManager {
    private static DownloadManager sInstance;

    public static synchronized DownloadManager getInstance() {
        if (sInstance == null) sInstance = new DownloadManager();
        return sInstance;
    }

    public void startDownload(DownloadInfo info) {
    }
}

// Stand-in for the host's download engine: requests are recorded (nothing is fetched).
package com.tencent.mtt.browser.download.engine;

import java.util.ArrayList;
import java.util.List;

public class DownloadManager {
    private static DownloadManager sInstance;
    private final ArrayList<DownloadInfo> requests = new ArrayList<DownloadInfo>();

    public static synchronized DownloadManager getInstance() {
        if (sInstance == null) sInstance = new DownloadManager();
        return sInstance;
    }

    public synchronized void startDownload(DownloadInfo info) {
        if (info != null) requests.add(info);
    }

    public synchronized List<DownloadInfo> getRequests() {
        return new ArrayList<DownloadInfo>(requests);
    }
}

// Stand-in for the host's download request.
package com.tencent.mtt.browser.download.engine;

public class DownloadInfo {
    public String url;
}

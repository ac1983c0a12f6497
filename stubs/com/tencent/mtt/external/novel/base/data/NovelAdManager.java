// Stand-in for the ad service the reader asks (the plug-in's NovelAdManager): no ad for any chapter;
// with no ad shown there is no exposure to report.
package com.tencent.mtt.external.novel.base.data;

/** Ads in the reader: the ad service's answers. */
public class NovelAdManager {
    public interface AdPolicy {
        boolean hasAd(int serialId);

        Object[] getAdData(int serialId);
    }

    public static class AdInfo {
        public String name;
    }

    public AdPolicy getAdPolicy(int serialId, String bookId) {
        return null;
    }

    public AdInfo getAdInfo(String bookId, int serialId, String url) {
        return null;
    }

    public void reportExpose(String url) {
    }
}

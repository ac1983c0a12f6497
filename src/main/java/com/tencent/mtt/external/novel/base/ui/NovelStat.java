package com.tencent.mtt.external.novel.base.ui;

/** Statistics helpers of the novel views. */
public final class NovelStat {
    private NovelStat() {
    }

    /** The stat key a list reports its user actions under. */
    public static class NovelStatTag {
        public final String key;

        public NovelStatTag(String key) {
            this.key = key;
        }

        @Override
        public String toString() {
            return key;
        }
    }
}

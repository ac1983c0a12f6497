package com.tencent.mtt.external.novel.base.data;

/** Receives every NovelMessage the request layer dispatches (server replies and local events). */
public interface NovelPayListener {
    void onChapterUiEvent(NovelMessage msg);
}

package com.tencent.mtt.external.novel.base.data;

/** Gets a NovelContentInfo (or null) once a chapter's content is at hand. */
public interface ContentCallback {
    void onCallback(Object obj);
}

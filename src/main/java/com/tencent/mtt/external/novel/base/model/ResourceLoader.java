package com.tencent.mtt.external.novel.base.model;

/** The context makes it for its app type (NovelContextImpl); nothing calls a member of it. */
public class ResourceLoader {

    public ResourceLoader(int appType) {
    }
}

package com.tencent.mtt.external.novel.base.model;

/** The resource set of an app type (the plug-in has one: 0). */
public class ResourceLoader {

    public ResourceLoader(int appType) {
    }
}

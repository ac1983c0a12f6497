package com.tencent.mtt.external.novel.base.model;

/**
 * The JS bridge object the shared context hands out (NovelContextBase.getJsExtension()): web pages
 * call ReqBrowser, the owner calls destroy when the page goes away.
 */
public interface JsExtension {
    void ReqBrowser(String sCommand, String jsonString, String functionString);

    void destroy();
}

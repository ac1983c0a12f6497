package com.tencent.mtt.external.novel.base.MTT;

/** A book's community circle: id and page URL (quanUrl and sQuanUrl hold the same URL). */
public class QuanInfo {
    public String quanId = "";
    public String quanUrl = "";
    public String sQuanUrl = "";

    public QuanInfo(String id, String url) {
        quanId = id;
        quanUrl = url;
        sQuanUrl = url;
    }

    @Override
    public String toString() {
        return "QuanInfo{" + quanId + "," + quanUrl + "}";
    }
}

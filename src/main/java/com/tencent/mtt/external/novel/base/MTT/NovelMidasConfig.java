/*
 * Plain data holder for payment SDK settings; each string field starts empty rather than null, and
 * both flags start false.
 */
package com.tencent.mtt.external.novel.base.MTT;

/** Payment SDK settings from the server. */
public class NovelMidasConfig {
    public String offerId = "";
    public String extra = "";
    public String pf = "";
    public String pfKey = "";
    public String zoneId = "";
    public String acctType = "";
    public boolean enable;
    public boolean canChange;
    public String saveValue = "";
    public String unit = "";
    public String sessionType = "";
}

// Stand-in for the host's Midas billing configuration (data only; billing itself answers unpaid,
// see ShareHelper). It is the ShareInfo handed to the recharge (ShareHelper.share).
package com.tencent.mtt.browser.pay;

import com.tencent.mtt.browser.share.ShareInfo;

public class MidasPayInfo extends ShareInfo {
    public String offerId;
    public String extra;
    public boolean enable;
    public boolean canChange;
    public String pf;
    public String pfKey;
    public String zoneId;
    public String acctType;
    public String saveValue;
    public String unit;
    public String sessionType;

    public MidasPayInfo(String offerId, String extra) {
        this.offerId = offerId;
        this.extra = extra;
    }

    @Override
    public String toString() {
        return "MidasPayInfo{offerId=" + offerId + ", extra=" + extra + ", enable=" + enable + ", canChange=" + canChange
                + ", pf=" + pf + ", pfKey=" + pfKey + ", zoneId=" + zoneId + ", acctType=" + acctType
                + ", saveValue=" + saveValue + ", unit=" + unit + ", sessionType=" + sessionType + "}";
    }
}

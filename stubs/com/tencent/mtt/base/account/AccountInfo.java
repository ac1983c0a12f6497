// Stand-in for the host's signed-in account record. The default instance is "not logged in".
package com.tencent.mtt.base.account;

public class AccountInfo {
    public static final int TYPE_NONE = 0;
    public static final int TYPE_QQ = 1;
    public static final int TYPE_WX = 2;

    public int accountType = TYPE_NONE;
    /** QQ number or WeChat id. */
    public String qqOrWxId = "";
    public String sid = "";
    public String skey = "";

    public AccountInfo() {
    }

    public AccountInfo(int accountType, String qqOrWxId, String sid, String skey) {
        this.accountType = accountType;
        this.qqOrWxId = qqOrWxId;
        this.sid = sid;
        this.skey = skey;
    }

    public boolean isLogined() {
        return accountType != TYPE_NONE;
    }

    public boolean isQQAccount() {
        return accountType == TYPE_QQ;
    }

    public boolean isWXAccount() {
        return accountType == TYPE_WX;
    }

    public String getSid() {
        return sid;
    }

    public String getQQorWxId() {
        return qqOrWxId;
    }
}

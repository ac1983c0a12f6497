// Stand-in for the host's share request.
package com.tencent.mtt.browser.share;

public class ShareBundle {
    public int type;
    public int shareType;
    public int fromWhere;

    public ShareBundle(int type) {
        this.type = type;
    }

    public void setShareType(int shareType) {
        this.shareType = shareType;
    }

    public void setFromWhere(int fromWhere) {
        this.fromWhere = fromWhere;
    }
}

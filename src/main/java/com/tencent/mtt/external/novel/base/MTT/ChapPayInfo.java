package com.tencent.mtt.external.novel.base.MTT;

/** Pay state of one chapter; uuid/payed are the chapter list's names for serialId/isPayed. */
public class ChapPayInfo {
    public int serialId;
    public String uuid = "";
    public boolean isPayed;
    public boolean payed;

    public ChapPayInfo(int serialId, boolean paid) {
        this.serialId = serialId;
        this.uuid = String.valueOf(serialId);
        this.isPayed = paid;
        this.payed = paid;
    }
}

package com.tencent.mtt.external.novel.base.MTT;

/** A chapter reference in server replies: serial id and name (uuid/name/time for the latest chapter). */
public class SerialInfo {
    public int iSerialId;
    public String sSerialName = "";
    public int uuid;
    public String name = "";
    public long time;

    public SerialInfo(int serialId, String serialName, long time) {
        iSerialId = serialId;
        uuid = serialId;
        sSerialName = serialName;
        name = serialName;
        this.time = time;
    }
}

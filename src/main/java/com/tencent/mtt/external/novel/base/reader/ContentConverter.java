package com.tencent.mtt.external.novel.base.reader;

import com.tencent.mtt.external.novel.base.MTT.BookSerialContent;
import com.tencent.mtt.external.novel.base.model.NovelContentInfo;

/** Turns server chapter replies into the content the reader page opens. */
public class ContentConverter {
    /** Return codes of a chapter that must be bought (1013) or needs sign-in before buying (1005). */
    public static boolean isPayRetCode(int retCode) {
        return retCode == 1005 || retCode == 1013;
    }

    public static NovelContentInfo toContentInfo(BookSerialContent serial, String bookId, int retCode) {
        if (serial == null) {
            return null;
        }
        NovelContentInfo info = new NovelContentInfo();
        info.bookId = bookId;
        info.retCode = serial.iRet != 0 ? serial.iRet : retCode;
        info.price = serial.iPrice;
        if (serial.stSerialInfo != null) {
            info.serialId = serial.stSerialInfo.iSerialId;
            info.chapterName = serial.stSerialInfo.sSerialName;
        }
        if (serial.stContent != null) {
            info.content = serial.stContent.sContent;
            info.contentKey = serial.stContent.sContentId;
        }
        if (info.content == null) {
            info.content = "";
        }
        return info;
    }
}

/*
 * Carries a purchase-record reply as a list of records, starting empty.
 */
package com.tencent.mtt.external.novel.base.MTT;

import java.util.ArrayList;

/** The user's purchase records. */
public class GetBuyRecordRsp {
    public ArrayList<CPUserPayRecord> records = new ArrayList<CPUserPayRecord>();
}

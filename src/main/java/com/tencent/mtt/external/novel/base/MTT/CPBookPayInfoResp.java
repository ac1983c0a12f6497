package com.tencent.mtt.external.novel.base.MTT;

import java.util.Map;

/** Reply to a purchase: result code (0 paid, 1005 login, 1009 balance low), prices and balance. */
public class CPBookPayInfoResp {
    public int retCode;
    public String message = "";
    public String bookId = "";
    public int price;
    public int balance;
    public int discountPrice;
    public int payType;
    public String orderId = "";
    public Map<Integer, Integer> chapterPriceMap;
}

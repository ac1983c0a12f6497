package com.tencent.mtt.external.novel.base.MTT;

import java.util.HashMap;
import java.util.Map;

/** The user's discount per book. */
public class getWenXueBookDiscountResp {
    public Map<String, userBookDiscount> discountMap = new HashMap<String, userBookDiscount>();
}

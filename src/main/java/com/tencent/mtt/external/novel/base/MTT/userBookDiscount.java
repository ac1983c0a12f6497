package com.tencent.mtt.external.novel.base.MTT;

/** A discount for one book (the full price is the context's discount base). */
public class userBookDiscount {
    public int discount;
}

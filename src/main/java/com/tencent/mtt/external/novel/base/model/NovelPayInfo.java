package com.tencent.mtt.external.novel.base.model;

/** The pay record the content page reads from the pay-info store (the same store as BookPayInfo). */
public class NovelPayInfo extends BookPayInfo {
}

package com.tencent.mtt.external.novel.base.tts;

/**
 * One read-aloud unit: text of a paragraph (type 0), a page break (1) or a chapter end (2), with its place in
 * the book. Also the "next chapter" plan of TtsController (chapterId = the chapter to open, type 2 = open pending).
 * Equal when chapter, paragraph and type match; content and seek are not compared.
 */
public class TtsItem {
    public int type;
    public int chapterId;
    public int paraId;
    public String content;
    /** Characters of content already spoken. */
    public int seek;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TtsItem)) {
            return false;
        }
        TtsItem other = (TtsItem) o;
        return other.type == type && other.chapterId == chapterId && other.paraId == paraId;
    }

    @Override
    public int hashCode() {
        return (chapterId * 31 + paraId) * 31 + type;
    }

    @Override
    public String toString() {
        String text = content == null ? "" : content.length() > 10 ? content.substring(0, 10) + "..." : content;
        return "TtsItem{type=" + type + ", chapter=" + chapterId + ", para=" + paraId + ", seek=" + seek + ", " + text + "}";
    }
}

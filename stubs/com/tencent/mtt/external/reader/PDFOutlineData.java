// Stand-in for the host PDF reader's outline (bookmark) entry.
package com.tencent.mtt.external.reader;

public class PDFOutlineData {
    private final String title;
    private final int page;

    public PDFOutlineData(String title, int page) {
        this.title = title;
        this.page = page;
    }

    public String getTitle() {
        return title;
    }

    public int getPage() {
        return page;
    }
}

/*
 * Holds one pending shelf change and converts database beans into these plain records field by
 * field.
 */
package com.tencent.mtt.external.novel.base.model;

import com.tencent.mtt.browser.db.user.NovelShelfActionBean;

import java.util.ArrayList;

/** A local shelf change (add, remove, move) not yet sent to the server. */
public class ShelfAction {
    public String bookId = "";
    public int action;
    public int shelfCpId;
    public long time;

    /**
     * A null list gives an empty result and null beans are skipped, so the result never holds null
     * and may be shorter than the input.
     */
    public static ArrayList<ShelfAction> fromBeans(ArrayList<NovelShelfActionBean> beans) {
        ArrayList<ShelfAction> list = new ArrayList<ShelfAction>();
        if (beans == null) return list;
        for (NovelShelfActionBean b : beans) {
            if (b == null) continue;
            ShelfAction a = new ShelfAction();
            a.bookId = b.bookId;
            a.action = b.action;
            a.shelfCpId = b.shelfCpId;
            a.time = b.time;
            list.add(a);
        }
        return list;
    }
}

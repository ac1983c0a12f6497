/*
 * Joins ids by passing the bracket flag on to NovelUtils.joinIds.
 */
package com.tencent.mtt.external.novel.base.stat;

import java.util.Collection;

public class StatUtils {
    public static String join(Collection ids, boolean bracket) {
        return NovelUtils.joinIds(ids, bracket);
    }
}

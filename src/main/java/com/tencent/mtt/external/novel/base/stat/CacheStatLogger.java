/*
 * Chainable setters that write into the values map inherited from NovelStatEvent. setReason stores
 * an Integer under the same "reason" key the base reason(String) uses, so whichever is called last
 * wins. putValue goes through extra, so with replace false an existing key is kept.
 */
package com.tencent.mtt.external.novel.base.stat;

import com.tencent.mtt.external.novel.inhost.base.NovelInfo;

/** The reader page's name for a per-book cache event. */
public class CacheStatLogger extends NovelStatEvent {
    public CacheStatLogger(NovelInfo info) {
        super(info);
    }

    public CacheStatLogger setReason(Integer reason) { values.put("reason", reason); return this; }
    public CacheStatLogger setStage(String stage) { values.put("stage", stage); return this; }
    public CacheStatLogger put(String key, Object value) { values.put(key, value); return this; }
    public CacheStatLogger putValue(String key, Object value, boolean replace) { extra(key, value, replace); return this; }
}

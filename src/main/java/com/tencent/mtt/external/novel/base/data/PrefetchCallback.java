/*
 * Callback interface handing a prefetch result back as an untyped Object.
 */
package com.tencent.mtt.external.novel.base.data;

public interface PrefetchCallback {
    void onPrefetched(Object result);
}

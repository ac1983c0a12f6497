// Stand-in for the host's settable result source.
package com.tencent.common.imagecache.core.source;

public class SimpleResultSource<T> extends ResultSource<T> {
    public static <T> SimpleResultSource<T> create() {
        return new SimpleResultSource<T>();
    }
}

/*
 * Lazily creates one shared recorder that keeps the latest 200 action codes, dropping the oldest
 * first.
 */
package com.tencent.mtt.external.novel.base.data;

import java.util.ArrayList;

/** Counts user actions (codes) locally. */
public class NovelActionRecorder {
    private static NovelActionRecorder instance;
    public final ArrayList<Integer> actions = new ArrayList<Integer>();

    /**
     * Synchronized so that two first calls at once still create only one instance.
     */
    public static synchronized NovelActionRecorder getInstance() {
        if (instance == null) instance = new NovelActionRecorder();
        return instance;
    }

    public synchronized void record(int action) {
        // At 200 entries the oldest code, at index 0, is removed first, so record never grows the
        // list past 200.
        if (actions.size() >= 200) actions.remove(0);
        actions.add(action);
    }
}

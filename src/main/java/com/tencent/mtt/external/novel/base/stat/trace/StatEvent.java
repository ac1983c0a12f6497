package com.tencent.mtt.external.novel.base.stat.trace;

import java.util.ArrayList;
import java.util.Arrays;

/** A trace of numbered steps for one stat record; kept in memory only. */
public class StatEvent {
    public final ArrayList<String> steps = new ArrayList<String>();

    public StatEvent(String name) {
    }

    public StatEvent log(int step, Object[] args) {
        steps.add(step + ":" + (args == null ? "" : Arrays.toString(args)));
        return this;
    }
}

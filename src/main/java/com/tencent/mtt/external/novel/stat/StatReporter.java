/*
 * Creates novel stat loggers tied to the shared novel context's stat manager, so callers pass only
 * an event code, a source and, optionally, the direct flag.
 */
package com.tencent.mtt.external.novel.stat;

import com.tencent.mtt.external.novel.base.stat.NovelStatLogger;
import com.tencent.mtt.external.novel.outhost.NovelInterfaceImpl;

/* 统计上报 */

public class StatReporter extends NovelStatLogger {

	public StatReporter(int code, String source) {
		super(NovelInterfaceImpl.getInstance().sContext.statManager, code, source);

	}

	public StatReporter(int code, String source,boolean direct) {		
		super(NovelInterfaceImpl.getInstance().sContext.statManager, code, source,direct);

	}


}

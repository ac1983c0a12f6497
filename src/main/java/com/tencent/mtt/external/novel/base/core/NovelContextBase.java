package com.tencent.mtt.external.novel.base.core;

import com.tencent.mtt.external.novel.base.context.NovelContext;

/** The shared context as NovelContextImpl and the managers name it; all its members are in NovelContext. */
public abstract class NovelContextBase extends NovelContext {
}

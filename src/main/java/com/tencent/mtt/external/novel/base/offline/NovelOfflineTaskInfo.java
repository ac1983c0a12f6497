package com.tencent.mtt.external.novel.base.offline;

/** The grid item's name for an offline task. */
public class NovelOfflineTaskInfo extends NovelOfflineTask {
}

package com.tencent.mtt.external.novel.base.ui;

import com.tencent.mtt.external.novel.base.model.ChapterInfo;
import com.tencent.mtt.uifw2.base.ui.editablerecyclerview.EditableRecyclerAdapter;
import com.tencent.mtt.uifw2.base.ui.editablerecyclerview.EditableRecyclerView;

import java.util.ArrayList;
import java.util.HashSet;

/** A chapter list adapter as the chapter list page drives it. */
public abstract class ChapterAdapterListener extends EditableRecyclerAdapter {
    protected ChapterAdapterListener(EditableRecyclerView listView) {
        super(listView);
    }

    public interface OnChapterClickListener {
        void onChapterClick(ChapterInfo chapter);
    }

    /** The stat key reported for each chapter tap. */
    public abstract void setStatId(String statId);

    /** The serial id of the chapter being read; its row is marked. */
    public abstract void setCurrentReadIndex(int serialId);

    public abstract void setChapterClickListener(OnChapterClickListener listener);

    /** allFree: no paid marks at all (local books, books shown whole). */
    public abstract void setChapters(ArrayList<ChapterInfo> chapters, boolean allFree);

    /** Serial ids (as text) of chapters the user has bought. */
    public abstract void setPayedChapters(HashSet<String> serialIds);

    public abstract void refresh();
}

package com.tencent.mtt.external.novel.shelf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.mtt.external.novel.inhost.base.NovelInfo;
import com.tencent.mtt.external.novel.inhost.base.NovelShelfItemData;
import com.tencent.mtt.uifw2.base.ui.editablerecyclerview.EditableRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The shelf's books, as list rows (NovelShelfListItem, data NovelInfo) or grid cells
 * (NovelShelfGridItem, data NovelShelfItemData), followed by the add-book item. In edit mode the
 * books can be checked and the add item is disabled.
 */
public class NovelShelfAdapter extends EditableRecyclerAdapter {

    /** One shelf item view. Each item binds in one of the two holder forms; the other form hands on to it. */
    public interface NovelShelfItem {
        default void bindData(EditableRecyclerAdapter.DataHolder data, int position) {
            RecyclerViewHolder holder = new RecyclerViewHolder((View) this);
            holder.data = data.item;
            holder.position = position;
            bindData(holder, position);
        }

        default void bindData(EditableRecyclerAdapter.RecyclerViewHolder holder, int position) {
            bindData(new DataHolder(holder.data), position);
        }

        void setCoverChecked(boolean checked);

        /** Text of the mark at the cover's top right, null for none. */
        void setTopRightIcon(String iconType);

        void setDisabledState(boolean disabled);

        void updateOfflineProgress();

        Object getItem();

        int getViewType();
    }

    /** What the shelf page hears from its items. */
    public interface Listener {
        void onBookClick(NovelInfo book);

        void onAddClick();

        void onCheckedChanged(int checkedCount);
    }

    static final int TYPE_BOOK = 0;
    static final int TYPE_ADD = 1;

    private final Context context;
    private final Listener listener;
    private final ArrayList<NovelInfo> books = new ArrayList<NovelInfo>();
    private boolean gridMode;

    public NovelShelfAdapter(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setBooks(List<NovelInfo> list) {
        books.clear();
        if (list != null) {
            books.addAll(list);
        }
        notifyDataSetChanged();
    }

    public void setGridMode(boolean grid) {
        gridMode = grid;
        notifyDataSetChanged();
    }

    public boolean isGridMode() {
        return gridMode;
    }

    public NovelInfo getBook(int position) {
        return position >= 0 && position < books.size() ? books.get(position) : null;
    }

    public boolean isAddPosition(int position) {
        return position == books.size();
    }

    /** The checked books, in shelf order. */
    public ArrayList<NovelInfo> getCheckedBooks() {
        ArrayList<NovelInfo> list = new ArrayList<NovelInfo>();
        for (int pos : getCheckedPositions()) {
            NovelInfo book = getBook(pos);
            if (book != null) {
                list.add(book);
            }
        }
        return list;
    }

    @Override
    public int getCount() {
        return books.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        if (isAddPosition(position)) {
            if (!gridMode) {
                return new NovelInfo(1);
            }
            NovelShelfItemData add = new NovelShelfItemData();
            add.editType = 1;
            add.title = "+";
            return add;
        }
        NovelInfo book = books.get(position);
        return gridMode ? new NovelShelfItemData(book) : book;
    }

    @Override
    public int getItemViewType(int position) {
        return isAddPosition(position) && !gridMode ? TYPE_ADD : TYPE_BOOK;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    protected View onCreateItemView(ViewGroup parent, int viewType) {
        if (gridMode) {
            return new NovelShelfGridItem(context, 0, false);
        }
        return viewType == TYPE_ADD ? new NovelShelfAddItem(context) : new NovelShelfListItem(context, true);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // a cell made for the other display mode is not reused
        if (convertView != null && (convertView instanceof NovelShelfGridItem) != gridMode) {
            convertView = null;
        }
        return super.getView(position, convertView, parent);
    }

    @Override
    protected void onBindItemView(RecyclerViewHolder holder, int position) {
        NovelShelfItem item = (NovelShelfItem) holder.itemView;
        if (gridMode) {
            item.bindData(holder, position);
        } else {
            item.bindData(new DataHolder(holder.data), position);
        }
        NovelInfo book = getBook(position);
        if (!gridMode && book != null) {
            item.setTopRightIcon(book.updateFlag > 0 ? String.valueOf(book.updateFlag) : null);
        }
        item.setCoverChecked(isEditMode() && isItemChecked(position));
        item.setDisabledState(isEditMode());
    }

    /** The add item is never checked. */
    @Override
    public void setItemChecked(int position, boolean isChecked) {
        if (isChecked && isAddPosition(position)) {
            return;
        }
        super.setItemChecked(position, isChecked);
    }

    @Override
    protected void onCheckedChanged(int position, boolean isChecked) {
        if (listener != null) {
            listener.onCheckedChanged(getCheckedPositions().size());
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        if (listener == null) {
            return;
        }
        if (isAddPosition(position)) {
            listener.onAddClick();
        } else if (getBook(position) != null) {
            listener.onBookClick(getBook(position));
        }
    }
}

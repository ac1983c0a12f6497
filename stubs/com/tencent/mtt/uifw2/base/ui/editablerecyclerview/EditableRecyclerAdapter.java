// Stand-in for the host UI framework's editable list adapter: a BaseAdapter whose rows are made by
// onCreateItemView and filled by onBindItemView, with an edit mode and checked rows.
package com.tencent.mtt.uifw2.base.ui.editablerecyclerview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public abstract class EditableRecyclerAdapter extends BaseAdapter {
    /** A row's data. */
    public static class DataHolder {
        public Object item;

        public DataHolder(Object item) {
            this.item = item;
        }
    }

    /** A row's view with the data and position it shows. */
    public static class RecyclerViewHolder {
        public final View itemView;
        public Object data;
        public int position;

        public RecyclerViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    final TreeSet<Integer> checked = new TreeSet<Integer>();
    boolean editMode;

    public EditableRecyclerAdapter() {
    }

    public EditableRecyclerAdapter(EditableRecyclerView recyclerView) {
    }

    protected abstract View onCreateItemView(ViewGroup parent, int viewType);

    protected abstract void onBindItemView(RecyclerViewHolder holder, int position);

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RecyclerViewHolder holder = convertView != null ? (RecyclerViewHolder) convertView.getTag() : null;
        if (holder == null) {
            View view = onCreateItemView(parent, getItemViewType(position));
            holder = new RecyclerViewHolder(view);
            view.setTag(holder);
        }
        holder.position = position;
        holder.data = getItem(position);
        onBindItemView(holder, position);
        return holder.itemView;
    }

    /** A row click outside edit mode. */
    public void onItemClick(View view, int position) {
    }

    /** Called after a row's checked state changed. */
    protected void onCheckedChanged(int position, boolean isChecked) {
    }

    public boolean isEditMode() {
        return editMode;
    }

    /** Entering or leaving edit mode clears the checked rows. */
    public void setEditMode(boolean edit) {
        if (editMode != edit) {
            editMode = edit;
            checked.clear();
            notifyDataSetChanged();
        }
    }

    public boolean isItemChecked(int position) {
        return checked.contains(position);
    }

    public void setItemChecked(int position, boolean isChecked) {
        boolean changed = isChecked ? checked.add(position) : checked.remove(position);
        if (changed) {
            onCheckedChanged(position, isChecked);
            notifyDataSetChanged();
        }
    }

    public void setAllChecked(boolean isChecked) {
        for (int i = 0; i < getCount(); i++) {
            setItemChecked(i, isChecked);
        }
    }

    /** Checked positions in ascending order. */
    public List<Integer> getCheckedPositions() {
        return new ArrayList<Integer>(checked);
    }

    @Override
    public void notifyDataSetChanged() {
        // rows that no longer exist are no longer checked
        while (!checked.isEmpty() && checked.last() >= getCount()) {
            checked.pollLast();
        }
        super.notifyDataSetChanged();
    }
}

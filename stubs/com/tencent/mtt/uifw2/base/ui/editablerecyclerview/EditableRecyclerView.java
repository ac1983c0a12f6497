// Stand-in for the host UI framework's editable list: an Android ListView showing an EditableRecyclerAdapter.
// A row click checks or unchecks the row in edit mode (when editing is enabled) or in check mode (mode 1), and
// goes to the adapter's onItemClick otherwise.
package com.tencent.mtt.uifw2.base.ui.editablerecyclerview;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class EditableRecyclerView extends ListView implements AdapterView.OnItemClickListener {
    public static final int MODE_CHECK = 1;

    /** Divider between rows: left and right margins, colour id, height (px) and background colour id. */
    public static class DividerInfo {
        public final float leftMargin;
        public final int rightMargin;
        public final int colorId;
        public final float height;
        public final int backgroundColorId;

        public DividerInfo(float leftMargin, int rightMargin, int colorId, float height, int backgroundColorId) {
            this.leftMargin = leftMargin;
            this.rightMargin = rightMargin;
            this.colorId = colorId;
            this.height = height;
            this.backgroundColorId = backgroundColorId;
        }
    }

    EditableRecyclerAdapter adapter;
    boolean editEnabled;
    int mode;
    Object statTag;

    public EditableRecyclerView(Context context, boolean editable, boolean editEnabled) {
        super(context);
        this.editEnabled = editEnabled;
        setOnItemClickListener(this);
    }

    public void setAdapter(EditableRecyclerAdapter adapter) {
        this.adapter = adapter;
        super.setAdapter(adapter);
    }

    /** Whether the list may enter edit mode at all. */
    public void setEditable(boolean editable) {
        if (!editable && adapter != null) {
            adapter.setEditMode(false);
        }
    }

    /** Whether rows can be checked in edit mode. */
    public void setEditEnabled(boolean enabled) {
        editEnabled = enabled;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /** The statistics tag the host reports list events under. */
    public void setStatTag(Object tag) {
        statTag = tag;
    }

    public void setDividerInfo(DividerInfo info) {
        int color = info.colorId != 0 ? getResources().getColor(info.colorId, getContext().getTheme()) : 0;
        setDivider(new InsetDrawable(new ColorDrawable(color), (int) info.leftMargin, 0, info.rightMargin, 0));
        setDividerHeight(Math.max(1, (int) info.height));
        if (info.backgroundColorId != 0) {
            setBackgroundColor(getResources().getColor(info.backgroundColorId, getContext().getTheme()));
        }
    }

    public void jumpToPosition(int position) {
        setSelection(position);
    }

    public void scrollToPosition(int position) {
        setSelection(position);
    }

    public void smoothJumpToPosition(int position) {
        smoothScrollToPosition(position);
    }

    /** Puts the row at position at the top, or in the middle when gravity has CENTER_VERTICAL. */
    public void scrollToItemAt(int position, int gravity, int itemHeight) {
        int top = 0;
        if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL) {
            top = Math.max(0, (getHeight() - itemHeight) / 2);
        }
        setSelectionFromTop(position, top);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (adapter == null) {
            return;
        }
        if ((adapter.isEditMode() && editEnabled) || mode == MODE_CHECK) {
            adapter.setItemChecked(position, !adapter.isItemChecked(position));
        } else if (!adapter.isEditMode()) {
            adapter.onItemClick(view, position);
        }
    }
}

// Stand-in for the host UI framework's editable list view: an EditableRecyclerView.
package com.tencent.mtt.uifw2.base.ui.editablerecyclerview;

import android.content.Context;

public class EditableListView extends EditableRecyclerView {
    public EditableListView(Context context, boolean editable, boolean editEnabled) {
        super(context, editable, editEnabled);
    }
}

package com.tencent.mtt.external.novel.shelf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.tencent.mtt.base.nativepage.PageDimens;
import com.tencent.mtt.base.nativepage.TitleBar;
import com.tencent.mtt.base.res.ResourceUtils;
import com.tencent.mtt.external.R;
import com.tencent.mtt.external.novel.base.data.NovelMessage;
import com.tencent.mtt.external.novel.base.data.NovelPayListener;
import com.tencent.mtt.external.novel.base.ui.NovelTitleBar;
import com.tencent.mtt.external.novel.engine.NovelDataManager;
import com.tencent.mtt.external.novel.inhost.base.NovelInfo;
import com.tencent.mtt.uifw2.base.ui.editablerecyclerview.EditableListView;
import com.tencent.mtt.uifw2.base.ui.widget.QBTextView;

import java.util.ArrayList;

/**
 * The shelf (page 22): the books of the shelf (shelf_cp_id; 0 = the main shelf, which shows every
 * book) as a list or a grid, and the add-book item that opens the store. A tap opens the book; a
 * long press or the edit button starts edit mode, where books are checked and the bottom bar
 * shares them (book-list share page) or removes them from the shelf. openBook=&lt;id&gt; opens that book.
 */
public class NovelShelfPage extends NovelShelfPageGroup implements NovelShelfAdapter.Listener, NovelPayListener,
        DialogInterface.OnDismissListener {
    static final String KEY_GRID_MODE = "key_novel_shelf_grid";
    static final int ID_BACK = 1;
    static final int ID_EDIT = 2;
    static final int ID_MODE = 3;

    private final NovelContainer container;
    private final NovelTitleBar titleBar;
    private final QBTextView modeButton;
    private final EditableListView listView;
    private final GridView gridView;
    private final NovelShelfAdapter adapter;
    private NovelShareDialog editBar;
    private int shelfCpId = 0;
    private String channel = "";
    private int syncedCpId = -1;

    public NovelShelfPage(Context context, FrameLayout.LayoutParams lp, NovelContainer container, Bundle params) {
        super(context, lp, container);
        this.container = container;
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        addView(root, new FrameLayout.LayoutParams(-1, -1));

        TitleBar.Config config = new TitleBar.Config();
        config.leftButtonType = ID_BACK;
        config.rightButtonType = ID_EDIT;
        config.backText = ResourceUtils.getString(R.string.novel_title_back);
        config.title = getTitle();
        config.rightText = ResourceUtils.getString(R.string.novel_shelf_edit);
        titleBar = new NovelTitleBar(this, config, 1, getNovelContext());
        modeButton = new QBTextView(context);
        modeButton.setId(ID_MODE);
        modeButton.setGravity(android.view.Gravity.CENTER_VERTICAL);
        modeButton.setPadding(titleBar.rightButton.getPaddingLeft(), 0, 0, 0);
        modeButton.setTextColor(titleBar.rightButton.getCurrentTextColor());
        modeButton.setOnClickListener(this);
        titleBar.addView(modeButton, titleBar.getChildCount() - 1, new LinearLayout.LayoutParams(-2, -1));
        root.addView(titleBar, new LinearLayout.LayoutParams(-1, PageDimens.titleBarHeight));

        FrameLayout content = new FrameLayout(context);
        root.addView(content, new LinearLayout.LayoutParams(-1, 0, 1f));
        adapter = new NovelShelfAdapter(context, this);

        listView = new EditableListView(context, true, true);
        listView.setAdapter(adapter);
        content.addView(listView, new FrameLayout.LayoutParams(-1, -1));

        gridView = new GridView(context);
        gridView.setColumnWidth(NovelShelfGridItem.getCoverWidth());
        gridView.setNumColumns(GridView.AUTO_FIT);
        gridView.setStretchMode(GridView.STRETCH_SPACING_UNIFORM);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (adapter.isEditMode()) {
                    adapter.setItemChecked(position, !adapter.isItemChecked(position));
                } else {
                    adapter.onItemClick(view, position);
                }
            }
        });
        content.addView(gridView, new FrameLayout.LayoutParams(-1, -1));

        AdapterView.OnItemLongClickListener longClick = new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (adapter.isEditMode() || adapter.isAddPosition(position)) {
                    return false;
                }
                enterEditMode();
                adapter.setItemChecked(position, true);
                return true;
            }
        };
        listView.setOnItemLongClickListener(longClick);
        gridView.setOnItemLongClickListener(longClick);

        setGridMode(getNovelContext().settings.getBoolean(KEY_GRID_MODE, false));
        NovelDataManager.getInstance().addListener(this);
        applyParams(params);
    }

    /** Reads shelf_cp_id, book_url_channel and openBook; shows the shelf's books. */
    private void applyParams(Bundle params) {
        pageParams = params;
        if (params != null) {
            shelfCpId = params.getInt("shelf_cp_id");
            channel = params.getString("book_url_channel", "");
        }
        reloadBooks();
        if (shelfCpId != syncedCpId) {
            // a shelf is synced with the server once it is shown
            syncedCpId = shelfCpId;
            NovelDataManager.getInstance().requestNovelShelfData(shelfCpId);
        }
        String openBook = params != null ? params.getString("openBook") : null;
        if (!TextUtils.isEmpty(openBook)) {
            NovelInfo book = NovelDataManager.getInstance().getNovelInfo(openBook, 2, shelfCpId);
            openBook(book != null ? book : new NovelInfo(openBook, shelfCpId));
        }
    }

    @Override
    public void updateParams(Bundle params, Object bindData) {
        super.updateParams(params, bindData);
        applyParams(params);
    }

    /** The books of this shelf, from the data manager. */
    void reloadBooks() {
        ArrayList<NovelInfo> books = new ArrayList<NovelInfo>();
        for (NovelInfo book : NovelDataManager.getInstance().getBookList()) {
            if (shelfCpId == 0 || book.shelfCpId == shelfCpId) {
                books.add(book);
            }
        }
        adapter.setBooks(books);
    }

    void setGridMode(boolean grid) {
        adapter.setGridMode(grid);
        listView.setVisibility(grid ? View.GONE : View.VISIBLE);
        gridView.setVisibility(grid ? View.VISIBLE : View.GONE);
        modeButton.setText(ResourceUtils.getString(grid ? R.string.novel_shelf_list_mode : R.string.novel_shelf_grid_mode));
        getNovelContext().settings.setBoolean(KEY_GRID_MODE, grid);
    }

    /** Opens the book in the reader (through the container's book check, type 20). */
    public void openBook(NovelInfo book) {
        if (book == null || TextUtils.isEmpty(book.bookId)) {
            return;
        }
        Bundle data = new Bundle();
        data.putString("book_id", book.bookId);
        data.putString("book_title", book.bookName);
        data.putInt("book_import_src_cp_id", book.importSrcCpId);
        data.putInt("book_serial_num", book.serialNum);
        if (!TextUtils.isEmpty(channel)) {
            data.putString("book_url_channel", channel);
        }
        container.openNativePage(20, data, true, null);
    }

    // ---- edit mode ----

    public void enterEditMode() {
        if (adapter.isEditMode()) {
            return;
        }
        adapter.setEditMode(true);
        titleBar.rightButton.setText(ResourceUtils.getString(R.string.novel_cancel));
        editBar = new NovelShareDialog(getContext(), this, this);
        editBar.setButtonsEnabled(false);
        editBar.show();
    }

    public void exitEditMode() {
        adapter.setEditMode(false);
        titleBar.rightButton.setText(ResourceUtils.getString(R.string.novel_shelf_edit));
        NovelShareDialog bar = editBar;
        editBar = null;
        if (bar != null && bar.isShowing()) {
            bar.dismiss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (dialog == editBar) {
            exitEditMode();
        }
    }

    /** The share page for the checked books (all books when none is checked). */
    void openSharePage() {
        ArrayList<NovelInfo> books = adapter.getCheckedBooks();
        if (books.isEmpty()) {
            for (int i = 0; adapter.getBook(i) != null; i++) {
                books.add(adapter.getBook(i));
            }
        }
        ArrayList<String> bids = new ArrayList<String>();
        for (NovelInfo book : books) {
            bids.add(book.bookId);
        }
        exitEditMode();
        Bundle data = new Bundle();
        data.putStringArrayList("share_bids", bids);
        openPage(new NovelListSharePage(getContext(), container, data, null), true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case ID_BACK:
                if (hostPage != null) {
                    hostPage.back(true);
                }
                break;
            case ID_EDIT:
                if (adapter.isEditMode()) {
                    exitEditMode();
                } else {
                    enterEditMode();
                }
                break;
            case ID_MODE:
                setGridMode(!adapter.isGridMode());
                break;
            case 102:
                openSharePage();
                break;
            case 103:
                // the bar's confirm removes the checked books from this shelf
                NovelDataManager.getInstance().removeBooks(adapter.getCheckedBooks(), shelfCpId);
                exitEditMode();
                reloadBooks();
                break;
            default:
                break;
        }
    }

    // ---- adapter and data events ----

    @Override
    public void onBookClick(NovelInfo book) {
        openBook(book);
    }

    @Override
    public void onAddClick() {
        container.loadUrl("qb://ext/novel/store");
    }

    @Override
    public void onCheckedChanged(int checkedCount) {
        if (editBar != null) {
            editBar.setButtonsEnabled(checkedCount > 0);
        }
    }

    /** Shelf replies (1, 8) and book info (11) refresh the books; offline progress (41) the items. */
    @Override
    public void onChapterUiEvent(NovelMessage msg) {
        if (msg.type == 1 || msg.type == 8 || msg.type == 11) {
            if (!adapter.isEditMode()) {
                reloadBooks();
            }
        } else if (msg.type == 41) {
            updateOfflineProgress();
        }
    }

    void updateOfflineProgress() {
        AdapterView<?> view = adapter.isGridMode() ? gridView : listView;
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            if (child instanceof NovelShelfAdapter.NovelShelfItem && ((NovelShelfAdapter.NovelShelfItem) child).getItem() != null) {
                ((NovelShelfAdapter.NovelShelfItem) child).updateOfflineProgress();
            }
        }
    }

    @Override
    public void active() {
        super.active();
        if (!adapter.isEditMode()) {
            reloadBooks();
        }
    }

    @Override
    public void deactive() {
        exitEditMode();
        super.deactive();
    }

    @Override
    public void destroy() {
        exitEditMode();
        NovelDataManager.getInstance().removeListener(this);
        super.destroy();
    }

    @Override
    public String getTitle() {
        return ResourceUtils.getString(R.string.novel_shelf_title);
    }
}

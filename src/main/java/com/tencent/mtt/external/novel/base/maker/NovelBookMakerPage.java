/*
 * A page where the user writes a book by hand: a single-line title field, a text field that fills
 * the remaining height, and a save button. Saving writes the text as a UTF-8 file named after the
 * title in the plug-in's books folder, then asks the book finder for a NovelInfo for that file. A
 * non-null result shows the shelf toast and leaves the page; otherwise an empty-content toast is
 * shown and the page stays open.
 */
package com.tencent.mtt.external.novel.base.maker;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.tencent.mtt.base.ui.ToastHelper;
import com.tencent.mtt.external.R;
import com.tencent.mtt.external.novel.base.ui.NovelContainerBase;
import com.tencent.mtt.external.novel.base.ui.NovelPageBase;
import com.tencent.mtt.external.novel.inhost.base.NovelInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import com.tencent.mtt.base.res.ResourceUtils;

/**
 * Book maker (page 34): the user writes a title and a text, and the page saves them as a local
 * TXT book (in the plug-in's folder) and puts it on the shelf.
 */
public class NovelBookMakerPage extends NovelPageBase {
    /**
     * Id of the save button, matched in onClick.
     */
    static final int ID_SAVE = 2;

    private final NovelContainerBase container;
    final EditText titleEdit;
    final EditText textEdit;

    public NovelBookMakerPage(Context context, NovelContainerBase container, Bundle params) {
        super(context, new FrameLayout.LayoutParams(-1, -1), container);
        this.container = container;
        pageParams = params;
        // The root from addTitledRoot holds the page's title bar; the fields below are added under
        // it.
        LinearLayout root = addTitledRoot(context);
        titleEdit = new EditText(context);
        titleEdit.setSingleLine(true);
        titleEdit.setHint(ResourceUtils.getString(R.string.novel_book_maker_name_hint));
        root.addView(titleEdit, new LinearLayout.LayoutParams(-1, -2));
        textEdit = new EditText(context);
        textEdit.setGravity(Gravity.TOP | Gravity.LEFT);
        textEdit.setHint(ResourceUtils.getString(R.string.novel_book_maker_text_hint));
        // Height 0 with weight 1 makes the text field take all space left between the title field
        // and the button.
        root.addView(textEdit, new LinearLayout.LayoutParams(-1, 0, 1f));
        Button save = new Button(context);
        save.setId(ID_SAVE);
        save.setText(ResourceUtils.getString(R.string.novel_book_maker_save));
        save.setOnClickListener(this);
        root.addView(save, new LinearLayout.LayoutParams(-1, -2));
    }

    /** Writes the book file and puts it on the shelf; null when title or text is empty or the write fails. */
    public NovelInfo makeBook(String title, String text) {
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(text)) {
            return null;
        }
        // A missing folder is created; failing that, no book is made.
        File dir = new File(getNovelContext().fileManager.getRootDir(), "books");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        // Characters not allowed in file names become underscores, so "A/B: C" gives "A_B_ C.txt";
        // a second book with the same cleaned title overwrites the first file.
        File file = new File(dir, title.replaceAll("[\\\\/:*?\"<>|]", "_") + ".txt");
        try (Writer w = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
            w.write(text);
        } catch (IOException e) {
            return null;
        }
        // The finder's result is the return value, so a null here is treated as a failure by
        // onClick even though the file is on disk.
        return getNovelContext().getBookFinder().findBook(file.getPath());
    }

    @Override
    public void onClick(View v) {
        // Id 1 is the back control; it leaves the page without saving.
        if (v.getId() == 1) {
            container.back(true);
        } else if (v.getId() == ID_SAVE) {
            // Only the title is trimmed, so a title of spaces counts as empty, while the text is
            // kept exactly as typed.
            NovelInfo book = makeBook(titleEdit.getText().toString().trim(), textEdit.getText().toString());
            if (book != null) {
                ToastHelper.show(R.string.shelf_alert_message, 0);
                container.back(true);
            } else {
                ToastHelper.show(R.string.novel_empty_default, 0);
            }
        }
    }

    @Override
    public String getTitle() {
        return ResourceUtils.getString(R.string.novel_book_maker_title);
    }
}

package com.tencent.mtt.external.novel.base.engine;

import com.tencent.mtt.external.novel.base.model.JsExtension;
import com.tencent.mtt.external.novel.base.ui.NovelPage;

import org.json.JSONObject;

/**
 * State shared by the JS bridge: the native page it serves (cp id 0 means native mode) and an
 * optional listener that may take commands first and hears every handled command.
 */
public abstract class NovelJsExtensionBase implements JsExtension {
    public interface JsListener {
        /** Returns true when the listener handled the command itself. */
        boolean onJsCommand(String sCommand, JSONObject json);

        void onJsCommandHandled(String sCommand, JSONObject json);
    }

    public NovelPage mNovelPage = null;
    public int mCpId = 0;
    public JsListener mJsListener = null;
}

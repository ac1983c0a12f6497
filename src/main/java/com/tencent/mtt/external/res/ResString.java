package com.tencent.mtt.external.res;

import com.tencent.mtt.external.R;

// String resource ids of the plug-in, under the names the code uses.
public final class ResString {
    private ResString() {
    }

    public static final int novel_book_unavailable = R.string.novel_book_unavailable;
    public static final int novel_personal_center_url = R.string.novel_personal_center_url;
    public static final int tts_load_failed = R.string.tts_load_failed;
    public static final int tts_no_network = R.string.tts_no_network;
    public static final int tts_prompt_title = R.string.tts_prompt_title;
}

package com.tencent.mtt.external.novel.inhost.base;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashSet;

/** qb://ext/novel/... URLs: their query to a page Bundle and back. */
public class NovelUrlUtils {
    /** Keys the pages read as ints; every other key stays a string. */
    static final HashSet<String> INT_KEYS = new HashSet<String>(Arrays.asList("book_import_src_cp_id", "book_serial_num",
            "book_serial_id", "book_serial_words_num", "book_file_type", "book_copyright_cp_id", "book_user_cp_id",
            "book_chapterlist_from", "book_page_count", "book_tts_par_id", "book_tts_seek", "shelf_cp_id", "showChapter"));

    public static Bundle parseParams(String url) {
        Bundle b = new Bundle();
        if (url == null) return b;
        // A null URL or a URL with no '?' gives an empty Bundle.
        int q = url.indexOf('?');
        if (q < 0) return b;
        for (String pair : url.substring(q + 1).split("&")) {
            if (pair.isEmpty()) continue;
            // A pair without '=' becomes a key with value "". For example,
            // "?book_serial_id=12&ch=a%20b&x" gives the int 12, "ch" = "a b" and "x" = "".
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            if (INT_KEYS.contains(key)) {
                try {
                    // For an int key, an empty or non-numeric value such as "abc" is stored as 0.
                    // A repeated key keeps its last value.
                    b.putInt(key, Integer.parseInt(value.trim()));
                } catch (NumberFormatException e) {
                    b.putInt(key, 0);
                }
            } else {
                b.putString(key, value);
            }
        }
        return b;
    }

    public static String toQueryString(Bundle b) {
        StringBuilder sb = new StringBuilder();
        if (b == null) return "";
        // Bundle key order is not defined, so the order of the pairs can vary. Values are written
        // with String.valueOf whatever their type.
        for (String key : b.keySet()) {
            Object v = b.get(key);
            if (v == null) continue;
            if (sb.length() > 0) sb.append('&');
            sb.append(encode(key)).append('=').append(encode(String.valueOf(v)));
        }
        return sb.toString();
    }

    /** The request source (channel) the URL carries: "ch", else "req_src", else "". */
    public static String getReqSrc(String url) {
        Bundle b = parseParams(url);
        String ch = b.getString("ch");
        // An empty "ch" falls back to "req_src", and with neither present the result is "".
        if (TextUtils.isEmpty(ch)) ch = b.getString("req_src");
        return ch == null ? "" : ch;
    }

    public static String buildContentUrl(Context context, NovelInfo info, String ch) {
        Bundle b = new Bundle();
        b.putString("book_id", info.bookId);
        b.putString("book_title", info.bookName);
        b.putInt("book_import_src_cp_id", info.importSrcCpId);
        // getReadSerialId is at least 1, so a book that has not been started opens at chapter 1.
        b.putInt("book_serial_id", info.getReadSerialId());
        b.putInt("book_serial_num", info.serialNum);
        if (!TextUtils.isEmpty(ch)) b.putString("ch", ch);
        return "qb://ext/novel/content?" + toQueryString(b);
    }

    /**
     * URLDecoder throws IllegalArgumentException on a malformed escape such as "%zz"; the text is
     * then returned undecoded. URLDecoder also turns '+' into a space.
     */
    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }
}

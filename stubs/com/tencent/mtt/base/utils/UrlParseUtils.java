// Stand-in for the host's URL parsing helpers.
package com.tencent.mtt.base.utils;

import android.net.Uri;

public class UrlParseUtils {
    /**
     * The page a wrapper URL points at: its decoded "url" argument (the URL itself when it has
     * none). out[0] gets that page's book id ("book_id", "bookId" or "bookid" argument), or null.
     */
    public static String parseAssociatedUrl(String url, Object[] out) {
        if (url == null) return null;
        String associated = arg(url, "url");
        if (associated == null || associated.length() == 0) associated = url;
        if (out != null && out.length > 0) {
            String id = arg(associated, "book_id");
            if (id == null) id = arg(associated, "bookId");
            if (id == null) id = arg(associated, "bookid");
            out[0] = id;
        }
        return associated;
    }

    private static String arg(String url, String key) {
        try {
            Uri uri = Uri.parse(url);
            return uri.isHierarchical() ? uri.getQueryParameter(key) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}

// Stand-in for the host browser's URL helpers.
package com.tencent.common.utils;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlUtils {
    /** Appends "k=v[&k2=v2]" to the query of url, before any "#fragment". */
    public static String addParamsToUrl(String url, String params) {
        if (url == null || params == null || params.length() == 0) return url;
        int hash = url.indexOf('#');
        String base = hash < 0 ? url : url.substring(0, hash);
        String fragment = hash < 0 ? "" : url.substring(hash);
        String sep = base.indexOf('?') < 0 ? "?" : (base.endsWith("?") || base.endsWith("&") ? "" : "&");
        return base + sep + params + fragment;
    }

    /** Drops every "key=value" (or bare "key") argument from the query of url. */
    public static String removeArg(String url, String key) {
        if (url == null || key == null) return url;
        int q = url.indexOf('?');
        if (q < 0) return url;
        int hash = url.indexOf('#', q);
        String query = hash < 0 ? url.substring(q + 1) : url.substring(q + 1, hash);
        String fragment = hash < 0 ? "" : url.substring(hash);
        StringBuilder kept = new StringBuilder();
        for (String part : query.split("&")) {
            if (part.length() == 0) continue;
            int eq = part.indexOf('=');
            String name = eq < 0 ? part : part.substring(0, eq);
            if (name.equals(key)) continue;
            if (kept.length() > 0) kept.append('&');
            kept.append(part);
        }
        String base = url.substring(0, q);
        return (kept.length() > 0 ? base + "?" + kept : base) + fragment;
    }

    public static String getHost(String url) {
        if (url == null) return null;
        return Uri.parse(url).getHost();
    }

    /** The scheme with its separator, e.g. "http://"; null when url has no scheme. */
    public static String getSchema(String url) {
        if (url == null) return null;
        String scheme = Uri.parse(url).getScheme();
        return scheme == null ? null : scheme + "://";
    }

    public static String encode(String s) {
        if (s == null) return null;
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }
}

/*
 * Normalizes a URL by dropping one trailing slash.
 */
package org.brivobex.utils;

import java.util.Objects;

/**
 * 网址工具。
 */
public final class UrlUtils {

    private UrlUtils() {
    }

    /**
     * 去掉末尾的 "/"，null 仍为 null。
     */
    public static String removeLastPathSymbol(String url) {
        if (Objects.isNull(url) || !url.endsWith("/")) {
            return url;
        }
        // Only one slash is removed, so "a//" becomes "a/".
        return url.substring(0, url.length() - 1);
    }
}

/*
 * Helpers for account strings and query text: getNumber cuts an account at its first "@", and
 * encodeURL form-encodes a value as UTF-8, treating null as empty.
 */
package com.zendatro.oauth;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class MiscUtil {
    /** The number part of an account "number@realm". */
    public static String getNumber(String account) {
        return account == null ? null : account.split("@")[0];
    }

    public static String encodeURL(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }
}

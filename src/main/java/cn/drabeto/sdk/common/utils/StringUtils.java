package cn.drabeto.sdk.common.utils;

public class StringUtils {

    /** Drops the characters that break the request's markup or URLs: & \ ' " < > # @ */
    public static String filterSpecialSymbols(String text) {
        return text.replaceAll("[&\\\\'\"<>#@]", "");
    }
}

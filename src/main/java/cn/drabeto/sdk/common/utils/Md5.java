package cn.drabeto.sdk.common.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

public class Md5 {

    /** Lowercase hex MD5 of the UTF-8 bytes. */
    public static String md5Digest(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Request sign: the content's "k=v" pairs in key order joined by "&" (null values left out,
     * as the JSON body leaves them out), then service, time and key appended.
     */
    public static String gBuildSign(Map<String, String> content, String key, String service, String time) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : new java.util.TreeMap<>(content).entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return md5Digest(sb + service + time + key);
    }

    /** Sign of the "k=v" pairs in the map's own order with no separator, then the key. */
    public static String buildSignNotAnd(Map<String, String> params, String key) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            sb.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return md5Digest(sb + key);
    }
}

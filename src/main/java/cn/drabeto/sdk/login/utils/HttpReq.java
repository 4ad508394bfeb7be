/*
 * Sends form-encoded POST requests to the platform's API and returns the response body as text. An
 * empty string stands for every kind of failure, so callers only test that one value.
 * doGuildRequest reads the address from GuildBaseInfo's API_URL and hands the map to post.
 * doUploadLogRequest first builds a signed upload_log map. post blocks on the network, and Android
 * refuses network work on the main thread, so callers run it in the background, as PageRequest
 * does.
 */
package cn.drabeto.sdk.login.utils;

import cn.drabeto.sdk.common.utils.Logger;
import cn.drabeto.sdk.common.utils.Md5;
import cn.drabeto.sdk.entity.GuildBaseInfo;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

public class HttpReq {
    private static final String TAG = "HttpReq";

    /** Posts the request GuildBaseInfo built to API_URL: the answer's body, or "" on failure. */
    public static String doGuildRequest(Map<String, String> params) {
        return post(GuildBaseInfo.getInstance().getMetaUrl("API_URL"), params);
    }

    /** Sends an error report with the device's fields to API_URL as service upload_log. */
    public static String doUploadLogRequest(String msg) {
        // A TreeMap keeps the keys sorted, both when Md5.gBuildSign reads them and when Gson
        // writes them into the data field.
        Map<String, String> content = new TreeMap<String, String>();
        GuildBaseInfo.getInstance().addDeviceMess(content, GuildBaseInfo.sContext);
        content.put("content", msg);
        // The time is read once because the same value goes into the sign and into the time field.
        String time = GuildBaseInfo.getTime(GuildBaseInfo.sContext);
        Map<String, String> params = new TreeMap<String, String>();
        params.put("service", "upload_log");
        params.put("time", time);
        params.put("sign", Md5.gBuildSign(content, GuildBaseInfo.login_key, "upload_log", time));
        params.put("data", new Gson().toJson(content));
        return doGuildRequest(params);
    }

    /** Posts the fields as an urlencoded form: the answer's body, or "" on failure. */
    public static String post(String url, Map<String, String> params) {
        HttpURLConnection conn = null;
        try {
            StringBuilder form = new StringBuilder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Entries with a null value are left out, not sent empty. For example, {a=1,
                // b=null, c="x y"} becomes a=1&c=x+y.
                if (entry.getValue() == null) {
                    continue;
                }
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            // The connect timeout is 10 s and each read may wait 15 s. A timeout ends in the
            // catch, which returns "".
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // try-with-resources closes the request body before the status is read.
            try (OutputStream out = conn.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Any status but 200, including other 2xx codes, returns "" without reading the body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.e(TAG, "http " + conn.getResponseCode() + " from " + url);
                return "";
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    body.write(buf, 0, n);
                }
                // The body is decoded as UTF-8 whatever charset the response declares.
                return body.toString("UTF-8");
            }
        } catch (Exception e) {
            Logger.e(TAG, "request failed: " + e);
            return "";
        } finally {
            // Runs on every path, including the early returns and the catch.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}

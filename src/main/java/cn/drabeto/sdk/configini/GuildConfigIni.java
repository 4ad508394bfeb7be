/*
 * Reads the asset file once under the class lock and caches the resulting map for every later
 * call.
 */
package cn.drabeto.sdk.configini;

import cn.drabeto.sdk.entity.GuildBaseInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * The game's channel settings, read once from assets/guild_config.ini ("key=value" lines, '#'
 * or ';' comments).
 */
public class GuildConfigIni {
    private static final String FILE_NAME = "guild_config.ini";
    /**
     * Null until the first getParams; it is never reset afterwards, so a read that failed leaves
     * an empty map for the rest of the process.
     */
    private static HashMap<String, String> params;

    public static synchronized HashMap<String, String> getParams() {
        if (params == null) {
            HashMap<String, String> read = new HashMap<String, String>();
            // Needs GuildBaseInfo.sContext, which FancyManager.init sets before its first call.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    GuildBaseInfo.sContext.getAssets().open(FILE_NAME), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    int eq = line.indexOf('=');
                    // Blank lines and lines without '=' are skipped as well.
                    if (line.startsWith("#") || line.startsWith(";") || eq < 0) {
                        continue;
                    }
                    // Splits at the first '=' and trims both sides, so " channelid = 42=x " gives
                    // key "channelid" and value "42=x"; a repeated key keeps its last value.
                    read.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            params = read;
        }
        return params;
    }
}

package cn.drabeto.sdk.login.utils;

import android.content.Context;
import android.content.SharedPreferences;

import cn.drabeto.sdk.entity.GuildBaseInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The accounts remembered on this device outside the database, in SharedPreferences. An account
 * marked invalid stays stored but is not offered.
 */
public class AccountHelper {
    public static final int ACCOUNT_VALID = 1;
    private static final String SP_NAME = "guild_local_accounts";
    private static final String KEY_ACCOUNTS = "accounts";

    public static class Local_Account {
        public String username;
        public String password;
        public int isValid;
        public long last_login_time;

        public Local_Account() {
        }

        public Local_Account(String username, String password, int isValid) {
            this.username = username;
            this.password = password;
            this.isValid = isValid;
        }

        public Local_Account(String username, String password, int isValid, long last_login_time) {
            this(username, password, isValid);
            this.last_login_time = last_login_time;
        }

        @Override
        public String toString() {
            return username + "(" + isValid + ")";
        }
    }

    private static SharedPreferences sp() {
        return GuildBaseInfo.sContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    private static ArrayList<Local_Account> readAll() {
        ArrayList<Local_Account> accounts = new ArrayList<Local_Account>();
        try {
            JSONArray array = new JSONArray(sp().getString(KEY_ACCOUNTS, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                accounts.add(new Local_Account(o.optString("username"), o.optString("password"),
                        o.optInt("isValid"), o.optLong("last_login_time")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return accounts;
    }

    /**
     * Adds the account or replaces the one of the same name. A valid account without a time is
     * stamped now, so it counts as the latest login; an invalid one keeps its old time.
     */
    public static synchronized void updateLocalAccounts(Local_Account account) {
        ArrayList<Local_Account> accounts = readAll();
        long time = account.last_login_time;
        for (int i = accounts.size() - 1; i >= 0; i--) {
            if (accounts.get(i).username.equals(account.username)) {
                if (time == 0 && account.isValid != ACCOUNT_VALID) {
                    time = accounts.get(i).last_login_time;
                }
                accounts.remove(i);
            }
        }
        if (time == 0) {
            time = System.currentTimeMillis();
        }
        accounts.add(new Local_Account(account.username, account.password, account.isValid, time));
        JSONArray array = new JSONArray();
        try {
            for (Local_Account a : accounts) {
                array.put(new JSONObject().put("username", a.username).put("password", a.password)
                        .put("isValid", a.isValid).put("last_login_time", a.last_login_time));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sp().edit().putString(KEY_ACCOUNTS, array.toString()).apply();
    }

    /** The stored accounts, oldest login first; only the valid ones when onlyValid. */
    public static ArrayList<Local_Account> getLocalAccountsAsArrayList(boolean onlyValid) {
        ArrayList<Local_Account> result = new ArrayList<Local_Account>();
        for (Local_Account a : readAll()) {
            if (!onlyValid || a.isValid == ACCOUNT_VALID) {
                result.add(a);
            }
        }
        Collections.sort(result, new Comparator<Local_Account>() {
            @Override
            public int compare(Local_Account a, Local_Account b) {
                return Long.compare(a.last_login_time, b.last_login_time);
            }
        });
        return result;
    }

    /**
     * The account an earlier SDK version left in its "qdz_sdk" preferences; never null, empty
     * fields when there is none.
     */
    public static Local_Account getLastestLoginAccountFromOldSdk() {
        SharedPreferences old = GuildBaseInfo.sContext.getSharedPreferences("qdz_sdk", Context.MODE_PRIVATE);
        return new Local_Account(old.getString("user_name", ""), old.getString("password", ""), ACCOUNT_VALID);
    }
}

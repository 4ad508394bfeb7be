/*
 * Keeps one account per user name in a single SQLite table, reached through a process-wide
 * instance. Each insert or update stamps last_login_time with the current time, so the account
 * written last comes first in getAllValidAccounts. setAccountInvalid only clears is_valid, so that
 * account drops out of the list but keeps its row. Every method is synchronized on the instance,
 * so reads and writes do not interleave.
 */
package cn.drabeto.sdk.login.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The accounts that logged in on this device, newest first, for refilling the login page.
 */
public class DBHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "guild_sdk.db";
    private static final String TABLE = "sdk_account";
    private static DBHelper instance;

    public static class SDK_ACCOUNT {
        public String user_name;
        public String user_password;
        public String user_id;
        public int is_valid;
        public int auto_login;

        @Override
        public String toString() {
            return user_name + "(" + user_id + ", valid " + is_valid + ")";
        }
    }

    public static synchronized DBHelper getInstance(Context context) {
        if (instance == null) {
            // The application context keeps the cached instance from holding on to an activity.
            instance = new DBHelper(context.getApplicationContext());
        }
        return instance;
    }

    private DBHelper(Context context) {
        // Version 1; raising this number makes SQLiteOpenHelper call onUpgrade on databases that
        // already exist.
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // user_name is the primary key, so a second insert with the same name is rejected instead
        // of adding a row.
        db.execSQL("CREATE TABLE " + TABLE + " (user_name TEXT PRIMARY KEY, user_password TEXT, user_id TEXT,"
                + " is_valid INTEGER, auto_login INTEGER, last_login_time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private ContentValues values(SDK_ACCOUNT account) {
        ContentValues cv = new ContentValues();
        cv.put("user_name", account.user_name);
        cv.put("user_password", account.user_password);
        cv.put("user_id", account.user_id);
        cv.put("is_valid", account.is_valid);
        cv.put("auto_login", account.auto_login);
        // The time comes from the clock here, because SDK_ACCOUNT has no time field of its own.
        cv.put("last_login_time", System.currentTimeMillis());
        return cv;
    }

    public synchronized ArrayList<SDK_ACCOUNT> getAllValidAccounts() {
        ArrayList<SDK_ACCOUNT> accounts = new ArrayList<SDK_ACCOUNT>();
        // Only rows whose is_valid equals ACCOUNT_VALID (1) come back, newest login first; a row
        // set to 0 by setAccountInvalid is left out.
        Cursor c = getReadableDatabase().query(TABLE, null, "is_valid = ?",
                new String[]{String.valueOf(AccountHelper.ACCOUNT_VALID)}, null, null, "last_login_time DESC");
        try {
            while (c.moveToNext()) {
                SDK_ACCOUNT a = new SDK_ACCOUNT();
                a.user_name = c.getString(c.getColumnIndexOrThrow("user_name"));
                a.user_password = c.getString(c.getColumnIndexOrThrow("user_password"));
                a.user_id = c.getString(c.getColumnIndexOrThrow("user_id"));
                a.is_valid = c.getInt(c.getColumnIndexOrThrow("is_valid"));
                a.auto_login = c.getInt(c.getColumnIndexOrThrow("auto_login"));
                accounts.add(a);
            }
        } finally {
            // Closed in finally, so a missing column, which throws, does not leak the cursor.
            c.close();
        }
        return accounts;
    }

    public synchronized boolean isAccountPresent(SDK_ACCOUNT account) {
        Cursor c = getReadableDatabase().query(TABLE, new String[]{"user_name"}, "user_name = ?",
                new String[]{account.user_name}, null, null, null);
        try {
            // Any matching row counts, valid or not, so callers can choose between update and
            // insert.
            return c.getCount() > 0;
        } finally {
            c.close();
        }
    }

    public synchronized void insertNewAccount(SDK_ACCOUNT account) {
        // For a name that is already present, SQLiteDatabase.insert returns -1 and the stored row
        // stays as it was; updateAccount handles existing names.
        getWritableDatabase().insert(TABLE, null, values(account));
    }

    public synchronized void updateAccount(SDK_ACCOUNT account) {
        // Rewrites every column of the row with this name and gives it a new time; when no such
        // row exists, nothing changes.
        getWritableDatabase().update(TABLE, values(account), "user_name = ?", new String[]{account.user_name});
    }

    public synchronized void setAccountInvalid(String userName) {
        ContentValues cv = new ContentValues();
        cv.put("is_valid", 0);
        // Leaves last_login_time untouched, so the row keeps its place in the ordering.
        getWritableDatabase().update(TABLE, cv, "user_name = ?", new String[]{userName});
    }

    public synchronized void deleteAccountByUsername(String userName) {
        getWritableDatabase().delete(TABLE, "user_name = ?", new String[]{userName});
    }
}

/*
 * Keeps one static map of device, game and user parameters that other classes in the package read
 * back when building requests. setContext fills the device and game entries and blanks the user
 * entries through resetInfo. setUserInfo and setSingleParam then overwrite entries, and the output
 * overloads read them, optionally copying a value into a caller's map under another name. Because
 * the map and context are static, every caller shares them.
 */
package cn.drabeto.sdk.service;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import cn.drabeto.sdk.service.utils.QdMakeLog;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QdUserInfo {

    static final String PARAMS_DEVICE = "device";
    static final String PARAMS_IMEI = "imei";
    static final String PARAMS_MAC = "mac";
    public static final String PARAMS_PLATFORMID = "pid";
    static final String PARAMS_GAMEID = "gameid";
    public static final String PARAMS_USERID = "uid";
    static final String PARAMS_KEY = "key";
    static final String PARAMS_GAMENAME = "gamename";
    public static final String PARAMS_USER_NAME = "username";
    static final String PARAMS_SYSTEMVER = "systemver";
    static final String PARAMS_VERSION = "sdkver";
    public static final String PARAMS_CHARGE = "charge";
    public static final String PARAMS_VIP_LEVEL = "vip";

    public static final String PARAMS_ROLEID = "roleid";
    public static final String PARAMS_SERVERID = "serverid";
    public static final String PARAMS_DITCHID = "ditchid";
    public static final String PARAMS_ROLE_LEVEL = "level";

    /**
     * The object returned by setContext; all state lives in static fields.
     */
    private static QdUserInfo instance = new QdUserInfo();

    private static String TAG = QdUserInfo.class.getSimpleName();

    private static Context m_context;
    private static Map<String, String> m_params = new HashMap<>();

    /**
     * Overwrites the game and device entries each time it is called and then blanks the user
     * entries, so any user fields set earlier are lost.
     */
    static QdUserInfo setContext(Context c, String pid, String ditchid) {
        QdMakeLog.d(TAG, "set userInfo");

        m_context = c;

        String gameName = null;
        try {
            PackageManager pkgManager = c.getApplicationContext().getPackageManager();
            ApplicationInfo applicationInfo =
                    pkgManager.getApplicationInfo(
                            m_context.getPackageName(), PackageManager.GET_META_DATA);
            gameName = pkgManager.getApplicationLabel(applicationInfo).toString();
        } catch (Exception e) {
            e.printStackTrace();
            QdMakeLog.e(TAG, "Error:  meta-data configuration error");
            // If the application label cannot be read, the game name falls back to "test".
            gameName = "test";
        }

        m_params.put(PARAMS_GAMEID, "13");

        m_params.put(PARAMS_KEY, "YOUR_APP_KEY");

        m_params.put(PARAMS_GAMENAME, gameName);


        m_params.put(PARAMS_DEVICE, getDevType());
        m_params.put(PARAMS_SYSTEMVER, getSystemVersion());
        m_params.put(PARAMS_IMEI, "");
        m_params.put(PARAMS_MAC, getLocalMacAddress());
        m_params.put(PARAMS_PLATFORMID, pid);
        m_params.put(PARAMS_DITCHID, ditchid);
        m_params.put(PARAMS_VERSION, "300");

        // Ensures each user key exists with "" so output finds it even before setUserInfo runs.
        resetInfo();

        return instance;
    }

    /**
     * Copies the seven user keys from fields, trimming each value; a key that is absent keeps its
     * previous value.
     */
    static void setUserInfo(Map<String, String> fields) {
        input(fields, PARAMS_SERVERID);
        input(fields, PARAMS_USERID);
        input(fields, PARAMS_USER_NAME);
        input(fields, PARAMS_ROLEID);
        input(fields, PARAMS_ROLE_LEVEL);
        input(fields, PARAMS_CHARGE);
        input(fields, PARAMS_VIP_LEVEL);
    }

    /**
     * Null keys or values are rejected with a log entry instead of being stored.
     */
    static void setSingleParam(String key, String value) {
        if (key == null || value == null) {
            QdMakeLog.e(TAG, "Error: can not take in null strings");
            return;
        }

        m_params.put(key, value);
    }

    /**
     * A missing key makes fields.get return null, and the toString call then throws. That
     * exception is caught, so m_params keeps its old entry.
     */
    private static void input(Map<String, String> fields, String karg) {
        String tmpstr = null;
        try {
            tmpstr = fields.get(karg).toString();
            tmpstr = tmpstr.trim();
            m_params.put(karg, tmpstr);
        } catch (Exception exc) {
            // charge and vip are optional, so their absence is not logged; every other missing key
            // is.
            if (karg.equals(PARAMS_CHARGE) || karg.equals(PARAMS_VIP_LEVEL))
                return;
            else {
                QdMakeLog.e(TAG, "Error: QDWebusSdk never receive params of " + karg + " correctly");
            }
        }
    }

    /**
     * Throws if karg was never stored, because get returns null before toString is called.
     */
    public static String output(String karg) {
        return m_params.get(karg).toString();
    }

    public static String output(Map<String, String> fields, String karg) {
        return output(fields, karg, null);
    }

    /**
     * Returns the stored value and also puts it into fields under renamed, or under karg when
     * renamed is null or empty. A missing or null value returns "" and leaves fields untouched.
     */
    public static String output(Map<String, String> fields, String karg, String renamed) {
        String tmpstr;

        if (!m_params.containsKey(karg) || (tmpstr = m_params.get(karg)) == null) {
            tmpstr = "";
        } else {
            if (renamed != null && !renamed.equals("")) {
                fields.put(renamed, tmpstr);
            } else {
                fields.put(karg, tmpstr);
            }
        }

        return tmpstr;
    }

    /**
     * Sets each user key to "" rather than removing it, so lookups keep succeeding.
     */
    static void resetInfo() {
        m_params.put(PARAMS_SERVERID, "");
        m_params.put(PARAMS_USERID, "");
        m_params.put(PARAMS_USER_NAME, "");
        m_params.put(PARAMS_ROLEID, "");
        m_params.put(PARAMS_ROLE_LEVEL, "");
        m_params.put(PARAMS_CHARGE, "");
        m_params.put(PARAMS_VIP_LEVEL, "");
    }

    /**
     * Falls back to "default" when the model string is null or empty; getSystemVersion follows the
     * same rule.
     */
    private static String getDevType() {
        return Build.MODEL != null && !Build.MODEL.equals("") ? Build.MODEL : "default";
    }

    private static String getSystemVersion() {
        return Build.VERSION.RELEASE != null && !Build.VERSION.RELEASE.equals("")
                ? Build.VERSION.RELEASE : "default";
    }

    /**
     * Prefers the MAC address reported by WifiManager, then the network-interface scan, and uses
     * "default" if both are null or empty.
     */
    private static String getLocalMacAddress() {
        WifiManager wifi = (WifiManager) m_context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();

        return info.getMacAddress() != null && !info.getMacAddress().equals("")
                ? info.getMacAddress()
                : (getMACAddress() != null && !getMACAddress().equals("") ? getMACAddress() : "default");
    }

    /**
     * Returns the address of the first interface whose hardware address is non-empty, or "default"
     * if none has one or the scan throws.
     */
    private static String getMACAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            String macAddress = "default";
            for (NetworkInterface networkInterface : interfaces) {
                byte[] mac = networkInterface.getHardwareAddress();
                if (mac == null)
                    continue;

                StringBuilder buf = new StringBuilder();
                // Each byte becomes two uppercase hex digits followed by a colon. Negative bytes
                // print as unsigned, so bytes 0x0A and 0xAB give "0A:AB:" before the trailing
                // colon is dropped.
                for (int idx = 0; idx < mac.length; idx++)
                    buf.append(String.format("%02X:", mac[idx]));
                // drop the trailing separator
                if (buf.length() > 0)
                    buf.deleteCharAt(buf.length() - 1);
                macAddress = buf.toString();
                // A zero-length hardware address gives "", so the loop continues to the next
                // interface.
                if (!macAddress.equals(""))
                    break;
            }
            return macAddress;
        } catch (Exception ex) {
            QdMakeLog.e(TAG, "fatal error: fail acquiring device mac address");
        }
        return "default";
    }

}

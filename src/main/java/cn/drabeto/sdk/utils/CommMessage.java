package cn.drabeto.sdk.utils;

import cn.drabeto.sdk.login.QdLoginCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * State shared by the login pages, the pay screen and FancyManager.
 */
public class CommMessage {
    public static QdLoginCallback sLoginCallback;
    public static boolean havedlogin = false;
    /** Set by logout: the next login page opens directly and does not log in by itself. */
    public static boolean isChangingAccount = false;
    public static boolean sifLoginViewNow = false;
    public static boolean sifReturnLoginView = false;
    public static boolean sifRealReturnLoginView = false;

    public static String currentUserName = "";
    public static String currentPassword = "";
    public static String currentRealmainUserName = "";
    public static String currentRealmainPassword = "";

    /** The account and new password of a password reset, for the login page that follows. */
    public static String sFindUser;
    public static String sFindPass;

    /** The role last reported through rolestatis, for orders. */
    public static Map<String, String> mapRoleInformation = new HashMap<String, String>();

    /** Saved accounts log in by themselves on the login page. */
    private static boolean canAutoLogin = true;
    private static String cmCert = "";
    private static String realType = "";

    public static boolean getcanAutoLogin() {
        return canAutoLogin;
    }

    public static void setCmCert(String cert) {
        cmCert = cert;
    }

    public static String getCmCert() {
        return cmCert;
    }

    /** "login" or "register": what the real-name page completes. */
    public static void setRealType(String type) {
        realType = type;
    }

    public static String getRealType() {
        return realType;
    }
}

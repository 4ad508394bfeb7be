package cn.drabeto.sdk.config;

/**
 * The session of the account logged in last, and what its register answer asked for.
 */
public class GlobalConfig {
    public static String ticket;
    public static String stime;
    public static String sUid;
    /** pop_reg_idcard / pop_login_idcard: 0 none, 1 real-name may be skipped, 2 must. */
    public static int sRegCard;
    /** pop_reg_phone: 0 none, 1 binding a phone may be skipped, 2 must. */
    public static int sBind;
}

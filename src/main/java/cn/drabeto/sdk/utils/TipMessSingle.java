/*
 * Holds fixed Chinese toast texts for empty or malformed input, failed networking and unreadable
 * server data, as constants so pages and tests compare the exact same strings. four_passnil and
 * five_passnil hold identical text.
 */
package cn.drabeto.sdk.utils;

/**
 * The toast texts of the login, register and pay pages.
 */
public class TipMessSingle {
    public static final String one_usernil = "请输入用户名";
    public static final String one_passnil = "请输入密码";
    public static final String two_passtooshort = "密码长度不能少于6位";
    public static final String four_usernil = "用户名须为6-20位字母或数字";
    public static final String four_passnil = "密码须为6-20位字母或数字";
    public static final String five_mobilenil = "请输入正确的手机号";
    public static final String five_codenil = "请输入验证码";
    public static final String five_passnil = "密码须为6-20位字母或数字";
    public static final String ten_networkerr = "网络连接失败，请检查网络";
    public static final String eleven_dataerr = "服务器返回数据有误，请稍后重试";
}

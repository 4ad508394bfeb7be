package cn.drabeto.sdk.login.utils;

import android.content.Context;

import cn.drabeto.sdk.utils.TipMessSingle;

/**
 * Form rules of the login and register pages: IS_OK, or the text that tells what is wrong.
 */
public class Checker {
    public static final String IS_OK = "ok";

    public static String checkUsername(String name, Context context) {
        return name != null && name.matches("[a-zA-Z0-9]{6,20}") ? IS_OK : TipMessSingle.four_usernil;
    }

    public static String checkPassword(String password, Context context) {
        return password != null && password.matches("[a-zA-Z0-9]{6,20}") ? IS_OK : TipMessSingle.four_passnil;
    }

    public static String checkPhoneNumber(String phone, Context context) {
        return phone != null && phone.matches("1[3-9]\\d{9}") ? IS_OK : TipMessSingle.five_mobilenil;
    }
}

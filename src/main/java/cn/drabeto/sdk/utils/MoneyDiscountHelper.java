package cn.drabeto.sdk.utils;

import android.content.Context;

import org.json.JSONObject;

/**
 * The pay discount that a login or register answer gives ("discount", a rate such as 0.8).
 */
public class MoneyDiscountHelper {
    private static final String KEY_DISCOUNT = "KEY_DISCOUNT";

    public static void applyDiscountValue(Context context, JSONObject data) {
        SpMmkvUtils.putValue(context, KEY_DISCOUNT, data.optString("discount"));
    }

    /** The stored rate, or 1 when there is none or it is not a rate between 0 and 1. */
    public static double getDiscount(Context context) {
        try {
            double rate = Double.parseDouble(SpMmkvUtils.getValue(context, KEY_DISCOUNT));
            return rate > 0 && rate < 1 ? rate : 1;
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    public static boolean needDiscount(Context context) {
        return getDiscount(context) < 1;
    }
}

/*
 * The result handed back for one payment: a status code, the amount and a description, printed
 * together by toString.
 */
package cn.drabeto.sdk.pay.entity;

public class PayCallbackInfo {
    public int statusCode;
    public double money;
    public String desc;

    @Override
    public String toString() {
        return "PayCallbackInfo{statusCode=" + statusCode + ", money=" + money + ", desc=" + desc + "}";
    }
}

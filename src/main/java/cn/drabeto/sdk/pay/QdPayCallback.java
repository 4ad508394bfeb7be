/*
 * Receives the payment's PayCallbackInfo through onPayFinish when paying finishes.
 */
package cn.drabeto.sdk.pay;

import cn.drabeto.sdk.pay.entity.PayCallbackInfo;

public interface QdPayCallback {
    void onPayFinish(PayCallbackInfo info);
}

/*
 * A single-method callback that passes back one int result.
 */
package cn.drabeto.sdk.utils;

public interface IntCallback {
    void onResult(int value);
}

package cn.drabeto.sdk;

/**
 * The game's register callback: 0 and the way the account was made, once a register succeeded.
 */
public interface QdRegisterCallback {
    void callback(int code, String msg);
}

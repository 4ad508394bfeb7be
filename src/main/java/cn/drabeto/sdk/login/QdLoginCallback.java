package cn.drabeto.sdk.login;

/**
 * The game's login callback: 0 success with the result, -2 the player left the login pages.
 */
public interface QdLoginCallback {
    void callback(int code, String msg, QdLoginResult result);
}

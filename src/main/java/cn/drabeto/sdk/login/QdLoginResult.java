/*
 * Carries a finished login to the game's callback; every field is a public string, set once by the
 * constructor in argument order.
 */
package cn.drabeto.sdk.login;

public class QdLoginResult {
    public String userId;
    public String userName;
    public String ticket;
    public String expiresIn;
    public String extInfo;
    /** "1" for an account registered just now, "0" for a login. */
    public String isNewUser;

    public QdLoginResult(String userId, String userName, String ticket, String expiresIn, String extInfo, String isNewUser) {
        this.userId = userId;
        this.userName = userName;
        this.ticket = ticket;
        this.expiresIn = expiresIn;
        this.extInfo = extInfo;
        this.isNewUser = isNewUser;
    }
}

package cn.drabeto.sdk.utils;

public class CheckLoginStateUtil {

    /**
     * What a login or register answer asks for next: 1 or 2 real-name (may skip / must) first,
     * then 3 bind phone, else 0 the login completes.
     */
    public static int getState(int phone, int card) {
        if (card == 1 || card == 2) {
            return card;
        }
        if (phone == 1 || phone == 2) {
            return 3;
        }
        return 0;
    }
}

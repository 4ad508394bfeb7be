package cn.drabeto.sdk.entity;

public class DevBase {

    public static class DevEnv {
        /** 1 shows the SDK's own logo and title bars; 0 lets LOGO_BAR decide on the login page. */
        public static int LOGO = 1;
        public static int LOGO_BAR = 1;
    }
}

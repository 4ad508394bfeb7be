package cn.drabeto.sdk.floatwindow;

import android.content.Context;

/**
 * Holds the application context that the float window and its notices open their pages from.
 * FancyManager.init sets it before any login can show a notice.
 */
public class FloatWindowService {
    public static Context AppContent;
}

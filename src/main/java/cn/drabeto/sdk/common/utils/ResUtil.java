/*
 * Resolves resource ids by name and type against the running app's own package, so the SDK's
 * resources must be merged into that package.
 */
package cn.drabeto.sdk.common.utils;

import android.content.Context;

/**
 * Looks resources up by name, so the SDK's code needs no R class of the host app.
 */
public class ResUtil {

    /**
     * getIdentifier returns 0 when the package has no resource of that name and type, and every
     * method here passes that 0 on unchanged.
     */
    private static int getIdentifier(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getLayoutId(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getStringId(Context context, String name) {
        return getIdentifier(context, name, "string");
    }

    public static int getDrawableId(Context context, String name) {
        return getIdentifier(context, name, "drawable");
    }

    public static int getAnimId(Context context, String name) {
        return getIdentifier(context, name, "anim");
    }

    public static int getStyleId(Context context, String name) {
        return getIdentifier(context, name, "style");
    }
}

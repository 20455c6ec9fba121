package com.lormebex.sdk.util;

import android.content.Context;

/**
 * Looks resources up by name in the app's own package, so the SDK needs no R class of its own.
 * An unknown name gives 0.
 */
public class ResourceUtil {

    /**
     * Names are looked up in the host app's package, so the SDK's resources must be merged into
     * the app under these names.
     */
    private static int getIdentifier(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getLayout(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getDrawable(Context context, String name) {
        return getIdentifier(context, name, "drawable");
    }

    public static int getColorId(Context context, String name) {
        return getIdentifier(context, name, "color");
    }

    public static String getString(Context context, String name) {
        // An unknown name gives id 0, and getString throws Resources.NotFoundException for it
        // instead of returning null.
        return context.getString(getIdentifier(context, name, "string"));
    }
}

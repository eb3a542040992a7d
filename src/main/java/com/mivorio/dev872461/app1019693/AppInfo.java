package com.mivorio.dev872461.app1019693;

import android.content.Context;

/**
 * The app's display name, for texts that mention the app.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /** The string resource of the application label, or 0 when the label is not a resource. */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getLabel(Context context, int labelRes) {
        if (labelRes > 0)
            return context.getString(labelRes);
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}

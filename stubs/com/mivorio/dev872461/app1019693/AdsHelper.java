package com.mivorio.dev872461.app1019693;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: it shows no ad, and the screens
 * run as they would with an empty ad container.
 */
public final class AdsHelper {
    private AdsHelper() {
    }

    /** Would load an ad into the container, which may be null. */
    public static void attach(Activity activity, LinearLayout container) {
    }

    /** Would request a fresh ad when a screen returns. */
    public static void refresh() {
    }
}

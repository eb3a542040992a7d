package android.support.v4.view;

import android.view.MenuItem;

import com.mivorio.dev872461.app1019693.R;

/**
 * Stand-in for the support library's menu item helper under the short name the screens call:
 * {@code b} shows a spinning progress bar in place of the item, {@code a} takes it away.
 */
public class g {
    public static void b(MenuItem item) {
        item.setActionView(R.layout.action_progress);
    }

    public static void a(MenuItem item) {
        item.setActionView(null);
    }
}

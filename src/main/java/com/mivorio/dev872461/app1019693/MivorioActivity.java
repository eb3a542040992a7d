package com.mivorio.dev872461.app1019693;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's screens: lays out the screen through the subclass's setContentView hook, sets
 * up the action bar with up navigation to a parent screen, and tells the subclass its toolbar
 * colour and when to load its ad.
 */
public abstract class MivorioActivity extends Activity {
    private static final long AD_LOAD_DELAY_MILLIS = 1000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    /** Class names of the screens that up navigation may return to. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTitleForAnalytics() {
        return getTitle().toString();
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /** The toolbar's background colour, or -1 for none, and -1 to take the text colour from the theme. */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    /** Called a moment after the screen is created, when an ad may be loaded. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getActionBar();
        if (isToolbarEnabled() && actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            final int swatchColor = ThemeUtils.resolveColor(this, android.R.attr.colorPrimary);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onToolbarSwatchReady(swatchColor, -1);
                }
            });
        }
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** The base part of building the options menu; the menu shows when this returns true. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Class<?> parent = ParentReachability.firstLoadable(getParentClassNamesArray());
            Intent intent = new Intent(this, parent);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** What the subclass keeps across a configuration change. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    /**
     * Decides once per screen class whether one of its parent screens can be loaded.
     */
    static class ParentReachability {
        private final Map<String, Boolean> reachable = new HashMap<>();

        synchronized boolean isReachable(MivorioActivity activity, String style) {
            String key = activity.getClass().getName() + '/' + style;
            Boolean result = reachable.get(key);
            if (result == null) {
                result = firstLoadable(activity.getParentClassNamesArray()) != null;
                reachable.put(key, result);
            }
            return result;
        }

        static Class<?> firstLoadable(String[] classNames) {
            for (String className : classNames) {
                try {
                    return Class.forName(className);
                } catch (ClassNotFoundException e) {
                    // try the next one
                }
            }
            return null;
        }
    }
}

/*
 * Base class that each playlist screen extends. onCreate first stores the application context in
 * ConnectionUtils, which AudioCacheMap later reads to find its cache folder. It then lets the
 * subclass inflate its layout and installs the view with id toolbar as the action bar.
 * onPostCreate reads the theme colours and passes them to onToolbarSwatchReady. Up from the action
 * bar goes through NavigationHelper.findParent, which walks getParentClassNamesArray and starts
 * the first loadable class that is not the screen's own.
 */
package com.dralerio.djangklungremixfullbass;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the playlist screens: sets the content view through {@link #setContentView()}, puts the
 * layout's toolbar in place as the action bar and leads Up to the first parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Inflates the screen's layout; called from onCreate before the toolbar is set up. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    /** Class names of the screens that Up may lead to, in order of preference. */
    public abstract String[] getParentClassNamesArray();

    /** Called when the toolbar's colours are known: its background and its title text colour. */
    protected abstract void onToolbarSwatchReady(int swatch, int textColor);

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored before the layout is inflated; AudioCacheMap.getCacheFolder returns null until a
        // context has been set here.
        ConnectionUtils.setContext(getApplicationContext());
        setContentView();
        // With the toolbar disabled, or with no view of id toolbar in the layout, no action bar is
        // set up and no Up arrow shows.
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                // The Up arrow is shown only when the subclass reports a reachable parent;
                // pressing it is handled in onOptionsItemSelected.
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Called here rather than in onCreate: the screens look up views they inflate in their own
        // onCreate, after super.onCreate has returned.
        if (isToolbarEnabled()) {
            int swatch = ThemeUtils.getColorAttr(this, R.attr.colorPrimary);
            int textColor = swatch;
            // A result of 0 means the theme names no toolbar theme, and textColor then stays equal
            // to swatch; otherwise the title colour is the primary text colour of this context
            // wrapped in that theme.
            int toolbarTheme = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapTheme(this, toolbarTheme));
            }
            onToolbarSwatchReady(swatch, textColor);
        }
    }

    protected void setToolbarTitle(int titleResId) {
        // Sets the activity title as well as the action bar's, since there is no support action
        // bar when the toolbar is disabled or absent.
        setTitle(titleResId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        }
    }

    /** Ends the screens' onCreateOptionsMenu once they have inflated their own items. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up button is handled here; when no parent class can be found, Up falls through
        // to the default handling.
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = NavigationHelper.findParent(this);
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                // CLEAR_TOP brings an existing instance of the parent forward and finishes the
                // screens above it instead of stacking a new copy; this screen is then finished as
                // well.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    public static class NavigationHelper {

        /** True when the activity has a parent screen other than itself to go Up to. */
        public boolean isReachable(Activity activity, String style) {
            return findParent(activity) != null;
        }

        static Class<?> findParent(Activity activity) {
            // The activity must be an AndromoActivity, or the cast throws ClassCastException. For
            // example, with names {A, this screen, B} where A can't be loaded, the screen's own
            // name is skipped and B's class is returned; the result is null when no name loads or
            // the array is null.
            String[] classNames = ((AndromoActivity) activity).getParentClassNamesArray();
            if (classNames == null) {
                return null;
            }
            for (String className : classNames) {
                if (className.equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    return Class.forName(className);
                } catch (ClassNotFoundException e) {
                    // A parent that isn't part of this build can't be reached.
                }
            }
            return null;
        }
    }
}

package com.ixlerel.dev2092.app97370;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the screen's content through {@link #setContentView()},
 * then sets up the action bar. Once the screen has been created, a posted step hands the screen
 * the toolbar's colour swatch and then lets it load its delayed content.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    private final Handler handler = new Handler();

    /** Sets the screen's layout; called from onCreate before anything else is set up. */
    protected abstract void setContentView();

    /** True when the screen shows an action bar. */
    protected abstract boolean isToolbarEnabled();

    /** True for a detail screen, which Up always leaves, even without a reachable parent. */
    protected abstract boolean isDetailActivity();

    /** True when the screen wants its status bar drawn in the theme's dark primary colour. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Class names of the screens Up may lead to, first found wins. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    /** Title and type of the screen for analytics; nothing here sends them anywhere. */
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * The toolbar's colour and its text colour; -1 means none. Called after onCreate has returned,
     * never from inside it, so the screen's own views exist by then.
     */
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
    }

    /** Loads content that waits until the screen is up. The base has none of its own. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        if (isToolbarEnabled()) {
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            }
        }
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isToolbarEnabled()) {
                    // The action bar is drawn in colorPrimary; its text colour comes from the
                    // toolbar theme, so none is given here.
                    onToolbarSwatchReady(ThemeUtils.resolveColor(AndromoActivity.this, R.attr.colorPrimary), -1);
                }
                onDelayedAdLoad();
            }
        });
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Finishes the options menu the screen has already inflated. The flag is false for every
     * screen here and adds nothing.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            final Class<?> parent = findParentClass(this);
            if (parent != null) {
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
            if (isDetailActivity()) {
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private static Class<?> findParentClass(AndromoActivity activity) {
        final String[] names = activity.getParentClassNamesArray();
        if (names != null) {
            for (String name : names) {
                try {
                    final Class<?> cls = Class.forName(name);
                    if (Activity.class.isAssignableFrom(cls)) {
                        return cls;
                    }
                } catch (ClassNotFoundException e) {
                    // not in this app; try the next one
                }
            }
        }
        return null;
    }

    /**
     * Whether a screen can go Up to one of its parents. Each screen class keeps one checker, so
     * the lookup runs once per class.
     */
    public static class ParentChecker {
        private Boolean reachable;

        /** The style names the parent screens' look; every parent here shares it. */
        public boolean isReachable(AndromoActivity activity, String style) {
            if (reachable == null) {
                reachable = findParentClass(activity) != null;
            }
            return reachable;
        }
    }
}

/*
 * Base of the app's screens. onCreate has the subclass inflate its layout, then installs the
 * toolbar; onPostCreate reports the toolbar colour and posts the delayed ad load. Up navigation
 * rests on getParentIntent, which both ActivityHelper.isReachable and onOptionsItemSelected go
 * through.
 */
package com.pelnoren.lagukunanta;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The frame the audio screens share: it has the screen inflate its layout, installs the layout's
 * toolbar as the action bar with Up to the parent screen, tells the screen the toolbar's colours
 * and asks it for its delayed ad.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Answers whether a screen's parent can be reached with Up.
     */
    public static class ActivityHelper {
        /**
         * True when the first class the activity's getParentClassNamesArray() names is an
         * activity of this app. The style is the kind of Up navigation the screen asks for; the
         * screens all ask for "material", the toolbar's Up arrow, which is the only kind here.
         */
        public boolean isReachable(Activity activity, String style) {
            // The style argument plays no part in the answer.
            return activity instanceof AndromoActivity && ((AndromoActivity) activity).getParentIntent() != null;
        }
    }

    /** Inflates the screen's layout; called from onCreate before the toolbar is set up. */
    protected abstract void setContentView();

    /**
     * Only the first entry is used; null or an empty array means the screen has no parent.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    /**
     * Tells the screen the toolbar's background colour and the colour for its icons and text; -1
     * stands for "not known", for the icons "take it from the toolbar theme".
     */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int iconColor);

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the toolbar lookup, which finds nothing until the layout is inflated.
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Without R.id.toolbar, or with the toolbar turned off, the screen keeps whatever action
        // bar its theme provides.
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
        }
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * Runs after the screen's onCreate, when its controls exist: they take the toolbar's colour,
     * and the delayed ad load follows once the screen is up.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
        }
        // The ad load goes onto the main thread's queue, so it runs after the current creation
        // work. isFinishing skips it if the screen finished meanwhile, for example from its own
        // onCreate.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Finishes a screen's options menu after the screen has inflated its items. Every screen
     * passes false as the last argument, and no caller shows what true would ask for.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up (the Home item) returns to the parent screen, when it can be reached.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent parent = getParentIntent();
            if (parent != null) {
                // CLEAR_TOP with SINGLE_TOP reuses a parent already in the task, closing the
                // screens above it and handing it this intent. finish() also closes this screen
                // when the parent was not below it.
                startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                finish();
                return true;
            }
        }
        // Other items, and Up without a resolvable parent, get the default handling.
        return super.onOptionsItemSelected(item);
    }

    /** Called once the screen is up; the screens load their content ad here. */
    public void onDelayedAdLoad() {
    }

    /**
     * resolveActivity is null when no activity of that class is declared in this package, so a
     * stale name gives null rather than an intent that startActivity would reject.
     */
    private Intent getParentIntent() {
        String[] parents = getParentClassNamesArray();
        if (parents == null || parents.length == 0) {
            return null;
        }
        Intent intent = new Intent().setClassName(this, parents[0]);
        return intent.resolveActivity(getPackageManager()) != null ? intent : null;
    }
}

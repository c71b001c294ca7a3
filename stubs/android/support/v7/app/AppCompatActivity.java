/*
 * Stand-in for the support library's AppCompatActivity: an
 * android.app.Activity with the members this app calls, built on the platform action bar.
 */
package android.support.v7.app;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {
    private ActionBar supportActionBar;

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
        supportActionBar = null;
    }

    public ActionBar getSupportActionBar() {
        if (supportActionBar == null && getActionBar() != null) {
            supportActionBar = new ActionBar(getActionBar());
        }
        return supportActionBar;
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /** As in the support library, the platform's hook hands on to the custom one. */
    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }
}

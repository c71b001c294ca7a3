/*
 * Stand-in for the support library's PreferenceFragmentCompat (decision 1 of the project notes):
 * a platform fragment whose renamed hook a(), where a subclass creates its preferences, runs
 * when the fragment is created.
 */
package android.support.v7.preference;

import android.app.Fragment;
import android.os.Bundle;

public abstract class PreferenceFragmentCompat extends Fragment {
    public abstract void a();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a();
    }
}

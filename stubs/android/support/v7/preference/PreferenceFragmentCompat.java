/*
 * Stand-in for the support library's PreferenceFragmentCompat: a platform fragment whose hook
 * onCreatePreferences, where a subclass creates its preferences, runs when it is created.
 */
package android.support.v7.preference;

import android.app.Fragment;
import android.os.Bundle;

public abstract class PreferenceFragmentCompat extends Fragment {
    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Always null rootKey; the library passes its root-key argument.
        onCreatePreferences(savedInstanceState, null);
    }
}

package com.pelnoren.lagukunanta;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    /**
     * Declared final and empty, so subclasses cannot add behaviour to a().
     */
    @Override
    public final void a() {

    }
}

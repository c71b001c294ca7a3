/*
 * Reads its own package's declared activities once in onCreate and keeps two parallel lists, class
 * names here and labels in the adapter, so the position of a tapped row picks the matching class.
 */
package com.pelnoren.lagukunanta;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: lists the app's screens, as the manifest declares them, by their titles and opens
 * the one tapped. It is the parent that R.array.activity_000_classes names for the audio screens.
 */
public class HomeActivity extends ListActivity {
    /**
     * Index i holds the class whose label is shown in row i; both lists are filled in the same
     * loop.
     */
    private final List<String> screenClasses = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> titles = new ArrayList<String>();
        try {
            PackageManager pm = getPackageManager();
            for (ActivityInfo info : pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
                // Comparing against the runtime class name keeps the launcher out of its own list.
                if (!info.name.equals(getClass().getName())) {
                    screenClasses.add(info.name);
                    titles.add(info.loadLabel(pm).toString());
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Our own package is always known; the list stays empty otherwise.
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // A ComponentName built with this context resolves the class name inside this app's
        // package.
        startActivity(new Intent().setComponent(new ComponentName(this, screenClasses.get(position))));
    }
}

/*
 * Stand-in for the support library's MenuItemCompat (decision 1 of the project notes), with the
 * renamed members the screens call: b(item) expands the item's action view (the refresh item's
 * progress indicator), a(item) collapses it again.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class MenuItemCompat {
    private MenuItemCompat() {
    }

    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }

    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }
}

package com.pelnoren.lagukunanta;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * What a user does on an audio screen, for the screens' tests: open it from the home screen, tap
 * its rows and controls, pick from a row's context menu and from the options menu, answer its
 * dialogs, and wait for the player. It goes through views, menus and intents only, so a test of
 * another screen makes the same calls with that screen's title.
 */
final class Screens {
    /** How long every track plays, in milliseconds. */
    static final int LENGTH = 60000;

    private Screens() {
    }

    /**
     * Starts the app as a fresh process on a device with mounted storage, taps the home screen's
     * entry with this title, and returns the screen it opens once the services it started and
     * bound are running.
     */
    static Activity open(String title) {
        Host.media(LENGTH);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // no cache map is left over from an earlier process
        AudioCacheService.registerMap("audio_cache.dat", null);
        HomeActivity home = Host.launch();
        ListView list = home.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i))) {
                list.performItemClick(list.getChildAt(i), i, i);
                Activity screen = Host.follow(home);
                Host.runServices();
                return screen;
            }
        }
        throw new AssertionError("the home screen lists no " + title);
    }

    /** Backs out of the screen, ends the app's services as the end of its process would, and opens the screen again. */
    static Activity reopen(Activity screen) {
        String title = screen.getTitle().toString();
        Host.back(screen);
        Host.stop(AudioService.class);
        Host.stop(AudioCacheService.class);
        return open(title);
    }

    private static ViewGroup rows(Activity screen) {
        return (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
    }

    /** The texts row i of the screen's list shows: its title first. */
    static List<String> row(Activity screen, int i) {
        return Host.screenText(rows(screen).getChildAt(i));
    }

    /** The titles of the rows of the screen's list. */
    static List<String> titles(Activity screen) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < rows(screen).getChildCount(); i++) {
            titles.add(row(screen, i).get(0));
        }
        return titles;
    }

    static void tapRow(Activity screen, int i) {
        rows(screen).getChildAt(i).performClick();
        Host.runServices();
    }

    /** Taps a control, such as R.id.play or R.id.indicator_repeat. */
    static void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        Host.runServices();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Long-presses row i: the context menu it opens. */
    static Menu contextMenu(Activity screen, int i) {
        ContextMenu menu = new ContextMenuBuilder(screen);
        rows(screen).getChildAt(i).createContextMenu(menu);
        return menu;
    }

    /** The titles of the entries of row i's context menu. */
    static List<String> contextEntries(Activity screen, int i) {
        Menu menu = contextMenu(screen, i);
        List<String> entries = new ArrayList<String>();
        for (int j = 0; j < menu.size(); j++) {
            entries.add(menu.getItem(j).getTitle().toString());
        }
        return entries;
    }

    /** Long-presses row i and picks the context-menu entry with this title. */
    static void pickContext(Activity screen, int i, String entry) {
        Menu menu = contextMenu(screen, i);
        for (int j = 0; j < menu.size(); j++) {
            if (entry.equals(menu.getItem(j).getTitle().toString())) {
                screen.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.getItem(j));
                Host.runServices();
                return;
            }
        }
        throw new AssertionError("row " + i + " has no entry " + entry);
    }

    /** The options menu as the toolbar shows it when opened now: made and prepared anew. */
    static Menu options(Activity screen) {
        screen.invalidateOptionsMenu();
        Host.idle();
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    /** Picks the options-menu item with this id, which may sit in a submenu. */
    static void pickOption(Activity screen, int id) {
        Menu menu = options(screen);
        assertNotNull("no such option", menu.findItem(id));
        menu.performIdentifierAction(id, 0);
        Host.runServices();
    }

    /** Presses the toolbar's Up arrow: the screen it opens. */
    static Activity up(Activity screen) {
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton && toolbar.getNavigationContentDescription().equals(child.getContentDescription())) {
                child.performClick();
                return Host.follow(screen);
            }
        }
        throw new AssertionError("the toolbar has no Up arrow");
    }

    /** Runs the app until the dialog shown last is showing and is not a progress dialog: its texts. */
    static List<String> awaitDialog() {
        Host.until(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog);
        });
        return Host.screenText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE, ...) of the dialog shown last. */
    static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        Host.runServices();
    }

    /** The app's player, as the screens see it through their binding. */
    static AudioService player() {
        return Host.service(AudioService.class);
    }

    /** Runs the app until the player is in this state. */
    static void await(AudioService.PlaybackState state) {
        Host.until(() -> player().getState() == state);
    }
}

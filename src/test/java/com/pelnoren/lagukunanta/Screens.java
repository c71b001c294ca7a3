package com.pelnoren.lagukunanta;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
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

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import standin.StandInServer;

import java.io.File;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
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

    /**
     * Backs out of the screen, ends the app's services as the end of its process would, and opens
     * the screen again.
     */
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
        // the toolbar makes the menu anew at its next frame
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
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

    /**
     * Starts the stand-in server on the port the playlists name, holding the app's audio files.
     * Other test runs on this machine may hold the port for a while: it waits for them.
     */
    static StandInServer server() throws Exception {
        for (long end = System.currentTimeMillis() + 120000; ; Thread.sleep(100)) {
            try {
                StandInServer server = StandInServer.start(StandInServer.PORT);
                server.putFiles(new File("src/main/assets/audio"));
                return server;
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
    }

    /** Sets the switch of the system page that lets the app change system settings. */
    static void allowWriteSettings(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) Host.app().getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), Host.app().getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The user grants the permissions the screen asked for last, and the system tells the screen so. */
    static void grantRequested(Activity screen) {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        shadowOf(Host.app()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        Host.runServices();
    }

    /** The activity the screen started for a result, which then returns with this result code. */
    static Intent returnFromStarted(Activity screen, int resultCode) {
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(started.intent, resultCode, null);
        Host.runServices();
        return started.intent;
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

/*
 * Helpers that act end by calling Host.runServices, and helpers that check wait with Host.until or
 * Host.idle, so a test strings them in sequence without timing of its own. Each screen is reached
 * from a freshly launched HomeActivity by its title, and its rows through the first child of
 * R.id.recycler. Menus are built or refreshed on every call, never kept. The player is reached
 * through Host.service each time. The server helpers retry StandInServer.PORT for up to two
 * minutes, since other runs share that port.
 */
package com.pelnoren.lagukunanta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

import java.io.File;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What a user does on an audio screen, for the screens' tests: open it from the home screen, tap
 * its rows and controls, pick from a row's context menu and from the options menu, answer its
 * dialogs, and wait for the player. It goes through views, menus and intents only, so a test of
 * another screen makes the same calls with that screen's title. Steps that every screen's test
 * takes alike, with the checks it makes on them, stand here once.
 */
final class Screens {
    /** How long every track plays, in milliseconds. */
    static final int LENGTH = 60000;

    /** The track info of the live stream while the stand-in station's status page answers. */
    static final List<String> STREAM_INFO = Arrays.asList("Kunanta Radio\n\nbell.wav", "Station", "Station online\nListeners: 0 (unique: 0)\n"
            + "Peak listeners: 0\nMaximum listeners: 32\nBit rate: 128 kbit/s", "Description", "The stand-in live stream", "OK");

    /** The track info of the live stream without a station part: its own fields. */
    static final List<String> STREAM_TITLE_ONLY = Arrays.asList("Kunanta Radio", "Description", "The stand-in live stream", "OK");

    /**
     * No instances: every helper is static.
     */
    private Screens() {
    }

    /**
     * Starts the app as a fresh process on a device with mounted storage, taps the home screen's
     * entry with this title, and returns the screen it opens once the services it started and
     * bound are running.
     */
    static Activity open(String title) {
        // Passes LENGTH to Host.media; playRow later expects its 60000 ms to read "1:00".
        Host.media(LENGTH);
        // Set before launch, so storage reads as mounted from the app's first check.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // no cache map is left over from an earlier process
        AudioCacheService.registerMap("audio_cache.dat", null);
        HomeActivity home = Host.launch();
        ListView list = home.getListView();
        // Rows are matched by an item equal to the title; performItemClick is given the child at
        // the same index, so the entry must be among the list's laid-out children.
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i))) {
                list.performItemClick(list.getChildAt(i), i, i);
                // The opened activity is taken from home, and the services it started run before
                // the screen is returned.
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
        // Read before backing out, since open needs it to find the same entry again.
        String title = screen.getTitle().toString();
        Host.back(screen);
        // Both services are stopped, so the reopened screen starts them afresh.
        Host.stop(AudioService.class);
        Host.stop(AudioCacheService.class);
        return open(title);
    }

    private static ViewGroup rows(Activity screen) {
        // The recycler's first child is cast to a ViewGroup whose children are the rows; every row
        // helper indexes into it.
        return (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
    }

    /** The texts row i of the screen's list shows: its title first. */
    static List<String> row(Activity screen, int i) {
        // the rows are looked up after pending work, which may make them anew, has run
        Host.idle();
        return Host.screenText(rows(screen).getChildAt(i));
    }

    /** The titles of the rows of the screen's list. */
    static List<String> titles(Activity screen) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < rows(screen).getChildCount(); i++) {
            // Each title is the first text row() finds in that row.
            titles.add(row(screen, i).get(0));
        }
        return titles;
    }

    static void tapRow(Activity screen, int i) {
        // runServices follows the click, so whatever the row started has run by the time the
        // caller checks.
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
        // Built by hand and filled by the row's own createContextMenu, which calls the row's
        // context-menu listener as a long press does.
        ContextMenu menu = new ContextMenuBuilder(screen);
        rows(screen).getChildAt(i).createContextMenu(menu);
        return menu;
    }

    /** The titles of the entries of row i's context menu. */
    static List<String> contextEntries(Activity screen, int i) {
        Menu menu = contextMenu(screen, i);
        List<String> entries = new ArrayList<String>();
        // Titles are kept in menu order; callers compare them as ordered lists.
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
                // The chosen item goes back through onMenuItemSelected with FEATURE_CONTEXT_MENU,
                // which Activity passes on to onContextItemSelected.
                screen.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.getItem(j));
                Host.runServices();
                return;
            }
        }
        // Fails naming both the row and the entry it lacks.
        throw new AssertionError("row " + i + " has no entry " + entry);
    }

    /** The options menu as the toolbar shows it when opened now: made and prepared anew. */
    static Menu options(Activity screen) {
        // Invalidating first makes the menu reflect the present state, such as a checked mode or
        // an absent refresh item.
        screen.invalidateOptionsMenu();
        // the toolbar makes the menu anew at its next frame
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    /** Picks the options-menu item with this id, which may sit in a submenu. */
    static void pickOption(Activity screen, int id) {
        Menu menu = options(screen);
        // A missing id fails here with a message rather than passing silently through
        // performIdentifierAction.
        assertNotNull("no such option", menu.findItem(id));
        menu.performIdentifierAction(id, 0);
        Host.runServices();
    }

    /** Presses the toolbar's Up arrow: the screen it opens. */
    static Activity up(Activity screen) {
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            // The Up arrow is the toolbar's ImageButton whose content description matches the
            // navigation one; other image buttons are skipped.
            if (child instanceof ImageButton && toolbar.getNavigationContentDescription().equals(child.getContentDescription())) {
                child.performClick();
                // Returns the activity the click started.
                return Host.follow(screen);
            }
        }
        throw new AssertionError("the toolbar has no Up arrow");
    }

    /** Runs the app until the dialog shown last is showing and is not a progress dialog: its texts. */
    static List<String> awaitDialog() {
        Host.until(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Progress dialogs are skipped, so one shown only while work runs does not end the
            // wait.
            return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog);
        });
        // Texts of the dialog's whole decor view, in the order Host.screenText gives them, e.g.
        // message and then buttons.
        return Host.screenText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE, ...) of the dialog shown last. */
    static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Lets the services act on the answer before the caller checks.
        Host.runServices();
    }

    /**
     * Starts the stand-in server on the port the playlists name, holding the app's audio files.
     * Other test runs on this machine may hold the port for a while: it waits for them.
     */
    static StandInServer server() throws Exception {
        // Tries every 100 ms until 120000 ms, two minutes, have passed, then rethrows the
        // BindException; the sleep runs only after a failed try.
        for (long end = System.currentTimeMillis() + 120000; ; Thread.sleep(100)) {
            try {
                StandInServer server = StandInServer.start(StandInServer.PORT);
                // Loaded with the app's audio asset folder, so the playlists' addresses on this
                // port find the same files.
                server.putFiles(new File("src/main/assets/audio"));
                return server;
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
    }

    /**
     * Holds the port the playlists name with a server that has no page at all, as a station that
     * is down answers; it waits for other test runs that hold the port.
     */
    static HttpServer stationDown() throws Exception {
        for (long end = System.currentTimeMillis() + 120000; ; Thread.sleep(10)) {
            try {
                // Bound to the loopback address only, with no handler added; it is retried every
                // 10 ms, also for up to two minutes.
                HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), StandInServer.PORT), 0);
                http.start();
                return http;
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
        // Set on the AppOpsManager shadow for this process's uid and the app's package; off is
        // MODE_ERRORED.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), Host.app().getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The user grants the permissions the screen asked for last, and the system tells the screen so. */
    static void grantRequested(Activity screen) {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // The permissions are granted to the app before the screen hears of it, and the result
        // array holds PERMISSION_GRANTED once per requested permission, in the same order.
        shadowOf(Host.app()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        Host.runServices();
    }

    /** The activity the screen started for a result, which then returns with this result code. */
    static Intent returnFromStarted(Activity screen, int resultCode) {
        // Takes the next activity started for a result, so each call consumes one; the result
        // comes back with null data.
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(started.intent, resultCode, null);
        Host.runServices();
        return started.intent;
    }

    /** The app's player, as the screens see it through their binding. */
    static AudioService player() {
        // Looked up anew on every call, so a restarted service is the one seen.
        return Host.service(AudioService.class);
    }

    /** Runs the app until the player is in this state. */
    static void await(AudioService.PlaybackState state) {
        Host.until(() -> player().getState() == state);
    }

    /**
     * A screen whose list is built from its resources: it lists these titles, offers no refresh,
     * and plays the first, whose row shows this description.
     */
    static void assertOpensPlayingTheFirst(Activity screen, List<String> titles, String description) {
        assertEquals(titles, titles(screen));
        assertNull(options(screen).findItem(R.id.refresh));
        await(AudioService.PlaybackState.Playing);
        assertEquals(titles.get(0), text(screen, R.id.track_title));
        // Row 0 shows its title, the given description and "Playing", in that order.
        assertEquals(Arrays.asList(titles.get(0), description, "Playing"), row(screen, 0));
    }

    /** Taps row i: it plays, and the title bar shows its title and the track's length. */
    static void playRow(Activity screen, int i, String title) {
        tapRow(screen, i);
        await(AudioService.PlaybackState.Playing);
        assertEquals(title, text(screen, R.id.track_title));
        // The LENGTH of 60000 ms shows as "1:00".
        assertEquals("1:00", text(screen, R.id.time_total));
    }

    /** Drags the seek bar to this position, in milliseconds. */
    static void seek(Activity screen, int position) {
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the seek bar's listener directly with fromUser true, as a drag would, without
        // moving the bar itself.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, position, true);
    }

    /** The track plays two seconds, then the seek bar is dragged to 0:30: the elapsed time shows each. */
    static void playTwoSecondsAndSeek(Activity screen) {
        // Advances the main looper's clock by two seconds, so the elapsed time reads "0:02"
        // without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("0:02", text(screen, R.id.time_current));
        seek(screen, 30000);
        // Idles so the screen's update after the seek reaches the view before it is read.
        Host.idle();
        assertEquals("0:30", text(screen, R.id.time_current));
    }

    /** Taps pause: the player pauses and the screen offers play. */
    static void pause(Activity screen) {
        tap(screen, R.id.pause);
        await(AudioService.PlaybackState.Paused);
        // Once paused, the play button is visible again.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    /** Taps R.id.next or R.id.prev, and runs the app until the title bar shows this title. */
    static void skip(Activity screen, int button, String title) {
        tap(screen, button);
        // Waits on the title rather than on the state, since the player may stay Playing across a
        // skip.
        Host.until(() -> title.equals(text(screen, R.id.track_title)));
    }

    /** Picks Stop from the options menu, and runs the app until the player has stopped. */
    static void stop(Activity screen) {
        pickOption(screen, R.id.stop);
        await(AudioService.PlaybackState.Stopped);
    }

    /** With nothing playing, the option to go to the current track says so. */
    static void assertNoTrackToGoTo(Activity screen) {
        pickOption(screen, R.id.goto_current_track);
        assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
    }

    /** Taps a mode indicator (R.id.indicator_shuffle, R.id.indicator_repeat): the toast it shows. */
    static void tapIndicator(Activity screen, int id, String toast) {
        tap(screen, id);
        // The latest toast is read, so each tap must show its own toast for the check to mean
        // anything.
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    /** Taps the shuffle indicator and then the repeat indicator once each: shuffle and repeat-one are on. */
    static void shuffleAndRepeatOneByIndicators(Activity screen) {
        // From the screen's opening state, one tap each gives shuffle on and repeat-one, as the
        // two toasts say.
        tapIndicator(screen, R.id.indicator_shuffle, "Shuffle is on");
        tapIndicator(screen, R.id.indicator_repeat, "Repeating the current song");
    }

    /** The options menu, opened now, has these items checked. */
    static void assertChecked(Activity screen, int... items) {
        Menu menu = options(screen);
        for (int item : items) {
            // The failure message names the item by its resource entry name.
            assertTrue(screen.getResources().getResourceEntryName(item), menu.findItem(item).isChecked());
        }
    }

    /** The player plays in these modes. */
    static void assertModes(Playlist.PlaybackMode playback, Playlist.RepeatMode repeat) {
        assertEquals(playback, player().getPlaybackMode());
        assertEquals(repeat, player().getRepeatMode());
    }

    /** Picks Track info on row i: the texts of the dialog it shows. */
    static List<String> trackInfo(Activity screen, int i) {
        pickContext(screen, i, "Track info");
        return awaitDialog();
    }

    /** With the stand-in server up, Track info on row i, the live stream, shows STREAM_INFO; OK closes it. */
    static void stationInfo(Activity screen, int i) throws Exception {
        StandInServer server = server();
        try {
            // The info must equal STREAM_INFO exactly, station part included; the server is
            // stopped in finally, so the port is freed even when the check fails.
            assertEquals(STREAM_INFO, trackInfo(screen, i));
            answer(DialogInterface.BUTTON_POSITIVE);
        } finally {
            server.stop();
        }
    }

    /** The track info of a track with these tags, and the description its list gives. */
    static List<String> tagsInfo(String title, String artist, String album, String year, String description) {
        // Labels and values alternate, ending with the OK button.
        return Arrays.asList(title, "Artist", artist, "Album", album, "Year", year, "Description", description, "OK");
    }

    /** The text the screen shared last, through the activity it started to send it. */
    static String shared(Activity screen) {
        // Takes the next started activity, so each share is read only once.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Picks Set as ringtone on row i while the app may not change system settings: the screen
     * asks, the user says OK and is sent to the settings page, allows it there and comes back.
     * Returns the intent that opened the settings page.
     */
    static Intent setRingtoneAllowingSettings(Activity screen, int i) {
        // The switch is turned off first so the screen must ask; it is turned on while the user is
        // on the settings page, which then returns RESULT_CANCELED.
        allowWriteSettings(false);
        pickContext(screen, i, "Set as ringtone");
        assertEquals(Arrays.asList("To set the sound, the app needs permission to change system settings.", "Cancel", "OK"), awaitDialog());
        answer(DialogInterface.BUTTON_POSITIVE);
        allowWriteSettings(true);
        Intent settings = returnFromStarted(screen, Activity.RESULT_CANCELED);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The settings page is opened for this app's package.
        assertEquals("package:com.pelnoren.lagukunanta", settings.getDataString());
        return settings;
    }

    /** Picks Set as notification sound and then Set as alarm on row i. */
    static void setAsNotificationSoundAndAlarm(Activity screen, int i) {
        // The two picks run back to back; awaitSounds waits for their results.
        pickContext(screen, i, "Set as notification sound");
        pickContext(screen, i, "Set as alarm");
    }

    /** Runs the app until the system has a sound of each of these types (RingtoneManager.TYPE_...). */
    static void awaitSounds(int... types) {
        for (int type : types) {
            // Each type is awaited in turn; a default URI being set for the type is the sign the
            // sound was set.
            Host.until(() -> RingtoneManager.getActualDefaultRingtoneUri(Host.app(), type) != null);
        }
    }

    /** Picks Set as alarm on row i, the live stream: the screen says it cannot. */
    static void assertStreamIsNoAlarm(Activity screen, int i) {
        pickContext(screen, i, "Set as alarm");
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
    }

    /** The player's entries of row i's context menu. */
    private static List<String> playerEntries(Activity screen, int i) {
        List<String> entries = contextEntries(screen, i);
        // retainAll keeps menu order, so the expected lists name the entries in the order the menu
        // shows them.
        entries.retainAll(Arrays.asList("Play", "Resume", "Pause", "Stop", "Rewind"));
        return entries;
    }

    /**
     * While row current plays, its context menu pauses, resumes, rewinds to 0:00 and stops it, each
     * entry offered in the state it acts in; another row's menu offers Play, which plays that row.
     */
    static void playByRowMenus(Activity screen, int current, int other, String otherTitle) {
        await(AudioService.PlaybackState.Playing);
        // Before any change, another row offers only Play, while the playing row offers Pause,
        // Stop and Rewind.
        assertEquals(Arrays.asList("Play"), playerEntries(screen, other));
        assertEquals(Arrays.asList("Pause", "Stop", "Rewind"), playerEntries(screen, current));
        pickContext(screen, current, "Pause");
        await(AudioService.PlaybackState.Paused);
        assertEquals(Arrays.asList("Resume", "Stop", "Rewind"), playerEntries(screen, current));
        pickContext(screen, current, "Resume");
        await(AudioService.PlaybackState.Playing);
        // Plays two seconds first, so the rewind visibly brings the time back to "0:00".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        pickContext(screen, current, "Rewind");
        Host.idle();
        assertEquals("0:00", text(screen, R.id.time_current));
        pickContext(screen, current, "Stop");
        await(AudioService.PlaybackState.Stopped);
        assertEquals(Arrays.asList("Play"), playerEntries(screen, current));
        pickContext(screen, other, "Play");
        // Both must hold: the player is playing, and the title bar shows the other row's track.
        Host.until(() -> player().isPlaying() && otherTitle.equals(text(screen, R.id.track_title)));
    }

    /** Picks Download and play on row i, and runs the app until it plays the track with this title. */
    static void downloadAndPlay(Activity screen, int i, String title) {
        pickContext(screen, i, "Download and play");
        Host.until(() -> player().isPlaying() && title.equals(text(screen, R.id.track_title)));
    }

    /** The download cache's entries of row i's context menu. */
    static List<String> cacheEntries(Activity screen, int i) {
        List<String> entries = contextEntries(screen, i);
        // Only the cache's four entries remain, in menu order.
        entries.retainAll(Arrays.asList("Download and play", "Download", "Cancel download", "Delete download"));
        return entries;
    }

    /**
     * Row i, a remote file the cache holds no copy of, with the stand-in server up: Download
     * fetches it, and the row then offers Delete download alone; after the delete it offers both
     * downloads again, and Download and play fetches the track anew and plays the copy.
     */
    static void downloadDeleteAndPlay(Activity screen, int i, String title) {
        List<String> fetch = Arrays.asList("Download and play", "Download");
        assertEquals(fetch, cacheEntries(screen, i));
        pickContext(screen, i, "Download");
        // Once the copy is in the cache, the row offers Delete download alone.
        Host.until(() -> cacheEntries(screen, i).equals(Arrays.asList("Delete download")));
        pickContext(screen, i, "Delete download");
        Host.until(() -> cacheEntries(screen, i).equals(fetch));
        downloadAndPlay(screen, i, title);
        // Not streaming shows that the copy from the cache was played.
        assertFalse(player().isStreaming());
    }

    /**
     * Backs out of the screen while row i plays and opens it again from the home screen, as a
     * fresh launch: the track plays on, and the screen shows it.
     */
    static Activity openAgainWhilePlaying(Activity screen, int i) throws InterruptedException {
        tapRow(screen, i);
        await(AudioService.PlaybackState.Playing);
        // Taken from the player before leaving, to compare after the relaunch.
        String title = player().getCurrentItem().title;
        Host.back(screen);
        // Reopened by title through a new home screen, without stopping the services as reopen
        // does.
        Activity again = open(screen.getTitle().toString());
        Host.settle();
        assertEquals(title, player().getCurrentItem().title);
        // The new screen may show the title only after it binds, so the title is awaited.
        Host.until(() -> title.equals(text(again, R.id.track_title)));
        return again;
    }

    /** Presses Up: the home screen opens, and the screen finishes. */
    static void upGoesHome(Activity screen) {
        // up returns the activity the Up arrow started, which must be the home screen.
        assertTrue(up(screen) instanceof HomeActivity);
        assertTrue(screen.isFinishing());
    }
}

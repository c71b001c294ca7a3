/*
 * One Robolectric test with native graphics, so the screenshots hold real pixels. start sets up
 * the served tracks and the media, launches the home screen and passes it to show, which waits,
 * prints the title and text, then the picture path. With the open property set, it clicks the
 * matching list entry and shows the screen that opens.
 */
package com.pelnoren.lagukunanta;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServer;

/**
 * The README's start command: starts the app's launcher under Robolectric, prints the text on
 * screen and writes a PNG of it under target/. With -Dopen=TITLE it then taps that entry of the
 * home screen and shows the screen it opens the same way.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        // the remote tracks that the playlists name are served on this machine, and the media
        // framework reads every track
        StandInServer server = Screens.server();
        Host.media(Screens.LENGTH);
        try {
            HomeActivity screen = Host.launch();
            show(screen, "screen-home");
            String open = System.getProperty("open");
            if (open != null && !open.isEmpty()) {
                ListView list = screen.getListView();
                for (int i = 0; i < list.getCount(); i++) {
                    if (open.equals(list.getItemAtPosition(i))) {
                        // Clicks the first entry whose list item equals the property, then
                        // returns; the server stop in finally still runs.
                        list.performItemClick(list.getChildAt(i), i, i);
                        // The picture name drops every non-word character, so "Top Songs!" gives
                        // screen-TopSongs.
                        show(Host.follow(screen), "screen-" + open.replaceAll("\\W", ""));
                        return;
                    }
                }
                // No entry matched, so the test fails instead of passing with only the home
                // screen.
                throw new AssertionError("the home screen lists no \"" + open + "\"");
            }
        } finally {
            server.stop();
        }
    }

    private static void show(Activity screen, String name) throws Exception {
        // once the services the screen started have done their work
        Host.settle();
        System.out.println("=== " + screen.getTitle());
        for (String text : Host.screenText(screen)) {
            System.out.println(text);
        }
        System.out.println("(picture: " + Host.screenshot(screen, name) + ")");
    }
}

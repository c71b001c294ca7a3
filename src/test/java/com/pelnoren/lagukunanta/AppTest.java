/*
 * Robolectric checks of the home launcher list, the About screen, a scaled banner image and the
 * preferences fragment. openFromHome launches the home list, clicks the entry whose item equals a
 * title and returns the screen Host.follow yields. The About checks depend on the static consent
 * flag set through AndromoApplication.applyAnalyticsConsent, which must be set before the screen
 * is built. The banner check measures the About layout at a fixed size, so the expected width
 * comes straight from that size.
 */
package com.pelnoren.lagukunanta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Items are matched with equals against the title, so the adapter's items must be the title
     * strings themselves. Only the first match is clicked. If nothing matches, the AssertionError
     * fails the calling test with the missing title.
     */
    private static Activity openFromHome(String title) {
        HomeActivity home = Host.launch();
        ListView list = home.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i))) {
                // The row's position is passed as both the position and the id.
                list.performItemClick(list.getChildAt(i), i, i);
                return Host.follow(home);
            }
        }
        throw new AssertionError("home lists no " + title);
    }

    @Test
    public void appStartsAndLauncherListsItsScreens() {
        // The application object the test runner created must be the same instance that
        // AndromoApplication hands out as its context.
        assertSame(Host.app(), AndromoApplication.getAppContext());
        HomeActivity home = Host.launch();
        assertTrue(Host.screenText(home).contains("About"));
        assertEquals(home.getString(R.string.app_name), home.getTitle().toString());
    }

    @Test
    public void aboutScreenShowsItsLinesAndHidesTheOthers() {
        // Consent is turned off first, so the analytics notice is expected to be GONE further
        // down.
        AndromoApplication.applyAnalyticsConsent(false);
        Activity about = openFromHome("About");
        assertTrue(about instanceof AndromoAboutActivity);
        assertEquals("About Lagu Kunanta", about.getActionBar().getTitle().toString());
        List<String> text = Host.screenText(about);
        assertTrue(text.toString(), text.contains("Version 1.0"));
        assertTrue(text.contains("Developed by Sample Studio"));
        assertTrue(text.contains("Build 5.1.1/457"));
        assertTrue(text.contains("Copyright © 2018"));
        assertEquals(View.GONE, about.findViewById(R.id.analytics_notice).getVisibility());
        assertEquals(View.VISIBLE, about.findViewById(R.id.about_separator).getVisibility());
        // The Andromo credit, logo, banner and custom text views are all hidden on this screen,
        // while the separator stays visible.
        for (int id : new int[] {R.id.about_andromo, R.id.andromo_logo, R.id.andromo_banner, R.id.custom_text}) {
            assertEquals(View.GONE, about.findViewById(id).getVisibility());
        }
    }

    @Test
    public void analyticsNoticeFollowsConsent() {
        AndromoApplication.applyAnalyticsConsent(true);
        // A new screen is built after each consent change, so each check sees the consent as it
        // stood when that screen was created.
        Activity about = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();
        assertEquals(View.VISIBLE, about.findViewById(R.id.analytics_notice).getVisibility());
        AndromoApplication.applyAnalyticsConsent(false);
        about = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();
        assertEquals(View.GONE, about.findViewById(R.id.analytics_notice).getVisibility());
    }

    @Test
    public void homeFinishesAboutScreen() {
        Activity about = openFromHome("About");
        // A menu item with android.R.id.home is what the action bar's up arrow delivers.
        MenuItem home = new RoboMenuItem(android.R.id.home);
        about.onOptionsItemSelected(home);
        assertTrue(about.isFinishing());
    }

    @Test
    public void aspectRatioImageViewLimitsItsHeightToTheParentRatio() {
        Activity about = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();
        LinearLayout root = about.findViewById(R.id.about_root);
        View banner = about.findViewById(R.id.andromo_banner);
        // The banner is GONE on this screen, so it is made visible to take part in measuring.
        banner.setVisibility(View.VISIBLE);
        // The root is given fixed 400 by 800 layout params that match the exact measure specs that
        // follow.
        root.setLayoutParams(new ViewGroup.LayoutParams(400, 800));
        root.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        // heightRatio 0.25 of the 800-pixel ancestor leaves 200 pixels of height; the square
        // drawable's width follows it
        assertEquals(200, banner.getMeasuredWidth());
    }

    @Test
    public void preferencesFragmentAttachesToAnActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();
        // The fragment is added without a container, and commitNow runs the transaction at once,
        // so the asserts see it already attached.
        activity.getFragmentManager().beginTransaction().add(fragment, "prefs").commitNow();
        assertNotNull(fragment.getActivity());
        assertTrue(fragment.isAdded());
    }
}

package com.pelnoren.lagukunanta;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {
    protected Toolbar toolbar;
    
    /**
     * Sets up the about box:
     * <ul>
     * <li>Uses the layout's toolbar as the action bar, if there is one, and configures it with
     * the about title.</li>
     * <li>Shows the app version, developer line, build number and copyright year.</li>
     * <li>Shows the analytics notice only when analytics are enabled.</li>
     * <li>Hides the Andromo views and the custom message.</li>
     * </ul>
     *
     * @param savedInstanceState If the activity is being re-initialised after previously being
     *                           shut down then this Bundle contains the data it most recently
     *                           supplied in onSaveInstanceState(Bundle). Otherwise it is null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about_layout);

        // The lookup can fail in layouts without a toolbar; the action bar then comes from the
        // theme, and getSupportActionBar below may return null.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        } else {
            Log.e("AndromoAboutActivity", "Could not find toolbar in layout.");
        }

        // Null when the theme provides no action bar and no toolbar was installed; all action bar
        // setup is then skipped.
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.a();
            supportActionBar.setDisplayUseLogoEnabled(false);
            supportActionBar.b();
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setHomeButtonEnabled(true);
            supportActionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        // Every view lookup is null-checked, so a layout missing any of these ids still opens;
        // only that line is left out.
        TextView appVersionView = (TextView) findViewById(R.id.app_version);
        if (appVersionView != null) {
            appVersionView.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, AppInfo.getVersionName(this))));
        }
        TextView developerView = (TextView) findViewById(R.id.app_developer);
        if (developerView != null) {
            developerView.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>Sample Studio</b>")));
            developerView.setVisibility(View.VISIBLE);
        }

        TextView buildVersionView = (TextView) findViewById(R.id.build_version);
        if (buildVersionView != null) {
            buildVersionView.setText(getString(R.string.about_dialog_build_version, "5.1.1/457"));
        }
        TextView copyrightView = (TextView) findViewById(R.id.copyright);
        if (copyrightView != null) {
            copyrightView.setText(getString(R.string.about_dialog_copyright, "2018"));
        }

        View analyticsNoticeView = findViewById(R.id.analytics_notice);
        if (analyticsNoticeView != null) {
            // Read once per onCreate; a later change to analytics state shows only after the
            // activity is recreated.
            analyticsNoticeView.setVisibility(AnalyticsHelper.isAnalyticsEnabled() ? View.VISIBLE : View.GONE);
        }

        View separatorView = findViewById(R.id.about_separator);
        if (separatorView != null) {
            separatorView.setVisibility(View.VISIBLE);
        }

        View andromoView = findViewById(R.id.about_andromo);
        if (andromoView != null) {
            andromoView.setVisibility(View.GONE);
        }
        View andromoLogoView = findViewById(R.id.andromo_logo);
        if (andromoLogoView != null) {
            andromoLogoView.setVisibility(View.GONE);
        }
        View andromoBannerView = findViewById(R.id.andromo_banner);
        if (andromoBannerView != null) {
            andromoBannerView.setVisibility(View.GONE);
        }
        TextView customTextView = (TextView) findViewById(R.id.custom_text);
        if (customTextView != null) {
            customTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Finishes the activity when the Home item is selected, then calls the default
     * implementation.
     *
     * @param item The menu item that was selected. This value cannot be null.
     * @return if the item was handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home finishes the activity, yet the item still goes to the superclass, whose
                // result is returned.
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}

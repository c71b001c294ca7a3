package com.pelnoren.lagukunanta;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

public class AndromoApplication extends AirBopApplication {
    private static Context context;
    private static Resources resources;

    /**
     * Returns null until onCreate has run.
     */
    public static Context getAppContext() {
        return AndromoApplication.context;
    }

    /**
     * Applies the user's analytics consent choice.
     *
     * @param consentGiven Whether or not the user chose to consent to analytics.
     */
    static void applyAnalyticsConsent(final boolean consentGiven) {
        if (consentGiven) {
            AnalyticsHelper.onConsentGranted();
        } else {
            // Passes the static context, which is null if this is called before onCreate.
            AnalyticsHelper.onConsentDenied(AndromoApplication.context);
        }
    }

    /**
     * Support multi-dex, for phones that would normally only support ~65K methods.
     *
     * @see com.pelnoren.lagukunanta.AirBopApplication#attachBaseContext(android.content.Context)
     */
    @Override
    protected void attachBaseContext(Context base) {
        /* Always call the superclass first */
        super.attachBaseContext(base);

        // Must follow super.attachBaseContext, because installing needs the base context attached.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        AndromoApplication.resources = this.getResources();
        // Assigned through the instance but static; shared by getAppContext and
        // applyAnalyticsConsent.
        this.context = this.getApplicationContext();

        AdHelper.init();
    }
}

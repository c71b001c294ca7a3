/*
 * Stand-in for the AirBop push-messaging application base class. Push messaging is a service
 * that is not rebuilt: this is a plain Application that registers for nothing and receives
 * nothing.
 */
package com.pelnoren.lagukunanta;

import android.app.Application;
import android.content.Context;

public class AirBopApplication extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }
}

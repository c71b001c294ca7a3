/*
 * Stand-in for the support library's ActionBar, wrapping the platform action bar, with the
 * members the About screen calls; a() and b(), whose use shows no meaning, do nothing here.
 */
package android.support.v7.app;

public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void a() {
    }

    public void b() {
    }

    public void setTitle(String title) {
        bar.setTitle(title);
    }

    public void setDisplayHomeAsUpEnabled(boolean homeAsUp) {
        bar.setDisplayHomeAsUpEnabled(homeAsUp);
    }

    public void setHomeButtonEnabled(boolean homeEnabled) {
        bar.setHomeButtonEnabled(homeEnabled);
    }

    public void setDisplayUseLogoEnabled(boolean useLogo) {
        bar.setDisplayUseLogoEnabled(useLogo);
    }
}

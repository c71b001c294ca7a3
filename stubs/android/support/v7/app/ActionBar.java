/*
 * Stand-in for the support library's ActionBar (decision 1 of the project notes), wrapping the
 * platform action bar. It keeps the renamed members the About screen calls: a(String) sets the
 * title, a(boolean) shows Home as Up, b(boolean) enables the Home button, c(boolean) the logo;
 * a() and b() do nothing here.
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

    public void a(String title) {
        bar.setTitle(title);
    }

    public void a(boolean homeAsUp) {
        bar.setDisplayHomeAsUpEnabled(homeAsUp);
    }

    public void b(boolean homeEnabled) {
        bar.setHomeButtonEnabled(homeEnabled);
    }

    public void c(boolean useLogo) {
        bar.setDisplayUseLogoEnabled(useLogo);
    }
}

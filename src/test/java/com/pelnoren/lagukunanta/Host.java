package com.pelnoren.lagukunanta;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric, for the start command and the tests alike: it starts
 * activities as the system would, follows the intents they start and reads what they show, and
 * runs the services that are started or bound. It adds no behaviour of the app's own.
 */
final class Host {
    private Host() {
    }

    /** The services running for this application, by class name, and their last start ids. */
    private static Application owner;
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
    private static final Map<String, Integer> startIds = new HashMap<String, Integer>();
    private static final Set<Intent.FilterComparison> bindIntents = new HashSet<Intent.FilterComparison>();
    private static final List<Intent> delivered = new ArrayList<Intent>();
    /** Worker threads of ended IntentServices, which still finish the intent in hand. */
    private static final List<Thread> workers = new ArrayList<Thread>();

    private static void forgetOtherApps() {
        if (owner != app()) {
            owner = app();
            services.clear();
            startIds.clear();
            bindIntents.clear();
            delivered.clear();
        }
    }

    private static ServiceController<? extends Service> running(Class<? extends Service> cls, Intent intent) {
        ServiceController<? extends Service> controller = services.get(cls.getName());
        if (controller == null) {
            controller = Robolectric.buildService(cls, intent).create();
            services.put(cls.getName(), controller);
            startIds.put(cls.getName(), 0);
        }
        return controller;
    }

    /**
     * Runs the service if it is not running, and hands its binder to every connection that binds
     * it with a plain intent for its class, as the system does for a bound service.
     */
    static <T extends Service> T bindable(Class<T> cls) {
        forgetOtherApps();
        Intent intent = new Intent(app(), cls);
        Service service = running(cls, intent).get();
        bindIntents.add(new Intent.FilterComparison(intent));
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app(), cls), service.onBind(intent));
        return cls.cast(service);
    }

    /**
     * Delivers every intent that started a service to the running instance of its class, made
     * first if needed, and ends the services that stopped themselves and are not bound.
     */
    static void runServices() {
        forgetOtherApps();
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            // Robolectric records a bind among the starts
            if (intent.getComponent() == null || bindIntents.contains(new Intent.FilterComparison(intent))) {
                continue;
            }
            try {
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                Service service = running(cls, intent).get();
                int startId = startIds.get(cls.getName()) + 1;
                startIds.put(cls.getName(), startId);
                delivered.add(intent);
                service.onStartCommand(intent, 0, startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        for (String name : new ArrayList<String>(services.keySet())) {
            Service service = services.get(name).get();
            ShadowService shadow = shadowOf(service);
            if (shadow.isStoppedBySelf()) {
                if (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == startIds.get(name)) {
                    if (!bindIntents.contains(new Intent.FilterComparison(new Intent(app(), service.getClass())))) {
                        stop(service.getClass());
                    }
                } else {
                    // stopSelf(startId) for an older start leaves the service running
                    ReflectionHelpers.setField(shadow, "selfStopped", false);
                    ReflectionHelpers.setField(shadow, "stopSelfId", 0);
                }
            }
        }
    }

    /** Ends the running service, as the system does when it is stopped and no longer bound. */
    static void stop(Class<? extends Service> cls) {
        forgetOtherApps();
        ServiceController<? extends Service> controller = services.remove(cls.getName());
        if (controller != null) {
            bindIntents.remove(new Intent.FilterComparison(new Intent(app(), cls)));
            controller.destroy();
            if (controller.get() instanceof IntentService) {
                workers.add(ReflectionHelpers.<Looper>getField(controller.get(), "mServiceLooper").getThread());
            }
        }
    }

    /** The intents delivered to services so far, in order. */
    static List<Intent> deliveredIntents() {
        forgetOtherApps();
        return delivered;
    }

    /** Runs services and the main thread until the condition holds; fails after ten seconds. */
    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            runServices();
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs whatever the main thread has queued. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the launcher activity as the system does for the app's icon. */
    static HomeActivity launch() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /** Starts the activity that {@code from} last asked for, as the system would. */
    static Activity follow(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError("no activity was started");
        }
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the started services, waits until every running IntentService has handled its intents,
     * ends those that then stopped themselves, as the system does, and runs what they posted to the
     * main thread, such as their broadcasts.
     */
    static void finishServices() throws InterruptedException {
        runServices();
        for (ServiceController<? extends Service> controller : services.values()) {
            if (controller.get() instanceof IntentService) {
                Looper looper = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
                CountDownLatch handled = new CountDownLatch(1);
                new Handler(looper).post(handled::countDown);
                if (!handled.await(30, TimeUnit.SECONDS)) {
                    throw new AssertionError(controller.get().getClass().getName() + " is still busy");
                }
            }
        }
        runServices();
        for (Thread worker : workers) {
            worker.join(30000);
        }
        workers.clear();
        idle();
    }

    /** The text of every shown TextView under the activity's window, in layout order. */
    static List<String> screenText(Activity activity) {
        idle();
        List<String> out = new ArrayList<String>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    static File screenshot(Activity activity, String name) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Gives the tags that the media framework would read from a file path or URL; a null tag is
     * one the file does not hold.
     */
    static void tags(String source, String title, String artist, String album, String year) {
        tags(DataSource.toDataSource(source), title, artist, album, year);
    }

    /** The same for an asset of the app, which a retriever reads through its file descriptor. */
    static void assetTags(String asset, String title, String artist, String album, String year) throws IOException {
        // Robolectric tells descriptors apart by identity; all assets lie in the one resources
        // file, so their offset in it names them.
        DataSource.setFileDescriptorTransform((fd, offset) -> "assets@" + offset);
        try (AssetFileDescriptor fd = app().getAssets().openFd(asset)) {
            tags(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()), title, artist, album, year);
        }
    }

    /** A file path or URL that the media framework cannot read as media. */
    static void notMedia(String source) {
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(source), new IllegalArgumentException(source));
    }

    private static void tags(DataSource source, String... values) {
        int[] keys = { MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR };
        for (int i = 0; i < keys.length; i++) {
            if (values[i] != null) {
                ShadowMediaMetadataRetriever.addMetadata(source, keys[i], values[i]);
            }
        }
    }
}

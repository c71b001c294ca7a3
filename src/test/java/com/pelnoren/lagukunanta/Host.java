package com.pelnoren.lagukunanta;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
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
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The host's part under Robolectric, for the start command and the tests alike: it starts
 * activities as the system would, follows the intents they start and reads what they show. It
 * adds no behaviour of the app's own.
 */
final class Host {
    private Host() {
    }

    /** The running started services, by class name, with the id of the last start each got. */
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
    private static final Map<String, Integer> lastStartIds = new HashMap<String, Integer>();
    /** Worker threads of destroyed IntentServices, which still finish the intent in hand. */
    private static final List<Thread> workers = new ArrayList<Thread>();
    private static Application servicesApp;
    private static int startIds;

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
     * Hands every intent passed to startService so far to its service, as the system does: the
     * service is created on its first start, each intent goes to onStartCommand on the main thread,
     * and a service that calls stopSelf() is destroyed. An IntentService handles the intents on its
     * worker thread meanwhile; finishServices waits for that.
     */
    static void startServices() {
        if (servicesApp != app()) {
            services.clear();
            workers.clear();
            servicesApp = app();
        }
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                try {
                    controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                services.put(name, controller);
            }
            ShadowService shadow = shadowOf(controller.get());
            int stopSelfId = shadow.getStopSelfId();
            ReflectionHelpers.setField(shadow, "selfStopped", false);
            lastStartIds.put(name, ++startIds);
            controller.withIntent(intent).startCommand(0, startIds);
            if (shadow.isStoppedBySelf() && shadow.getStopSelfId() == stopSelfId) {
                destroy(name);
            }
        }
    }

    /**
     * Waits until every started IntentService has handled its intents, destroys those that then
     * stopped themselves (stopSelf with their last start id), as the system does, and runs what
     * they posted to the main thread, such as their broadcasts.
     */
    static void finishServices() throws InterruptedException {
        for (String name : new ArrayList<String>(services.keySet())) {
            Service service = services.get(name).get();
            if (service instanceof IntentService) {
                CountDownLatch handled = new CountDownLatch(1);
                new Handler(ReflectionHelpers.<android.os.Looper>getField(service, "mServiceLooper")).post(handled::countDown);
                if (!handled.await(30, TimeUnit.SECONDS)) {
                    throw new AssertionError(name + " is still busy");
                }
                if (shadowOf(service).getStopSelfId() == lastStartIds.get(name)) {
                    destroy(name);
                }
            }
        }
        for (Thread worker : workers) {
            worker.join(30000);
        }
        workers.clear();
        idle();
    }

    private static void destroy(String name) {
        Service service = services.remove(name).destroy().get();
        if (service instanceof IntentService) {
            workers.add(ReflectionHelpers.<android.os.Looper>getField(service, "mServiceLooper").getThread());
        }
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

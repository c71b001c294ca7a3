/*
 * Emulates the system's side of an Android app under Robolectric. It delivers the app's queued
 * service starts with increasing start ids, tracks bound clients, and destroys a service once it
 * has stopped itself for its latest start and nothing is bound. It also launches, follows, backs
 * out of and rotates activities, reads visible text, and registers the media data that MediaPlayer
 * and MediaMetadataRetriever report. All service state is static and keyed by class name. It is
 * dropped whenever Robolectric supplies a new Application, so one test's services never leak into
 * the next. Nothing is delivered until runServices runs, which until, finishServices and settle
 * call.
 */
package com.pelnoren.lagukunanta;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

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
 * activities as the system would, follows the intents they start and reads what they show, runs
 * the app's services that are started or bound, and gives MediaPlayer its media. It adds no
 * behaviour of the app's own.
 */
final class Host {
    private Host() {
    }

    /**
     * The application Robolectric made for the current test.
     */
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs whatever the main thread has queued. */
    static void idle() {
        // Runs everything posted to the main looper, including local broadcasts and the
        // onServiceConnected calls that Binding posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The running services of this application, by class name, with their last start ids. */
    private static Application owner;
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
    private static final Map<String, Integer> startIds = new HashMap<String, Integer>();
    /**
     * Connections bound to each service; as long as any remain, runServices leaves the service
     * running.
     */
    private static final Map<String, Set<ServiceConnection>> clients = new HashMap<String, Set<ServiceConnection>>();
    /**
     * Every intent handed to onStartCommand, in order; CacheTest counts FileDownloader and
     * AudioService starts from it.
     */
    private static final List<Intent> delivered = new ArrayList<Intent>();
    /** Worker threads of destroyed IntentServices, which still finish the intent in hand. */
    private static final List<Thread> workers = new ArrayList<Thread>();

    /**
     * The activities map is not cleared here; launch() clears that one.
     */
    private static void forgetOtherApps() {
        if (owner != app()) {
            owner = app();
            services.clear();
            startIds.clear();
            clients.clear();
            delivered.clear();
            workers.clear();
        }
    }

    /** The app's service of this class, made as the system does when it is first started or bound. */
    static <T extends Service> T service(Class<T> cls) {
        forgetOtherApps();
        ServiceController<? extends Service> controller = services.get(cls.getName());
        if (controller == null) {
            // create() runs onCreate. A start id of 0 marks a service that was only bound, which
            // unbindService uses to end it at its last unbind.
            controller = Robolectric.buildService(cls, new Intent(app(), cls)).create();
            services.put(cls.getName(), controller);
            startIds.put(cls.getName(), 0);
            clients.put(cls.getName(), new HashSet<ServiceConnection>());
        }
        return cls.cast(controller.get());
    }

    /** The app's service class an intent names, or null for anything else. */
    private static Class<? extends Service> serviceClass(Intent intent) {
        ComponentName component = intent.getComponent();
        // Implicit intents and intents for other packages give null, so runServices skips them and
        // bindService hands them to Robolectric.
        if (component == null || !component.getPackageName().equals(app().getPackageName())) {
            return null;
        }
        try {
            return Class.forName(component.getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Hands every intent passed to startService so far to its service on the main thread, as the
     * system does, and ends the services that stopped themselves (for their last start) and are
     * not bound. An IntentService handles its intents on its worker thread meanwhile.
     */
    static void runServices() {
        forgetOtherApps();
        // Runs posted work first, because it may queue more starts.
        idle();
        // Idles after each delivery, so any starts made while onStartCommand's posted work runs
        // are picked up in the same pass.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; idle()) {
            Class<? extends Service> cls = serviceClass(intent);
            if (cls != null) {
                Service service = service(cls);
                // Ids count 1, 2, 3 and so on from the service's creation; the third intent
                // delivered to a service gets 3, which stoppedForGood compares with.
                int startId = startIds.get(cls.getName()) + 1;
                startIds.put(cls.getName(), startId);
                delivered.add(intent);
                // a new start undoes an earlier stopSelf
                ReflectionHelpers.setField(shadowOf(service), "selfStopped", false);
                service.onStartCommand(intent, 0, startId);
            }
        }
        // Iterates over a copy because destroy removes entries.
        for (String name : new ArrayList<String>(services.keySet())) {
            ShadowService shadow = shadowOf(services.get(name).get());
            // A service that stopped itself for its latest start and has no clients ends now; a
            // bound one keeps running until unbindService.
            if (stoppedForGood(name) && clients.get(name).isEmpty()) {
                destroy(name);
            } else if (shadow.isStoppedBySelf() && !stoppedForGood(name)) {
                // stopSelf(startId) for an older start leaves the service running
                ReflectionHelpers.setField(shadow, "selfStopped", false);
                // Clears the old id as well as the flag, so a later check is not matched against a
                // stale stopSelf.
                ReflectionHelpers.setField(shadow, "stopSelfId", 0);
            }
        }
    }

    private static boolean stoppedForGood(String name) {
        ShadowService shadow = shadowOf(services.get(name).get());
        // For good means stopSelf() with no id, or stopSelf with the latest id; after starts 1 to
        // 3, stopSelf(2) keeps the service and stopSelf(3) ends it.
        return shadow.isStoppedBySelf() && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == startIds.get(name));
    }

    private static void destroy(String name) {
        // destroy() runs onDestroy; the service's clients are dropped with it.
        Service service = services.remove(name).destroy().get();
        clients.remove(name);
        if (service instanceof IntentService) {
            // The looper thread is read by reflection; it may still be handling an intent after
            // onDestroy, and finishServices joins it.
            workers.add(ReflectionHelpers.<Looper>getField(service, "mServiceLooper").getThread());
        }
    }

    /** Ends the running service, as the system does when it is stopped and no longer bound. */
    static void stop(Class<? extends Service> cls) {
        forgetOtherApps();
        // A service that is not running is left alone.
        if (services.containsKey(cls.getName())) {
            destroy(cls.getName());
        }
    }

    /**
     * Waits until every running IntentService has handled the intents it was given, ends those
     * that then stopped themselves, and runs what they posted to the main thread.
     */
    static void finishServices() throws InterruptedException {
        runServices();
        for (ServiceController<? extends Service> controller : new ArrayList<ServiceController<? extends Service>>(services.values())) {
            if (controller.get() instanceof IntentService) {
                CountDownLatch handled = new CountDownLatch(1);
                // The looper runs messages in order, so the latch opens only after the intents
                // already queued on the worker have been handled; the wait fails after 30 seconds.
                new Handler(ReflectionHelpers.<Looper>getField(controller.get(), "mServiceLooper")).post(handled::countDown);
                if (!handled.await(30, TimeUnit.SECONDS)) {
                    throw new AssertionError(controller.get().getClass().getName() + " is still busy");
                }
            }
        }
        // Ends the services that stopped themselves meanwhile and delivers any starts they queued.
        runServices();
        for (Thread worker : workers) {
            // Waits at most 30 seconds for each thread and does not fail if one is still running.
            worker.join(30000);
        }
        workers.clear();
        idle();
    }

    /** Finishes services until they start no more. */
    static void settle() throws InterruptedException {
        // Starting at -1 forces one round; it repeats until a round delivers no new intent.
        for (int count = -1; count != deliveredIntents().size(); ) {
            count = deliveredIntents().size();
            finishServices();
        }
    }

    /** The intents delivered to services so far, in order. */
    static List<Intent> deliveredIntents() {
        forgetOtherApps();
        // The live list Host appends to, not a copy.
        return delivered;
    }

    /** Runs services and the main thread until the condition holds; fails after ten seconds. */
    static void until(BooleanSupplier condition) {
        // The ten-second deadline counts from the call; each round delivers starts and idles
        // before testing the condition, and the 5 ms sleep lets worker threads make progress.
        for (long end = System.currentTimeMillis() + 10000; ; ) {
            runServices();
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

    /** MediaPlayer finds every data source, of this length in milliseconds, ready at once. */
    static void media(final int durationMillis) {
        // The provider ignores the source, so every data source gets the same duration.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durationMillis, 0));
    }

    /**
     * Binding to one of the app's services connects the client to that service's binder, and the
     * last unbind of a service that is not started ends it, as the system does; other binds are
     * left to Robolectric. Named in robolectric.properties.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class Binding extends ShadowContextImpl {
        @Implementation
        protected boolean bindService(final Intent intent, final ServiceConnection connection, int flags) {
            Class<? extends Service> cls = serviceClass(intent);
            if (cls == null) {
                return super.bindService(intent, connection, flags);
            }
            // The service is created if needed and onBind runs at once, but the client is told
            // only after the posted callback runs on the main looper, as with the system's
            // asynchronous connect.
            final IBinder binder = service(cls).onBind(intent);
            clients.get(cls.getName()).add(connection);
            new Handler(Looper.getMainLooper()).post(() -> connection.onServiceConnected(intent.getComponent(), binder));
            return true;
        }

        @Implementation
        protected void unbindService(ServiceConnection connection) {
            forgetOtherApps();
            for (String name : new ArrayList<String>(clients.keySet())) {
                // A connection is removed only from the first service holding it. At the last
                // unbind, a service that was never started, or that stopped itself for its latest
                // start, is destroyed.
                if (clients.get(name).remove(connection)) {
                    if (clients.get(name).isEmpty() && (startIds.get(name) == 0 || stoppedForGood(name))) {
                        destroy(name);
                    }
                    return;
                }
            }
            // A connection bound to none of the app's services goes to Robolectric.
            super.unbindService(connection);
        }
    }

    /** The running activities, with what drives their lifecycle as the system would. */
    private static final Map<Activity, ActivityController<? extends Activity>> activities = new HashMap<Activity, ActivityController<? extends Activity>>();

    private static Activity start(ActivityController<? extends Activity> controller) {
        // setup() takes the activity through create, start, resume and visible.
        Activity activity = controller.setup().get();
        activities.put(activity, controller);
        return activity;
    }

    /**
     * An activity's managed dialogs as the platform keeps them: showDialog prepares the dialog
     * each time, dismissDialog and removeDialog close it, and the activity saves and restores
     * them. (Robolectric's own stand-in prepares a dialog only once and closes none.) Named in
     * robolectric.properties.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @RealObject
        private Activity activity;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // The reflector's @Direct methods call Activity's own implementations and bypass this
            // shadow, so the platform's dialog handling runs.
            return reflector(PlatformDialogs.class, activity).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(PlatformDialogs.class, activity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(PlatformDialogs.class, activity).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface PlatformDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }

    /** Starts the launcher activity as the system does for the app's icon. */
    static HomeActivity launch() {
        // Activities from an earlier launch are forgotten.
        activities.clear();
        return (HomeActivity) start(Robolectric.buildActivity(HomeActivity.class));
    }

    /** Presses Back: the activity finishes and is destroyed, as the system does. */
    static void back(Activity activity) {
        activity.onBackPressed();
        // The controller leaves the map and the activity is paused, stopped and destroyed after
        // onBackPressed.
        activities.remove(activity).pause().stop().destroy();
        idle();
    }

    /**
     * Turns the device to the other orientation: the activity is destroyed and made anew from its
     * saved state, as the system does. Returns the new activity.
     */
    static Activity rotate(Activity activity) {
        ActivityController<? extends Activity> controller = activities.remove(activity);
        // Undefined orientation counts as portrait, so a device without one turns to landscape.
        boolean portrait = activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
        RuntimeEnvironment.setQualifiers(portrait ? "+land" : "+port");
        // The controller now holds the recreated activity, so the map is keyed by the new
        // instance.
        controller.configurationChange(app().getResources().getConfiguration()).visible();
        activities.put(controller.get(), controller);
        idle();
        return controller.get();
    }

    /** Starts the activity that {@code from} last asked for, as the system would. */
    static Activity follow(Activity from) {
        // Takes the next queued start off from's list, so each started activity is followed at
        // most once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError("no activity was started");
        }
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // The started intent is passed on, so the new activity sees its extras.
            return start(Robolectric.buildActivity(cls, intent));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The text of every shown TextView under the activity's window, in layout order. */
    static List<String> screenText(Activity activity) {
        return screenText(activity.getWindow().getDecorView());
    }

    /** The same for a view and what it holds, such as a dialog's window. */
    static List<String> screenText(View view) {
        // Idles first, so posted text and layout updates show.
        idle();
        List<String> out = new ArrayList<String>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // isShown is false if the view or any ancestor is hidden, so a hidden group is skipped
        // whole.
        if (!view.isShown()) {
            return;
        }
        // Buttons and other TextView subclasses count; empty texts are left out.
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
        // At least 1 by 1, since createBitmap rejects zero sizes and a window not laid out has
        // width and height 0.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Written to target/<name>.png relative to the working directory.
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
        // The asset's start offset and length select its slice of the resources file; the
        // descriptor is closed once the tags are registered.
        try (AssetFileDescriptor fd = app().getAssets().openFd(asset)) {
            tags(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()), title, artist, album, year);
        }
    }

    /** A file path or URL that the media framework cannot read as media. */
    static void notMedia(String source) {
        // Reading this source makes the retriever throw IllegalArgumentException carrying the
        // source.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(source), new IllegalArgumentException(source));
    }

    private static void tags(DataSource source, String... values) {
        // Matched by position with values: title, artist, album, year; a null value registers
        // nothing, so the retriever has no such tag.
        int[] keys = { MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR };
        for (int i = 0; i < keys.length; i++) {
            if (values[i] != null) {
                ShadowMediaMetadataRetriever.addMetadata(source, keys[i], values[i]);
            }
        }
    }
}

/*
 * Plays the host's part for the tests under Robolectric: it drives services, loopers and
 * background work. Services are kept in a map keyed by class name, so every start or lookup for a
 * class reaches one ServiceController until destroy removes it. The bindable set remembers which
 * services returned a binder, so the starts recorded for their binds can be skipped. runStarted
 * drains the recorded start queue, creates each service when needed, calls startCommand with a
 * rising start id, and idles every looper after each start, so that work one service posts is seen
 * before the next intent is taken.
 */
package com.JalneMex.newsound;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part under Robolectric, which records started services and binds but runs
 * none: it runs each started service as Android would (one instance a class), hands out the
 * binders of the services it made, and lets the loopers and background threads finish.
 */
final class AppRunner {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<String> bindable = new HashSet<>();
    /**
     * Shared by all services and incremented before use, so the first start id handed out is 1 and
     * each later one is higher.
     */
    private int startId;

    AppRunner() {
        // Each test is a new process: no receivers of an earlier test's screens and services.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // As on Android, where java.io.tmpdir is the app's cache folder.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
    }

    /** The running instance of a service, created (and made bindable) on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass.getName());
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass.getName(), controller);
            // The instance's own onBind result is registered with the shadow application, so a
            // later bindService for this component connects to this same instance.
            IBinder binder = controller.get().onBind(new Intent(app, serviceClass));
            if (binder != null) {
                bindable.add(serviceClass.getName());
                shadowOf(app).setComponentNameAndServiceForBindService(
                        new ComponentName(app, serviceClass), binder);
            }
        }
        return (T) controller.get();
    }

    /** Destroys a service, so that the next intent for it meets a new instance. */
    void destroy(Class<? extends Service> serviceClass) {
        ServiceController<? extends Service> controller = services.remove(serviceClass.getName());
        if (controller != null) controller.destroy();
    }

    /** Runs what the app started until done holds or the time is up; returns done. */
    boolean runUntil(BooleanSupplier done, long timeoutMillis) {
        // The condition is checked after every pass, so a condition that already holds returns
        // true after one pass. The deadline is checked only between passes, so a long pass can run
        // past it.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            runStarted();
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait just as a timeout does.
                return false;
            }
        }
    }

    /** Runs the services started so far, and what they start in turn, until all is idle. */
    void run() {
        // The second pass takes up starts recorded during the first pass's final idle. Starts
        // recorded during the second pass's own final idle stay queued.
        runStarted();
        runStarted();
    }

    private void runStarted() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            try {
                // The service is created before the bind check, so even a skipped bind leaves a
                // running instance with its binder registered.
                service(Class.forName(name).asSubclass(Service.class));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // Robolectric records a bind as a start too: a bindable service gets no start for it.
            if (intent.getAction() == null && bindable.contains(name)) continue;
            ServiceController<? extends Service> controller = services.get(name);
            // Every intent for a class goes to the same controller with flags 0, so repeated
            // starts reach one instance, as onStartCommand calls do on Android.
            controller.withIntent(intent).startCommand(0, ++startId);
            idle();
        }
        idle();
    }

    private static void idle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // The main looper is idled last, after every other looper, so results that background
            // loopers post to it are delivered in the same pass.
            if (looper == Looper.getMainLooper()) continue;
            try {
                shadowOf(looper).idle();
            } catch (RuntimeException quit) {
                // a looper whose thread has ended has nothing left to run
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}

package com.ixlerel.dev2092.app97370;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part in a test: runs each service the code starts in one instance per class, as
 * Android keeps it, destroys the ones that stop themselves, and idles the main looper so local
 * broadcasts and AsyncTask results arrive.
 */
final class ServiceHost {
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    private final Set<Class<?>> bound = new HashSet<>();
    private int startId;

    /**
     * Lets the app bind a service class with the given action: the host creates the service, or
     * takes the running one, and bindService hands the app its binder. A bound service is not
     * destroyed when it stops itself.
     */
    void allowBind(Class<? extends Service> cls, String action) {
        final Application app = RuntimeEnvironment.getApplication();
        final Intent intent = new Intent(action, null, app, cls);
        ServiceController<? extends Service> controller = running.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls, intent).create();
            running.put(cls, controller);
        }
        bound.add(cls);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, cls), controller.get().onBind(intent));
    }

    void start(Intent intent) {
        final Class<? extends Service> cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        ServiceController<? extends Service> controller = running.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls, intent).create();
            running.put(cls, controller);
        } else {
            controller.withIntent(intent);
        }
        lastStartIds.put(cls, ++startId);
        controller.startCommand(0, startId);
    }

    /** The running instance of a service class, or null. */
    Service get(Class<?> cls) {
        final ServiceController<? extends Service> controller = running.get(cls);
        return controller == null ? null : controller.get();
    }

    /** Runs started services and the main looper until done holds; fails after 20 s. */
    void runUntil(BooleanSupplier done) {
        final long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                start(next);
            }
            shadowOf(Looper.getMainLooper()).idle();
            destroyStopped();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    void destroyAll() {
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        running.clear();
        bound.clear();
    }

    private void destroyStopped() {
        final Iterator<Map.Entry<Class<?>, ServiceController<? extends Service>>> it = running.entrySet().iterator();
        while (it.hasNext()) {
            final Map.Entry<Class<?>, ServiceController<? extends Service>> entry = it.next();
            final ShadowService shadow = shadowOf(entry.getValue().get());
            final int stopId = shadow.getStopSelfId();
            if (!bound.contains(entry.getKey()) && shadow.isStoppedBySelf() && (stopId == 0 || stopId == lastStartIds.get(entry.getKey()))) {
                entry.getValue().destroy();
                it.remove();
            }
        }
    }
}

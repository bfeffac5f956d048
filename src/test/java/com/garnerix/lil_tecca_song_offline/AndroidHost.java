/*
 * Stands in for Android's service host in Robolectric tests. bind registers a service's binder up
 * front, runStartedServices replays each recorded start on one cached instance per class, and idle
 * drives worker loopers, AsyncTasks and the main looper so that work passed between threads
 * finishes. A test calls bind, then the code that starts services, then runStartedServices.
 */
package com.garnerix.lil_tecca_song_offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Does Android's part for the app's services under Robolectric, and no more: Robolectric records
 * startService, startForegroundService and bindService but runs no service by itself. Each
 * Service class is built and created once, as Android keeps one instance a class.
 */
final class AndroidHost {

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * One controller, and so one service instance, per class, made on the first start or bind.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<Class<?>> bound = new HashSet<>();
    private int startId;

    /**
     * Each test is a new app process: the LocalBroadcastManager singleton, which the JVM keeps
     * from one test to the next, is dropped with the receivers of the services built before.
     */
    AndroidHost() {
        try {
            // mInstance is the manager's private static singleton; setting it to null makes the
            // next getInstance build a fresh manager.
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The built instance of cls, or null when nothing started or bound it. */
    <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        return controller == null ? null : cls.cast(controller.get());
    }

    /** Builds cls and registers its binder, so that a later bindService connects to it. */
    <T extends Service> T bind(Class<T> cls) {
        Intent intent = new Intent(application, cls);
        T service = controller(cls, intent).get();
        bound.add(cls);
        // Robolectric hands this binder to any ServiceConnection bound to the component, so later
        // bindService calls connect to this instance.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, cls), service.onBind(intent));
        return service;
    }

    /**
     * Hands each recorded start to its service, until nothing new is started. Robolectric records
     * a bindService beside the starts: a bind of a class bound through bind() is not a start.
     */
    void runStartedServices() {
        // Idling first lets posted work record its starts before the queue is read.
        idle();
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            Class<?> cls;
            try {
                cls = Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // filterEquals compares action, data, type, component and categories but not extras,
            // so a start of a bound class that has its own action or data still runs.
            if (bound.contains(cls) && intent.filterEquals(new Intent(application, cls))) {
                continue;
            }
            // Each start reuses the class's one controller; the idle after it lets the start's
            // broadcasts and tasks run, and the loop picks up any service they start.
            controller(cls.asSubclass(Service.class), intent).withIntent(intent).startCommand(0, ++startId);
            idle();
        }
    }

    private <T extends Service> ServiceController<T> controller(Class<T> cls, Intent intent) {
        @SuppressWarnings("unchecked")
        ServiceController<T> controller = (ServiceController<T>) services.get(cls);
        if (controller == null) {
            // Built with the first intent seen and created once; later starts only deliver new
            // intents to it.
            controller = Robolectric.buildService(cls, intent).create();
            services.put(cls, controller);
        }
        return controller;
    }

    /** Lets the services' own threads, the AsyncTasks and then the main looper run until idle. */
    static void idle() {
        // Three rounds, because each stage can post work to another, such as a worker broadcast
        // that starts an AsyncTask whose result lands on the main looper.
        for (int round = 0; round < 3; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // The main looper is idled last in each round, and threads that have ended are
                // skipped.
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            CountDownLatch tasksDone = new CountDownLatch(1);
            // The serial executor runs tasks one at a time in order, so this latch task runs only
            // after every AsyncTask queued before it; the wait is capped at 30 seconds.
            AsyncTask.SERIAL_EXECUTOR.execute(tasksDone::countDown);
            try {
                tasksDone.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

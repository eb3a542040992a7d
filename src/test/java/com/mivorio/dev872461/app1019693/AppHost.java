package com.mivorio.dev872461.app1019693;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the Android system's part for the app under Robolectric: it creates the app's services,
 * hands their binders to the screens that bind them, delivers the intents that the app starts
 * services with, and stands in for the audio device by giving every media source a duration.
 */
final class AppHost {
    static final int TRACK_MILLIS = 3000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private final Map<Service, Integer> lastStartIds = new HashMap<>();
    private int startId;
    /** Every intent delivered to a service, in order. */
    final List<Intent> delivered = new ArrayList<>();

    AppHost() {
        // A new host is a new process: no broadcast receiver and no cache map of an earlier one is left.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        bindable(AudioService.class, "com.mivorio.dev872461.app1019693.audio.action.START",
                "com.mivorio.dev872461.app1019693.audio.action.PLAY");
        bindable(AudioCacheService.class, "com.mivorio.dev872461.app1019693.AudioCache.action.START");
    }

    /** Binding an intent with one of these actions reaches the one instance of the service. */
    private void bindable(Class<? extends Service> serviceClass, String... actions) {
        Service service = service(serviceClass);
        IBinder binder = service.onBind(new Intent(actions[0], null, app, serviceClass));
        for (String action : actions) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action, null, app, serviceClass), new ComponentName(app, serviceClass), binder);
        }
    }

    /** The running instance of a service, created when it is not running. */
    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> serviceClass) {
        ServiceController<? extends Service> controller = running.get(serviceClass.getName());
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass).create();
            running.put(serviceClass.getName(), controller);
        }
        return (S) controller.get();
    }

    /**
     * Delivers every intent the app started services with, lets the services' worker threads and
     * the main thread finish what is queued, and repeats until nothing is left.
     */
    void settle() {
        for (int round = 0; round < 50; round++) {
            boolean delivered = false;
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                deliver(intent);
                delivered = true;
            }
            for (ServiceController<? extends Service> controller : running.values()) {
                Looper worker = workerLooper(controller.get());
                if (worker != null)
                    shadowOf(worker).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
            stopFinishedServices();
            if (!delivered && shadowOf(app).peekNextStartedService() == null)
                return;
        }
    }

    /** Settles until the condition holds, waiting for background threads; fails after 10 s. */
    void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        settle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("condition not reached");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            settle();
        }
    }

    private void deliver(Intent intent) {
        String className = intent.getComponent().getClassName();
        try {
            service(Class.forName(className).asSubclass(Service.class));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        ServiceController<? extends Service> controller = running.get(className);
        delivered.add(intent);
        lastStartIds.put(controller.get(), ++startId);
        controller.withIntent(intent).startCommand(0, startId);
    }

    private void stopFinishedServices() {
        running.values().removeIf(controller -> {
            Service service = controller.get();
            if (service instanceof AudioService || service instanceof AudioCacheService)
                return false;
            // stopSelf(id) stops a service only when id is the last start it was given.
            int stopId = Math.max(shadowOf(service).getStopSelfId(), shadowOf(service).getStopSelfResultId());
            if (!shadowOf(service).isStoppedBySelf()
                    || (stopId != 0 && stopId != lastStartIds.getOrDefault(service, 0)))
                return false;
            lastStartIds.remove(service);
            controller.destroy();
            return true;
        });
    }

    private static Looper workerLooper(Service service) {
        if (!(service instanceof IntentService))
            return null;
        try {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}

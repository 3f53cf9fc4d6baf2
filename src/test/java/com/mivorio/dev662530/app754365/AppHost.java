/*
 * Starts, in a Robolectric test, every service declared in the app's manifest. It then hands the
 * intents the app starts to those instances itself, because Robolectric only records them.
 * Constructing it also starts StandInServer, fakes every media duration, and registers
 * AudioService's binder for bindService. Tests call runUntil to pump started intents and the main
 * looper until their condition holds.
 */
package com.mivorio.dev662530.app754365;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The Android host's part that Robolectric leaves to its caller: each of the app's services runs
 * (one instance, created up front), the intents the app starts are delivered to them, a bind
 * gets AudioService's binder, and every media source "decodes" to a track of TRACK_MS.
 */
final class AppHost {
    static final int TRACK_MS = 60000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    AppHost() throws Exception {
        StandInServer.start();
        // Every data source reports a duration of TRACK_MS and a preparation delay of 0 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        for (ServiceInfo info : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
            // Services are keyed by class name, which is the same name a started intent's
            // component carries, so runUntil can find the target.
            services.put(info.name, Robolectric.buildService(Class.forName(info.name).asSubclass(Service.class)).create().get());
        }
        // Robolectric hands one binder to every bind: the screens bind AudioService.
        ComponentName audio = new ComponentName(app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(audio,
                service(AudioService.class).onBind(new Intent().setComponent(audio)));
    }

    <T extends Service> T service(Class<T> type) {
        return type.cast(services.get(type.getName()));
    }

    /**
     * Delivers the started intents and runs the main thread until done says so; false when
     * it does not within the time given.
     */
    boolean runUntil(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                // ++startId gives each delivery a new, increasing id, starting at 1.
                services.get(i.getComponent().getClassName()).onStartCommand(i, 0, ++startId);
            }
            // Runs the tasks queued on the main looper, so work the services and screens posted is
            // done before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            // The time limit is checked only after a pass, so even a limit of 0 ms gets one full
            // pass.
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return false;
    }
}

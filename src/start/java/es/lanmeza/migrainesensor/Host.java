/*
 * launch seeds the API address, then wires activity and service in a fixed order. The service's
 * binder is registered for binding before the activity starts, and the start intent that the
 * activity queued is handed to the service afterwards. waitFor polls a condition while draining
 * the main looper, where the app's callbacks run, so callers use it for any asynchronous result.
 */
package es.lanmeza.migrainesensor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import es.lanmeza.migrainesensor.backend.MigraineService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.function.BooleanSupplier;

/**
 * Android's part in starting the app, done under Robolectric: it creates MainActivity, creates
 * the real MigraineService for the intent that the activity sends, delivers onStartCommand and
 * hands the service's binder to the activity's bindService. Nothing more.
 */
public final class Host {
    private Host() {
    }

    /** Starts the app with the api_url setting pointing at apiUrl. */
    public static ActivityController<MainActivity> launch(String apiUrl) {
        Application app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so api_url is already stored before anything below is
        // created.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("api_url", apiUrl).commit();
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).create();
        ServiceController<MigraineService> service = Robolectric.buildService(MigraineService.class).create();
        Intent intent = new Intent(app, MigraineService.class);
        // Registered before start(), so that when the activity calls bindService, Robolectric
        // hands it this binder for the MigraineService component.
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service.get().onBind(intent));
        activity.start().resume().visible();
        // The activity only queues its startService intent; taking it here and calling
        // onStartCommand with start id 1 is what runs the service's start work.
        Intent started = shadowOf(app).getNextStartedService();
        service.get().onStartCommand(started, 0, 1);
        // Runs the work that the steps above posted to the main thread before returning.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Runs the main looper, where Volley answers, until condition holds or 10 s have passed. */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Sleeping between drains lets background threads post their results; an interrupt
            // restores the flag and gives up with false, as a timeout does.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }
}

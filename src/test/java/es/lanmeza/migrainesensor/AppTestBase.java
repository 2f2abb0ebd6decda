/*
 * Each test calls launch once: it copies the cities file, starts a WeatherServer over the copy and
 * starts the app against it. The fields then hold that server, controller and activity for the
 * helpers. Tests overwrite the copy to change what the server answers, so the shared file is never
 * touched. stop tears everything down after each test.
 */
package es.lanmeza.migrainesensor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import es.lanmeza.migrainesensor.backend.Utils;
import es.lanmeza.migrainesensor.model.MigraineSensor;

import openweathermap.WeatherServer;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

/** Runs the app through Host against the weather stand-in, over a copy of its cities file. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected Path cities;
    protected WeatherServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    /**
     * callsPerKey goes straight to WeatherServer; every test passes 0 except the key-replacement
     * one, which passes 1.
     */
    protected MainActivity launch(int callsPerKey) throws IOException {
        cities = Files.createTempFile("cities", ".csv");
        Files.copy(WeatherServer.CITIES, cities, StandardCopyOption.REPLACE_EXISTING);
        server = new WeatherServer(0, cities, callsPerKey);
        controller = Host.launch(server.url());
        return activity = controller.get();
    }

    /** Re-creates MainActivity from its saved state, as Android does, up to onStart: its service is not yet connected. */
    protected MainActivity recreateUnbound() {
        Bundle state = new Bundle();
        // State is saved before destroy, as on a configuration change, so create(state) restores
        // what the old activity kept.
        controller.pause().stop().saveInstanceState(state).destroy();
        controller = Robolectric.buildActivity(MainActivity.class).create(state).start();
        return activity = controller.get();
    }

    /** Ends the app too: LocalBroadcastManager is a static that outlives each test's application. */
    @After
    public void stop() throws IOException {
        // controller and server stay null when a test never called launch or failed before setting
        // them.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (server != null) {
            server.stop();
            // cities is created in launch together with server, so it is deleted under the same
            // check.
            Files.deleteIfExists(cities);
        }
    }

    protected void search(String city) {
        // Clearing toasts first keeps a toast from an earlier search from being taken as this
        // search's answer.
        ShadowToast.reset();
        ((EditText) activity.findViewById(R.id.txtLocation)).setText(city);
        activity.findViewById(R.id.btnSearch).performClick();
    }

    /** Waits until the home screen shows a reading for city, or a toast. */
    protected boolean shows(String city) {
        // The second check makes a toast, or a 10 s timeout, yield false even though it ended the
        // wait.
        return Host.waitFor(() -> city.equals(text(R.id.tvLocation)) || ShadowToast.getLatestToast() != null)
                && city.equals(text(R.id.tvLocation));
    }

    protected String toast() {
        Host.waitFor(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    protected String text(int id) {
        View view = activity.findViewById(id);
        // Null when no view with this id is in the activity's hierarchy.
        return view == null ? null : ((TextView) view).getText().toString();
    }

    /** Runs what is queued on the main looper: transactions, dialogs, button handlers. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected Fragment fragment(String tag) {
        // Idling first commits pending fragment transactions, so a dialog that a click has just
        // shown is found.
        idle();
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** A reading taken hours ago at pressure hPa, as the service stores it. */
    protected static MigraineSensor reading(String cityId, String cityName, float hPa, long hoursAgo) {
        // hoursAgo is long, so the product does not overflow; for example, 5 hours gives
        // 18,000,000 ms before now.
        long time = System.currentTimeMillis() - hoursAgo * 3600000;
        // The same time fills every timestamp and hPa is passed in both positions it takes, with
        // level LOW and an empty list.
        return new MigraineSensor(time, cityName, cityId, "01d", time, 15, 50, hPa, 0, 3,
                MigraineSensor.MigraineLevel.LOW, new ArrayList<>(), hPa, time);
    }

    protected static void store(MigraineSensor sensor) {
        // Written through Utils as the current reading, which readMigraineSensor returns and the
        // app shows at launch.
        Utils.writeMigraineSensor(RuntimeEnvironment.getApplication(), sensor);
    }
}

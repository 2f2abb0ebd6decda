/*
 * Covers the home screen's weather jobs against a WeatherServer over the copied cities file:
 * search and its error toasts, the cities choice for ambiguous names, locating the user, unit
 * settings, and the service's hourly refresh with its notifications. Tests steer the server by
 * overwriting the copy, then wait for the asynchronous answer with shows, toast or Host.waitFor.
 * Notifications are looked up by the ids the app posts them under, which are string resource ids.
 */
package es.lanmeza.migrainesensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.github.mikephil.charting.charts.LineChart;

import es.lanmeza.migrainesensor.backend.Utils;
import es.lanmeza.migrainesensor.frontend.CitiesDialog;
import es.lanmeza.migrainesensor.frontend.HelpDialog;
import es.lanmeza.migrainesensor.frontend.LevelDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import java.nio.file.Files;

public class WeatherJobsTest extends AppTestBase {
    private Notification notification(int id) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id);
    }

    @Test
    public void startOpensHomeScreenBindsServiceAndShowsHelp() throws Exception {
        launch(0);
        // Before any reading is shown, the risk field holds the info label.
        assertEquals(app.getString(R.string.label_info), text(R.id.txtRisk));
        // These MainActivity fields are read directly: the bound flag and the service instance
        // taken from the binder.
        assertTrue(activity.mBoundService);
        assertNotNull(activity.migraineService);
        // The service's notification is posted at start, with the service label as its title.
        assertEquals(app.getString(R.string.mservice_label),
                notification(R.string.notification_service).extras.getString(Notification.EXTRA_TITLE));
        assertTrue(fragment("fragment_help_dialog") instanceof HelpDialog);
    }

    @Test
    public void searchShowsWeatherRiskAndChartAndSavesTheReading() throws Exception {
        launch(0);
        // Lower-case input still finds the city, which is shown as Madrid, ES.
        search("madrid");
        assertTrue(shows("Madrid, ES"));
        assertEquals("1016 hPA", text(R.id.txtPressure));
        assertEquals("15 ºC", text(R.id.txtTemperature));
        assertEquals(app.getString(R.string.label_low_risk), text(R.id.txtRisk));
        // One reading gives one chart point.
        assertEquals(1, ((LineChart) activity.findViewById(R.id.chart)).getData().getDataSetByIndex(0).getEntryCount());
        assertEquals("3117735", Utils.readMigraineSensor(app).getCityId());
        assertEquals(app.getString(R.string.label_low_risk),
                notification(R.string.notification_service).extras.getString(Notification.EXTRA_TITLE));
        assertNull(notification(R.string.notification_risk));
    }

    @Test
    public void unitsSettingConvertsTheReading() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("units_format", "imperial").commit();
        launch(0);
        search("Madrid");
        assertTrue(shows("Madrid, ES"));
        // 15 °C in imperial units: 15 × 9/5 + 32 = 59 °F.
        assertEquals("59 ºF", text(R.id.txtTemperature));
    }

    @Test
    public void ambiguousNameOffersTheCitiesAndShowsThePickedOne() throws Exception {
        launch(0);
        search("Paris");
        // Paris matches more than one city, so the cities dialog opens instead of a reading.
        assertTrue(Host.waitFor(() -> fragment("cities_dialog") != null));
        AlertDialog dialog = (AlertDialog) ((CitiesDialog) fragment("cities_dialog")).getDialog();
        ListView list = dialog.getListView();
        assertEquals("Paris, FR", list.getItemAtPosition(0).toString());
        // Picking item 1 rather than the first shows the second Paris.
        shadowOf(list).performItemClick(1);
        assertTrue(shows("Paris, US"));
    }

    @Test
    public void repeatedNameInOneCountryTakesTheFirst() throws Exception {
        launch(0);
        search("Barcelona");
        assertTrue(shows("Barcelona, ES"));
        // Of the Barcelona rows in ES, the one with id 3128760 is taken.
        assertEquals("3128760", Utils.readMigraineSensor(app).getCityId());
    }

    @Test
    public void errorsAreToasted() throws Exception {
        launch(0);
        search("Atlantis");
        assertEquals(app.getString(R.string.error_city), toast());

        // The new row leaves empty the field that holds the pressure in the Madrid rows, so the
        // data error is toasted.
        Files.write(cities, "1,Nowhere,ES,0,0,10,50,,3,01d\n".getBytes());
        search("Nowhere");
        assertEquals(app.getString(R.string.error_data), toast());

        // With the server stopped the request fails, which gives the connection error.
        server.stop();
        search("Madrid");
        assertEquals(app.getString(R.string.error_connection), toast());
    }

    @Test
    public void rateLimitedKeyIsReplacedByTheNext() throws Exception {
        // With 1, the first search uses up the key; the next search fails with a connection error
        // and a repeat succeeds, so the failure moved the app to the next key.
        launch(1);
        search("Madrid");
        assertTrue(shows("Madrid, ES"));
        search("London");
        assertEquals(app.getString(R.string.error_connection), toast());
        search("London");
        assertTrue(shows("London, GB"));
    }

    @Test
    public void locateAsksPermissionThenShowsTheNearestCity() throws Exception {
        launch(0);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(41.0);
        here.setLongitude(2.0);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        activity.findViewById(R.id.btnLocate).performClick();
        // The click requests location permission; granting it and calling
        // onRequestPermissionsResult by hand, with the request's own code and permissions, gives
        // the user's answer.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The nearest city in the cities file to latitude 41, longitude 2 is expected to be
        // Barcelona.
        assertTrue(shows("Barcelona, ES"));
    }

    @Test
    public void locateWithoutALastLocationTakesOneLiveFix() throws Exception {
        // Permissions are granted before launch, so the click asks for none; with no last known
        // location, the app must wait for a live fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        launch(0);
        activity.findViewById(R.id.btnLocate).performClick();
        // Idling lets the location request register before the fix is simulated.
        idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.0);
        fix.setLongitude(0.0);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        assertTrue(shows("London, GB"));
    }

    @Test
    public void locateWithGpsOffOpensTheLocationSettings() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // With the GPS provider off, the click leads to an intent sender request instead of a
        // reading.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        launch(0);
        activity.findViewById(R.id.btnLocate).performClick();
        assertTrue(Host.waitFor(() -> shadowOf(activity).getLastIntentSenderRequest() != null));
        assertEquals(1, shadowOf(activity).getLastIntentSenderRequest().requestCode);
    }

    @Test
    public void storedReadingIsRefreshedAtStartAndHourlyWithRiskNotifications() throws Exception {
        store(reading("3117735", "Madrid, ES", 1026, 5));
        launch(0);
        // Read back at start, an hour old, so refetched by id: 10 mb down in 5 hours.
        assertTrue(shows("Madrid, ES"));
        assertEquals(app.getString(R.string.label_high_risk), text(R.id.txtRisk));
        assertEquals(app.getString(R.string.label_high_risk),
                notification(R.string.notification_risk).extras.getString(Notification.EXTRA_TITLE));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The next alarm's PendingIntent carries forceUpdate set to true.
        Intent hourly = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        assertTrue(hourly.getBooleanExtra("forceUpdate", false));
        Files.write(cities, "3117735,Madrid,ES,40.4,-3.7,15,58,1020,3,01d\n".getBytes());
        // The alarm intent is delivered by hand with start id 2, after the 1 from launch; the
        // rewritten row's 1020 must reach the screen.
        activity.migraineService.onStartCommand(hourly, 0, 2);
        assertTrue(Host.waitFor(() -> "1020 hPA".equals(text(R.id.txtPressure))));
        // With the pressure back up at 1020, the service notification shows low risk.
        assertEquals(app.getString(R.string.label_low_risk),
                notification(R.string.notification_service).extras.getString(Notification.EXTRA_TITLE));
        // An alarm is still scheduled after the run.
        assertNotNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void refreshMenuRefetchesAndNoAlarmWithoutAutomaticUpdates() throws Exception {
        // With automatic updates off, no alarm is scheduled, which is checked after the refresh
        // below.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("automatic_updates", false).commit();
        store(reading("2643743", "London, GB", 1004, 0));
        launch(0);
        assertTrue(shows("London, GB"));
        Files.write(cities, "2643743,London,GB,51.5,-0.1,9,87,1001,6,04n\n".getBytes());
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        assertTrue(Host.waitFor(() -> "1001 hPA".equals(text(R.id.txtPressure))));
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        // Refresh on a recreated activity whose service is not yet connected must not fail; after
        // resume connects it, refresh works again.
        recreateUnbound();
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        controller.resume();
        idle();
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        assertTrue(shows("London, GB"));
    }

    @Test
    public void shownReadingSurvivesRecreation() throws Exception {
        launch(0);
        search("Madrid");
        assertTrue(shows("Madrid, ES"));
        // controller.recreate rebuilds the activity through saved instance state, so the old
        // reference is stale and activity is reassigned.
        controller.recreate();
        activity = controller.get();
        // Before the service answers again, the restored reading can already be recorded.
        activity.findViewById(R.id.cvRisk).performClick();
        assertTrue(fragment("fragment_level_dialog") instanceof LevelDialog);
    }
}

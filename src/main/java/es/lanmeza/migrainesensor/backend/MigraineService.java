/*
 * Runs as a foreground service that fetches current weather for a chosen city from a web weather
 * API, turns it into a MigraineSensor, stores it through Utils and reports results to the app with
 * local broadcasts and notifications. Bound clients reach it through LocalBinder and call
 * searchCity, getLocationCondition or refreshMigraine, while the hourly alarm re-enters through
 * onStartCommand with forceUpdate set. Each Volley request ends either in updateMigraineSensor,
 * which saves, broadcasts and refreshes both notifications, or in sendMigraineError. The fields
 * migraineSensor and currentKeyNum are shared by all request paths, and getCurrentCondition and
 * getLocationCondition reschedule the alarm whenever they send a request, while searchCity does
 * not.
 */
package es.lanmeza.migrainesensor.backend;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import es.lanmeza.migrainesensor.MainActivity;
import es.lanmeza.migrainesensor.R;
import es.lanmeza.migrainesensor.model.MigraineSensor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests, the alarm and the notifications all need onCreate to have run first, because both
 * binding clients and onStartCommand rely on the queue, channels and cached sensor it sets up.
 */
public class MigraineService extends Service {
    private static final String TAG = "MigraineService";
    private static final String UPDATES_CHANNEL_ID = "es.lanmeza.migrainesense.channel.UPDATES_CHANNEL";
    private static final String NOTIFICATIONS_CHANNEL_ID = "es.lanmeza.migrainesense.channel.NOTIFICATIONS_CHANNEL";

    /**
     * String resource ids are reused as notification ids, and being distinct ids they keep the
     * status notification and the risk alert from replacing each other.
     */
    private static final int NOTIFICATION_SERVICE = R.string.notification_service;
    private static final int NOTIFICATION_RISK = R.string.notification_risk;

    // Base URL of the weather API; the default shared preference api_url points it elsewhere.
    private static final String DEFAULT_API_URL = "https://api.openweathermap.org/data/2.5/";

    // openweathermaps API Keys
    private static final String[] keyValues= {"YOUR_OPENWEATHERMAP_API_KEY_1","YOUR_OPENWEATHERMAP_API_KEY_2","YOUR_OPENWEATHERMAP_API_KEY_3"};
    /**
     * Index into keyValues for the appid parameter of every request. A 429 reply advances it with
     * (n + 1) % 3, so index 2 wraps to 0, and only later requests use the new key.
     */
    private int currentKeyNum = 0;

    /**
     * Actions for LocalBroadcastManager: CITIES carries a CharSequence[] under "cities",
     * MIGRAINE_INFO carries the sensor under "migraine_sensor" and MIGRAINE_ERROR carries a
     * localized String under "error".
     */
    public static final String ACTION_CITIES="es.lanmeza.migrainsense.action.CITIES";
    public static final String ACTION_MIGRAINE_INFO="es.lanmeza.migrainsense.action.MIGRAINE_INFO";
    public static final String ACTION_MIGRAINE_ERROR="es.lanmeza.migrainsense.action.MIGRAINE_ERROR";
    public static final String ACTION_UPDATE="es.lanmeza.migrainsense.action.UPDATE";

    /**
     * Created in onCreate and stopped in onDestroy; every request of this service goes through it.
     */
    private RequestQueue requestQueue;
    /**
     * Latest conditions, loaded from storage in onCreate. While it is null, getCurrentCondition
     * sends nothing and refreshMigraine only rebroadcasts it.
     */
    private MigraineSensor migraineSensor = null;
    private NotificationManagerCompat notificationManager;
    AlarmManager alarmManager;
    /**
     * Kept so the hourly alarm can be cancelled both when it is rescheduled and when the service
     * is destroyed.
     */
    PendingIntent pendingAlarmIntent;
    private Handler mServiceHandler;
    private final IBinder mBinder = new LocalBinder();


    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate...");

        // A dedicated thread whose looper backs mServiceHandler; onDestroy quits that looper so
        // the thread does not outlive the service.
        HandlerThread handlerThread =
                new HandlerThread("MigraineServiceThread", 5);
        handlerThread.start();
        Looper mServiceLooper = handlerThread.getLooper();
        mServiceHandler = new Handler(mServiceLooper);


        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        notificationManager = NotificationManagerCompat.from(getApplicationContext());
        // Channels come first because on API 26 and later the status notification posted next
        // needs UPDATES_CHANNEL_ID to exist.
        createNotificationChannels();
        // migraineSensor is still null here, since it is read below, so the first status
        // notification shows the generic running or stopped text.
        showStatusNotification();

        requestQueue = Volley.newRequestQueue(getApplicationContext());
        // Returns null when no stored sensor can be read, which leaves the service waiting for a
        // searchCity or getLocationCondition result.
        migraineSensor = Utils.readMigraineSensor(getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Service starting " + startId + ": " + intent);
        Boolean forceUpdate = false;

        // A sticky restart delivers a null intent, so it is treated as a normal refresh.
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null)
                forceUpdate = extras.getBoolean("forceUpdate",false);
        }
        // The alarm sets forceUpdate, which fetches straight away; any other start fetches only
        // when the cached data is stale.
        if (forceUpdate)
            getCurrentCondition();
        else
            refreshMigraine(forceUpdate);

        // START_STICKY asks the system to recreate the service after it is killed, and the system
        // then calls here again with a null intent.
        return START_STICKY;
    }

    /**
     * Fetches only when a sensor exists and either forceRefresh is true or the gap since getTime
     * exceeds one hour. For example, a gap of 5,400,000 ms is over 3,600,000 ms and fetches, while
     * 1,800,000 ms just rebroadcasts the cached sensor. With no sensor, the info broadcast carries
     * null.
     */
    public void refreshMigraine (boolean forceRefresh) {
        boolean refresh = false;
        long timeRef = 60 * 60 * 1000; // 1 hour
        long currentTimeMillis = System.currentTimeMillis();

        if (migraineSensor != null) {
            long timeDelta = currentTimeMillis - migraineSensor.getTime();

            if (forceRefresh || timeDelta > timeRef)
                refresh = true;
        }

        if (refresh)
            getCurrentCondition();
        else
            sendMigraineInfo();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Cancelling the alarm stops it from starting the service again an hour later.
        if (pendingAlarmIntent != null)
            alarmManager.cancel(pendingAlarmIntent);

        // Pending handler callbacks are cleared before the looper quits, then the Volley queue
        // stops its dispatchers.
        mServiceHandler.removeCallbacksAndMessages(null);
        mServiceHandler.getLooper().quit();
        requestQueue.stop();
        notificationManager.cancel(NOTIFICATION_SERVICE); // cancelamos notificación
    }

    /**
     * Keeps at most one pending alarm: the old one is cancelled, and the new PendingIntent uses
     * request code 0 with FLAG_UPDATE_CURRENT so it matches the same slot.
     */
    private void setPeriodicUpdate() {
        if (pendingAlarmIntent != null)
            alarmManager.cancel(pendingAlarmIntent);

        Intent timerIntent = new Intent(getApplicationContext(), MigraineService.class);
        // This extra makes onStartCommand call getCurrentCondition directly instead of running the
        // staleness check.
        timerIntent.putExtra("forceUpdate", true);

        // From API 26 a background app must start the service as a foreground service, so the
        // alarm uses getForegroundService there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            pendingAlarmIntent = PendingIntent.getForegroundService(getApplicationContext(), 0, timerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        else
            pendingAlarmIntent = PendingIntent.getService(getApplicationContext(), 0, timerIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        boolean syncConnPref = sharedPreferences.getBoolean("automatic_updates", true);

        // When automatic_updates is off, the old alarm is already cancelled and none is set, so
        // periodic updates stop until the preference is on and a new query runs.
        if (syncConnPref) {
            // setExactAndAllowWhileIdle lets the alarm fire during Doze. It is one-shot, and the
            // chain continues because the forced getCurrentCondition call schedules the next
            // alarm.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60 * 60 * 1000, pendingAlarmIntent);
            else
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60 * 60 * 1000, pendingAlarmIntent);
        }
    }

    /**
     * Both channels are rebuilt in every onCreate. For a channel that already exists, the system
     * keeps its importance and vibration and only updates its name and description.
     */
    private void createNotificationChannels() {

        // Create the NotificationChannels, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Update Channel
            CharSequence updatesName = getString(R.string.updates_channel_name);
            String updatesDescription = getString(R.string.updates_channel_description);
            int updatesImportance = NotificationManager.IMPORTANCE_MIN;
            NotificationChannel channelUpdates = new NotificationChannel(UPDATES_CHANNEL_ID, updatesName, updatesImportance);
            channelUpdates.setDescription(updatesDescription);
            channelUpdates.setShowBadge(false);

            // Notification Channel
            CharSequence notiName = getString(R.string.notifications_channel_name);
            String notiDescription = getString(R.string.notifications_channel_description);
            int notiImportance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channelNotis = new NotificationChannel(NOTIFICATIONS_CHANNEL_ID, notiName, notiImportance);
            channelNotis.setDescription(notiDescription);
            // The vibrate preference matters only the first time this channel is registered; later
            // changes to it do not alter the existing channel.
            channelNotis.enableVibration(sharedPreferences.getBoolean("notifications_new_message_vibrate", true));

            // Register the channels with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager nManager = getSystemService(NotificationManager.class);

            if (nManager != null) {
                nManager.createNotificationChannel(channelUpdates);
                nManager.createNotificationChannel(channelNotis);
            }
        }
    }

    /**
     * Show Notification and start foregound Service
     */
    private void showStatusNotification () {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Extra info for notification
        String bigTitle = getString(R.string.mservice_label); // Título en frase
        // The fallback text tells whether automatic updates are on; it is replaced below once a
        // sensor with a known risk level exists.
        String lineOne = sharedPreferences.getBoolean("automatic_updates", true)?
                getString(R.string.mservice_started):getString(R.string.mservice_stoped); // "MigraineService is running"

        // set Title and lineOne with latest data
        if (migraineSensor != null) {
            String titleNoti = bigTitle;

            // LOW, MEDIUM and HIGH set the title and text; any other level keeps the generic label
            // and the running or stopped line.
            switch (migraineSensor.getRisk()) {
                case LOW:
                    titleNoti = getResources().getString(R.string.label_low_risk);
                    lineOne = getResources().getString(R.string.desc_low_risk); // "Low Risk of migraine ..."
                    break;
                case MEDIUM:
                    titleNoti = getResources().getString(R.string.label_medium_risk);
                    lineOne = getResources().getString(R.string.desc_medium_risk); // "Medium Risk of migraine …"
                    break;
                case HIGH:
                    titleNoti = getResources().getString(R.string.label_high_risk);
                    lineOne = getResources().getString(R.string.desc_high_risk); // "High Risk of migraine …"
                    break;
                default:
                    break;
            }

            bigTitle = titleNoti;
        }

        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class); // go to MainActivity
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);

        Notification notification = new NotificationCompat.Builder(getApplicationContext(), UPDATES_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_migrainesensor_white)
                .setTicker(bigTitle) // setTicker obsolete
                .setWhen(System.currentTimeMillis())
                .setContentTitle(bigTitle) // Titulo (negrita en Heads-up)
                .setContentText(lineOne) // Texto (cuando Heads-up se muestra con varias líneas)
                .setContentIntent(pendingIntent)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_MIN) // No Heads-Up
                .setVisibility(NotificationCompat.VISIBILITY_SECRET) // Hide on Lock Screen
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        // Posting with the same id on every update replaces the content of the single status
        // notification.
        notificationManager.notify(NOTIFICATION_SERVICE, notification);

        // This also runs on each refresh; with the same id it keeps the service in the foreground
        // and reuses that notification.
        this.startForeground(NOTIFICATION_SERVICE, notification);
    }

    /**
     * Show Notification in notification channel
     */
    private void showRiskNotification () {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // With notifications_new_message off, no risk alert is posted or cancelled.
        Boolean shownotis = sharedPreferences.getBoolean("notifications_new_message",true);

        // if send alerts for risk levels medium or high
        if (shownotis) {
            // At LOW nothing is posted or cancelled, so an earlier MEDIUM or HIGH alert stays
            // until the user taps it, and setAutoCancel then removes it.
            if (migraineSensor.getRisk() == MigraineSensor.MigraineLevel.MEDIUM || migraineSensor.getRisk() == MigraineSensor.MigraineLevel.HIGH) {
                // Extra info for notification
                String bigTitle = ""; // Título en frase
                String lineOne = ""; // "MigraineService is running"

                // Update Notification Risk
                // update Title and lineOne with latest data
                notificationManager.cancel(NOTIFICATION_RISK); // clear previous update

                // The outer check limits the level to MEDIUM or HIGH, so the else branch means
                // HIGH.
                if (migraineSensor.getRisk() == MigraineSensor.MigraineLevel.MEDIUM) { // medium risk
                    bigTitle = getResources().getString(R.string.label_medium_risk);
                    lineOne = getResources().getString(R.string.desc_medium_risk); // "Medium Risk of migraine …"
                } else { // High risk
                    bigTitle = getResources().getString(R.string.label_high_risk);
                    lineOne = getResources().getString(R.string.desc_high_risk); // "High Risk of migraine …"
                }

                Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class); // go to MainActivity
                PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);

                // On API 26 and later the channel decides the sound, so this ringtone preference
                // reaches the notification through setSound only on older versions.
                String notifSoundUri = sharedPreferences.getString("notifications_new_message_ringtone", "");

                Notification notification = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATIONS_CHANNEL_ID)
                        .setSmallIcon(migraineSensor.getRisk() == MigraineSensor.MigraineLevel.MEDIUM ? R.drawable.ic_migraine_medium : R.drawable.ic_migraine_high)
                        .setTicker(bigTitle)
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle(bigTitle) // Titulo (negrita en Heads-up)
                        .setContentText(lineOne) // Texto (cuando Heads-up se muestra con varias líneas)
                        .setContentIntent(pendingIntent)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT) // Sound and visual notification
                        .setCategory(Notification.CATEGORY_ALARM)
                        .setSound(Uri.parse(notifSoundUri)) // to use in devices below Build.VERSION_CODES.O
                        .setAutoCancel(true)
                        .build();

                // The previous alert was cancelled just above, so this posts a fresh alert instead
                // of quietly updating the old one.
                notificationManager.notify(NOTIFICATION_RISK, notification);

            }
        }
    }

    /**
     * Search city in openweatherapi database and send results through a Broadcast
     * @param cityName
     */
    public void searchCity(String cityName) {
        // A null name is ignored without any broadcast, so the caller gets no reply.
        if (cityName != null) {
            Log.i(TAG, "Buscar codigo de ciudad " + cityName);
            // units_format defaults to metric and api_url to DEFAULT_API_URL. The city name is
            // URL-encoded so that spaces and commas survive in the query.
            String units = PreferenceManager.getDefaultSharedPreferences(this).getString("units_format","metric");
            String apiUrl = PreferenceManager.getDefaultSharedPreferences(this).getString("api_url", DEFAULT_API_URL);
            String url = apiUrl + "find?q=" + Uri.encode(cityName) + "&units=" + units + "&appid=" + keyValues[currentKeyNum];

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        int cod = response.getInt("cod");
                        if (cod == 200) { // respuesta correcta
                            int count = response.getInt("count");
                            // A search with no match becomes the error_city broadcast.
                            if (count == 0) {
                                Log.d(TAG, "Ciudad no encontrada");
                                sendMigraineError(getResources().getString(R.string.error_city));
                            } else {
                                // Entries are labelled "name, country", the same form that
                                // updateMigraineSensor and sendCities use.
                                JSONObject firstCity = response.getJSONArray("list").getJSONObject(0);
                                String firstCityName = firstCity.getString("name") + ", " + firstCity.getJSONObject("sys").getString("country");
                                // If the first two entries share a label, the search is taken as
                                // pointing to one city and the first entry is used; different
                                // labels send the whole list so the user can choose. For example,
                                // two entries both labelled "Paris, FR" pick the first, while
                                // "Paris, FR" and "Paris, US" broadcast count names.
                                if (count > 1) {
                                    JSONObject secondCity = response.getJSONArray("list").getJSONObject(1);
                                    String secondCityName = secondCity.getString("name") + ", " + secondCity.getJSONObject("sys").getString("country");

                                    // A chosen entry goes to updateMigraineSensor as if it were a
                                    // weather reply, so it must carry id, weather, main and wind;
                                    // a missing field ends in the error_data broadcast.
                                    if (!firstCityName.equals(secondCityName)) // Enviar un broadcast con el listado de ciudades encontradas
                                        sendCities(response.getJSONArray("list"), count);
                                    else // Already point the exact city name
                                        updateMigraineSensor(firstCity);
                                }
                                else
                                    updateMigraineSensor(firstCity);
                            }
                        }
                        else if (cod == 429) {
                            // The new key applies to the next request only; this request still
                            // reports a connection error.
                            currentKeyNum = (currentKeyNum + 1)%3;  // change API KEY
                            Log.d(TAG, "Error: account exceeds a limit of calls");
                            sendMigraineError(getResources().getString(R.string.error_connection));
                        }
                        else {
                            Log.d(TAG, "Error de openweathermaps");
                            sendMigraineError(getResources().getString(R.string.error_connection));
                        }
                    } catch (JSONException err) {
                        // This also catches failures thrown inside sendCities, so any malformed
                        // reply ends as error_data.
                        Log.d(TAG, "Weather Error - getting data. " + err.getMessage());
                        sendMigraineError(getResources().getString(R.string.error_data));
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Transport failures and HTTP error statuses reach this listener and are
                    // reported as error_connection.
                    Log.d(TAG, "Error de conexión. " + error.getMessage());
                    sendMigraineError(getResources().getString(R.string.error_connection));
                }
            });

            // Volley runs the request on its own threads and delivers both listeners on the main
            // thread, where these fields are read and changed.
            requestQueue.add(request);
        }
    }

    /**
     * Refreshes the stored city by its id. With no sensor there is no city to ask for, so nothing
     * is sent and no alarm is set.
     */
    public void getCurrentCondition() {
        if (migraineSensor != null) {
            Log.i(TAG, "Get Current Condition of " + migraineSensor.getCityName());

            String units = PreferenceManager.getDefaultSharedPreferences(this).getString("units_format","metric");
            String apiUrl = PreferenceManager.getDefaultSharedPreferences(this).getString("api_url", DEFAULT_API_URL);
            String url = apiUrl + "weather?id="+ migraineSensor.getCityId() +"&units=" + units + "&appid=" + keyValues[currentKeyNum];

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                    try {
                        int cod = response.getInt("cod");
                        if( cod == 200) { // respuesta correcta
                            // A 200 reply goes through the same update path as a search result,
                            // which replaces or reuses the sensor by city label.
                            updateMigraineSensor(response);
                        }
                        else if (cod == 429) {
                            currentKeyNum = (currentKeyNum + 1)%3;  // change API KEY
                            Log.d(TAG, "Error: account exceeds a limit of calls");
                            sendMigraineError(getResources().getString(R.string.error_connection));
                        }
                        else {
                            Log.d(TAG, "Error de openweathermaps");
                            sendMigraineError(getResources().getString(R.string.error_connection));
                        }
                    } catch (JSONException err) {
                        Log.d(TAG, "Weather Error - getting data. " + err.getMessage());
                        sendMigraineError(getResources().getString(R.string.error_data));
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d(TAG, "Error de conexión. " + error.getMessage());
                    sendMigraineError(getResources().getString(R.string.error_connection));
                }
            });

            // The next alarm is set as soon as the request is queued, whatever the reply, so a
            // failed fetch is retried an hour later.
            requestQueue.add(request);

            // periodic updates to check for new weather data
            setPeriodicUpdate();
        }
    }

    /**
     * Asks for conditions at a coordinate. The reply's city label and id then become the stored
     * sensor, so later alarms refresh that city by id.
     */
    public void getLocationCondition(Location location) {

        String units = PreferenceManager.getDefaultSharedPreferences(this).getString("units_format","metric");
        String apiUrl = PreferenceManager.getDefaultSharedPreferences(this).getString("api_url", DEFAULT_API_URL);

        // The URL always contains &appid=, so the substring logged below always finds where the
        // key starts.
        String url = apiUrl + "weather?lat=" + location.getLatitude() + "&lon=" + location.getLongitude() + "&units=" + units + "&appid=" + keyValues[currentKeyNum];
        // log the request without the API key
        Log.i(TAG, url.substring(0, url.indexOf("&appid=")));

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int cod = response.getInt("cod");
                    if( cod == 200) { // respuesta correcta
                        updateMigraineSensor(response);
                    }
                    else if (cod == 429) {
                        currentKeyNum = (currentKeyNum + 1)%3;  // change API KEY
                        Log.d(TAG, "Error: account exceeds a limit of calls");
                        sendMigraineError(getResources().getString(R.string.error_connection));
                    }
                    else {
                        Log.d(TAG, "Error de openweathermaps");
                        sendMigraineError(getResources().getString(R.string.error_connection));
                    }
                } catch (JSONException err) {
                    Log.d(TAG, "Weather Error - getting data. " + err.getMessage());
                    sendMigraineError(getResources().getString(R.string.error_data));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "Error de conexión. " + error.getMessage());
                sendMigraineError(getResources().getString(R.string.error_connection));
            }
        });

        // As in getCurrentCondition, the alarm is set without waiting for the reply.
        requestQueue.add(request);

        // periodic updates to check for new weather data
        setPeriodicUpdate();

    }

    /**
     * Actualiza el sensor con los datos obtenidos
     * @param currentCondition
     */
    private void updateMigraineSensor(JSONObject currentCondition) {
        // A null reply is ignored without any broadcast.
        if (currentCondition != null) {
            try {
                Log.d(TAG, currentCondition.toString());

                String cityName = "";

                // Without name or sys.country the label stays empty, and an empty label matches a
                // stored empty label, so that sensor is reused. If name exists but sys is missing,
                // getJSONObject throws and the reply ends as error_data.
                if (currentCondition.has("name") && currentCondition.getJSONObject("sys").has("country"))
                    cityName = currentCondition.getString("name") + ", " + currentCondition.getJSONObject("sys").getString("country");

                // A different label starts a fresh MigraineSensor. The same city reuses the
                // object, so any state it keeps beyond the setters below survives the update.
                if (migraineSensor == null || !cityName.equals(migraineSensor.getCityName())) // Nueva ciudad
                    migraineSensor = new MigraineSensor();

                // If a field below is missing, the setters already run have changed the in-memory
                // sensor, but nothing is written, broadcast or shown.
                migraineSensor.setCityId(String.valueOf(currentCondition.getInt("id")));
                migraineSensor.setCityName(cityName);
                migraineSensor.setIcon(currentCondition.getJSONArray("weather").getJSONObject(0).getString("icon"));
                migraineSensor.setTemperature((float) currentCondition.getJSONObject("main").getDouble("temp"));
                migraineSensor.setHumidity((float) currentCondition.getJSONObject("main").getDouble("humidity"));
                migraineSensor.setPressure((float) currentCondition.getJSONObject("main").getDouble("pressure"));
                migraineSensor.setWind((float) currentCondition.getJSONObject("wind").getDouble("speed"));

                // save migraine info
                Utils.writeMigraineSensor(getApplicationContext(), migraineSensor);

                // called new Update
                sendMigraineInfo();
                // The file is written before these steps, so a later onCreate reads the same
                // values that clients were just sent; both notifications then reflect the new
                // risk.
                showStatusNotification(); // update notification status
                showRiskNotification() ; // show notification risk
            } catch (JSONException e) {
                Log.d(TAG, "Error parseando datos. " + e.getMessage());
                sendMigraineError(getResources().getString(R.string.error_data));
            }

        }
    }


    /**
     * Envia un broadcast con los posibles códigos de ciudades encontrados
     * @param cities
     * @param count
     * @throws JSONException
     */
    private void sendCities(JSONArray cities, int count) throws JSONException {
        Log.i(TAG, "Send Cities...");
        // The array has count slots. A count above the list length makes getJSONObject throw, and
        // the caller turns that into error_data.
        CharSequence items[] = new CharSequence[count];

        for (int i = 0; i < count; i++) {
            JSONObject city = cities.getJSONObject(i);
            items[i] = city.getString("name") + ", " + city.getJSONObject("sys").getString("country");
        }

        Intent i = new Intent();
        i.setAction(ACTION_CITIES);
        // Only the labels are sent, not the city ids.
        i.putExtra("cities", items);

        // Emite un broadcast
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);

    }

    /**
     * Envia un broadcast con datos de la condición de weather actual en la ciudad seleccionada
     */
    private void sendMigraineInfo() {
        Log.i(TAG, "Send Broadcast Migraine Info...");
        Intent i = new Intent();
        i.setAction(ACTION_MIGRAINE_INFO);
        // The cast needs MigraineSensor to be Parcelable at runtime; a null sensor is sent as a
        // null extra.
        i.putExtra("migraine_sensor", (Parcelable) migraineSensor);

        // Emite un broadcast
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
    }

    /**
     * Envía un broadcast con errores obtenidos en la búsqueda de ciudades o condiciones actuales
     * @param error
     */
    private void sendMigraineError(String error) {
        Log.i(TAG, "Send Broadcast Migraine Error...");
        Intent i = new Intent();
        i.setAction(ACTION_MIGRAINE_ERROR);
        // The message is already a localized resource string, ready to display.
        i.putExtra("error", error);

        // Emite un broadcast
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
    }

    /**
     * Class used for the client Binder.
     */
    public class LocalBinder extends Binder {
        /**
         * This works only for clients in the same process, since the service object itself is
         * returned rather than a proxy.
         */
        public MigraineService getService() {
            // Return this instance of MigraineService so clients can call public methods.
            return MigraineService.this;
        }
    }
}

/*
 * Shows a migraine risk reading with a city search, a GPS lookup, weather figures, a risk card,
 * the level the user reported and a line chart of past pressure. Requests go to the host
 * activity's migraineService (searchCity, getLocationCondition, refreshMigraine). Results come
 * back as local broadcasts that MigraineReceiver handles by storing the new MigraineSensor and
 * calling actualizarLayout to repaint. The init flag, read from the arguments or from saved state,
 * picks between the home mode (search bar, risk card, menu items, live updates) and a read-only
 * level mode that shows a fixed reading. The receiver is registered in onResume and unregistered
 * in onPause, so those calls must stay paired. pDialog is shown before a request and is dismissed
 * when a broadcast arrives, when a location is delivered, when actualizarLayout runs, or on pause.
 */
package es.lanmeza.migrainesensor.frontend;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import es.lanmeza.migrainesensor.MainActivity;
import es.lanmeza.migrainesensor.R;
import es.lanmeza.migrainesensor.model.MigraineSensor;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Expects to be hosted by MainActivity, because its methods cast getActivity() to reach the action
 * bar and migraineService.
 */
public class MigraineFragment extends Fragment {
    //Argumentos
    private static final String ARG_MIGRAINE = "migraineSensor";
    private static final String ARG_TRANSITION = "transition";
    private static final String ARG_INIT = "init";

    /**
     * Target of onButtonPressed, which does nothing while this is null; onDetach sets it back to
     * null.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Axes, formatters and limit lines are configured once in onCreateView; actualizarLayout only
     * swaps the line data.
     */
    private LineChart chart;

    //Si true el botón navigation drawer funciona normal
    Boolean init = true;

    /**
     * Current reading, or null until the arguments, saved state or a MIGRAINE_INFO broadcast
     * supply one. While it is null, actualizarLayout hides the weather and chart cards and
     * onResume may show the help dialog.
     */
    MigraineSensor migraineSensor = null;
    /**
     * A new receiver and manager are created on every onResume, and onPause unregisters that same
     * receiver instance.
     */
    MigraineReceiver migraineReceiver;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Latest list from a CITIES broadcast; onCitySelected indexes into it, so it must be filled
     * before a city is chosen.
     */
    CharSequence[] cities = null;

    //GPS
    private FusedLocationProviderClient fusedLocationClient;
    private Task<LocationSettingsResponse> taskCheckLocationSettings;
    private LocationCallback locationCallback;
    /**
     * Built in requestLocation and reused by the requestLocationUpdates fallback in the
     * getLastLocation callback.
     */
    private LocationRequest locationRequest;
    /**
     * Request code passed to startResolutionForResult along with the activity, so the outcome of
     * the settings dialog goes to the activity's onActivityResult.
     */
    public static int REQUEST_CHECK_SETTINGS=1;

    //Diálogo Progreso
    private ProgressDialog pDialog;
    /**
     * Root view from onCreateView; actualizarLayout finds every view through it, so it cannot run
     * before onCreateView.
     */
    View layout;

    public MigraineFragment() {
    }

    /**
     * Puts the reading and the mode into the arguments. onCreateView reads them only when there is
     * no saved state; true gives the home screen and false gives the read-only level view.
     */
    public static MigraineFragment newInstance(Parcelable migraineSensor, boolean init) {
        MigraineFragment fragment = new MigraineFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_MIGRAINE, migraineSensor);
        args.putBoolean(ARG_INIT, init);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this flag onCreateOptionsMenu is not called, and the registry and refresh items
        // would not follow init.
        setHasOptionsMenu(true);

        // One spinner dialog per fragment, reused for each search and location request and hidden
        // on pause.
        pDialog=new ProgressDialog(getContext());
        pDialog.setMessage(getResources().getString(R.string.label_updating));
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setIndeterminate(true);

        //Location
        //Location API. Me devolverá la última ubicación conocida por el Sistema
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(getContext());

        //Creamos el callback cuando vuelvo de solicitar actualización de la posición
        locationCallback=new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // Each delivered location is forwarded to the service; updates are then removed,
                // so this callback ends after the batch that first arrives and closes the dialog
                // that requestLocation showed.
                if (locationResult == null) {
                    return;
                }

                for (Location location : locationResult.getLocations()) {
                    // Update UI with location data
                    Log.i("MigraineFragment","Location changed. alt:"+location.getAltitude()+" lon:"+location.getLongitude());

                    ((MainActivity)getActivity()).migraineService.getLocationCondition(location);

                    fusedLocationClient.removeLocationUpdates(locationCallback);
                    pDialog.dismiss();
                }
            }
        };
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the reading and the mode so that, after recreation, onCreateView restores them
        // from savedInstanceState rather than from the arguments.
        outState.putParcelable(ARG_MIGRAINE,migraineSensor);
        outState.putBoolean(ARG_INIT,init);

        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        layout = inflater.inflate(R.layout.fragment_migraine, container, false);

        // The support action bar from MainActivity; its title and up arrow are set below according
        // to init.
        ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();

        // Saved state wins over the arguments. If neither exists, init keeps its default of true
        // and migraineSensor stays null, which gives an empty home screen.
        if (savedInstanceState == null) {
            if (getArguments() != null) {
                migraineSensor = getArguments().getParcelable(ARG_MIGRAINE);
                init = getArguments().getBoolean(ARG_INIT);
            }
        } else {
            migraineSensor = savedInstanceState.getParcelable(ARG_MIGRAINE);
            init = savedInstanceState.getBoolean(ARG_INIT);
        }

        // Home mode shows the search bar and risk card, hides the level card and removes the up
        // arrow; level mode does the reverse and shows the up arrow.
        if (init) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setTitle(R.string.app_name);

            layout.findViewById(R.id.rlSearch).setVisibility(View.VISIBLE);
            layout.findViewById(R.id.cvRisk).setVisibility(View.VISIBLE);
            layout.findViewById(R.id.cvLevel).setVisibility(View.GONE);
        } else {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.title_fragment_migraine);

            layout.findViewById(R.id.rlSearch).setVisibility(View.GONE);
            layout.findViewById(R.id.cvRisk).setVisibility(View.GONE);
            layout.findViewById(R.id.cvLevel).setVisibility(View.VISIBLE);
        }

        /**
         * CHART
         */
        chart = (LineChart) layout.findViewById(R.id.chart);

        // Lets the Y range follow the visible pressure values instead of a fixed range.
        chart.setAutoScaleMinMaxEnabled(true);

        //X axis
        chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        chart.getXAxis().setDrawGridLines(true);
        // X values are epoch milliseconds, which MyXAxisValueFormatter turns into HH:mm labels.
        chart.getXAxis().setValueFormatter(new MyXAxisValueFormatter());

        //Y axis
        chart.getAxisRight().setEnabled(false);
        chart.getAxisRight().setDrawGridLines(false);
        chart.getAxisRight().setValueFormatter(new MyYAxisValueFormatter());
        chart.getAxisRight().setGranularity(1f);

        chart.getAxisLeft().setDrawGridLines(true);
        chart.getAxisLeft().setValueFormatter(new MyYAxisValueFormatter());
        // With granularity 1 the left axis keeps whole hPa steps, which matches the rounding in
        // MyYAxisValueFormatter.
        chart.getAxisLeft().setGranularity(1f);

        //Limit lines
        LimitLine limitLinePastPressure = new LimitLine(1009f, getString(R.string.low_pressure));
        // Reference lines on the left axis at 1009, 1013 and 1022 hPa, labelled with the low,
        // sea-level and high pressure strings and drawn in blue, accent and red.
        limitLinePastPressure.setLineColor(getResources().getColor(R.color.colorAzulMaterial));
        limitLinePastPressure.setLineWidth(1f);
        limitLinePastPressure.setTextColor(Color.GRAY);
        limitLinePastPressure.setTextSize(10f);

        LimitLine limitLineCurrentPressure=new LimitLine(1013f,getString(R.string.sea_level_pressure));
        limitLineCurrentPressure.setLineColor(getResources().getColor(R.color.colorAccent));
        limitLineCurrentPressure.setLineWidth(1f);
        limitLineCurrentPressure.setTextColor(Color.GRAY);
        limitLineCurrentPressure.setTextSize(10f);

        LimitLine limitLineHighPressure=new LimitLine(1022f,getString(R.string.high_pressure));
        limitLineHighPressure.setLineColor(getResources().getColor(R.color.colorRojoMaterial));
        limitLineHighPressure.setLineWidth(1f);
        limitLineHighPressure.setTextColor(Color.GRAY);
        limitLineHighPressure.setTextSize(10f);

        chart.getAxisLeft().addLimitLine(limitLinePastPressure);
        chart.getAxisLeft().addLimitLine(limitLineCurrentPressure);
        chart.getAxisLeft().addLimitLine(limitLineHighPressure);

        //Otros
        chart.setDescription(null);
        // Animates both axes over 1000 ms each when the chart is first drawn.
        chart.animateXY(1000, 1000);

        ImageButton btnSearch=(ImageButton)layout.findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText txtLocation=(EditText)layout.findViewById(R.id.txtLocation);
                String text=txtLocation.getText().toString();

                // Searches only when there is no reading or the typed text differs from the
                // current city name, so repeating the shown city does nothing. An empty field is
                // still sent, and the dialog stays up until a broadcast arrives.
                if(migraineSensor==null
                        || !migraineSensor.getCityName().equals(text)) {
                    pDialog.show();

                    ((MainActivity) getActivity()).migraineService.searchCity(text);
                }
            }
        });

        // With a reading shown, the risk card records how the user feels through LevelDialog.
        layout.findViewById(R.id.cvRisk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The guard matters because onLevelSelected writes the chosen level into
                // migraineSensor.
                if (migraineSensor != null)
                    new LevelDialog().show(getActivity().getSupportFragmentManager(), "fragment_level_dialog");
            }
        });

        // Starts the permission, settings and location chain in requestLocation.
        ImageButton btnLocate=(ImageButton)layout.findViewById(R.id.btnLocate);
        btnLocate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Solicitamos la posición del usuario
                requestLocation();
            }
        });

        return layout;
    }

    //Solicitar la posición al gps
    public void requestLocation(){
        // Both fine and coarse permission must be granted. Otherwise both are requested with
        // PERMISSION_LOCATE, the code onRequestPermissionsResult handles.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            // Permissions are granted here: build a request for updates every 10 s (at most every
            // 5 s) with high accuracy, then check that the device settings can serve it.
            Log.i("MigraineFragment","Request Location...");

            locationRequest = LocationRequest.create();
            locationRequest.setInterval(10000);
            locationRequest.setFastestInterval(5000);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                    .addLocationRequest(locationRequest);

            SettingsClient client = LocationServices.getSettingsClient(getContext());
            // The settings check runs asynchronously, and only its success listener goes on to
            // read a location.
            Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

            task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
                @Override
                public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                    // Permission is checked again inside the callback because getLastLocation and
                    // requestLocationUpdates need it at the moment they are called.
                    if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                        // The dialog is shown only once the settings check passes; on the failure
                        // path nothing is shown.
                        pDialog.show();

                        fusedLocationClient.getLastLocation()
                                .addOnSuccessListener(new OnSuccessListener<Location>() {
                                    @Override
                                    public void onSuccess(Location location) {
                                        // The last known location is used straight away when
                                        // present. When it is null, active updates are started and
                                        // locationCallback forwards the first fix and dismisses
                                        // the dialog.
                                        if (location != null) {

                                            Log.i("MigraineFragment","Location: alt:"+location.getAltitude()+" lon:"+location.getLongitude());
                                            //Call the service to get current location info
                                            ((MainActivity) getActivity()).migraineService.getLocationCondition(location);

                                            pDialog.dismiss();
                                        } else {
                                            //LocationServices nos puede devolver null en determinados dispositivos.
                                            //En ese caso forzamos la activación del GPS
                                            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                                                    && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                                                fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
                                            }
                                        }
                                    }
                                });
                    }
                }
            });

            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    // Only resolvable failures lead to the system settings dialog; any other
                    // failure ends the request silently.
                    if (e instanceof ResolvableApiException) {
                        // Location settings are not satisfied, but this can be fixed
                        // by showing the user a dialog.
                        try {
                            // Show the dialog by calling startResolutionForResult().
                            ResolvableApiException resolvable = (ResolvableApiException) e;
                            // The result is delivered to the activity with REQUEST_CHECK_SETTINGS;
                            // nothing in this fragment retries the location request afterwards.
                            resolvable.startResolutionForResult(getActivity(), MigraineFragment.REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException sendEx) {
                            // Ignore the error.
                        }
                    }
                }
            });
        } else {
            // Calling the fragment's requestPermissions sends the answer to this fragment's
            // onRequestPermissionsResult under PERMISSION_LOCATE.
            String permissions[] = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
            requestPermissions(permissions, MainActivity.PERMISSION_LOCATE);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case MainActivity.PERMISSION_LOCATE:
                // Only the first entry, fine location, is examined; requestLocation checks both
                // permissions again before it uses location.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestLocation();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        //Creamos las opciones del menú
        if (init) {
            menu.findItem(R.id.action_registry).setVisible(true);
            menu.findItem(R.id.action_refresh).setVisible(true);
        } else {
            menu.findItem(R.id.action_registry).setVisible(false);
            menu.findItem(R.id.action_refresh).setVisible(false);
        }
    }

    /**
     * Creates a fresh receiver for the three service actions. The action strings must match
     * exactly what the sender broadcasts, or nothing is received.
     */
    private void registerLocalBroadcast(){
        //Creamos el BroadCastReceiver
        migraineReceiver=new MigraineReceiver();

        //Lo registramos para las acciones de migraña, error y ciudades
        localBroadcastManager=LocalBroadcastManager.getInstance(getActivity().getApplicationContext());

        IntentFilter intentFilter=new IntentFilter();
        intentFilter.addAction("es.lanmeza.migrainsense.action.MIGRAINE_INFO");
        intentFilter.addAction("es.lanmeza.migrainsense.action.MIGRAINE_ERROR");
        intentFilter.addAction("es.lanmeza.migrainsense.action.CITIES");

        // The receiver is registered with the application-context manager, so only broadcasts sent
        // through LocalBroadcastManager inside the app reach it.
        localBroadcastManager.registerReceiver(migraineReceiver, intentFilter);
    }

    @Override
    public void onResume() {
        super.onResume();

        //Register BroadCastManager
        registerLocalBroadcast();

        // Home mode asks the service for a fresh reading without a forced refresh; level mode
        // repaints straight from the reading it was given.
        if (init) {
            //Actualizamos la migraineSensor
            //Primero mostramos el help
            if(migraineSensor==null)
            {
                SharedPreferences sharedPreferences=PreferenceManager.getDefaultSharedPreferences(getContext());
                if(sharedPreferences.getBoolean("show_help",true)){
                    HelpDialog helpDialog=new HelpDialog();
                    helpDialog.show(getActivity().getSupportFragmentManager(),"fragment_help_dialog");
                }
            }

            // The refresh is skipped when the activity has no migraineService; the search and
            // location paths call it without such a check.
            if(((MainActivity)getActivity()).migraineService !=null)
                ((MainActivity)getActivity()).migraineService.refreshMigraine(false);
        } else {
            actualizarLayout();
        }
    }

    @Override
    public void onPause() {
        // Hides the dialog, unregisters the receiver registered in onResume and stops any GPS
        // fallback, so no callback or broadcast updates the view while it is paused.
        if(pDialog.isShowing())
            pDialog.dismiss();

        //Unregister Local Broadcast manager
        localBroadcastManager.unregisterReceiver(migraineReceiver);

        //Stop GPS
        fusedLocationClient.removeLocationUpdates(locationCallback);
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Repaints every card from migraineSensor. It is called from onResume in level mode and from
     * MIGRAINE_INFO broadcasts in home mode, and it always ends by hiding the dialog.
     */
    public void  actualizarLayout(){
        TextView txtRisk=(TextView)layout.findViewById(R.id.txtRisk);
        TextView txtRiskDesc = (TextView) layout.findViewById(R.id.txtRiskDesc);

        //ImageView
        ImageView imgRisk = (ImageView) layout.findViewById(R.id.imgRisk);

        // A reading is present: fill both the home weather card and the level card, which show the
        // same location, time and figures.
        if(migraineSensor !=null) {
            //Mostramos las cardview con datos
            layout.findViewById(R.id.cvWeather).setVisibility(View.VISIBLE);
            layout.findViewById(R.id.cvChart).setVisibility(View.VISIBLE);

            //EditText
            EditText txtLocation=(EditText)layout.findViewById(R.id.txtLocation);

            //TextView
            TextView tvTime=(TextView)layout.findViewById(R.id.tvTime);
            TextView tvLocation=(TextView)layout.findViewById(R.id.tvLocation);
            TextView tvTemperature=(TextView)layout.findViewById(R.id.txtTemperature);
            TextView tvPressure=(TextView)layout.findViewById(R.id.txtPressure);
            TextView tvHumidity=(TextView)layout.findViewById(R.id.txtHumidity);
            TextView tvWind=(TextView)layout.findViewById(R.id.txtWind);

            TextView tvLevelTemperature=(TextView)layout.findViewById(R.id.tvTemperature);
            TextView tvLevelPressure=(TextView)layout.findViewById(R.id.tvPressure);
            TextView tvLevelHumidity=(TextView)layout.findViewById(R.id.tvHumidity);
            TextView tvLevelWind=(TextView)layout.findViewById(R.id.tvWind);


            TextView tvLevelLocation=(TextView)layout.findViewById(R.id.tvLevelLocation);
            TextView tvLevelTime=(TextView)layout.findViewById(R.id.tvLevelTime);

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            // The preference chooses only the unit suffix: an empty value gives " ºK", "imperial"
            // gives " ºF", and anything else, including the default "metric", gives " ºC". The
            // values are shown as stored.
            String temperationUnit=sharedPreferences.getString("units_format","metric");
            String temperationUnitString;

            if(temperationUnit.equals("")) temperationUnitString=" ºK";
            else if(temperationUnit.equals("imperial")) temperationUnitString=" ºF";
            else temperationUnitString=" ºC";

            String location=migraineSensor.getCityName();

            txtLocation.setText(location);
            tvLocation.setText(location);
            tvLevelLocation.setText(location);

            //Get date from the time long
            Date date=new Date(migraineSensor.getTime());
            // getTime is taken as epoch milliseconds and shown in the device's default time zone.
            Calendar calendar=Calendar.getInstance();
            calendar.setTime(date);

            // Day 5 with Calendar.MONTH 2 gives "05/03", and hour 9 with minute 7 gives "09:07";
            // the year is printed without padding.
            tvTime.setText(String.format(Locale.getDefault(),"%02d/%02d/%d %02d:%02d",
                    calendar.get(Calendar.DAY_OF_MONTH),
                    calendar.get(Calendar.MONTH)+1,//Calendar.MONTH va de 0 a 11
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE)));

            tvLevelTime.setText(String.format(Locale.getDefault(),"%02d/%02d/%d %02d:%02d",
                    calendar.get(Calendar.DAY_OF_MONTH),
                    calendar.get(Calendar.MONTH)+1,//Calendar.MONTH va de 0 a 11
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE)));

            // %.0f rounds to a whole number, so 21.6 shows as "22 ºC"; pressure goes through
            // Math.round, so 1012.6 shows as "1013 hPA".
            tvLevelTemperature.setText(String.format(Locale.getDefault(),"%.0f",migraineSensor.getTemperature() )+temperationUnitString);
            tvLevelHumidity.setText(String.format(Locale.getDefault(),"%.0f", migraineSensor.getHumidity()) +" %");
            tvLevelPressure.setText(String.format(Locale.getDefault(),"%d", Math.round(migraineSensor.getPressure())) +" hPA");
            tvLevelWind.setText(String.format(Locale.getDefault(),"%.0f", migraineSensor.getWind() )+" m/s");
            // The home card shows the same figures as the level card.
            tvTemperature.setText(tvLevelTemperature.getText());
            tvHumidity.setText(tvLevelHumidity.getText());
            tvPressure.setText(tvLevelPressure.getText());
            tvWind.setText(tvLevelWind.getText());

            //ImageView
            ImageView imgWeatherIcon=(ImageView) layout.findViewById(R.id.imgWeatherIcon);
            imgWeatherIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);

            //Cambiamos la imagen acorde con el WeatherCondition
            String imgTarget="w"+ migraineSensor.getIcon();
            // The icon value is appended to "w" to build a drawable name in this package;
            // getIdentifier returns 0 when no drawable has that name.
            int resID=getResources().getIdentifier(imgTarget,"drawable",getActivity().getPackageName());
            imgWeatherIcon.setImageResource(resID);

            //Seteurado del imageview con el trend
            ImageView imgWeatherTrend=(ImageView)layout.findViewById(R.id.imgWeatherTrend);

            // The trend is -1 for dropping, 0 for steady and 1 for rising. Any other value leaves
            // the previous image in place.
            switch (migraineSensor.getPressure_trend()){
                case -1: //Dropping
                    imgWeatherTrend.setImageResource(R.drawable.ic_trending_down_black_24dp);
                    break;
                case 0://Steady
                    imgWeatherTrend.setImageResource(R.drawable.ic_trending_flat_black_24dp);
                    break;
                case 1://Rising
                    imgWeatherTrend.setImageResource(R.drawable.ic_trending_up_black_24dp);
                    break;
            }

        }else{
            // No reading: hide the risk image, show the info prompt with an empty description, and
            // hide the weather and chart cards.
            imgRisk.setVisibility(View.GONE);

            txtRisk.setText(getResources().getText(R.string.label_info));
            txtRiskDesc.setText("");

            layout.findViewById(R.id.cvWeather).setVisibility(View.GONE);
            layout.findViewById(R.id.cvChart).setVisibility(View.GONE);
        }

        if(migraineSensor !=null) {
            imgRisk.setVisibility(View.VISIBLE);

            // Each risk level sets the title, the description and an icon on a green, orange or
            // red rounded background.
            switch (migraineSensor.getRisk()) {
                case LOW:
                    txtRisk.setText(getResources().getText(R.string.label_low_risk));
                    txtRiskDesc.setText(getResources().getText(R.string.desc_low_risk));
                    imgRisk.setImageDrawable(getResources().getDrawable(R.drawable.ic_migraine_low));
                    imgRisk.setBackground(getResources().getDrawable(R.drawable.corner_rect_green));
                    break;
                case MEDIUM:
                    txtRisk.setText(getResources().getText(R.string.label_medium_risk));
                    txtRiskDesc.setText(getResources().getText(R.string.desc_medium_risk));
                    imgRisk.setImageDrawable(getResources().getDrawable(R.drawable.ic_migraine_medium));
                    imgRisk.setBackground(getResources().getDrawable(R.drawable.corner_rect_orange));
                    break;
                case HIGH:
                    txtRisk.setText(getResources().getText(R.string.label_high_risk));
                    txtRiskDesc.setText(getResources().getText(R.string.desc_high_risk));
                    imgRisk.setImageDrawable(getResources().getDrawable(R.drawable.ic_migraine_high));
                    imgRisk.setBackground(getResources().getDrawable(R.drawable.corner_rect_red));
                    break;
            }

            // The selected state is what lets TextViews that use marquee ellipsizing scroll their
            // text.
            txtRisk.setSelected(true);
            txtRiskDesc.setSelected(true);

            //Registry layout
            //Imageview
            ImageView imgUserMigraine = (ImageView) layout.findViewById(R.id.imgUserMigraine);
            //TextView
            TextView txtUserMigraine = (TextView) layout.findViewById(R.id.txtUserMigraine);

            //Cambiamos las imagenes acorde al MigraineLevel introducido por el usuario
            switch (migraineSensor.getUserMigraineLevel()) {
                // The level the user reported uses the same icon and colour scheme as the risk
                // card, with its own label strings.
                case LOW:
                    txtUserMigraine.setText(getResources().getText(R.string.label_low_migraine));

                    imgUserMigraine.setImageDrawable(getResources().getDrawable(R.drawable.ic_migraine_low));
                    imgUserMigraine.setBackground(getResources().getDrawable(R.drawable.corner_rect_green));

                    break;
                case MEDIUM:
                    imgUserMigraine.setImageDrawable(getResources().getDrawable(R.drawable.ic_migraine_medium));
                    imgUserMigraine.setBackground(getResources().getDrawable(R.drawable.corner_rect_orange));
                    txtUserMigraine.setText(getResources().getText(R.string.label_medium_migraine));
                    break;
                case HIGH:
                    imgUserMigraine.setImageDrawable(getResources().getDrawable(R.drawable.ic_migraine_high));
                    imgUserMigraine.setBackground(getResources().getDrawable(R.drawable.corner_rect_red));
                    txtUserMigraine.setText(getResources().getText(R.string.label_high_migraine));
                    break;

            }

            //Excecution layout
            ((TextView) layout.findViewById(R.id.txtPressureDiffSum)).setText(String.format(Locale.getDefault(), "%.0f", migraineSensor.getPressure_diff()));
            ((TextView) layout.findViewById(R.id.txtPressureDiffTime)).setText(String.format(Locale.getDefault(), "%.0f", migraineSensor.getPressure_diff_hours()));
            ((TextView) layout.findViewById(R.id.txtPressureDiffSpeed)).setText(String.format(Locale.getDefault(), "%.2f", migraineSensor.getPressure_speed()));

            //Chart
            List<Entry> entries = new ArrayList<>();

            // Each historic element is a [time, pressure] pair: time in milliseconds as a float
            // for the X axis, pressure in hPa for the Y axis.
            for (float[] data : migraineSensor.getHistoric_pressure()) {
                //Obtenemos la fecha y hora de la instancia
                float time = data[0];
                float pressure = data[1];
                entries.add(new Entry(time, pressure));
            }

            //Creamos el objeto LineDataSet
            LineDataSet dataSet = new LineDataSet(entries, getResources().getString(R.string.label_chart_description));

            // The line is drawn in the dark primary colour and filled below in the primary colour,
            // without point circles or value labels.
            dataSet.setColor(getResources().getColor(R.color.colorPrimaryDark));
            dataSet.setDrawValues(false);
            dataSet.setDrawCircles(false);
            dataSet.setDrawFilled(true);
            dataSet.setFillColor(getResources().getColor(R.color.colorPrimary));
            // Horizontal bezier smooths the line between points, and the left-axis dependency ties
            // it to the axis that carries the limit lines.
            dataSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
            dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);

            //Agregamos el Dataset al LineData
            LineData lineData = new LineData(dataSet);

            //Mostramos el char
            chart.setData(lineData);
            // invalidate forces a redraw so the new data appears without waiting for another
            // layout pass.
            chart.invalidate();
        }

        // Closes any dialog left open by a search or location request once the view reflects the
        // latest state.
        if(pDialog.isShowing())
            pDialog.dismiss();
    }

    /**
     * A null level is ignored. Otherwise the level is stored on the current reading, which must
     * exist, and RegistryFragment replaces fragmentFrame on the back stack so that Back returns
     * here.
     */
    public void onLevelSelected(MigraineSensor.MigraineLevel level){
        if(level!=null){
            //Preguntamos la nota
            migraineSensor.setUserMigraineLevel(level);

            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragmentFrame, RegistryFragment.newInstance(migraineSensor), "MIGRAINE_REGISTRY");
            transaction.addToBackStack(null);
            transaction.commit();
        }

    }

    /**
     * position indexes the list from the last CITIES broadcast. The same duplicate check as the
     * search button stops a repeat search for the city already shown.
     */
    public void onCitySelected(int position){
        String text = cities[position].toString();

        if (migraineSensor == null || !migraineSensor.getCityName().equals(text)) {
            pDialog.show();
            ((MainActivity) getActivity()).migraineService.searchCity(text);
        }
    }

    /**
     * Forwards the uri to mListener when one is set; otherwise the call does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Formats Y labels as whole numbers with no grouping: value is rounded first, so 1013.4 shows
     * as "1013" and 1012.5 as "1013".
     */
    public class MyYAxisValueFormatter implements IAxisValueFormatter {
        private DecimalFormat mFormat;

        private MyYAxisValueFormatter() {
            mFormat = new DecimalFormat("####");
        }

        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            // "value" represents the position of the label on the axis (x or y)
            return mFormat.format(Math.round(value));
        }

    }

    /**
     * Turns an X value in epoch milliseconds into an "HH:mm" label in the default time zone. The
     * date is dropped, so points from different days can share a label.
     */
    public class MyXAxisValueFormatter implements IAxisValueFormatter {
        @Override
        public String getFormattedValue(float value, AxisBase axisBase) {
            //Que pasa si valen más de un dia los dataset
            //El valor son milisegundos -> obtenemos la fecha
            Date date=new Date((long)value);
            Calendar calendar=Calendar.getInstance();
            calendar.setTime(date);

            return String.format(Locale.getDefault(), "%02d:%02d",
                    calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE));
        }
    }

    /**
     * Every broadcast first hides the progress dialog. CITIES stores the list and opens
     * CitiesDialog with it, MIGRAINE_INFO replaces the reading only in home mode so that the level
     * view keeps its fixed reading, and MIGRAINE_ERROR shows the error text as a short toast.
     */
    private class MigraineReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (pDialog.isShowing())
                pDialog.dismiss();

            if(intent.getAction().equals("es.lanmeza.migrainsense.action.CITIES")){
                Log.i("MainActivity","Received Cities");
                cities = intent.getCharSequenceArrayExtra("cities");

                //Diálogo de listado de ciudades
                CitiesDialog citiesDialog = new CitiesDialog();
                Bundle bundle = new Bundle();
                // The same array is kept in cities so that onCitySelected can turn the chosen
                // position back into a name.
                bundle.putCharSequenceArray("cities", MigraineFragment.this.cities);
                citiesDialog.setArguments(bundle);
                citiesDialog.show(MigraineFragment.this.getActivity().getSupportFragmentManager(), "cities_dialog");
            }else if(intent.getAction().equals("es.lanmeza.migrainsense.action.MIGRAINE_INFO")) {
                Log.i("MainActivity","Received MigraineSensor.");

                if (init) {
                    migraineSensor = intent.getParcelableExtra("migraine_sensor");

                    actualizarLayout();
                }
            }else if(intent.getAction().equals("es.lanmeza.migrainsense.action.MIGRAINE_ERROR")){
                String error = intent.getStringExtra("error");
                Toast.makeText(getActivity().getApplicationContext(), error, Toast.LENGTH_SHORT).show();
            }
        }

    }
}

/*
 * Hosts the migraine and registry screens in one frame and keeps MigraineService both started and
 * bound from onStart to onStop. The fragment in the frame is told apart by its tag, and the help
 * menu, dialog callbacks and location-settings results are routed by that tag to MigraineFragment
 * or RegistryFragment. Refresh requests from the menu and on return from settings reach the
 * service only after onServiceConnected has stored it. On first creation it may ask once to exempt
 * the app from battery optimizations, and it remembers a refusal in default shared preferences.
 */
package es.lanmeza.migrainesensor;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import es.lanmeza.migrainesensor.backend.MigraineService;
import es.lanmeza.migrainesensor.frontend.CitiesDialog;
import es.lanmeza.migrainesensor.frontend.HelpDialog;
import es.lanmeza.migrainesensor.frontend.InfoDialog;
import es.lanmeza.migrainesensor.frontend.LevelDialog;
import es.lanmeza.migrainesensor.frontend.MigraineFragment;
import es.lanmeza.migrainesensor.frontend.RegistryFragment;
import es.lanmeza.migrainesensor.frontend.RegistryHelpDialog;
import es.lanmeza.migrainesensor.frontend.SettingsActivity;
import es.lanmeza.migrainesensor.model.MigraineSensor;

public class MainActivity extends AppCompatActivity implements LevelDialog.LevelDialogListener, CitiesDialog.CitiesDialogListener {
    /**
     * Request code for SettingsActivity; onActivityResult tells it apart from
     * MigraineFragment.REQUEST_CHECK_SETTINGS by value alone, so the two must differ.
     */
    public static final int BACK_FROM_SETTINGS = 2;
    /**
     * Fragment tags are the only way this class knows which screen is shown; any tag other than
     * MIGRAINE_FRAGMENT is treated as the registry screen.
     */
    public static final String MIGRAINE_FRAGMENT = "MIGRAINE_FRAGMENT";
    public static final int PERMISSION_LOCATE = 1;
    public static final String REGISTRY_FRAGMENT = "MIGRAINE_REGISTRY";
    public MigraineService migraineService;
    /**
     * Set true in onServiceConnected and false in onStop or onServiceDisconnected; onStart binds
     * only while it is false, and onStop unbinds only while it is true.
     */
    public boolean mBoundService = false;
    // Keeps a reference to the background service while the activity is bound to it
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast works only because MigraineService hands back its LocalBinder, which is the
            // case for a binding in the same process.
            MainActivity.this.migraineService = ((MigraineService.LocalBinder) iBinder).getService();
            MainActivity.this.mBoundService = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is reset here; migraineService keeps its last value.
            MainActivity.this.mBoundService = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar(findViewById(R.id.toolbar));
        // A null bundle means first creation; after re-creation the fragment manager restores the
        // fragment itself, and adding it again would put a second one in the frame. The battery
        // prompt is likewise not repeated on rotation.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragmentFrame, MigraineFragment.newInstance(null, true), MIGRAINE_FRAGMENT);
            transaction.commit();
            checkBatteryOptimizations();
        }
    }

    private void checkBatteryOptimizations() {
        // PowerManager.isIgnoringBatteryOptimizations exists only from API 23, so older devices
        // skip the prompt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The prompt is skipped once the user cancelled it (ask_always_active false) or turned
        // always_active on; with both at their defaults (true, false) it goes on to check the
        // system exemption.
        if (!preferences.getBoolean("ask_always_active", true) || preferences.getBoolean("always_active", false)) {
            return;
        }
        PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        if (powerManager.isIgnoringBatteryOptimizations(getPackageName())) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.always_active_dialog_title);
        builder.setMessage(getResources().getString(R.string.always_active_dialog_message));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                try {
                    Intent intent = new Intent();
                    // This system action shows the exemption prompt for the package named in the
                    // package: URI; devices without a handler throw ActivityNotFoundException,
                    // which is only logged.
                    intent.setAction("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                    intent.setData(Uri.parse("package:" + MainActivity.this.getPackageName()));
                    MainActivity.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.e("MainActivity", "Error opening battery settings");
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Only cancelling stores the refusal; after OK the prompt comes back on a later
                // first creation if the exemption was not granted.
                SharedPreferences.Editor edit = preferences.edit();
                edit.putBoolean("ask_always_active", false);
                edit.apply();
                dialogInterface.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!this.mBoundService) {
            Intent intent = new Intent(this, MigraineService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Starting as well as binding keeps the service running after onStop unbinds; from
                // Android O a background start must use startForegroundService.
                startForegroundService(intent);
            } else {
                startService(intent);
            }
            // BIND_AUTO_CREATE creates the service if it is not running; the connection is
            // reported later, so migraineService stays null until then.
            bindService(intent, this.mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Unbinding a connection that is not bound throws, hence the flag check.
        if (this.mBoundService) {
            unbindService(this.mConnection);
            this.mBoundService = false;
        }
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                // Home pops the registry transaction and returns to the migraine fragment; on an
                // empty back stack it does nothing.
                fragmentManager.popBackStack();
                return true;
            case R.id.action_help:
                // The help dialog follows the shown screen: migraine help for the migraine tag,
                // registry help otherwise.
                if (fragmentManager.findFragmentById(R.id.fragmentFrame).getTag().equals(MIGRAINE_FRAGMENT)) {
                    new HelpDialog().show(getSupportFragmentManager(), "fragment_help_dialog");
                } else {
                    new RegistryHelpDialog().show(getSupportFragmentManager(), "fragment_registry_help_dialog");
                }
                return true;
            case R.id.action_info:
                new InfoDialog().show(getSupportFragmentManager(), "info_help");
                return true;
            case R.id.action_refresh:
                // Null until onServiceConnected has run for this activity.
                if (this.migraineService != null)
                    this.migraineService.refreshMigraine(true);
                return true;
            case R.id.action_registry:
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                RegistryFragment registryFragment = RegistryFragment.newInstance(null);
                transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                // Adding to the back stack lets popBackStack return to the migraine fragment.
                transaction.replace(R.id.fragmentFrame, registryFragment, REGISTRY_FRAGMENT);
                transaction.addToBackStack(null);
                transaction.commit();
                // Unlike the other cases this breaks, so the method returns the superclass result
                // after committing.
                break;
            case R.id.action_settings:
                // Handled in onActivityResult.
                startActivityForResult(new Intent(this, SettingsActivity.class), BACK_FROM_SETTINGS);
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onLevelSelected(MigraineSensor.MigraineLevel migraineLevel) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentFrame);
        // Level picks come from a dialog shared by both screens, so the choice goes to whichever
        // fragment now fills the frame.
        if (fragment.getTag().equals(MIGRAINE_FRAGMENT)) {
            ((MigraineFragment) fragment).onLevelSelected(migraineLevel);
        } else {
            ((RegistryFragment) fragment).onLevelSelected(migraineLevel);
        }
    }

    @Override
    public void onCitySelected(int position) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentFrame);
        // City picks matter only to the migraine screen; with the registry shown they are dropped.
        if (fragment.getTag().equals(MIGRAINE_FRAGMENT)) {
            ((MigraineFragment) fragment).onCitySelected(position);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // REQUEST_CHECK_SETTINGS is defined by MigraineFragment, but the result arrives here and
        // is passed on by hand.
        if (requestCode == MigraineFragment.REQUEST_CHECK_SETTINGS) {
            // Location is requested again only when the result code is RESULT_OK and the migraine
            // fragment is still shown.
            if (resultCode == RESULT_OK) {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentFrame);
                if (fragment.getTag().equals(MIGRAINE_FRAGMENT)) {
                    ((MigraineFragment) fragment).requestLocation();
                }
            }
        } else if (requestCode == BACK_FROM_SETTINGS) {
            // Returning from settings refreshes with forced mode, whatever the result code. An
            // activity re-created meanwhile gets the result before its service connects, and
            // skips it.
            if (this.migraineService != null)
                this.migraineService.refreshMigraine(true);
        }
        // The superclass call still runs for every request code, so fragments that started their
        // own activities get their results too.
        super.onActivityResult(requestCode, resultCode, data);
    }
}

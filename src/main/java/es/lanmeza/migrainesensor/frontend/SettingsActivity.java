/*
 * Shows the preference screen inflated from the preferences XML resource; PreferenceActivity saves
 * each value under its key in the default shared preferences as the user changes it.
 */
package es.lanmeza.migrainesensor.frontend;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import es.lanmeza.migrainesensor.R;

/**
 * Edits the default shared preferences that the service and the screens read: units_format,
 * automatic_updates, the risk notification settings and always_active.
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}

/*
 * Builds an alert dialog whose title, message and preference key come from three fields that
 * subclasses overwrite in their constructors, before onCreateDialog reads them. OK has no
 * listener, so it only closes the dialog and leaves the key as it was. The negative button writes
 * false under the key in the default shared preferences.
 */
package es.lanmeza.migrainesensor.frontend;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import es.lanmeza.migrainesensor.R;

/**
 * Dialog with the help of the home screen. Its negative button stores its preference as false, so
 * the screens that show it while the preference is unset or true stop showing it.
 */
public class HelpDialog extends DialogFragment {
    // Preference key, title and text; the other help dialogs set their own in their constructors.
    String preference = "show_help";
    int title = R.string.help_title;
    int text = R.string.help_text;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(R.string.dont_show_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // apply() updates the in-memory preferences at once and writes to disk in
                        // the background, so a getBoolean in the same process already reads false.
                        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                                .putBoolean(preference, false).apply();
                    }
                });
        return builder.create();
    }
}

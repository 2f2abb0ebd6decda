/*
 * Drives the registry screen of a launched app. Readings are added from the floating button or the
 * risk card through the level dialog, opened into the detail screen and deleted with the bin icon.
 * Persistence is checked by savedOnPause, which pauses so the registry is written and reads it
 * back with Utils. Later tests cover settings and the dialogs that stop showing once declined,
 * found by their message text among all shown dialogs.
 */
package es.lanmeza.migrainesensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import es.lanmeza.migrainesensor.backend.Utils;
import es.lanmeza.migrainesensor.frontend.HelpDialog;
import es.lanmeza.migrainesensor.frontend.InfoDialog;
import es.lanmeza.migrainesensor.frontend.MigraineFragment;
import es.lanmeza.migrainesensor.frontend.RegistryHelpDialog;
import es.lanmeza.migrainesensor.frontend.SettingsActivity;
import es.lanmeza.migrainesensor.model.MigraineSensor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

public class RegistryJobsTest extends AppTestBase {
    private RecyclerView rows() {
        // Idling first lets adapter changes and layout run, so the children match the latest data.
        idle();
        return activity.findViewById(R.id.rvRegistry);
    }

    private String row(int position, int id) {
        // position is an index among laid-out child views, not an adapter position; the two differ
        // once the list has scrolled.
        return ((TextView) rows().getChildAt(position).findViewById(id)).getText().toString();
    }

    private void pickLevel(int image) {
        ((DialogFragment) fragment("fragment_level_dialog")).getDialog().findViewById(image).performClick();
    }

    private ArrayList<MigraineSensor> savedOnPause() {
        // The registry is read after pause, by which point the shown list has been written out;
        // resume returns the activity to the state the test continues in.
        controller.pause();
        ArrayList<MigraineSensor> saved = Utils.readMigraineRegistry(app);
        controller.resume();
        return saved;
    }

    @Test
    public void fabAddsTheCurrentReadingWithTheChosenLevel() throws Exception {
        ArrayList<MigraineSensor> older = new ArrayList<>();
        // Twenty older readings, oldest first: hours 20 down to 1, so they fill adapter positions
        // 0 to 19.
        for (int hours = 20; hours > 0; hours--) {
            older.add(reading("2988507", "Paris, FR", 1009, hours));
        }
        Utils.writeMigraineRegistry(app, older);
        store(reading("3117735", "Madrid, ES", 1016, 0));
        launch(0);
        // With no preferences stored, opening the registry shows both its help dialog and the info
        // dialog.
        shadowOf(activity).clickMenuItem(R.id.action_registry);
        assertTrue(fragment("fragment_registry_help_dialog") instanceof RegistryHelpDialog);
        assertTrue(fragment("info_help") instanceof InfoDialog);
        activity.findViewById(R.id.fab).performClick();
        pickLevel(R.id.imgHigh);
        // The list scrolls to the new row, which is the last of more rows than fit.
        int last = rows().getChildCount() - 1;
        // The 20 older rows plus the new one put it at adapter position 20, which matches only if
        // the last laid-out child is the new row.
        assertEquals(20, rows().getChildAdapterPosition(rows().getChildAt(last)));
        assertEquals("Madrid, ES", row(last, R.id.tvLocation));
        assertEquals(app.getString(R.string.label_high_migraine), row(last, R.id.txtUserMigraine));
        ArrayList<MigraineSensor> saved = savedOnPause();
        assertEquals("Madrid, ES", saved.get(20).getCityName());
        assertEquals(MigraineSensor.MigraineLevel.HIGH, saved.get(20).getUserMigraineLevel());
    }

    @Test
    public void riskCardRecordsTheShownReadingOnce() throws Exception {
        launch(0);
        // No reading has been shown yet, so the card opens no level dialog.
        activity.findViewById(R.id.cvRisk).performClick();
        assertNull(fragment("fragment_level_dialog"));
        search("London");
        assertTrue(shows("London, GB"));
        activity.findViewById(R.id.cvRisk).performClick();
        pickLevel(R.id.imgMedium);
        assertTrue(fragment(MainActivity.REGISTRY_FRAGMENT).isVisible());
        assertEquals("London, GB", row(0, R.id.tvLocation));
        assertEquals(app.getString(R.string.label_medium_migraine), row(0, R.id.txtUserMigraine));

        // A pause and resume, and a trip to the detail screen and back, must not add the reading
        // again: the adapter and the saved registry both end with one row.
        controller.pause().resume();
        rows().getChildAt(0).performClick();
        assertTrue(fragment(MainActivity.MIGRAINE_FRAGMENT).isVisible());
        assertEquals("London, GB", text(R.id.tvLevelLocation));
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(1, rows().getAdapter().getItemCount());
        assertEquals(1, savedOnPause().size());
    }

    @Test
    public void rowsOpenTheirDetailAndTheBinRemovesThem() throws Exception {
        MigraineSensor paris = reading("2988507", "Paris, FR", 1009, 30);
        paris.setUserMigraineLevel(MigraineSensor.MigraineLevel.HIGH);
        // The stored order is kept, Madrid first and Paris second, so Paris is child 1.
        Utils.writeMigraineRegistry(app, new ArrayList<>(Arrays.asList(reading("3117735", "Madrid, ES", 1016, 50), paris)));
        launch(0);
        shadowOf(activity).clickMenuItem(R.id.action_registry);

        rows().getChildAt(1).performClick();
        MigraineFragment detail = (MigraineFragment) fragment(MainActivity.MIGRAINE_FRAGMENT);
        assertTrue(detail.isVisible());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cvLevel).getVisibility());
        // The detail view shows the level card and hides the search bar.
        assertEquals(View.GONE, activity.findViewById(R.id.rlSearch).getVisibility());
        assertEquals("Paris, FR", text(R.id.tvLevelLocation));
        assertEquals("1009 hPA", text(R.id.tvPressure));
        assertEquals(app.getString(R.string.label_high_migraine), text(R.id.txtUserMigraine));
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(fragment(MainActivity.REGISTRY_FRAGMENT).isVisible());

        View bin = rows().getChildAt(0).findViewById(R.id.imgDeteleRegistry);
        // Two clicks on the same bin view remove only one row, so Paris remains.
        bin.performClick();
        bin.performClick();
        assertEquals(1, rows().getAdapter().getItemCount());
        assertEquals("Paris, FR", row(0, R.id.tvLocation));
        ArrayList<MigraineSensor> saved = savedOnPause();
        assertEquals(1, saved.size());
        assertEquals("Paris, FR", saved.get(0).getCityName());
    }

    @Test
    public void settingsAreEditedAndComingBackRefreshes() throws Exception {
        store(reading("3117735", "Madrid, ES", 1016, 0));
        launch(0);
        assertTrue(shows("Madrid, ES"));
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        // Settings are opened for a result; the same intent builds SettingsActivity below.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());

        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        for (String key : new String[]{"automatic_updates", "notifications_new_message", "notifications_new_message_vibrate",
                "notifications_new_message_ringtone", "always_active"}) {
            assertEquals(key, screen.findPreference(key).getKey());
        }
        ListPreference units = (ListPreference) screen.findPreference("units_format");
        // The third entry value is empty, so the join ends with a comma; setting that empty value
        // below selects it.
        assertEquals("metric,imperial,", TextUtils.join(",", units.getEntryValues()));
        units.setValue("");
        // Overwriting the copy leaves only Madrid, now with a pressure of 1012, so a refresh shows
        // on screen.
        Files.write(cities, "3117735,Madrid,ES,40.4,-3.7,15,58,1012,3,01d\n".getBytes());

        // Coming back from settings refetches: 1012 appears, and with the empty units value, 15 °C
        // shows as 288 ºK, that is 15 plus 273.15, rounded.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertTrue(Host.waitFor(() -> "1012 hPA".equals(text(R.id.txtPressure))));
        assertEquals("288 ºK", text(R.id.txtTemperature));
        // A result delivered to a recreated activity before its service is connected must not
        // fail; after resume connects it, the same result refreshes and the reading shows again.
        recreateUnbound().onActivityResult(MainActivity.BACK_FROM_SETTINGS, Activity.RESULT_CANCELED, null);
        controller.resume();
        idle();
        activity.onActivityResult(MainActivity.BACK_FROM_SETTINGS, Activity.RESULT_CANCELED, null);
        assertTrue(shows("Madrid, ES"));
    }

    private Dialog shownDialog(int message) {
        idle();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = dialog.findViewById(android.R.id.message);
            // Matches by message text among every dialog shown so far, keeping only those still
            // showing.
            if (dialog.isShowing() && text != null && app.getString(message).contentEquals(text.getText())) {
                return dialog;
            }
        }
        return null;
    }

    private void decline(int message) {
        ((AlertDialog) shownDialog(message)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
    }

    @Test
    public void helpDialogsStopShowingOnceTold() throws Exception {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        launch(0);
        assertTrue(fragment("fragment_help_dialog") instanceof HelpDialog);
        decline(R.string.help_text);
        assertFalse(preferences.getBoolean("show_help", true));

        shadowOf(activity).clickMenuItem(R.id.action_registry);
        // Opening the registry shows the info and registry help dialogs; each is declined with its
        // own negative button.
        decline(R.string.info_text);
        decline(R.string.registry_help_text);
        assertFalse(preferences.getBoolean("show_info", true));
        assertFalse(preferences.getBoolean("show_registry_help", true));
        // The help menu item still shows the registry help after it was declined.
        shadowOf(activity).clickMenuItem(R.id.action_help);
        assertTrue(shownDialog(R.string.registry_help_text) != null);

        shadowOf(activity).clickMenuItem(android.R.id.home);
        // Back on the home screen, the declined help does not reopen by itself, but the help and
        // info menu items still open theirs.
        assertNull(shownDialog(R.string.help_text));
        shadowOf(activity).clickMenuItem(R.id.action_help);
        assertTrue(shownDialog(R.string.help_text) != null);
        shadowOf(activity).clickMenuItem(R.id.action_info);
        assertTrue(shownDialog(R.string.info_text) != null);
    }

    @Test
    public void batteryPromptDeclineIsRemembered() throws Exception {
        launch(0);
        decline(R.string.always_active_dialog_message);
        // Host.launch builds a new activity over the same application, preferences and server, so
        // the prompt's absence comes from what the decline stored.
        controller.pause().stop().destroy();
        controller = Host.launch(server.url());
        activity = controller.get();
        assertNull(shownDialog(R.string.always_active_dialog_message));
    }
}

/*
 * Shows a list dialog of city names taken from the "cities" argument and reports the tapped row's
 * index to the hosting activity. onAttach runs before onCreateDialog and stores the host as the
 * listener. If the host does not implement CitiesDialogListener, onAttach throws at once.
 */
package es.lanmeza.migrainesensor.frontend;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class CitiesDialog extends DialogFragment {

    private CitiesDialogListener mListener;

    public interface CitiesDialogListener {
        void onCitySelected(int position);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        CharSequence[] cityList = null;

        // With no arguments, position 0 is reported right away and the dialog is built with a null
        // item list.
        if (getArguments() != null) {

            cityList = getArguments().getCharSequenceArray("cities");

        } else {

            mListener.onCitySelected(0);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Select your city")
                .setItems(cityList, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the zero-based index of the tapped entry in cityList.
                        mListener.onCitySelected(which);
                    }
                });
        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            mListener = (CitiesDialogListener) context;

        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement CitiesDialogListener");
        }

    }
}

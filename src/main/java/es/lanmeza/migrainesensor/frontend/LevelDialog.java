package es.lanmeza.migrainesensor.frontend;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import es.lanmeza.migrainesensor.R;
import es.lanmeza.migrainesensor.model.MigraineSensor;

/**
 * Dialog offering three images for the felt migraine level. Each tap sends one level to the host
 * activity and closes the dialog.
 */
public class LevelDialog extends DialogFragment {

    //Used to send the result to the activity implementing this interface
    private LevelDialogListener mListener;

    //Interface used to pass the result to the activity implementing this interface
    public interface LevelDialogListener{
        void onLevelSelected(MigraineSensor.MigraineLevel level);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //Get the builder used to create the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        //Reference to the LayoutInflater to "inflate" the layout used as content of the dialog
        LayoutInflater inflater = getActivity().getLayoutInflater();
        //Inflate the layout and asign it to a View
        final View dialogView =  inflater.inflate(R.layout.fragment_level_dialog, null);
        //Set the title and content for the dialog
        builder.setView(dialogView)
                .setTitle(R.string.feel_like);

        //Set the onclick action for the elements in the dialog
        dialogView.findViewById(R.id.imgLow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is called before dismiss, so the host receives the level while the
                // dialog is still attached.
                mListener.onLevelSelected(MigraineSensor.MigraineLevel.LOW);
                // A custom content view has no built-in buttons that close the dialog, so each
                // image has to call dismiss itself.
                LevelDialog.this.dismiss();
            }
        });
        dialogView.findViewById(R.id.imgMedium).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onLevelSelected(MigraineSensor.MigraineLevel.MEDIUM);
                LevelDialog.this.dismiss();
            }
        });
        dialogView.findViewById(R.id.imgHigh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onLevelSelected(MigraineSensor.MigraineLevel.HIGH);
                LevelDialog.this.dismiss();
            }
        });

        //Generate the dialog with the builder and return it
        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        //Assign the LevelDialogListener implemented in the activity that is calling
        //this dialog
        try {
            // The host activity must implement LevelDialogListener. Any other context ends the
            // attach with a ClassCastException that names the context.
            mListener = (LevelDialogListener) context;

        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement LevelDialogListener");
        }


    }
}

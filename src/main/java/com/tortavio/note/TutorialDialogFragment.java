/*
 * Shows an introduction dialog that offers to start a tutorial. The host activity must implement
 * TutorialDialogFragmentListener, and onAttach captures it or fails with a ClassCastException. The
 * positive button calls the listener and then dismisses the dialog, while the negative button just
 * lets it close.
 */
package com.tortavio.note;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

public class TutorialDialogFragment extends DialogFragment {

    /**
     * The tag is the class's simple name, used to find or show the dialog through a fragment
     * manager.
     */
    public static final String FRAGMENT_TAG = TutorialDialogFragment.class.getSimpleName();

    private TutorialDialogFragmentListener listener;

    public interface TutorialDialogFragmentListener {
        void onOpenTutorialDialog();
    }

    public static TutorialDialogFragment getInstance () {
        return new TutorialDialogFragment();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            listener = (TutorialDialogFragmentListener) context;
        }
        catch (ClassCastException e) {
            // The exception is rethrown with a message that names the context that lacks the
            // interface.
            throw new ClassCastException(context.toString() + " must implement TutorialDialogFragmentListener");
        }
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getActivity().getString(R.string.introduction));

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(inflater.inflate(R.layout.fragment_start_tutorial, null))
                // Add view buttons
                .setPositiveButton(R.string.start_tutorial, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The listener runs before dismiss, and dismiss is called only while the
                        // fragment is still attached.
                        listener.onOpenTutorialDialog();
                        if (isAdded()){
                            dismiss();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    // An AlertDialog closes itself after any of its buttons is clicked, so this
                    // empty handler still lets Cancel close the dialog.
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Do nothing
                    }
                });
        return builder.create();
    }
}

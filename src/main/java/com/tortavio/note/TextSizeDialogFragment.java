/*
 * Shows a dialog for picking a text size from 10 to 30 sp, with a live preview drawn in the note's
 * text and background colors. newInstance puts the colors and starting size into the fragment
 * arguments, and onCreate reads them back, so they survive recreation. onCreateDialog builds the
 * preview and a seek bar that rewrites textSize on every change. OK reports the current size to
 * the listener and then dismisses, while Cancel only dismisses.
 */
package com.tortavio.note;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

public class TextSizeDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * This tag identifies the dialog when it is shown through a fragment manager.
     */
    public static String FRAGMENT_TAG = "TextSizeDialogFragTag";

    /**
     * These keys name the argument entries that newInstance writes and onCreate reads back.
     */
    private static String KEY_TEXT_COLOR = "textColor";
    private static String KEY_BG_COLOR = "bgColor";
    private static String KEY_TEXT_SIZE = "textSize";

    interface TextSizeDialogFragmentListener {
        void onTextSizeSelected(int textSize);
    }

    /**
     * The listener is set directly on the instance rather than stored in the arguments, so it is
     * lost when the fragment is recreated.
     */
    private TextSizeDialogFragmentListener listener;
    private TextView textView;
    private int textColor;
    private int bgColor;
    private int textSize;

    public TextSizeDialogFragment() {
        // Required empty public constructor
    }

    public static TextSizeDialogFragment newInstance(
            TextSizeDialogFragmentListener listener, int textColor, int bgColor, int textSize) {
        TextSizeDialogFragment fragment = new TextSizeDialogFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_TEXT_COLOR, textColor);
        args.putInt(KEY_BG_COLOR, bgColor);
        args.putInt(KEY_TEXT_SIZE, textSize);
        fragment.setArguments(args);
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        textColor = getArguments().getInt(KEY_TEXT_COLOR);
        bgColor = getArguments().getInt(KEY_BG_COLOR);
        textSize = getArguments().getInt(KEY_TEXT_SIZE);
        // A fragment recreated after rotation has no listener; the host activity, which
        // newInstance was given, is it.
        if (listener == null) {
            // The cast throws ClassCastException if the activity does not implement the listener
            // interface.
            listener = (TextSizeDialogFragmentListener) getActivity();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_text_size, null);

        dialogView.findViewById(R.id.okButton).setOnClickListener(this);
        dialogView.findViewById(R.id.cancelButton).setOnClickListener(this);
        textView = dialogView.findViewById(R.id.textView);
        textView.setText(getString(R.string.text_size_selection, textSize));
        textView.setTextColor(textColor);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        dialogView.findViewById(R.id.colorView).setBackgroundColor(bgColor);

        SeekBar seekBar = dialogView.findViewById(R.id.sizeSeekBar);
        // Progress runs from 0 to 20 and is shifted by 10, giving sizes from 10 to 30.
        seekBar.setMax(20); // 10 - 30
        //textSize should be only between 10 and 30 (MIN and MAX)
        seekBar.setProgress(textSize - 10);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(
                    SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 6 becomes size 16. Every change updates the size and preview, whether
                // or not the user made it.
                textSize = progress + 10;
                textView.setText(getString(R.string.text_size_selection, textSize));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Do nothing
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Do nothing
            }
        });

        builder.setView(dialogView);

        return builder.create();
    }

    @Override
    public void onClick(View v) {
        // Buttons are told apart by view id, because this fragment is the click listener for both.
        switch (v.getId()) {
            case R.id.okButton:
                listener.onTextSizeSelected(textSize);
                // Fall through
            case R.id.cancelButton:
                dismiss();
        }
    }
}

/*
 * Shows a dialog that offers background colours as a two-column grid of swatches. Each swatch is
 * labelled with its name, drawn in the note's current text colour and size as a preview.
 * newInstance stores the values as fragment arguments, and onCreate reads them back. A tap on a
 * swatch passes its colour to the listener and dismisses the dialog, while the cancel button only
 * dismisses.
 */
package com.tortavio.note;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class BgColorDialogFragment extends DialogFragment {

    public static String FRAGMENT_TAG = "BgColorDialogFragTag";
    private static String KEY_TEXT_COLOR = "textColor";
    private static String KEY_BG_COLOR = "bgColor";
    private static String KEY_TEXT_SIZE = "textSize";

    /**
     * Filled from the arguments in onCreate; the text colour and size style each swatch label, and
     * bgColor is stored but not used for drawing.
     */
    private int textColor;
    private int bgColor;
    private int textSize;
    private BgColorDialogFragmentListener listener;


    /**
     * Implemented by AddNoteActivity, which applies the chosen colour to its background view.
     */
    interface BgColorDialogFragmentListener {
        void onBgColorSelected(int bgColor);
    }

    /**
     * A public no-argument constructor lets the framework recreate the fragment; all state comes
     * from the arguments instead.
     */
    public BgColorDialogFragment() {
    }

    /**
     * The colours and size go into arguments so they survive recreation; the listener is set
     * directly on the instance, and onCreate takes the host activity after recreation.
     */
    public static BgColorDialogFragment newInstance(BgColorDialogFragmentListener listener, int textColor, int bgColor, int textSize) {
        BgColorDialogFragment fragment = new BgColorDialogFragment();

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
        // getArguments is expected to be non-null, which holds when the fragment is built through
        // newInstance.
        textColor = getArguments().getInt(KEY_TEXT_COLOR);
        bgColor = getArguments().getInt(KEY_BG_COLOR);
        textSize = getArguments().getInt(KEY_TEXT_SIZE);
        // A fragment recreated after rotation has no listener; the host activity, which
        // newInstance was given, is it.
        if (listener == null) {
            listener = (BgColorDialogFragmentListener) getActivity();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.dialog_bg_color, null);
        view.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BgColorDialogFragment.this.dismiss();
            }
        });
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);



        BgColorAdapter adapter = new BgColorAdapter();

        // Two columns of swatches; the adapter reads its colour and name arrays from resources
        // when it is constructed.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        recyclerView.setAdapter(adapter);

        builder.setView(view);

        return builder.create();
    }

    static class BgColorViewHolder extends RecyclerView.ViewHolder {
        View colorView;
        TextView textView;

        public BgColorViewHolder(View itemView) {
            super(itemView);
            colorView = itemView.findViewById(R.id.colorView);
            textView = itemView.findViewById(R.id.textView);
        }
    }

    private class BgColorAdapter extends RecyclerView.Adapter<BgColorViewHolder> {
        /**
         * getItemCount uses bgColors.length, so bg_color_names must have at least as many entries,
         * or binding throws an index error.
         */
        final int[] bgColors = getActivity().getResources().getIntArray(R.array.bg_colors);
        final String[] bgColorNames = getActivity().getResources().getStringArray(R.array.bg_color_names);

        @NonNull
        @Override
        public BgColorViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            return new BgColorViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bg_color, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull BgColorViewHolder viewHolder, int i) {
            viewHolder.textView.setText(bgColorNames[i]);
            viewHolder.textView.setTextColor(textColor);
            viewHolder.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            viewHolder.colorView.setBackgroundColor(bgColors[i]);

            viewHolder.colorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener gets the colour at this position before the dialog closes, so
                    // the host updates its view while the dialog is still attached.
                    listener.onBgColorSelected(bgColors[i]);
                    BgColorDialogFragment.this.dismiss();
                }
            });
        }

        @Override
        public int getItemCount() {
            return bgColors.length;
        }
    }
}

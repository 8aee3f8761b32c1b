package com.tortavio.note.colour_picker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tortavio.note.R;

/**
 * Grid of the named colours for the note's text, with the current one marked. A tap hands the
 * colour to the listener and closes the dialog.
 */
public class ColorPickerDialogFragment extends DialogFragment {

    private static String KEY_COLOR = "color";

    private int color;
    private OnColorSelectedListener listener;

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    /**
     * The colour goes into the arguments so it survives recreation; the listener is set directly
     * on the instance, and onCreate takes the host activity after recreation.
     */
    public static ColorPickerDialogFragment getInstance(int color, OnColorSelectedListener listener) {
        ColorPickerDialogFragment fragment = new ColorPickerDialogFragment();

        Bundle args = new Bundle();
        args.putInt(KEY_COLOR, color);
        fragment.setArguments(args);
        fragment.listener = listener;

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        color = getArguments().getInt(KEY_COLOR);
        // A fragment recreated after rotation has no listener; the host activity, which
        // getInstance was given, is it.
        if (listener == null) {
            listener = (OnColorSelectedListener) getActivity();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_bg_color, null);
        view.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorPickerDialogFragment.this.dismiss();
            }
        });
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        recyclerView.setAdapter(new ColorAdapter());

        builder.setView(view);

        return builder.create();
    }

    static class ColorViewHolder extends RecyclerView.ViewHolder {
        View colorView;
        TextView textView;

        ColorViewHolder(View itemView) {
            super(itemView);
            colorView = itemView.findViewById(R.id.colorView);
            textView = itemView.findViewById(R.id.textView);
        }
    }

    private class ColorAdapter extends RecyclerView.Adapter<ColorViewHolder> {
        final int[] colors = getActivity().getResources().getIntArray(R.array.bg_colors);
        final String[] colorNames = getActivity().getResources().getStringArray(R.array.bg_color_names);

        @NonNull
        @Override
        public ColorViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
            return new ColorViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bg_color, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ColorViewHolder viewHolder, int i) {
            // The name is written in black on light colours and in white on dark ones.
            boolean light = Color.red(colors[i]) + Color.green(colors[i]) + Color.blue(colors[i]) > 384;
            viewHolder.textView.setText(colors[i] == color ? "✓ " + colorNames[i] : colorNames[i]);
            viewHolder.textView.setTextColor(light ? Color.BLACK : Color.WHITE);
            viewHolder.colorView.setBackgroundColor(colors[i]);

            viewHolder.colorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onColorSelected(colors[i]);
                    ColorPickerDialogFragment.this.dismiss();
                }
            });
        }

        @Override
        public int getItemCount() {
            return colors.length;
        }
    }
}

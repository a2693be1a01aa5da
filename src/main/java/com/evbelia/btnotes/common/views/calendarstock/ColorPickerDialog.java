/*
 * A DialogFragment built through newInstance, which stores the title, colours, selected colour,
 * column count and size in its arguments. onCreateDialog reads them back, puts one
 * ColorPickerSwatch per colour in a GridLayout, and gives itself to each swatch as the listener. A
 * tap comes back to onColorSelected, which forwards the colour to the listener set with
 * setOnColorSelectedListener and closes the dialog.
 */
package com.evbelia.btnotes.common.views.calendarstock;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.GridLayout;

/**
 * Shows a grid of colour swatches and reports the one tapped.
 */
public class ColorPickerDialog extends DialogFragment implements ColorPickerSwatch.OnColorSelectedListener {

    public static final int SIZE_LARGE = 1;
    public static final int SIZE_SMALL = 2;

    private ColorPickerSwatch.OnColorSelectedListener mListener;

    /**
     * Everything goes into the arguments bundle, which the fragment gets back when it is
     * recreated.
     */
    public static ColorPickerDialog newInstance(int titleResId, int[] colors, int selectedColor, int columns, int size) {
        ColorPickerDialog dialog = new ColorPickerDialog();
        Bundle args = new Bundle();
        args.putInt("title_id", titleResId);
        args.putIntArray("colors", colors);
        args.putInt("selected_color", selectedColor);
        args.putInt("columns", columns);
        args.putInt("size", size);
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnColorSelectedListener(ColorPickerSwatch.OnColorSelectedListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        GridLayout grid = new GridLayout(getActivity());
        grid.setColumnCount(args.getInt("columns"));
        // Swatch side in pixels is 64 or 48 dp times the density; SIZE_SMALL at density 2 gives
        // 96. Any size other than SIZE_LARGE counts as small.
        int side = (int) ((args.getInt("size") == SIZE_LARGE ? 64 : 48) * getResources().getDisplayMetrics().density);
        for (int color : args.getIntArray("colors")) {
            ColorPickerSwatch swatch = new ColorPickerSwatch(getActivity(), color, color == args.getInt("selected_color"), this);
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = side;
            lp.height = side;
            // These margins are raw pixels, not scaled by density.
            lp.setMargins(8, 8, 8, 8);
            grid.addView(swatch, lp);
        }
        return new AlertDialog.Builder(getActivity()).setTitle(args.getInt("title_id")).setView(grid).create();
    }

    @Override
    public void onColorSelected(int color) {
        // A picker restored after recreation has no listener until it is set again.
        if (mListener != null) {
            mListener.onColorSelected(color);
        }
        dismiss();
    }
}

/*
 * Builds a colour-picking dialog in code: onCreate lays out a preview swatch, a hex label, four
 * 0–255 sliders for alpha, red, green and blue, and Cancel/OK buttons. Every slider change runs
 * readBars, which rebuilds the colour field from the sliders and repaints the preview and label
 * through showColor. OK reports that colour together with the unchanged colour type to the
 * listener; Cancel only dismisses. Settings made before the dialog is first shown are stored and
 * applied when onCreate builds the views.
 */
package com.elnono.spatial.widgets.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A dialog that picks a colour with one slider per channel (alpha only when enabled), a preview
 * of the colour, and OK/Cancel. OK hands the colour, with the type given at construction, to the
 * ColorPickerListener.
 */
public class ColorPickerDialog extends Dialog {

    /** Type handed back with the colour: the stroke (line) colour or the fill colour. */
    public static final int STROKE_COLOR_TYPE = 0;
    public static final int FILL_COLOR_TYPE = 1;

    public interface ColorPickerListener {
        void onColorSelected(int color, int colorType);
    }

    private final int colorType;
    /**
     * Packed ARGB; it starts as the initial colour and follows the sliders, so getColor returns
     * the last slider colour even after Cancel.
     */
    private int color;
    private boolean alphaSliderVisible;
    private ColorPickerListener listener;

    private View preview;
    private TextView hexText;
    /**
     * Filled in onCreate and null until then, which is why setAlphaSliderVisible checks bars[0].
     */
    private final SeekBar[] bars = new SeekBar[4]; // alpha, red, green, blue

    public ColorPickerDialog(Context context, int initialColor, int colorType) {
        super(context);
        this.color = initialColor;
        this.colorType = colorType;
    }

    public void setAlphaSliderVisible(boolean visible) {
        alphaSliderVisible = visible;
        // Before onCreate there is no row yet; the stored flag is applied when the views are
        // built.
        if (bars[0] != null) {
            ((View) bars[0].getParent()).setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setColorPickerListener(ColorPickerListener listener) {
        this.listener = listener;
    }

    public int getColor() {
        return color;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context ctx = getContext();
        // 12 dp in pixels; e.g. density 2 gives 24 px, so the preview is 96 px tall and each label
        // at least 48 px wide.
        int pad = (int) (12 * ctx.getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        preview = new View(ctx);
        root.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pad * 4));
        hexText = new TextView(ctx);
        root.addView(hexText);

        String[] labels = {"A", "R", "G", "B"};
        // Sliders start from the initial colour's channels; e.g. 0x80FF0000 gives 128, 255, 0, 0.
        int[] values = {Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color)};
        for (int i = 0; i < 4; i++) {
            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.HORIZONTAL);
            TextView label = new TextView(ctx);
            label.setText(labels[i]);
            label.setMinWidth(pad * 2);
            row.addView(label);
            SeekBar bar = new SeekBar(ctx);
            bar.setMax(255);
            bar.setProgress(values[i]);
            // The listener is attached after setProgress, so building a row does not call readBars
            // while the later bars are still null.
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    readBars();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            row.addView(bar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            bars[i] = bar;
            root.addView(row);
        }
        ((View) bars[0].getParent()).setVisibility(alphaSliderVisible ? View.VISIBLE : View.GONE);

        LinearLayout buttons = new LinearLayout(ctx);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button cancel = new Button(ctx);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(v -> dismiss());
        Button ok = new Button(ctx);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> {
            if (listener != null) {
                // Reports the colour held now: the last readBars result, or the initial colour if
                // no slider moved.
                listener.onColorSelected(color, colorType);
            }
            dismiss();
        });
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(ok, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons);

        setContentView(root);
        showColor();
    }

    private void readBars() {
        // With the alpha row hidden, the current colour's alpha is kept, so an initially
        // translucent colour stays translucent whatever the hidden slider holds.
        int alpha = alphaSliderVisible ? bars[0].getProgress() : Color.alpha(color);
        color = Color.argb(alpha, bars[1].getProgress(), bars[2].getProgress(), bars[3].getProgress());
        showColor();
    }

    private void showColor() {
        preview.setBackgroundColor(color);
        // Eight hex digits, alpha first; %X prints a negative int as its unsigned bits, e.g.
        // opaque red gives #FFFF0000.
        hexText.setText(String.format("#%08X", color));
    }
}

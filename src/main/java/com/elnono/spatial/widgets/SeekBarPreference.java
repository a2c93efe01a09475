/*
 * The slider works in offsets from min: the bar's range is max minus min, and min is added back to
 * each progress to get the stored value. onCreateView builds the row and tags its views, and
 * onBindView fills them from the current value. While dragging, onProgressChanged updates only the
 * shown number; onStopTrackingTouch then commits through the change listener and setValue, which
 * persists. onGetDefaultValue and onSetInitialValue set the starting value.
 */
package com.elnono.spatial.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A preference that stores a whole number chosen on a slider between android:min and
 * android:max (XML), shown next to the slider. The value is saved when the user lets go of it.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    private static final String SEEK_BAR_TAG = "seekBarPreferenceBar";
    private static final String VALUE_TAG = "seekBarPreferenceValue";

    private final int min;
    private final int max;
    private int value;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both bounds come from the android namespace. max is raised to min when lower, so the
        // bar's range, max minus min, never goes negative.
        min = attrs.getAttributeIntValue(ANDROID_NS, "min", 0);
        max = Math.max(min, attrs.getAttributeIntValue(ANDROID_NS, "max", 100));
        value = min;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int newValue) {
        // Clamps to min..max, e.g. 150 with max 100 becomes 100. Storage and listeners are touched
        // only when the value actually changes.
        newValue = Math.max(min, Math.min(max, newValue));
        if (newValue != value) {
            value = newValue;
            persistInt(newValue);
            notifyChanged();
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Reads android:defaultValue as an integer, or min when it is absent.
        return a.getInt(index, min);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // A default that is not an Integer falls back to min. When nothing is restored, the
        // default is written so that later reads find it.
        int initial = defaultValue instanceof Integer ? (Integer) defaultValue : min;
        value = restorePersistedValue ? getPersistedInt(initial) : initial;
        if (!restorePersistedValue) {
            persistInt(value);
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        Context context = getContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The standard title and summary view stays on top, with the slider row below it.
        layout.addView(super.onCreateView(parent));

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        SeekBar seekBar = new SeekBar(context);
        // The tags let onBindView and onProgressChanged find these views again, since they have no
        // ids.
        seekBar.setTag(SEEK_BAR_TAG);
        // Weight 1 on a zero width lets the bar take all the room the value text leaves.
        row.addView(seekBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView valueText = new TextView(context);
        valueText.setTag(VALUE_TAG);
        row.addView(valueText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.addView(row);
        return layout;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        SeekBar seekBar = view.findViewWithTag(SEEK_BAR_TAG);
        TextView valueText = view.findViewWithTag(VALUE_TAG);
        if (seekBar == null || valueText == null) return;
        // Detaching the listener keeps setProgress from firing onProgressChanged while the bar is
        // filled in; e.g. min 5, max 20 and value 12 give bar max 15 and progress 7.
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setMax(max - min);
        seekBar.setProgress(value - min);
        seekBar.setEnabled(isEnabled());
        seekBar.setOnSeekBarChangeListener(this);
        valueText.setText(String.valueOf(value));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        View row = (View) seekBar.getParent();
        // The value text sits in the same row, so it is looked up from the bar's parent. The shown
        // number follows the drag, but nothing is stored yet.
        TextView valueText = row.findViewWithTag(VALUE_TAG);
        if (valueText != null) valueText.setText(String.valueOf(progress + min));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int newValue = seekBar.getProgress() + min;
        if (callChangeListener(newValue)) {
            setValue(newValue);
        } else {
            // A refused change moves the bar back to the stored value, so the bar and the value
            // stay in step.
            seekBar.setProgress(value - min);
        }
    }
}

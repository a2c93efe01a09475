package com.elnono.spatial.views;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;

import java.util.ArrayList;
import java.util.List;

/**
 * A spinner whose click opens a multiple-choice list. It shows the chosen items on one line,
 * separated by ", ", and getOneLineValues() gives them separated by "|".
 */
public class MultiSelectionSpinner extends AppCompatSpinner implements DialogInterface.OnMultiChoiceClickListener {

    private String[] items = new String[0];
    private boolean[] selected = new boolean[0];
    private final ArrayAdapter<String> simpleAdapter;

    public MultiSelectionSpinner(Context context) {
        this(context, null);
    }

    public MultiSelectionSpinner(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.spinnerStyle, Spinner.MODE_DIALOG);
        simpleAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item);
        super.setAdapter(simpleAdapter);
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        if (which >= 0 && which < selected.length) {
            selected[which] = isChecked;
            refreshText();
        }
    }

    @Override
    public boolean performClick() {
        new AlertDialog.Builder(getContext())
                .setMultiChoiceItems(items, selected, this)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        return true;
    }

    public void setItems(List<String> values) {
        items = values.toArray(new String[0]);
        selected = new boolean[items.length];
        refreshText();
    }

    /** Checks the items whose text is in {@code values}; the others are unchecked. */
    public void setSelection(List<String> values) {
        for (int i = 0; i < items.length; i++) {
            selected[i] = values.contains(items[i]);
        }
        refreshText();
    }

    private List<String> getSelectedStrings() {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            if (selected[i]) {
                out.add(items[i]);
            }
        }
        return out;
    }

    /** The chosen items joined with "|", e.g. "a|b"; empty when none is chosen. */
    public String getOneLineValues() {
        return String.join("|", getSelectedStrings());
    }

    private void refreshText() {
        simpleAdapter.clear();
        simpleAdapter.add(String.join(", ", getSelectedStrings()));
    }
}

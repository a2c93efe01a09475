/*
 * Checks every edit by rebuilding the full text it would produce and keeping the edit only if that
 * text parses as a double inside the range.
 */
package com.elnono.spatial.utilities;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Accepts an edit only if the text that would result from it parses into range.
 * Returning "" drops the insertion; returning null keeps it.
 */
public class DoubleRangeFilter implements InputFilter {

    private double min, max;

    public DoubleRangeFilter(double min, double max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            // Old text before the replaced span, then the new characters, then old text after it:
            // deleting the 5 from "25" leaves "2".
            String result = dest.subSequence(0, dstart).toString()
                    + source.subSequence(start, end).toString()
                    + dest.subSequence(dend, dest.length()).toString();
            if (result.length() == 0)
                return null;
            double input = Double.parseDouble(result);
            if (inRange(min, max, input))
                return null;
        } catch (NumberFormatException nfe) { }
        return "";
    }

    /**
     * With max above min, min is inclusive and max exclusive, so 0 to 90 rejects "90"; otherwise
     * both ends are inclusive.
     */
    private boolean inRange(double start, double end, double number) {
        if (end > start) {
            if (number >= start && number < end)
                return true;
        }
        else {
            if (number >= end && number <= start)
                return true;
        }
        return false;
    }
}

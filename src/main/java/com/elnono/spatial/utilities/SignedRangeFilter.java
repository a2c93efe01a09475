package com.elnono.spatial.utilities;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * The bounds must be integer strings: "1.5" throws NumberFormatException here. While the text is
 * empty or a lone "-", any input is accepted so a negative number can be started. That also lets a
 * first digit outside the range through, such as "9" when the max is 5.
 */
public class SignedRangeFilter implements InputFilter
{
    private double min, max;
    public SignedRangeFilter(String min, String max)
    {
        this.min = Integer.parseInt(min);
        this.max = Integer.parseInt(max);
    }


    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart) + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length());
        // Text starting with a minus sign followed by more characters is checked against the range
        if(dest.toString().startsWith("-") && dest.toString().length() > 1)
        {
            try
            {
                double input = Double.parseDouble(result);
                if(inRange(min, max, input))
                    return null;
            }
            catch(NumberFormatException nfe) { }
            return "";
        }
        // Non-empty text without a leading minus sign is checked against the range
        else if(!dest.toString().startsWith("-") && dest.toString().length() > 0)
        {
            try
            {
                double input = Double.parseDouble(result);
                if(inRange(min, max, input))
                    return null;
            }
            catch(NumberFormatException nfe) { }
            return "";
        }
        // Empty text or a lone minus sign: accept the input.
        return null;

    }

    private boolean inRange(double a, double b, double c) {
        return c >= a && c <= b;
    }
}

/*
 * Restricts an editable text field to a decimal amount with at most two fraction digits that lies
 * within a numeric range. For each edit it builds the text as it would look afterwards, checks it
 * against a pattern and then the range, and either accepts the edit, substitutes its own text, or
 * drops the change.
 */
package com.norrador.taxiapp.premium.custom;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CurrencyInputFilter implements InputFilter
{
    private double _min;
    private double _max;
    /**
     * Matches a lone 0 or digits without a leading zero, optionally followed by a dot and up to
     * two digits; "12." and "0.75" match, "05" and "1.234" do not.
     */
    private final Pattern _pattern = Pattern.compile("^(0|[1-9]+[0-9]*)(\\.[0-9]{0,2})?$");

    public CurrencyInputFilter(double min, double max)
    {
        _min = min;
        _max = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end,
                               Spanned dest, int dstart, int dend)
    {
        // The full source is spliced in, ignoring start and end.
        String result = dest.subSequence(0, dstart) + source.toString();
        result += dest.subSequence(dend, dest.length());

        if (result.length() > 0)
        {
            // A dot typed at the very start of a short text without a dot becomes "0.", so "5"
            // turns into "0.5"; this branch skips the range check.
            if (source.length() == 1 && source.charAt(0) == '.' && dstart == 0 && dest.length() < 3 && !dest.toString().contains("."))
            {
                return "0.";
            }

            Matcher matcher = _pattern.matcher(result);

            if (!matcher.matches())
            {
                // A rejected deletion (empty source) is undone by returning the removed text; a
                // rejected insert returns empty and is dropped.
                return (source.length() == 0) ? dest.subSequence(dstart, dend).toString() : "";
            }
            else
            {
                //check numeric ranges
                double value;

                try
                {
                    value = Double.parseDouble(result);

                    if (value >= _min && value <= _max)
                    {
                        return null;
                    }
                    else
                    {
                        return (source.length() == 0) ? dest.subSequence(dstart, dend).toString() : "";
                    }

                }
                catch (NumberFormatException e)
                {
                    return "";
                }
            }
        }

        // Deleting everything leaves an empty result, which is accepted even if the range excludes
        // zero.
        return null;
    }
}

/*
 * Restricts an editable text field to a whole number within a range. Each edit is applied to a
 * copy of the current text, and the copy must be digits without a leading zero and must parse to a
 * value between the minimum and maximum. Otherwise the edit is dropped, or a deletion is undone.
 */
package com.norrador.taxiapp.premium.custom;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NumericInputFilter implements InputFilter
{
    private int _min;
    private int _max;
    /**
     * Matches the empty string, a single 0, or digits without a leading zero; "007" is refused.
     */
    private final Pattern _pattern = Pattern.compile("^(0?|[1-9]+\\d*)$");

    public NumericInputFilter(int min, int max)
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
            Matcher matcher = _pattern.matcher(result);

            if (!matcher.matches())
            {
                // A deletion that would leave, say, "0" followed by digits is undone by returning
                // the removed text.
                return (source.length() == 0) ? dest.subSequence(dstart, dend).toString() : "";
            }
            else
            {
                //check numeric ranges
                int value;

                try
                {
                    // Text beyond int range, such as ten nines, throws here and the catch drops
                    // the edit.
                    value = Integer.parseInt(result);

                    if (value >= _min && value <= _max)
                    {
                        return null;
                    }
                    else
                    {
                        // As above, a deletion is undone and an insert dropped.
                        return (source.length() == 0) ? dest.subSequence(dstart, dend).toString() : "";
                    }

                }
                catch (NumberFormatException e)
                {
                    return "";
                }
            }
        }

        // An empty field is always accepted, even if the range excludes zero.
        return null;
    }
}

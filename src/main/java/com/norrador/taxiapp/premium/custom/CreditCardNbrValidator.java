package com.norrador.taxiapp.premium.custom;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Keeps a card number in groups of four digits split by single spaces while it is typed, so
 * "4111111111111111" reads "4111 1111 1111 1111". Anything but a digit is dropped. The callers
 * strip the spaces again before they use the number.
 */
public class CreditCardNbrValidator implements TextWatcher
{
    private static final int GROUP_SIZE = 4;

    /** Set while this watcher edits the text, as its own edits call it again. */
    private boolean _bFormatting = false;
    /** Where a single deleted space was, or -1. */
    private int _deletedSpaceAt = -1;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
        // A space deleted alone would only come back, so the digit before it goes with it.
        _deletedSpaceAt = (!_bFormatting  &&  count == 1  &&  after == 0  &&  s.charAt(start) == ' ')
                ? start : -1;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }

    @Override
    public void afterTextChanged(Editable s)
    {
        if (_bFormatting)
        {
            return;
        }

        _bFormatting = true;

        if (_deletedSpaceAt > 0  &&  _deletedSpaceAt <= s.length())
        {
            s.delete(_deletedSpaceAt - 1, _deletedSpaceAt);
        }
        _deletedSpaceAt = -1;

        // Removing and inserting single characters, rather than replacing the whole text, lets
        // the cursor keep its place among the digits.
        for (int i = s.length() - 1; i >= 0; i--)
        {
            if (!Character.isDigit(s.charAt(i)))
            {
                s.delete(i, i + 1);
            }
        }

        for (int i = GROUP_SIZE; i < s.length(); i += GROUP_SIZE + 1)
        {
            s.insert(i, " ");
        }

        _bFormatting = false;
    }
}

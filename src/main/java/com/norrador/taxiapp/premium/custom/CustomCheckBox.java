package com.norrador.taxiapp.premium.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.norrador.taxiapp.premtest.Common;

/**
 * A CheckBox drawn in the app's font: the Avenir face that matches its text style (bold, italic).
 */
public class CustomCheckBox extends CheckBox
{
    public CustomCheckBox(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setCustomFont(context);
    }

    private void setCustomFont(Context context)
    {
        try
        {
            // getTypeface() carries the textStyle set in the layout, which picks the face.
            setTypeface(Common.getCustomTypeFace(context, getTypeface()));
        }
        catch (Exception e)
        {
            Common.logError(e, "CustomCheckBox.setCustomFont");
        }
    }
}

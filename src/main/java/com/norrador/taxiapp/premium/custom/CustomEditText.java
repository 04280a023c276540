package com.norrador.taxiapp.premium.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.norrador.taxiapp.premtest.Common;

/**
 * An EditText drawn in the app's font: the Avenir face that matches its text style (bold,
 * italic). When Back is pressed while it has focus, it tells its context if that context is an
 * OnBackPressedListener.
 */
public class CustomEditText extends EditText
{
    public interface OnBackPressedListener
    {
        void editTextBackPressed();
    }

    public CustomEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setCustomFont(context);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event)
    {
        // Called before the keyboard takes the key, so Back is seen even while the keyboard is up.
        if (keyCode == KeyEvent.KEYCODE_BACK  &&  event.getAction() == KeyEvent.ACTION_UP
                &&  getContext() instanceof OnBackPressedListener)
        {
            ((OnBackPressedListener) getContext()).editTextBackPressed();
        }
        return super.onKeyPreIme(keyCode, event);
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
            Common.logError(e, "CustomEditText.setCustomFont");
        }
    }
}

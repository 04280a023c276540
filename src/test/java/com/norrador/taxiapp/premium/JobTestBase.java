package com.norrador.taxiapp.premium;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norrador.taxiapp.premium.data.DBUserData;
import com.norrador.taxiapp.premium.util.DBAdapter;
import com.norrador.taxiapp.standin.ServerStandIn;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the app's jobs under Robolectric against the server stand-in: each test starts from a new
 * install (the app's singletons are made again, the DB is new) and a new server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase
{
    private static final String[] SINGLETONS = {
        "com.norrador.taxiapp.premtest.Common", "com.norrador.taxiapp.premium.util.DBAdapter",
        "com.norrador.taxiapp.premium.util.WSHelper", "com.norrador.taxiapp.premium.util.CheckVersionHelper",
        "com.norrador.taxiapp.premium.util.MyLocManager", "com.norrador.taxiapp.premium.util.MyLocation",
        "com.norrador.taxiapp.premium.data.Locations"};

    protected static ServerStandIn _server;

    @BeforeClass
    public static void startServer()
    {
        _server = ServerStandIn.start();
    }

    @Before
    public void newInstall() throws Exception
    {
        for (String name : SINGLETONS) {
            Field f = Class.forName(name).getDeclaredField("_instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        com.norrador.taxiapp.premtest.Common.DEVICE_PHONE_NBR = "";
        _server.reset();
    }

    /** Lets the main looper and the background work run until the condition holds (30 s at most). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception
    {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met in 30 s");
    }

    protected static DBUserData user()
    {
        DBAdapter db = DBAdapter.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
        db.open();
        DBUserData user = db.getUserInfo();
        db.close();
        return user;
    }

    protected static void saveUser(DBUserData user)
    {
        DBAdapter db = DBAdapter.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
        db.open();
        db.updateUserInfo(user);
        db.close();
    }

    /** The texts a person sees on the screen, in view order. */
    protected static String screenText(Activity activity)
    {
        StringBuilder sb = new StringBuilder();
        collectText(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collectText(View v, StringBuilder sb)
    {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            CharSequence text = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
            if (text != null && text.length() > 0) {
                sb.append(text).append('\n');
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectText(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }
}

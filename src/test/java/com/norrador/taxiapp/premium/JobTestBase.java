/*
 * Gives the app tests a shared Robolectric setup and helpers. One server is started per test
 * class, and before each test the app's listed singletons are dropped and the server is reset. The
 * helpers read and write the app's DB through DBAdapter, opening and closing it around each use.
 * They book rides and add cards the way the app's screens do, and they drive the UI by clicks,
 * taps, typing and dialog buttons, idling the main looper after each so posted work runs. The
 * waiting helpers loop between the looper and real time, because the app's server calls finish on
 * background threads.
 */
package com.norrador.taxiapp.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.norrador.taxiapp.premium.data.BookTripData;
import com.norrador.taxiapp.premium.data.DBCCInfo;
import com.norrador.taxiapp.premium.data.DBTripData;
import com.norrador.taxiapp.premium.data.DBUserData;
import com.norrador.taxiapp.premium.data.HttpsResponse;
import com.norrador.taxiapp.premium.data.RegistrationData;
import com.norrador.taxiapp.premium.data.TipData;
import com.norrador.taxiapp.premium.data.TripData;
import com.norrador.taxiapp.premium.util.DBAdapter;
import com.norrador.taxiapp.premium.util.WSHelper;
import com.norrador.taxiapp.premtest.Common;
import com.norrador.taxiapp.standin.ServerStandIn;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.function.Function;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs the app's jobs under Robolectric against the server stand-in: each test starts from a new
 * install (the app's singletons are made again, the DB is new) and a new server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase
{
    /**
     * Each class named here must declare a static field _instance. Otherwise Class.forName or
     * getDeclaredField throws in newInstall and every test fails.
     */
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
            // Clearing the field makes the next getInstance call build a new object, so no state
            // carries over from an earlier test.
            f.set(null, null);
        }
        // The phone number is static too, so it is reset along with the singletons.
        com.norrador.taxiapp.premtest.Common.DEVICE_PHONE_NBR = "";
        _server.reset();
    }

    /** Lets the main looper and the background work run until the condition holds (30 s at most). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception
    {
        // The limit is in real time. idle() runs only tasks that are already due and never
        // advances the looper clock, so delayed handlers do not fire here; tests use idleFor for
        // those.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The short sleep lets background threads progress between checks.
            Thread.sleep(20);
        }
        // This is reached only when the condition stayed false for the whole 30 s. An exception
        // thrown by the condition ends the wait at once.
        fail("condition not met in 30 s");
    }

    protected static DBUserData user()
    {
        // Each call opens, reads and closes, returning a new object. Changes to that object reach
        // the DB only through saveUser.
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
        // The whole object passed in is written, so fields left unchanged since user() are written
        // back as read.
        db.updateUserInfo(user);
        db.close();
    }

    /** The app's DB, opened; the caller closes it. */
    protected static DBAdapter db()
    {
        DBAdapter db = DBAdapter.getInstance(RuntimeEnvironment.getApplication());
        db.open();
        return db;
    }

    /** Does the work on the open DB, closes it and returns the work's result. */
    protected static <T> T inDb(Function<DBAdapter, T> work)
    {
        DBAdapter db = db();
        // The result is returned after the DB is closed, so work should return plain data rather
        // than anything that needs the open DB.
        T result = work.apply(db);
        db.close();
        return result;
    }

    protected static List<DBCCInfo> cards()
    {
        return inDb(DBAdapter::getCreditCards);
    }

    protected static DBTripData tripInDb(int tripNbr)
    {
        return inDb(db -> db.getTripInfo(tripNbr));
    }

    /**
     * Books the ride at the server stand-in as BookTripActivity does (a card pays when its token is given, else
     * null) and keeps it in the DB as its saveNewTrip does; returns the trip number.
     */
    protected static int bookTrip(BookTripData book, String phone, String cardToken)
    {
        // getReservation sends the booking to the server. Its flag is true only when a card token
        // is given, and the reply's data is parsed into book, from which getReservation() then
        // reads the trip.
        book.parseReservation(WSHelper.getInstance().getReservation(book, phone, cardToken != null,
                RuntimeEnvironment.getApplication()).getRespData());
        TripData trip = book.getReservation();
        DBTripData dbTrip = new DBTripData();
        dbTrip.setSite(book.getSite());
        dbTrip.setServerIP(book.getServerIP());
        dbTrip.setFleetID(book.getFleetId());
        dbTrip.setTripNbr(trip.getTripNbr());
        dbTrip.setName(book.getName());
        dbTrip.setPhone(book.getPhone());
        dbTrip.setPickupStreet(book.getPickupStreet());
        dbTrip.setPickupCityState(Common.getCityState(book.getPickupAddr()));
        dbTrip.setPickupZipCode(book.getPickupZip());
        dbTrip.setDropStreet(book.getDropStreet());
        dbTrip.setDropCityState(Common.getCityState(book.getDropAddr()));
        // Coordinates are stored as integer microdegrees, truncated toward zero: 40.5 becomes
        // 40500000 and -81.25 becomes -81250000.
        dbTrip.setPickupLat((int) (book.getPickupLat() * 1E6));
        dbTrip.setPickupLon((int) (book.getPickupLon() * 1E6));
        dbTrip.setDropLat((int) (book.getDropLat() * 1E6));
        dbTrip.setDropLon((int) (book.getDropLon() * 1E6));
        dbTrip.setNotes(book.getComments());
        dbTrip.setNbrPax(book.getNbrPax());
        // Only a ride for later gets a due time. A ride for now leaves it unset.
        if (!book.isNowTrip()) {
            dbTrip.setDueDT(book.getDateTime().getTimeInMillis());
        }
        dbTrip.setUpdateFrequency(trip.getUpdateFrequency());
        if (cardToken != null) {
            TipData tip = new TipData();
            tip.parseJSON(user().getTipDataJSON());
            // The tip starts from the user's saved tip data. When its percent is empty, the trip's
            // default tip fills it in.
            if (tip.TipPercent.length() == 0) {
                tip.TipPercent = trip.getDefaultTip();
            }
            dbTrip.setTipDataJSON(tip.toJSON());
            dbTrip.setPaymentToken(cardToken);
        }
        // Function must return something, so the lambda returns null after adding the trip row.
        inDb(db -> { db.addTrip(dbTrip); return null; });
        return trip.getTripNbr();
    }

    /** How many times the server received this method. */
    protected static int count(String method)
    {
        // Only exact, case-sensitive matches of the method name are counted.
        return (int) _server.requests().stream().filter(method::equals).count();
    }

    /** Starts the screen with its caller's intent. */
    protected static <T extends Activity> T start(Class<T> screen, Intent intent)
    {
        // setup() takes the screen through create, start and resume, and makes it visible.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Taps the view as a finger would: down and up inside it. */
    protected static void tap(View v)
    {
        long t = SystemClock.uptimeMillis();
        // The touch lands at the view's centre: down at t, then up 50 ms later at the same spot,
        // so it reads as a tap rather than a long press.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void type(Activity activity, int id, String text)
    {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Types key by key; returns what the field shows. */
    protected static String type(EditText et, String keys)
    {
        for (char c : keys.toCharArray()) {
            // Appending one character at a time fires any text watcher once per key. The returned
            // text can differ from keys if a watcher reformats it.
            et.getText().append(c);
        }
        return et.getText().toString();
    }

    /** The dialog that the fragment under this tag shows, or null. */
    protected static AlertDialog dialog(Activity activity, String tag)
    {
        // Idling first commits pending fragment transactions, so a dialog just shown is found. The
        // cast throws if the tag belongs to a fragment that is not a DialogFragment.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment f = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        return f == null ? null : (AlertDialog) f.getDialog();
    }

    protected static void press(AlertDialog dlg, int button)
    {
        // Idling after the click runs what the button's handler posted, such as the next dialog or
        // a started screen.
        dlg.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void click(Activity activity, int id)
    {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An address as the device's geocoder gives it. */
    protected static Address address(String nbr, String street, String city, String zip, double lat, double lon)
    {
        Address a = new Address(Locale.US);
        a.setSubThoroughfare(nbr);
        a.setThoroughfare(street);
        // The address is split over three lines: number and street, then city, state and zip, then
        // the country.
        a.setAddressLine(0, nbr + " " + street);
        a.setAddressLine(1, city + ", OH " + zip);
        a.setAddressLine(2, "USA");
        a.setPostalCode(zip);
        a.setLatitude(lat);
        a.setLongitude(lon);
        return a;
    }

    /** A card as CreditCardActivity adds it: a Braintree stand-in nonce to AddPaymentMethod, then the DB row. */
    protected static DBCCInfo addCard(String typeAndLast4, String nickname)
    {
        DBUserData user = user();
        RegistrationData data = new RegistrationData();
        data.setUserId(user.getCustomerId());
        // The nonce is built from the type-and-last-4 argument, so the server's reply describes
        // that card.
        data.setPaymentNonce("fake-nonce-" + typeAndLast4 + "-0");
        HttpsResponse resp = WSHelper.getInstance().addPaymentMethod(data);
        DBCCInfo card = new DBCCInfo();
        card.Token = resp.getPaymentId();
        // CCNbr keeps the last five characters of the returned card number; for "abcdefgh",
        // substring(3) gives "defgh". A number shorter than five characters throws.
        card.CCNbr = resp.getCardNbr().substring(resp.getCardNbr().length() - 5);
        card.CCType = resp.getCardType();
        card.NickName = nickname;
        inDb(db -> { db.addCard(card); return null; });
        // The customer id from the reply is saved to the user row, so later calls for this user
        // carry it.
        user.setCustomerId(resp.getCustomerId());
        saveUser(user);
        return card;
    }

    /** The screen the activity started last, checked to be this one. */
    protected static Intent next(Activity activity, Class<?> screen)
    {
        // getNextStartedActivity removes the intent from the queue, so each call checks the next
        // start in order. It fails here if nothing was started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing started, expected " + screen.getSimpleName(), intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Taps this button and returns the message of the dialog it shows. */
    protected static String dlgMessageOn(Activity activity, int buttonId)
    {
        activity.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // This is the latest alert dialog in the whole app, not one tied to this activity. It is
        // dismissed so a later call does not see it again.
        String msg = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        return msg;
    }

    /** The device's GPS gets a fresh fix here. */
    protected static void gpsFix(double lat, double lon)
    {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        // The fix has 10 m accuracy and the current time, so the app treats it as a recent,
        // accurate position.
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        // simulateLocation reaches only listeners that are registered with the location manager at
        // this moment.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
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
        // A view that is invisible or gone skips its whole subtree, children included.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            // An empty field shows its hint, so the hint is collected in its place.
            CharSequence text = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
            if (text != null && text.length() > 0) {
                sb.append(text).append('\n');
            }
        }
        // The walk is depth first, with children in index order, so text appears in layout order,
        // one entry per line.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectText(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }
}

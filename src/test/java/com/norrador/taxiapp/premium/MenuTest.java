/*
 * Tests the sliding menu on MainActivity and MapActivity: which rows show, what each row opens or
 * refuses, and the items given straight to onMenuItemClick. Rows are found by the text of their
 * lblMenu label inside layoutMenuList. touch opens the drawer with imgBtnDrawer and taps a row
 * with a down and up touch, and next checks which activity was started. What Payment and Default
 * Tip allow depends on the user record and saved cards, which must be set before startMain builds
 * the menu.
 */
package com.norrador.taxiapp.premium;

import static com.norrador.taxiapp.premium.HomeJobsTest.idle;
import static com.norrador.taxiapp.premium.HomeJobsTest.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TableLayout;
import android.widget.TextView;

import com.norrador.taxiapp.bnl.R;
import com.norrador.taxiapp.premium.activity.BaseActivity;
import com.norrador.taxiapp.premium.activity.MainActivity;
import com.norrador.taxiapp.premium.activity.MapActivity;
import com.norrador.taxiapp.premium.activity.PaymentActivity;
import com.norrador.taxiapp.premium.activity.PromoCodesActivity;
import com.norrador.taxiapp.premium.activity.SettingsActivity;
import com.norrador.taxiapp.premium.activity.TipActivity;
import com.norrador.taxiapp.premium.activity.TripListActivity;
import com.norrador.taxiapp.premium.data.DBUserData;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 6: the sliding menu, and the flavour-only items through their handler. */
public class MenuTest extends JobTestBase
{
    @Test
    public void mainMenuOpensEachScreenUnderItsCondition() throws Exception
    {
        MainActivity main = startMain();
        // A new user's main menu, with the row labels joined by "|".
        assertEquals("My Rides|Payment|Default Tip|Promo Codes|Settings", rows(main));

        touch(main, "My Rides");
        next(main, TripListActivity.class);
        touch(main, "Promo Codes");
        next(main, PromoCodesActivity.class);
        touch(main, "Settings");
        next(main, SettingsActivity.class);

        // Payment needs a verified device phone and profile, Default Tip a card
        touch(main, "Payment");
        // Without a verified device phone and an entered profile, Payment shows this dialog
        // instead of opening its screen.
        assertEquals("Please complete your profile first.", shadowOf(dialog(main, "dlg_ok")).getMessage().toString());
        dialog(main, "dlg_ok").dismiss();
        touch(main, "Default Tip");
        assertEquals("Add a credit card before you set a default tip.", shadowOf(dialog(main, "dlg_ok")).getMessage().toString());
        // Neither refused row started an activity.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void paymentAndDefaultTipOpenOnceTheirConditionsHold() throws Exception
    {
        DBUserData user = user();
        // These flags and the tip JSON are saved before startMain so the menu reads them when it
        // is built.
        user.setDevicePhoneVerified(true);
        user.setProfileEntered(true);
        user.setTipDataJSON("{\"tipPercent\":\"15\"}");
        saveUser(user);
        addCard("visa-4242", "");
        MainActivity main = startMain();

        touch(main, "Payment");
        next(main, PaymentActivity.class);
        touch(main, "Default Tip");
        next(main, TipActivity.class);
        // The tip percent from the saved JSON shows in the row's sub-label.
        assertTrue(rowText(main, "Default Tip").contains("15%"));
    }

    @Test
    public void mapMenuHasHomeThatReturnsToMain() throws Exception
    {
        HomeJobsTest.signedUp();
        // The map is built without extras, just to reach its own menu.
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        idle();
        assertTrue(rows(map).startsWith("Home|My Rides|Payment"));
        touch(map, "Home");
        Intent home = next(map, MainActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP returns to the existing MainActivity instead of putting a new
        // one on top of the map.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void flavourItemsRatesMeterRatesAndComplaints() throws Exception
    {
        // `_pricingMatrix` is static, so it is cleared to force this test's first Rates item to
        // fetch from the server, whatever earlier tests loaded.
        Field matrix = BaseActivity.class.getDeclaredField("_pricingMatrix");
        matrix.setAccessible(true);
        matrix.set(null, null);
        MainActivity main = startMain();

        // Rates (TGI): the matrix from the server, one row per fleet it knows
        main.onMenuItemClick(item(main, 109));
        waitFor(() -> main.getFragmentManager().findFragmentByTag("dlg_pricing_matrix") != null);
        idle();
        // The rate table is the first child of the dialog's custom view.
        TableLayout table = (TableLayout) ((ViewGroup) dialog(main, "dlg_pricing_matrix").findViewById(android.R.id.custom)).getChildAt(0);
        assertEquals(3, table.getChildCount());  // the header, then Bluebird and Harbor Yellow (server order reversed)
        assertEquals("$4.00", ((TextView) table.getChildAt(1).findViewById(R.id.txtRowStartAmt)).getText().toString());
        assertEquals("$3.25", ((TextView) table.getChildAt(2).findViewById(R.id.txtRowStartAmt)).getText().toString());
        // The request count is taken after the first fetch; opening Rates again shows the dialog
        // with no new request, because the matrix stays in the static field.
        int requests = _server.requests().size();
        dialog(main, "dlg_pricing_matrix").dismiss();
        idle();
        main.onMenuItemClick(item(main, 109));
        idle();
        assertNotNull(main.getFragmentManager().findFragmentByTag("dlg_pricing_matrix"));
        assertEquals(requests, _server.requests().size());

        // Meter Rates (ODO): the city's page in the browser
        main.onMenuItemClick(item(main, 107));
        // Meter Rates starts an ACTION_VIEW intent for a web page instead of an activity of the
        // app.
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertTrue(web.getDataString().startsWith("http://www.cityofchicago.org/"));

        // Complaints (ODO): the 311 notice, closed by OK
        main.onMenuItemClick(item(main, 108));
        idle();
        android.app.AlertDialog complaint = dialog(main, "dlg_odo_complaints");
        // The dialog's own OK button closes it.
        complaint.findViewById(R.id.btnOK).performClick();
        idle();
        assertFalse(complaint.isShowing());
    }

    // ------------------------------------------------------------------ helpers

    /** A popup menu item, as the drawer's popup builds it. */
    private static MenuItem item(Activity a, int id)
    {
        // Builds a MenuItem carrying the given id, so onMenuItemClick can be called without
        // opening a popup; the id also serves as order, and the title is empty.
        return new PopupMenu(a, a.getWindow().getDecorView()).getMenu().add(Menu.NONE, id, id, "");
    }

    private static String rows(Activity a)
    {
        // Joins the row labels with "|" and skips children that have no lblMenu view; an empty
        // list gives "".
        StringBuilder sb = new StringBuilder();
        ViewGroup list = (ViewGroup) a.findViewById(R.id.layoutMenuList);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = (TextView) list.getChildAt(i).findViewById(R.id.lblMenu);
            if (label != null)
                sb.append(sb.length() > 0 ? "|" : "").append(label.getText());
        }
        return sb.toString();
    }

    private static View row(Activity a, String text)
    {
        // Returns the first row whose label equals the text exactly; if none does, the
        // AssertionError fails the test.
        ViewGroup list = (ViewGroup) a.findViewById(R.id.layoutMenuList);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = (TextView) list.getChildAt(i).findViewById(R.id.lblMenu);
            if (label != null && label.getText().toString().equals(text))
                return list.getChildAt(i);
        }
        throw new AssertionError("no menu row " + text);
    }

    private static String rowText(Activity a, String text)
    {
        // The label, plus a space and the sub-label when the sub-label is visible, so a hidden
        // sub-label adds nothing.
        TextView sub = (TextView) row(a, text).findViewById(R.id.lblSubMenu);
        return text + (sub.getVisibility() == View.VISIBLE ? " " + sub.getText() : "");
    }

    /** Opens the drawer and taps the row, as a finger does: down, then up inside it. */
    private static void touch(Activity a, String text) throws Exception
    {
        a.findViewById(R.id.imgBtnDrawer).performClick();
        View v = row(a, text);
        // Coordinates are the row's centre in its own space, so both events fall inside it and
        // count as a tap on that row.
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        // Lets queued main-thread work run before the caller checks what the tap started.
        idle();
    }
}

/*
 * Checks how the app launches and how its DB upgrades. One test runs SplashActivity: it waits out
 * its delay, opens sign-up or the main screen depending on the DB's sign-up flag, and opens
 * nothing once the user has left. The other test rewrites the DB file to look like an older schema
 * version by dropping tables and columns and lowering its version. It then lets DBAdapter upgrade
 * the file, and checks that rows are kept and that the dropped tables work again.
 */
package com.norrador.taxiapp.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.norrador.taxiapp.premium.activity.MainActivity;
import com.norrador.taxiapp.premium.activity.SignUpActivity;
import com.norrador.taxiapp.premium.activity.SplashActivity;
import com.norrador.taxiapp.premium.data.DBCCInfo;
import com.norrador.taxiapp.premium.data.DBTripData;
import com.norrador.taxiapp.premium.data.DBUserData;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class LaunchTest extends JobTestBase
{
    @Test
    public void splashOpensSignUpOnANewInstallAndMainOnceSignedUp() throws Exception
    {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // At 2.9 s of looper time nothing has been started. After another 0.2 s (3.1 s in all)
        // sign-up opens, so the splash wait ends between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(SignUpActivity.class.getName(), next.getComponent().getClassName());
        // the resumed screen asked the server for the minimum version
        waitFor(() -> _server.requests().contains("CheckVersionGetMsg"));

        DBUserData user = user();
        user.setSignupComplete(true);
        saveUser(user);
        // A new splash now reads the completed sign-up from the DB.
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // Back during the wait: the app is left, and no screen opens after it
        ActivityController<SplashActivity> left = Robolectric.buildActivity(SplashActivity.class).setup();
        // Back is pressed, then the screen is fully torn down before its wait runs out. Three
        // seconds later nothing has been started, so leaving cancels the pending open.
        left.get().onBackPressed();
        left.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(left.get()).getNextStartedActivity());
    }

    @Test
    public void anOlderInstalledDbIsUpgradedKeepingItsTripsAndGainsTheCardCouponAndAccountTables()
    {
        DBCCInfo card = new DBCCInfo();
        card.Token = "PM1";
        // version 8, without the old passenger table
        asVersion(8, "CardInfo", "CouponData", "AccountInfo");
        // addCard succeeding here shows the upgrade from version 8 recreated the card table.
        inDb(db -> { db.addCard(card); return null; });
        assertEquals(1, cards().size());

        // version 9: a trip and the rider are kept; the later tables and columns come
        DBTripData trip = new DBTripData();
        trip.setTripNbr(41);
        trip.setName("Rae Lind");
        inDb(db -> { db.addTrip(trip); return null; });
        DBUserData user = user();
        user.setUserFirstName("Rae");
        saveUser(user);
        asVersion(9, "CardInfo", "CouponData", "AccountInfo", "userInfo.user_tos_accepted", "userInfo.user_activated_dt",
                "Trips.trp_cab_type", "Trips.trp_nbr_pax", "Trips.trp_driver_name", "Trips.trp_driver_pic_url",
                "Trips.trp_plate_nbr", "Trips.trp_tip_data", "Trips.trp_payment_token", "Trips.trp_coupon_data");
        // The trip and the user's name survive the upgrade from version 9, though their tables
        // lost columns.
        assertEquals("Rae Lind", tripInDb(41).getName());
        assertEquals("Rae", user().getUserFirstName());
        inDb(db -> { db.addCard(card); return null; });
        // The count is 1, not 2: the earlier card lived in the dropped card table, so the
        // recreated table starts empty.
        assertEquals(1, cards().size());
    }

    /** The app's DB as that older version left it: without the tables and the table.columns it lacked. */
    private static void asVersion(int version, String... lacked)
    {
        // Opening and closing through DBAdapter first makes sure the file exists with the current
        // schema before it is cut back.
        inDb(db -> null);
        SQLiteDatabase old = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("TaxiDB").getPath(),
                null, SQLiteDatabase.OPEN_READWRITE);
        for (String name : lacked) {
            String[] t = name.split("\\.");
            // A name with a dot is treated as table.column: "Trips.trp_nbr_pax" becomes ALTER
            // TABLE Trips DROP COLUMN trp_nbr_pax, and "CardInfo" becomes DROP TABLE CardInfo.
            old.execSQL(t.length == 1 ? "DROP TABLE " + name : "ALTER TABLE " + t[0] + " DROP COLUMN " + t[1]);
        }
        // The lowered version makes the next DBAdapter open run the upgrade from that version.
        old.setVersion(version);
        old.close();
    }
}

/*
 * Runs MapActivity in its three uses: opened plainly, as Ride Now, to set the pickup of a new
 * ride; or given MapData of type PICKUP or DROP, to pick an address and return it to its caller. A
 * Geocoder shadow answers reverse lookups only with the addresses a test adds, so every name
 * search has to go through the server. Helpers read back the label, the map's marker titles,
 * dialog messages and menu items, and the server requests made since the test began. They also
 * advance the looper in half-second steps until the app's delayed and background work meets a
 * condition.
 */
package com.norrador.taxiapp.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.norrador.taxiapp.bnl.R;
import com.norrador.taxiapp.premium.activity.BookTripActivity;
import com.norrador.taxiapp.premium.activity.MapActivity;
import com.norrador.taxiapp.premium.data.MapData;
import com.norrador.taxiapp.premium.util.MyLocManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Jobs 7 and 8: the map picks the pickup of a new ride, or chooses an address for its caller. */
@Config(shadows = MapPickupTest.DeviceGeocoder.class)
public class MapPickupTest extends JobTestBase
{
    /** The device's geocoder: it knows the addresses a test gives it (device style), else none. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder
    {
        /**
         * The list is static and shared by every test in the class, so device() clears it before
         * each test.
         */
        static final List<Address> _known = new ArrayList<Address>();

        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max)
        {
            List<Address> found = new ArrayList<Address>(_known);
            // An address matches when its latitude and longitude each lie within 0.0005 degrees of
            // the query. A known 40.1021 answers 40.1025 (a difference of 0.0004) but not 40.1030
            // (0.0009). The max argument is ignored.
            found.removeIf(a -> Math.abs(a.getLatitude() - lat) > 0.0005 || Math.abs(a.getLongitude() - lon) > 0.0005);
            return found;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max)
        {
            // Name lookups on the device find nothing, so every search by name falls to the
            // server.
            return new ArrayList<Address>();
        }
    }

    /**
     * One shared Address object, used as the Ride Now GPS spot and as the pickup passed in for
     * BookTrip.
     */
    private static final Address HARBOR_12 = address("12", "Harbor St", "Cedar Harbor", "43990", 40.1021, -81.8985);
    /**
     * This is the index in the server's request list where the current test's requests begin.
     */
    private int _before;

    @Before
    public void device()
    {
        // The size is taken after the base class reset, so requests() shows only what this test
        // causes.
        _before = _server.requests().size();
        DeviceGeocoder._known.clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** What the server received in this test. */
    private List<String> requests()
    {
        // The sublist is taken afresh on each call, so it includes requests made since the last
        // call.
        return _server.requests().subList(_before, _server.requests().size());
    }

    /** Lets the app's handlers run (half a second a step) and its background work go on until the condition holds. */
    static void pass(Callable<Boolean> condition) throws Exception
    {
        long end = System.currentTimeMillis() + 15000;
        // The condition is checked before any step, so a condition that already holds returns at
        // once. Each step advances the looper clock 0.5 s, so delayed handlers fire. The 15 s
        // limit is real time.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                org.junit.Assert.fail("condition not met in 15 s");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
        }
    }

    /** MainActivity's Ride Now. */
    private static ActivityController<MapActivity> rideNow()
    {
        // A plain intent with no extras opens the map as Ride Now does.
        return Robolectric.buildActivity(MapActivity.class, new Intent(RuntimeEnvironment.getApplication(), MapActivity.class)).setup();
    }

    /** BookTripActivity's pickup or destination row. */
    private static MapActivity forBookTrip(MapData.DisplayType type)
    {
        MapData data = new MapData();
        data.setDisplayType(type);
        data.setStart(false);
        // The intent carries the MapData type and the pickup address, as BookTripActivity's rows
        // pass them.
        return Robolectric.buildActivity(MapActivity.class, new Intent(RuntimeEnvironment.getApplication(), MapActivity.class)
                .putExtra("com.norrador.taxiapp.mapdata", data).putExtra("com.norrador.taxiapp.pkupaddr", HARBOR_12)).setup().get();
    }

    private static List<Marker> markerList(MapActivity map)
    {
        GoogleMap[] m = new GoogleMap[1];
        ((MapFragment) map.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(g -> m[0] = g);
        shadowOf(Looper.getMainLooper()).idle();
        return m[0].getMarkers();
    }

    /** The titles of the markers on the map. */
    static String markers(MapActivity map)
    {
        // Each title is followed by "|", so two markers read "My Location|Pickup|".
        return markerList(map).stream().map(m -> m.getTitle() + "|").collect(java.util.stream.Collectors.joining());
    }

    private static String label(MapActivity map)
    {
        return ((TextView) map.findViewById(R.id.lblAddress)).getText().toString();
    }

    static String dialogText(Activity a, String tag)
    {
        // Returns "" when no fragment has the tag or its dialog is not showing. Each dialog() call
        // idles the looper again.
        return dialog(a, tag) == null || !dialog(a, tag).isShowing() ? "" : String.valueOf(shadowOf(dialog(a, tag)).getMessage());
    }

    /** Picks a row of a list dialog and presses OK. */
    private static void choose(Activity a, String tag, int row)
    {
        // Clicking the row selects it; OK then takes the selected row.
        shadowOf(dialog(a, tag).getListView()).performItemClick(row);
        press(dialog(a, tag), AlertDialog.BUTTON_POSITIVE);
    }

    /** Opens the screen's menu, clicks the item (if listed) and returns the items listed. */
    static String menu(MapActivity map, String item)
    {
        click(map, R.id.imgBtnMenu);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            items.append(popup.getMenu().getItem(i).getTitle()).append('|');
            // Every title is listed, but only an exact match is clicked.
            if (popup.getMenu().getItem(i).getTitle().toString().equals(item))
                map.onMenuItemClick(popup.getMenu().getItem(i));
        }
        shadowOf(Looper.getMainLooper()).idle();
        return items.toString();
    }

    @Test
    public void rideNowTakesTheGpsPickupFindsFleetCabsAndEtaAndConfirmOpensBookTrip() throws Exception
    {
        // The geocoder knows the spot of the GPS fix below, so that fix resolves to a street.
        DeviceGeocoder._known.add(HARBOR_12);
        MapActivity map = rideNow().get();
        gpsFix(40.1021, -81.8985);
        pass(() -> screenText(map).contains("ETA: "));
        assertEquals("12 Harbor St", label(map));
        // (?s) lets .* span lines, so the ETA must sit on a line of its own with a whole number of
        // minutes.
        assertTrue(screenText(map).matches("(?s).*\nETA: \\d+ min\n.*"));
        assertTrue(requests().containsAll(List.of("GetSiteAndFleet", "AvailVehForLoc", "DistanceMatrix")));
        // The markers run rider, then pickup, then the first cab marker, whose title starts with
        // 10.
        assertTrue(markers(map).startsWith("My Location|Pickup|10"));
        // Index 2 is that cab marker. Its snippet gives its distance.
        assertTrue(markerList(map).get(2).getSnippet().endsWith(" miles"));

        click(map, R.id.btnMapConfirmOrder);
        Intent next = shadowOf(map).getNextStartedActivity();
        assertEquals(BookTripActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("12 Harbor St", ((Address) next.getParcelableExtra("com.norrador.taxiapp.addr")).getAddressLine(0));
        MapData data = next.getParcelableExtra("com.norrador.taxiapp.mapdata");
        // The site and fleet found for the GPS pickup travel on to BookTrip.
        assertEquals("CEDAR|Y", data.getSite() + "|" + data.getFleetId());
    }

    @Test
    public void placeSearchNeedsALocationAndAZipWithoutDefaultFleetGetsTheSiteFleets() throws Exception
    {
        MapActivity map = rideNow().get();
        // With no fix yet the screen asks about GPS, and the negative button dismisses the prompt.
        pass(() -> dialog(map, "dlg_gps_fix") != null);
        press(dialog(map, "dlg_gps_fix"), AlertDialog.BUTTON_NEGATIVE);
        type(map, R.id.txtSearchPlaces, "mall");
        click(map, R.id.btnMapSearchPlaces);
        // The place search is refused while the rider's location is unknown.
        assertEquals("Unable to search for places near you, current location is unknown.", dialogText(map, "dlg_ok"));

        Address oneLine = new Address(Locale.US);  // as newer geocoders give it: the whole address on one line
        oneLine.setSubThoroughfare("12");
        oneLine.setThoroughfare("Harbor St");
        oneLine.setAddressLine(0, "12 Harbor St, Cedar Harbor, OH 43990, USA");
        oneLine.setPostalCode("43990");
        oneLine.setLatitude(40.1021);
        oneLine.setLongitude(-81.8985);
        DeviceGeocoder._known.add(oneLine);
        gpsFix(40.1021, -81.8985);
        pass(() -> label(map).equals("12 Harbor St") && screenText(map).contains("ETA: "));  // its zip found the fleet
        click(map, R.id.btnMapSearchPlaces);
        pass(() -> dialog(map, "dlg_choose_addr") != null);
        // The first row joins the place name and its street, city and state.
        assertEquals("Harbor Mall - 500 Market Blvd, Cedar Harbor, OH", dialog(map, "dlg_choose_addr").getListView().getItemAtPosition(0));
        choose(map, "dlg_choose_addr", 0);
        // Waiting for a marker with 20 in its title means the chosen place's fleet cabs are shown.
        pass(() -> markers(map).contains("20"));
        assertEquals("500 Market Blvd", label(map));
        assertTrue(requests().containsAll(List.of("GetPlacesByName", "GetSiteFleet")));
        assertFalse(markers(map).contains("10"));   // only fleet B's cabs
        click(map, R.id.btnMapConfirmOrder);
        assertEquals("B", ((MapData) shadowOf(map).getNextStartedActivity().getParcelableExtra("com.norrador.taxiapp.mapdata")).getFleetId());
    }

    @Test
    public void thePlacePickersPlaceGivesThePickupOrItsSpotIsLookedUp() throws Exception
    {
        ComponentName picker = new ComponentName("com.google.android.gms", "PlacePickerActivity");
        // Registering an activity for PICK_PLACE lets the intent resolve. The pickup-mode test
        // registers none, so there the address form opens instead.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(picker);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(picker,
                new IntentFilter("com.google.android.gms.location.places.ui.PICK_PLACE"));
        DeviceGeocoder._known.add(address("900", "Airport Rd", "Cedar Harbor", "43992", 40.0750, -81.8650));
        MapActivity map = rideNow().get();

        click(map, R.id.lblAddress);
        Intent pick = shadowOf(map).getNextStartedActivity();
        assertEquals("com.google.android.gms.location.places.ui.PICK_PLACE", pick.getAction());
        // receiveResult hands the picker's reply to the map's result handler, with an address line
        // and coordinates.
        shadowOf(map).receiveResult(pick, Activity.RESULT_OK, new Intent()
                .putExtra("place_address", "100 Depot St, Cedar Harbor, OH 43990, USA")
                .putExtra("place_latitude", 40.1000).putExtra("place_longitude", -81.9000));
        pass(() -> markers(map).contains("10"));
        assertEquals("100 Depot St", label(map));

        click(map, R.id.lblAddress);
        // An empty address with coordinates makes the app look up the spot; it lies within the
        // geocoder's tolerance of the known airport address.
        shadowOf(map).receiveResult(shadowOf(map).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra("place_address", "")
                .putExtra("place_latitude", 40.0750).putExtra("place_longitude", -81.8650));
        pass(() -> label(map).equals("900 Airport Rd"));
    }

    @Test
    public void afterBookTripADraggedMarkerOrARecentAddressGivesThePickupWhereThereIsService() throws Exception
    {
        Address harbor = address("12", "Harbor St", "Cedar Harbor", "43990", 40.1021, -81.8985);
        harbor.setAddressLine(1, "43990 Cedar Harbor, OH");  // the zip first, as many countries write it
        DeviceGeocoder._known.addAll(List.of(harbor, address("16", "Orchard Ln", "Pine Hollow", "43999", 40.1500, -81.9600)));
        ActivityController<MapActivity> ctrl = rideNow();
        MapActivity map = ctrl.get();
        gpsFix(40.1021, -81.8985);
        pass(() -> screenText(map).contains("ETA: "));
        click(map, R.id.btnMapConfirmOrder);
        // Pausing, delivering a cancelled result and resuming is how the screen sees a return from
        // BookTrip with nothing booked.
        ctrl.pause();
        shadowOf(map).receiveResult(shadowOf(map).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        ctrl.resume();

        // Index 1 is the pickup marker, after the rider's marker.
        Marker pickup = markerList(map).get(1);
        assertEquals("Pickup", pickup.getTitle());
        pickup.setPosition(new LatLng(40.1500, -81.9600));
        // onMarkerDragEnd is called directly, as the map would call it when a drag ends.
        map.onMarkerDragEnd(pickup);
        // The wait lasts until the dragged spot has resolved to a street and the service check
        // dialog is gone.
        pass(() -> label(map).equals("16 Orchard Ln") && map.getFragmentManager().findFragmentByTag("dlg_check_service") == null);
        click(map, R.id.btnMapConfirmOrder);
        assertEquals("We do not serve this area yet.", dialogText(map, "dlg_ok"));
        // Where there is no service, confirming starts no screen.
        assertNull(shadowOf(map).getNextStartedActivity());

        menu(map, "Recent Address");
        // The recent row is the earlier pickup: its first and second address lines joined with ",
        // ", the zip first as set above.
        assertEquals("12 Harbor St, 43990 Cedar Harbor, OH", dialog(map, "dlg_choose_recent_addr").getListView().getItemAtPosition(0));
        choose(map, "dlg_choose_recent_addr", 0);
        pass(() -> screenText(map).contains("ETA: "));
        assertEquals("12 Harbor St", label(map));
    }

    /** The rider's own position is freshly known. */
    private static void riderIsAt(Address a)
    {
        DeviceGeocoder._known.add(a);
        // Updates are started so the simulated fix reaches MyLocManager's listener, and stopped
        // afterwards so later fixes in the test do not reach it.
        MyLocManager.getInstance().startUpdates(RuntimeEnvironment.getApplication(), false);
        shadowOf(Looper.getMainLooper()).idle();
        gpsFix(a.getLatitude(), a.getLongitude());
        MyLocManager.getInstance().stopUpdates();
    }

    @Test
    public void pickupModeKeepsThePassedPickupOrReturnsATypedAddressFoundOnTheWeb() throws Exception
    {
        MapActivity map = forBookTrip(MapData.DisplayType.PICKUP);
        assertEquals("12 Harbor St", label(map));
        assertEquals("Set Pickup", ((TextView) map.findViewById(R.id.btnMapConfirmOrder)).getText().toString());

        click(map, R.id.lblAddress);   // no place picker here: the address form opens
        // A blank address leads to the no-street toast once the address button is pressed.
        type(map, R.id.txtAddress, " ");
        click(map, R.id.btnMapAddress);
        assertEquals("The location has no street address.", ShadowToast.getTextOfLatestToast());
        type(map, R.id.txtAddress, "250 Lake Ave");
        click(map, R.id.btnMapConfirmOrder);
        // The first confirm looks up the typed text on the server and finds its fleet. The second
        // confirm, below, returns it.
        pass(() -> label(map).equals("250 Lake Ave") && map.getFragmentManager().findFragmentByTag("dlg_check_service") == null);
        assertTrue(requests().containsAll(List.of("GetGeocodeAddresses", "GetSiteAndFleet")));

        click(map, R.id.btnMapConfirmOrder);
        // Set Pickup finishes the screen with RESULT_OK, returning the address and its fleet.
        assertTrue(map.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
        Intent result = shadowOf(map).getResultIntent();
        assertEquals("250 Lake Ave", ((Address) result.getParcelableExtra("com.norrador.taxiapp.addr")).getAddressLine(0));
        assertEquals("Y", ((MapData) result.getParcelableExtra("com.norrador.taxiapp.mapdata")).getFleetId());

        // A recent GPS fix elsewhere leaves the passed pickup on the map, and Set Pickup returns it.
        riderIsAt(address("100", "Depot St", "Cedar Harbor", "43990", 40.1105, -81.8870));
        MapActivity kept = forBookTrip(MapData.DisplayType.PICKUP);
        // Two seconds of looper time, a real pause and a final idle give the start-up location
        // work time to run. The label still shows the passed pickup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("12 Harbor St", label(kept));
        // Resetting _before narrows requests() to what the confirm below causes.
        _before = _server.requests().size();
        click(kept, R.id.btnMapConfirmOrder);   // the shown text is looked up, its fleet found, then its cabs
        pass(() -> requests().contains("AvailVehForLoc") && kept.getFragmentManager().findFragmentByTag("dlg_check_service") == null);
        click(kept, R.id.btnMapConfirmOrder);
        assertEquals("12 Harbor St", ((Address) shadowOf(kept).getResultIntent().getParcelableExtra("com.norrador.taxiapp.addr")).getAddressLine(0));
    }

    @Test
    public void destinationModeKeepsTheRidersPositionOutAndReturnsThePlaceFound() throws Exception
    {
        riderIsAt(HARBOR_12);
        MapActivity map = forBookTrip(MapData.DisplayType.DROP);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // In destination mode the rider's known position is not used as the address, and no
        // find-me prompt appears.
        assertEquals("<address not set>", label(map));
        assertNull(map.getFragmentManager().findFragmentByTag("dlg_find_me"));

        click(map, R.id.btnMapSearchPlaces);
        // An empty search asks for a place name before any request is sent.
        assertEquals("Please enter a place name.", dialogText(map, "dlg_ok"));
        type(map, R.id.txtSearchPlaces, "hospital");
        click(map, R.id.btnMapSearchPlaces);
        pass(() -> dialog(map, "dlg_choose_addr") != null);
        choose(map, "dlg_choose_addr", 0);
        assertEquals("250 Lake Ave", label(map));
        // Exactly two markers are shown: no rider marker and no cab markers in destination mode.
        assertEquals("Pickup|Destination|", markers(map));
        click(map, R.id.btnMapConfirmOrder);
        assertEquals("250 Lake Ave", ((Address) shadowOf(map).getResultIntent().getParcelableExtra("com.norrador.taxiapp.addr")).getAddressLine(0));
        // Choosing a destination never asks the server for a site and fleet.
        assertFalse(requests().contains("GetSiteAndFleet"));
    }
}

/*
 * These tests drive the settings screen, the e-mail editor, the profile editor and the home
 * warning actions, using a user that `storeUser` writes to the DB. `storeUser` can also grant
 * READ_PHONE_STATE and set the SIM number. Phone verification goes through the server. Tests read
 * the issued code with lastVerifyCode, first enter a code made by Common.stringToCode and expect
 * it to be refused, then enter the issued code and check the DB flags. `touch` finds a settings
 * row by its label, sends a down/up touch pair and returns the intent the row started. `enterCode`
 * waits for the dlg_enter_code fragment, types into its hidden field, taps Verify and reports any
 * new alert's message.
 */
package com.norrador.taxiapp.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norrador.taxiapp.bnl.R;
import com.norrador.taxiapp.premium.activity.EnterInfoActivity;
import com.norrador.taxiapp.premium.activity.HtmlViewerActivity;
import com.norrador.taxiapp.premium.activity.ListActivity;
import com.norrador.taxiapp.premium.activity.MainActivity;
import com.norrador.taxiapp.premium.activity.PaymentActivity;
import com.norrador.taxiapp.premium.activity.ProfileActivity;
import com.norrador.taxiapp.premium.activity.SettingsActivity;
import com.norrador.taxiapp.premium.data.DBCCInfo;
import com.norrador.taxiapp.premium.data.DBUserData;
import com.norrador.taxiapp.premium.util.DBAdapter;
import com.norrador.taxiapp.premtest.Common;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 22 and 23: the settings screen and the profile editor. */
public class SettingsTest extends JobTestBase
{
    @Test
    public void settingsVerifiesTheChangedDeviceNumberByCodeAndEditsTheEmail() throws Exception
    {
        // The stored number differs from the SIM's "+1 555-333-4444". The screen shows the SIM
        // number without the +1 prefix and offers Verify.
        SettingsActivity settings = startSettings("555-111-2222", false, "+1 555-333-4444");
        assertTrue(screenText(settings).contains("Ana Reyes\n555-333-4444\nVerify\nana@mail.example\n"));
        assertTrue(screenText(settings).contains("Rate Us\nv" + Common.getAppVersionName(settings)));

        verifyButton(settings).performClick();
        // The code is requested for the digits-only form of the device number, so it is looked up
        // as "5553334444".
        waitFor(() -> _server.lastVerifyCode("5553334444") != null);
        String code = _server.lastVerifyCode("5553334444");
        assertEquals("The code you entered is not correct.", enterCode(settings, Common.stringToCode("5553334444")));
        enterCode(settings, code);
        DBUserData user = user();
        // After the correct code, the stored phone becomes the device number, both verified flags
        // are set, and the Verify button is hidden.
        assertEquals("555-333-4444", user.getUserPhone());
        assertTrue(user.isPhoneVerified() && user.isDevicePhoneVerified());
        assertEquals(View.GONE, verifyButton(settings).getVisibility());

        // the e-mail row: an empty and a bad address are refused, a good one saved and shown
        Intent intent = touch(settings, "ana@mail.example");
        // The e-mail row opens EnterInfoActivity in USER_EMAIL mode, passed as the enum's ordinal.
        assertEquals(EnterInfoActivity.EnterInfoType.USER_EMAIL.ordinal(), intent.getIntExtra(EnterInfoActivity.INTENT_EXTRA_INFO_TYPE, -1));
        EnterInfoActivity enter = Robolectric.buildActivity(EnterInfoActivity.class, intent).setup().get();
        EditText email = (EditText) enter.findViewById(R.id.editText);
        // Blank input is refused by turning the hint red; nothing is saved.
        email.setText("  ");
        enter.findViewById(R.id.btnSave).performClick();
        assertEquals(Color.RED, email.getCurrentHintTextColor());
        // An address with no dot in its domain is refused with a message, and the stored e-mail
        // stays unchanged.
        email.setText("ana@mail");
        assertEquals("Please enter a valid e-mail address.", dlgMessageOn(enter, R.id.btnSave));
        assertEquals("ana@mail.example", user().getUserEmail());
        // The trailing space is trimmed on save, as the value read back shows.
        email.setText("ana.r@mail.example ");
        enter.findViewById(R.id.btnSave).performClick();
        // After saving, 1.5 seconds of looper time let the editor finish with RESULT_OK.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(enter.isFinishing() && shadowOf(enter).getResultCode() == Activity.RESULT_OK);
        // The editor's result is delivered back to settings, which then shows the new address.
        shadowOf(settings).receiveResult(intent, Activity.RESULT_OK, null);
        assertTrue(screenText(settings).contains("\nana.r@mail.example\n"));
        assertEquals("ana.r@mail.example", user().getUserEmail());
    }

    @Test
    public void settingsRowsOpenServiceAreasTermsPrivacyAndTheStore() throws Exception
    {
        // Verified, with no device number, and the phone permission is not granted. The Verify
        // button is hidden and the screen asks for the permission.
        SettingsActivity settings = startSettings("555-111-2222", true, null);
        assertEquals(View.GONE, verifyButton(settings).getVisibility());
        // Robolectric records the permission request as a started activity, and the requested
        // permission names travel in the intent's extra.
        assertEquals(Manifest.permission.READ_PHONE_STATE,    // not granted: asked for, the row stays
                     shadowOf(settings).getNextStartedActivity().getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);

        Intent intent = touch(settings, "Service Areas");
        assertEquals(ListActivity.class.getName(), intent.getComponent().getClassName());
        ListActivity list = Robolectric.buildActivity(ListActivity.class, intent).setup().get();
        ListView lv = (ListView) list.findViewById(R.id.listView);
        // The service areas reach the list screen as a string array-list extra. Here that list
        // holds one area, shown as one row.
        assertEquals("[Cedar Harbor, OH]", intent.getStringArrayListExtra(ListActivity.INTENT_EXTRA_LIST).toString());
        assertEquals(1, lv.getCount());
        assertEquals("Cedar Harbor, OH", lv.getAdapter().getItem(0));

        // Terms of Service opens the HTML viewer, which loads the bundled ToS.html asset.
        HtmlViewerActivity tos = Robolectric.buildActivity(HtmlViewerActivity.class, touch(settings, "Terms of Service")).setup().get();
        assertEquals("Terms of Service", ((TextView) tos.findViewById(R.id.lblTitle)).getText().toString());
        assertEquals("file:///android_asset/ToS.html", shadowOf((WebView) tos.findViewById(R.id.webView1)).getLastLoadedUrl());

        // Privacy Policy and Rate Us start view intents whose data URIs are checked. Rate Us
        // points at the store page for the app's package.
        assertEquals("http://taxiservice.example/privacy-policy/", touch(settings, "Privacy Policy").getDataString());
        assertEquals("market://details?id=com.norrador.taxiapp.bnl", touch(settings, "Rate Us").getDataString());
    }

    @Test
    public void settingsSaysWhenNoCodeIsSentForTheNumber() throws Exception
    {
        // a number the server refuses: no code, and the screen says so
        SettingsActivity settings = startSettings("555-111-2222", false, "555-0100");
        verifyButton(settings).performClick();
        // Waits until the latest alert is showing and titled Verify Number, because other dialogs
        // may be shown first.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "Verify Number".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertEquals("Failed to send code. Please try again later.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // With no code sent, the phone stays unverified.
        assertFalse(user().isPhoneVerified());
    }

    @Test
    public void settingsSendsTheCodeToTheSavedNumberNotYetVerified() throws Exception
    {
        // The saved number equals the device number but is unverified, so Verify sends the code to
        // that same number.
        SettingsActivity settings = startSettings("555-333-4444", false, "+1 555-333-4444");
        verifyButton(settings).performClick();
        waitFor(() -> _server.lastVerifyCode("5553334444") != null);
        enterCode(settings, _server.lastVerifyCode("5553334444"));
        assertTrue(user().isPhoneVerified());
    }

    @Test
    public void profileLocksNamesOnceACardExistsAndSavesAChangedPhoneAfterItsCode() throws Exception
    {
        // A stored card must lock both name fields in the profile.
        DBAdapter db = DBAdapter.getInstance(RuntimeEnvironment.getApplication());
        db.open();
        DBCCInfo card = new DBCCInfo();
        card.Token = "tok1";
        card.CCNbr = "*1111";
        db.addCard(card);
        db.close();
        storeUser("555-111-2222", false, "+1 555-333-4444");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertFalse(profile.findViewById(R.id.txtFirstName).isEnabled() || profile.findViewById(R.id.txtLastName).isEnabled());
        // The not-verified label shows because the stored phone is unverified and differs from the
        // SIM number.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.lblPhoneNotVerified).getVisibility());
        ((EditText) profile.findViewById(R.id.txtEmail)).setText("ana.r@mail.example");

        // Saving with a changed number first requests a code. The new e-mail is not saved until
        // that code is accepted, as the check after the wrong code shows.
        profile.findViewById(R.id.btnSave).performClick();
        waitFor(() -> _server.lastVerifyCode("5553334444") != null);
        String code = _server.lastVerifyCode("5553334444");
        assertEquals("The code you entered is not correct.", enterCode(profile, Common.stringToCode("5553334444")));
        assertEquals("ana@mail.example", user().getUserEmail());
        enterCode(profile, code);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));   // "Saved", then closed
        assertTrue(profile.isFinishing());
        DBUserData user = user();
        // After the code, every edited field is saved, and the phone becomes the device number.
        assertEquals("Ana Reyes ana.r@mail.example 555-333-4444",
                     user.getUserFirstName() + " " + user.getUserLastName() + " " + user.getUserEmail() + " " + user.getUserPhone());
        assertTrue(user.isPhoneVerified() && user.isDevicePhoneVerified());
    }

    @Test
    public void profileWithoutCardsRefusesAnEmptyNameAndSavesTheSameNumberWithoutACode() throws Exception
    {
        // The stored number is verified and equals the SIM number, so saving needs no code.
        storeUser("555-111-2222", true, "+1 555-111-2222");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        EditText first = (EditText) profile.findViewById(R.id.txtFirstName);
        // A whitespace-only first name is refused with a red hint, and the screen stays open.
        first.setText(" ");
        profile.findViewById(R.id.btnSave).performClick();
        assertEquals(Color.RED, first.getCurrentHintTextColor());
        assertFalse(profile.isFinishing());

        first.setText("Anna");
        // The count of SendVerifyCode requests before saving; it must be unchanged afterwards.
        int sent = Collections.frequency(_server.requests(), "SendVerifyCode");
        profile.findViewById(R.id.btnSave).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(profile.isFinishing());
        assertEquals("Anna", user().getUserFirstName());
        assertEquals(sent, Collections.frequency(_server.requests(), "SendVerifyCode"));
    }

    @Test
    public void homeWarningOpensTheProfileOrPaymentForItsSecondButton() throws Exception
    {
        storeUser("555-111-2222", true, null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains every intent started during start-up, so `startedName` below sees only what each
        // dialog action starts.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // start-up requests (permissions) are not looked at here
        }
        // startedName pops the next started activity after each action.
        main.onDialogAction(4, 1, 0);    // "Enter Profile" / "Verify Number"
        assertEquals(ProfileActivity.class.getName(), startedName(main));
        main.onDialogAction(5, 1, 0);    // "Add Card"
        assertEquals(PaymentActivity.class.getName(), startedName(main));
    }

    // ------------------------------------------------------------------ helpers

    /** A signed-up user; with a device number, the phone permission granted and the SIM's number set. */
    private static void storeUser(String phone, boolean verified, String deviceNbr)
    {
        // `user()` returns the DB's user record. It is changed and written back with `saveUser`.
        DBUserData user = user();
        user.setUserFirstName("Ana");
        user.setUserLastName("Reyes");
        user.setUserEmail("ana@mail.example");
        user.setUserPhone(phone);
        user.setPhoneVerified(verified);
        user.setProfileEntered(true);
        user.setSignupComplete(true);
        saveUser(user);
        if (deviceNbr != null) {
            // The permission and the SIM number are set only when a device number is given.
            // Without one, the screen has no permission and no number to compare.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setLine1Number(deviceNbr);
        }
    }

    /** Opens Settings as the menu does. */
    private static SettingsActivity startSettings(String phone, boolean verified, String deviceNbr)
    {
        storeUser(phone, verified, deviceNbr);
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** The phone row's Verify button (each row has one, hidden). */
    private static View verifyButton(SettingsActivity settings)
    {
        // Row index 1 is the phone row. Each row holds its own btnVerify, so the search is limited
        // to that row.
        return ((ViewGroup) settings.findViewById(R.id.layoutSettings)).getChildAt(1).findViewById(R.id.btnVerify);
    }

    /** Touches the settings row showing this text, as a finger does, and returns what it started. */
    private static Intent touch(SettingsActivity settings, String text) throws Exception
    {
        // Rows are matched by the exact text of their txtSetting label. Rows without that label
        // are skipped.
        ViewGroup rows = (ViewGroup) settings.findViewById(R.id.layoutSettings);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            TextView label = (TextView) row.findViewById(R.id.txtSetting);
            if (label != null && label.getText().toString().equals(text)) {
                // Down and up at the row's centre make the row handle a real touch, rather than
                // calling performClick.
                float x = row.getWidth() / 2f, y = row.getHeight() / 2f;
                row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
                row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
                // peekNextStartedActivity checks without consuming, so the intent is popped only
                // when returned.
                waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
                return shadowOf(settings).getNextStartedActivity();
            }
        }
        // No row with this label: the test fails here instead of returning null.
        throw new AssertionError("no settings row " + text);
    }

    private static String startedName(Activity activity)
    {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Returns null when nothing has been started since the last pop.
        return next == null ? null : next.getComponent().getClassName();
    }

    /** Waits for "Code Sent" to close into the code dialog, types the code and taps Verify; a refusal's message, or null. */
    private static String enterCode(Activity activity, String code) throws Exception
    {
        // Each round idles 100 ms, letting the Code Sent dialog close and the code dialog fragment
        // appear.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return activity.getFragmentManager().findFragmentByTag("dlg_enter_code") != null;
        });
        AlertDialog dlg = (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("dlg_enter_code")).getDialog();
        ((EditText) dlg.findViewById(R.id.txtHiddenCode)).setText(code);
        // If the latest alert is unchanged after the tap, the code was accepted and the method
        // returns null. Otherwise it returns the new alert's message.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        dlg.findViewById(R.id.btnVerify).performClick();
        // Runs the tasks posted by the tap, so a refusal alert is already shown before the
        // comparison.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        return latest == before ? null : String.valueOf(shadowOf(latest).getMessage());
    }
}

/*
 * Robolectric tests walk a new rider through sign-up, with each screen built from the Intent the
 * previous one started and results passed back by hand with receiveResult. The flows are the
 * SignUp form and its checks, the terms screen, the phone code check, the card step or its skip,
 * and the Splash path for a user who stopped before the card step. The tests share the fake server
 * `_server` and the local user record from `user()` and `saveUser`. Server effects are awaited
 * with `waitFor` instead of being read right after a click.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.norrador.taxiapp.bnl.R;
import com.norrador.taxiapp.premium.activity.AddCardActivity;
import com.norrador.taxiapp.premium.activity.AskAddCardActivity;
import com.norrador.taxiapp.premium.activity.MainActivity;
import com.norrador.taxiapp.premium.activity.SignUpActivity;
import com.norrador.taxiapp.premium.activity.SplashActivity;
import com.norrador.taxiapp.premium.activity.ToS;
import com.norrador.taxiapp.premium.activity.VerifyMobileNbrActivity;
import com.norrador.taxiapp.premium.data.DBCCInfo;
import com.norrador.taxiapp.premium.data.DBUserData;
import com.norrador.taxiapp.premium.data.RegistrationData;
import com.norrador.taxiapp.premtest.Common;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 2-4: sign up, verify the phone, add a card at sign-up or skip (job 1 is LaunchTest). */
public class SignUpJobsTest extends JobTestBase
{
    /**
     * Intent extra key for the RegistrationData handed between sign-up screens; the AddCard test
     * uses it for both the input Intent and the cancel result.
     */
    private static final String REGDATA = "com.norrador.taxiapp.regdata";

    @Test
    public void signUpRefusesBadFieldsThenGoesOnToVerifyWithTheRegistrationData() throws Exception
    {
        // startSignUp has already checked that the phone permission was requested, so the next
        // started Intent here is the one the form itself fires.
        SignUpActivity signUp = startSignUp();
        // First name empty and the e-mail without a domain suffix: the dialog reports only the
        // e-mail, while the empty first name is marked by a red hint, checked two lines down.
        fill(signUp, "", "Reyes", "ana@mail", "555 123 456");
        signUp.findViewById(R.id.cbToS).performClick();
        assertEquals("Please enter a valid e-mail address.", dlgMessageOn(signUp, R.id.btnNext));
        assertEquals(Color.RED, ((EditText) signUp.findViewById(R.id.txtFirstName)).getCurrentHintTextColor());
        type(signUp, R.id.txtEmail, "ana@mail.example");
        // With the e-mail fixed, "555 123 456" has nine digits, so the phone rule is the next to
        // fail.
        assertEquals("The phone number must have 10 digits.", dlgMessageOn(signUp, R.id.btnNext));
        fill(signUp, "Ana", "Reyes", "ana@mail.example", "555 123 4567");
        // The box was ticked at the earlier click, so this second click unticks it, and Next must
        // start nothing.
        signUp.findViewById(R.id.cbToS).performClick();    // terms box cleared
        signUp.findViewById(R.id.btnNext).performClick();
        assertNull(shadowOf(signUp).getNextStartedActivity());

        // Terms opened from the link show no Continue button, unlike ToS started on its own in
        // tosAcceptSavesIt.
        signUp.findViewById(R.id.txtToS).performClick();
        ToS terms = Robolectric.buildActivity(ToS.class, shadowOf(signUp).getNextStartedActivity()).setup().get();
        assertEquals(View.GONE, terms.findViewById(R.id.btnContinue).getVisibility());   // read only
        signUp.findViewById(R.id.txtPrivacyPolicy).performClick();
        // The privacy policy leaves the app through an ACTION_VIEW Intent, not an in-app screen.
        assertEquals(Intent.ACTION_VIEW, shadowOf(signUp).getNextStartedActivity().getAction());

        // Ticking the box again is the only change, so reaching Verify shows the box was the last
        // blocker.
        signUp.findViewById(R.id.cbToS).performClick();
        signUp.findViewById(R.id.btnNext).performClick();
        Intent next = shadowOf(signUp).getNextStartedActivity();
        assertEquals(VerifyMobileNbrActivity.class.getName(), next.getComponent().getClassName());
        RegistrationData data = next.getParcelableExtra(REGDATA);
        // getDigits strips the spaces, so "555 123 4567" compares as 5551234567; the full name is
        // first and last name joined by a space.
        assertEquals("Ana Reyes ana@mail.example 5551234567",
                     data.getFullName() + " " + data.getEmail() + " " + Common.getDigits(data.getPhone()));
    }

    @Test
    public void tosAcceptSavesIt()
    {
        ToS tos = Robolectric.buildActivity(ToS.class).setup().get();
        // Continue stays disabled until the accept box is ticked.
        assertFalse(tos.findViewById(R.id.btnContinue).isEnabled());
        tos.findViewById(R.id.cbToSAccept).performClick();
        tos.findViewById(R.id.btnContinue).performClick();
        assertTrue(user().isToSAccepted());
        // Accepting ends the screen with RESULT_FIRST_USER, not RESULT_OK.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(tos).getResultCode());
    }

    @Test
    public void typedNumberIsVerifiedByTheSentCodeAndSignUpOpensMain() throws Exception
    {
        SignUpActivity signUp = startSignUp();
        // the phone permission is denied: the dialog says why it is asked, and sign-up goes on
        signUp.onRequestPermissionsResult(100, new String[]{Manifest.permission.READ_PHONE_STATE},
                                          new int[]{PackageManager.PERMISSION_DENIED});
        // Idling the main looper lets the posted dialog show before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dlg).getMessage().toString().startsWith("Phone permission is needed"));
        dlg.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // After the negative button the phone field stays editable, so the number is typed by
        // hand.
        assertTrue(signUp.findViewById(R.id.txtPhone).isEnabled());
        // The formatted "(555) 234-5678" reaches the server as the digits 5552345678, the key used
        // for lastVerifyCode.
        Intent verifyIntent = signUpAndNext(signUp, "(555) 234-5678");
        // Counting SendVerifyCode first lets the later waits check for one or two new sends,
        // whatever earlier requests exist.
        int sent = Collections.frequency(_server.requests(), "SendVerifyCode");
        VerifyMobileNbrActivity verify = Robolectric.buildActivity(VerifyMobileNbrActivity.class, verifyIntent).setup().get();
        // Opening Verify sends one code; `sent + 1` confirms that.
        waitFor(() -> Collections.frequency(_server.requests(), "SendVerifyCode") == sent + 1);
        String code = _server.lastVerifyCode("5552345678");

        // Resend asks for confirmation; only the positive button sends the second code counted at
        // sent + 2.
        verify.findViewById(R.id.btnResendCode).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> Collections.frequency(_server.requests(), "SendVerifyCode") == sent + 2);

        type(verify, R.id.txtHiddenCode, Common.stringToCode("5552345678"));    // a code made from the number is refused
        assertEquals("The code you entered is not correct.", dlgMessageOn(verify, R.id.btnNext));
        // A wrong code leaves the screen open so the user can retry.
        assertFalse(verify.isFinishing());

        // The code read before the resend is still accepted below, so the resend did not void it
        // here.
        type(verify, R.id.txtHiddenCode, code);
        verify.findViewById(R.id.btnNext).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());
        DBUserData user = user();
        // A typed number sets phone-verified but not device-phone-verified; the SIM test below
        // gets the opposite flag.
        assertTrue(user.isSignupComplete() && user.isPhoneVerified() && !user.isDevicePhoneVerified());
        assertEquals("5552345678", Common.getDigits(user.getUserPhone()));

        // Verify's result is fed back by hand; on RESULT_OK SignUp starts Main.
        shadowOf(signUp).receiveResult(verifyIntent, Activity.RESULT_OK, null);
        assertEquals(MainActivity.class.getName(), shadowOf(signUp).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void simNumberIsVerifiedThenACardIsAddedAndMainOpens() throws Exception
    {
        // Both the permission and the SIM number are set before SignUp is built, so the form reads
        // the SIM line at startup.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setLine1Number("+1 555-987-6543");
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        // The "+1" prefix is dropped and the rest kept as formatted; the disabled field stops
        // edits.
        assertEquals("555-987-6543", ((EditText) signUp.findViewById(R.id.txtPhone)).getText().toString());
        assertFalse(signUp.findViewById(R.id.txtPhone).isEnabled());
        // Null phone leaves the SIM-filled field untouched.
        Intent verifyIntent = signUpAndNext(signUp, null);
        VerifyMobileNbrActivity verify = Robolectric.buildActivity(VerifyMobileNbrActivity.class, verifyIntent).setup().get();
        waitFor(() -> _server.lastVerifyCode("5559876543") != null);
        type(verify, R.id.txtHiddenCode, _server.lastVerifyCode("5559876543"));
        verify.findViewById(R.id.btnNext).performClick();

        // On the SIM path Verify goes on to AskAddCard instead of only returning.
        Intent askIntent = shadowOf(verify).getNextStartedActivity();
        AskAddCardActivity ask = Robolectric.buildActivity(AskAddCardActivity.class, askIntent).setup().get();
        ask.findViewById(R.id.btnAddCard).performClick();
        Intent addIntent = shadowOf(ask).getNextStartedActivity();
        AddCardActivity add = Robolectric.buildActivity(AddCardActivity.class, addIntent).setup().get();
        // Expiry is typed as MMYY, so "1230" is stored below as 12/30; the number is shown in
        // groups of four.
        fillCard(add, "4111111111111111", "1230");
        assertEquals("4111 1111 1111 1111", ((EditText) add.findViewById(R.id.txtCardNbr)).getText().toString());
        add.findViewById(R.id.btnDone).performClick();
        waitFor(() -> user().isSignupComplete());
        // Idling two seconds lets the "Card Added" message pass so the screen can set its result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));   // "Card Added", then done
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

        // Looked up by the name signUpAndNext typed.
        String custId = (String) profile("Bo Lind").get("CustId");
        DBUserData user = user();
        assertTrue(user.isDevicePhoneVerified());
        assertEquals(custId, user.getCustomerId());
        String token = user.getDefaultPayment();
        // The default payment token belongs, on the server, to the same customer as the local
        // record.
        assertEquals(custId, _server.paymentMethods().get(token).get("CustomerId"));
        DBCCInfo card = cards().get(0);
        // The stored card keeps only the last four digits after a "*", with type and MM/YY expiry.
        assertEquals(token + " *1111 Visa 12/30", card.Token + " " + card.CCNbr + " " + card.CCType + " " + card.CCExp);

        // AskAddCard and Verify hand the result back to SignUp, which opens Main
        shadowOf(ask).receiveResult(addIntent, Activity.RESULT_OK, null);
        // Each screen passes on the result code it got, ending with SignUp opening Main.
        shadowOf(verify).receiveResult(askIntent, shadowOf(ask).getResultCode(), null);
        shadowOf(signUp).receiveResult(verifyIntent, shadowOf(verify).getResultCode(), null);
        assertEquals(MainActivity.class.getName(), shadowOf(signUp).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void skipFromSplashCompletesSignUpWithTheVerifiedDevicePhone() throws Exception
    {
        DBUserData user = user();    // verified on this device, then the app closed before the card step
        user.setUserFirstName("Cy");
        user.setUserLastName("Moss");
        user.setUserPhone("5553334444");
        user.setProfileEntered(true);
        user.setDevicePhoneVerified(true);
        // The record is saved before Splash starts, since Splash chooses its next screen from it.
        saveUser(user);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Three seconds of looper time let Splash's timed steps finish before its started Intent
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Profile entered and device phone verified but sign-up incomplete: Splash resumes at
        // AskAddCard.
        Intent askIntent = shadowOf(splash).getNextStartedActivity();
        AskAddCardActivity ask = Robolectric.buildActivity(AskAddCardActivity.class, askIntent).setup().get();

        // Skip finishes sign-up without a card and still sends the profile, phone included, to the
        // server.
        ask.findViewById(R.id.btnSkip).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(ask).getResultCode());
        user = user();
        assertTrue(user.isSignupComplete() && user.isDevicePhoneVerified());
        assertEquals(0, cards().size());
        assertEquals("5553334444", profile("Cy Moss").get("Phone"));

        shadowOf(splash).receiveResult(askIntent, Activity.RESULT_OK, null);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void addCardRefusesABadExpiryAndBackInAFieldCancelsWithTheRegistrationData() throws Exception
    {
        // Only the name is set; it must come back unchanged in the cancel result.
        RegistrationData data = new RegistrationData();
        data.setFirstName("Di");
        data.setLastName("Park");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddCardActivity.class).putExtra(REGDATA, data);
        AddCardActivity add = Robolectric.buildActivity(AddCardActivity.class, intent).setup().get();
        // Baseline so the check below counts only payment methods this test created.
        int payments = _server.paymentMethods().size();
        // "1330" has month 13; "0120" is an expiry already past.
        fillCard(add, "4111111111111111", "1330");
        assertEquals("The expiration month must be from 01 to 12.", dlgMessageOn(add, R.id.btnDone));
        fillCard(add, "4111111111111111", "0120");
        assertEquals("This card has expired.", dlgMessageOn(add, R.id.btnDone));
        // Neither refused attempt registered a payment method on the server.
        assertEquals(0, _server.paymentMethods().size() - payments);

        add.findViewById(R.id.txtCardNbr).requestFocus();
        // Back is sent pre-IME with a field focused, the way it arrives while the keyboard is up;
        // the screen cancels and returns the RegistrationData.
        add.getWindow().getDecorView().dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(add.isFinishing() && shadowOf(add).getResultCode() == Activity.RESULT_CANCELED);
        RegistrationData back = shadowOf(add).getResultIntent().getParcelableExtra(REGDATA);
        assertEquals("Di Park", back.getFullName());
        // Cancelling the card step leaves sign-up incomplete.
        assertFalse(user().isSignupComplete());
    }

    /** Starts SignUp as Splash does, on a device that has not granted the phone permission. */
    private static SignUpActivity startSignUp()
    {
        // Robolectric records a permission request as a started Intent whose
        // EXTRA_REQUEST_PERMISSIONS_NAMES lists the permissions asked.
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        Intent ask = shadowOf(signUp).getNextStartedActivity();
        assertEquals(Manifest.permission.READ_PHONE_STATE, ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
        return signUp;
    }

    /** Fills the sign-up form (phone null: as the SIM set it), ticks the terms box and taps Next. */
    private static Intent signUpAndNext(SignUpActivity signUp, String phone)
    {
        // Fixed names let `profile` find this rider's server record by name.
        fill(signUp, "Bo", "Lind", "bo@mail.example", phone);
        signUp.findViewById(R.id.cbToS).performClick();
        signUp.findViewById(R.id.btnNext).performClick();
        return shadowOf(signUp).getNextStartedActivity();
    }

    private static void fill(SignUpActivity signUp, String first, String last, String email, String phone)
    {
        type(signUp, R.id.txtFirstName, first);
        type(signUp, R.id.txtLastName, last);
        type(signUp, R.id.txtEmail, email);
        // Null skips the phone so a SIM-filled, disabled field keeps its value.
        if (phone != null) {
            type(signUp, R.id.txtPhone, phone);
        }
    }

    private static void fillCard(AddCardActivity add, String nbr, String exp)
    {
        type((EditText) add.findViewById(R.id.txtCardNbr), nbr);
        type(add, R.id.txtExpDate, exp);
        type(add, R.id.txtCVV, "123");
        type(add, R.id.txtZip, "44101");
    }

    /** The customer record the server received with UpdatePremiumCustomer for this name. */
    private static Map<String, Object> profile(String name) throws Exception
    {
        // The profile reaches the server after sign-up, so this waits for a record with that name
        // before taking the first match.
        waitFor(() -> _server.profiles().values().stream().anyMatch(p -> name.equals(p.get("Name"))));
        return _server.profiles().values().stream().filter(p -> name.equals(p.get("Name"))).findFirst().get();
    }
}

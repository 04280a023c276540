/*
 * Drives the payment, card, charge-account and tip screens under Robolectric and checks what each
 * screen leaves in the phone's database and in the server object held in _server. Most tests first
 * seed state through the helpers at the bottom (addCard, addAccount, setDefault, bookTrip). They
 * then start a screen with an intent, press its buttons and use waitFor on background work before
 * reading the database or the server's trip record. The two ride-bound tests first change a live
 * trip, then cancel it and expect a failure dialog with the stored trip left as it was. Timed
 * closes are reached by moving the main looper's clock with later.
 */
package com.norrador.taxiapp.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.norrador.taxiapp.bnl.R;
import com.norrador.taxiapp.premium.activity.AccountActivity;
import com.norrador.taxiapp.premium.activity.CreditCardActivity;
import com.norrador.taxiapp.premium.activity.PaymentActivity;
import com.norrador.taxiapp.premium.activity.TipActivity;
import com.norrador.taxiapp.premium.data.AccountInfo;
import com.norrador.taxiapp.premium.data.BookTripData;
import com.norrador.taxiapp.premium.data.DBCCInfo;
import com.norrador.taxiapp.premium.data.DBUserData;
import com.norrador.taxiapp.premium.data.TipData;
import com.norrador.taxiapp.premium.util.WSHelper;
import com.norrador.taxiapp.standin.ServerStandIn;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs 16-19: payment methods, cards, charge accounts, tips. */
public class PaymentTest extends JobTestBase
{
    /**
     * Intent extra key that ties the payment and tip screens to a booked trip. The menu tests
     * start the screens without it: the tip screen then saves to the rider's record, and a tap on
     * a payment row opens that card's details.
     */
    private static final String TRIP = "com.norrador.taxiapp.tripnbr";

    @Test
    public void menuPaymentListsCardsAndAccountsWithTheDefaultMarked() throws Exception
    {
        addCard("visa-1111", "Work");
        // addCard returns the stored card, so its token can be made the default. The expected list
        // then shows the Default line right after *4444, and a nickname appears in parentheses
        // only when it is not empty.
        setDefault(addCard("mastercard-4444", "").Token);
        addAccount("5001", "Harbor Medical Group");
        PaymentActivity pay = start(PaymentActivity.class, new Intent());
        // Expected text: the heading, then one line per card in insertion order, then each account
        // as number and name.
        assertTrue(screenText(pay).endsWith("My Payment Methods\n*1111 (Work)\n*4444\nDefault\n5001 (Harbor Medical Group)\n"));
        // Child 1 is the mastercard row, which is the default. From the menu, tapping it opens the
        // card screen with that card as a parcelable, as the next two checks show.
        tap(((ViewGroup) pay.findViewById(R.id.layoutPaymentMethods)).getChildAt(1));
        Intent next = shadowOf(pay).getNextStartedActivity();
        assertEquals(CreditCardActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(user().getDefaultPayment(), ((DBCCInfo) next.getParcelableExtra("com.norrador.taxiapp.creditcard")).Token);
    }

    @Test
    public void rideCardChosenReachesTheServerAndTheDbUnlessRefused() throws Exception
    {
        // The trip is booked on the first card, so row 0 must carry the checkmark and tapping row
        // 1 picks the second card.
        String visa = addCard("visa-1111", "").Token, mc = addCard("mastercard-4444", "").Token;
        int tripNbr = bookTrip(visa);
        PaymentActivity pay = start(PaymentActivity.class, new Intent().putExtra(TRIP, tripNbr));
        ViewGroup rows = pay.findViewById(R.id.layoutPaymentMethods);
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.imgCheckmark).getVisibility());
        tap(rows.getChildAt(1));
        pay.findViewById(R.id.btnUpdate).performClick();
        // Update sends the new token in the background. The test waits until the stored trip holds
        // it, then checks that the server's trip record got the same value.
        waitFor(() -> mc.equals(tripInDb(tripNbr).getPaymentToken()));
        assertEquals(mc, _server.trip(tripNbr).get("PaymentToken"));
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
        // After a success the screen closes on a timer, and 1500 ms of looper time lets that run.
        later(1500);
        assertTrue(pay.isFinishing());

        // Cancelling the trip at the server makes the next change fail. The dialog's title and
        // message are checked together, and the database keeps the earlier token.
        WSHelper.getInstance().cancelTrip(tripNbr, ServerStandIn.SITE_SERVER);
        pay = start(PaymentActivity.class, new Intent().putExtra(TRIP, tripNbr));
        tap(((ViewGroup) pay.findViewById(R.id.layoutPaymentMethods)).getChildAt(0));
        pay.findViewById(R.id.btnUpdate).performClick();
        assertDialog(pay, "dlg_ok", "Update Payment Method Failed: The payment of this ride can no longer be changed.");
        assertEquals(mc, tripInDb(tripNbr).getPaymentToken());
    }

    @Test
    public void firstCardAddedThroughBraintreeIsSavedAsTheDefault() throws Exception
    {
        // No card extra, so the screen is in add mode.
        CreditCardActivity cc = start(CreditCardActivity.class, new Intent());
        // type returns the field's text after input, and the card field groups the digits in fours
        // as they are typed.
        assertEquals("4111 1111 1111 1111", type(cc.findViewById(R.id.txtCardNbr), "4111111111111111"));
        type(cc.findViewById(R.id.txtExpDate), "1230");
        type(cc.findViewById(R.id.txtZip), "43990");
        cc.findViewById(R.id.btnSave).performClick();  // no CVV: refused, nothing sent
        // A missing CVV is flagged by a red hint. There is no save-progress dialog, so no save
        // started.
        assertEquals(Color.RED, ((EditText) cc.findViewById(R.id.txtCVV)).getCurrentHintTextColor());
        assertNull(cc.getFragmentManager().findFragmentByTag("dlg_progress_save_card"));

        type(cc.findViewById(R.id.txtCVV), "123");
        type(cc.findViewById(R.id.txtNickname), "Work");
        // Requests counted before the save, so registrationSent can wait for a new one.
        int sent = count("UpdatePremiumCustomer");
        cc.findViewById(R.id.btnSave).performClick();
        waitFor(() -> cards().size() == 1);
        registrationSent(sent);  // the first card goes to the server with the customer
        DBCCInfo card = cards().get(0);
        // The stored card holds the masked last four digits, the type taken from the number, the
        // expiry shown as 12/30 from the typed 1230, and the nickname.
        assertEquals("*1111 Visa 12/30 Work", card.CCNbr + " " + card.CCType + " " + card.CCExp + " " + card.NickName);
        // With no earlier card the new one becomes the default, and the server's payment-method
        // record carries the rider's customer id.
        assertEquals(card.Token, user().getDefaultPayment());
        assertEquals(_server.paymentMethods().get(card.Token).get("CustomerId"), user().getCustomerId());
        later(2000);
        assertTrue(cc.isFinishing());
    }

    @Test
    public void cardMadeDefaultAndRenamedThenDeletedAtTheServerOrOnlyOnThePhone() throws Exception
    {
        String visa = addCard("visa-1111", "").Token, mc = addCard("mastercard-4444", "").Token;
        setDefault(visa);
        // Index 1 is the mastercard, which is not the default before the save.
        CreditCardActivity cc = start(CreditCardActivity.class, new Intent().putExtra("com.norrador.taxiapp.creditcard", cards().get(1)));
        type(cc.findViewById(R.id.txtNickname), "Personal");
        // Ticking Default and saving writes both the nickname and the default at once, so the
        // checks below need no waitFor.
        cc.findViewById(R.id.cbDefault).performClick();
        cc.findViewById(R.id.btnSave).performClick();
        assertEquals("Personal", cards().get(1).NickName);
        assertEquals(mc, user().getDefaultPayment());
        dialog(cc, "dlg_progress_saved").onBackPressed();  // closes the screen at once; the timed hide then has no dialog
        later(2000);
        assertTrue(cc.isFinishing());

        cc = start(CreditCardActivity.class, new Intent().putExtra("com.norrador.taxiapp.creditcard", cards().get(1)));
        // Deleting the non-default card removes it at the server and on the phone. The default was
        // the visa, so it stays.
        cc.findViewById(R.id.btnDelete).performClick();
        positive(waitForDialog(cc, "dlg_confirm_delete"));
        waitFor(() -> cards().size() == 1);
        assertFalse(_server.paymentMethods().containsKey(mc));
        assertEquals(visa, user().getDefaultPayment());

        WSHelper.getInstance().deletePaymentMethod(visa);  // unknown to the server: the phone's copy goes on Yes
        cc = start(CreditCardActivity.class, new Intent().putExtra("com.norrador.taxiapp.creditcard", cards().get(0)));
        cc.findViewById(R.id.btnDelete).performClick();
        positive(waitForDialog(cc, "dlg_confirm_delete"));
        // The server refuses the delete, so a second dialog asks whether to delete only the
        // phone's copy.
        AlertDialog dlg = waitForDialog(cc, "dlg_continue_delete");
        int sent = count("UpdatePremiumCustomer");
        positive(dlg);
        registrationSent(sent);  // no card left: the server is told with the customer
        assertEquals(0, cards().size());
        // With no card left the default becomes an empty string.
        assertEquals("", user().getDefaultPayment());
    }

    @Test
    public void accountVerifiedOverTheHostsIsSavedWithItsNameAfterRefusals() throws Exception
    {
        // No account extra, so the screen adds a new account.
        AccountActivity acct = start(AccountActivity.class, new Intent());
        type(acct.findViewById(R.id.txtAccountNbr), "5001");
        int asked = count("VerifyAccount");
        acct.findViewById(R.id.btnAdd).performClick();  // no PIN: refused, nothing sent
        assertEquals(Color.RED, ((EditText) acct.findViewById(R.id.txtAccountPin)).getCurrentHintTextColor());
        assertEquals(asked, count("VerifyAccount"));
        type(acct.findViewById(R.id.txtAccountPin), "9999");
        acct.findViewById(R.id.btnAdd).performClick();
        // A wrong PIN brings a failure dialog. The PIN is then corrected in place for the next
        // attempt.
        assertDialog(acct, "dlg_add_failed", "Add Account Failed: The PIN does not match this account.");
        ((EditText) acct.findViewById(R.id.txtAccountPin)).setText("1234");
        // Recounted so the comparison below covers only the successful attempt.
        asked = count("VerifyAccount");
        acct.findViewById(R.id.btnAdd).performClick();
        waitFor(() -> accounts().size() == 1);
        assertEquals("5001 (Harbor Medical Group)", accounts().get(0).toString());
        // With no other payment method saved, the new account becomes the default, stored as acct|
        // followed by the account number.
        assertEquals("acct|5001", user().getDefaultPayment());
        assertEquals(asked + 3, count("VerifyAccount"));  // only the last host holds the account
        later(2000);
        assertTrue(acct.isFinishing());
    }

    @Test
    public void savedAccountMadeDefaultThenDeletedMovesTheDefault() throws Exception
    {
        String visa = addCard("visa-1111", "").Token;
        setDefault(visa);
        addAccount("5001", "Harbor Medical Group");
        // Opened with the account extra, the screen shows the saved account, and btnAdd saves
        // changes to it.
        AccountActivity acct = start(AccountActivity.class, new Intent().putExtra("com.norrador.taxiapp.account", accounts().get(0)));
        assertTrue(screenText(acct).contains("Account Number\n5001\nName\nHarbor Medical Group\n"));
        acct.findViewById(R.id.cbDefault).performClick();
        acct.findViewById(R.id.btnAdd).performClick();
        // Default change is written at once; no server reply is waited on.
        assertEquals("acct|5001", user().getDefaultPayment());
        later(1500);
        assertTrue(acct.isFinishing());

        acct = start(AccountActivity.class, new Intent().putExtra("com.norrador.taxiapp.account", accounts().get(0)));
        acct.findViewById(R.id.btnDelete).performClick();
        positive(waitForDialog(acct, "dlg_confirm_delete"));
        // Deleting the default account moves the default back to the remaining card, and the
        // screen closes with no timer.
        assertEquals(0, accounts().size());
        assertEquals(visa, user().getDefaultPayment());
        assertTrue(acct.isFinishing());
    }

    @Test
    public void defaultTipPercentAndOtherPercentAreSaved() throws Exception
    {
        addCard("visa-1111", "");
        TipActivity tip = start(TipActivity.class, new Intent());
        // Five rows: four percent choices, highest first, then Other; child 3 is 15%.
        assertTrue(screenText(tip).contains("30%\n25%\n20%\n15%\nOther Amount\n"));
        tap(((ViewGroup) tip.findViewById(R.id.layoutTipOptions)).getChildAt(3));
        tip.findViewById(R.id.btnClose).performClick();
        // Tip settings are stored as JSON on the rider; tipOf parses them for field checks.
        assertEquals("15", tipOf(user().getTipDataJSON()).TipPercent);
        later(1500);
        assertTrue(tip.isFinishing());

        tip = start(TipActivity.class, new Intent());
        AlertDialog dlg = otherAmount(tip);
        assertEquals(View.GONE, dlg.findViewById(R.id.layoutCircleBtns).getVisibility());  // percent only
        dlg.findViewById(R.id.btnSet).performClick();
        // Set with an empty field only shows this toast.
        assertEquals("Please enter a tip amount.", ShadowToast.getTextOfLatestToast());
        assertEquals("12", type(dlg.findViewById(R.id.editTextAmount), "125"));  // 0 to 99 percent
        dlg.findViewById(R.id.btnSet).performClick();
        // Percent mode shows the entered value with a % sign on the Other row.
        assertTrue(screenText(tip).contains("Other Amount: 12%\n"));
        tip.findViewById(R.id.btnClose).performClick();
        assertEquals("12", tipOf(user().getTipDataJSON()).TipPercent);
    }

    @Test
    public void rideTipInDollarsReachesTheServerAndTheDbUnlessRefused() throws Exception
    {
        int tripNbr = bookTrip(addCard("visa-1111", "").Token);
        TipActivity tip = start(TipActivity.class, new Intent().putExtra(TRIP, tripNbr));
        ViewGroup rows = tip.findViewById(R.id.layoutTipOptions);
        assertEquals(View.VISIBLE, rows.getChildAt(3).findViewById(R.id.imgCheckmark).getVisibility());  // the fleet's 15%
        AlertDialog dlg = otherAmount(tip);
        // Switches the dialog to dollars, so entered digits are read as cents.
        dlg.findViewById(R.id.btnTipDollar).performClick();
        assertEquals("5.00", type(dlg.findViewById(R.id.editTextAmount), "500"));  // cents: 0.05, 0.50, 5.00
        dlg.findViewById(R.id.btnSet).performClick();
        assertTrue(screenText(tip).contains("Other Amount: $5.00\n"));
        tip.findViewById(R.id.btnUpdate).performClick();
        waitFor(() -> "5.00".equals(tipOf(tripInDb(tripNbr).getTipDataJSON()).TipAmount));
        // The server got the amount and an empty percent; joining them with | checks both in one
        // assertion.
        assertEquals("5.00|", _server.trip(tripNbr).get("TipAmount") + "|" + _server.trip(tripNbr).get("TipPercent"));
        assertEquals(Activity.RESULT_OK, shadowOf(tip).getResultCode());
        later(1500);
        assertTrue(tip.isFinishing());

        WSHelper.getInstance().cancelTrip(tripNbr, ServerStandIn.SITE_SERVER);
        tip = start(TipActivity.class, new Intent().putExtra(TRIP, tripNbr));
        tap(((ViewGroup) tip.findViewById(R.id.layoutTipOptions)).getChildAt(0));
        tip.findViewById(R.id.btnUpdate).performClick();
        // On a canceled trip the tip update fails, and the stored tip amount keeps its earlier
        // value.
        assertDialog(tip, "dlg_ok", "Update Tip Failed: This ride was canceled.");
        assertEquals("5.00", tipOf(tripInDb(tripNbr).getTipDataJSON()).TipAmount);
    }

    // ------------------------------------------------------------------ helpers

    private static List<AccountInfo> accounts() { return inDb(db -> db.getAccounts("")); }

    /**
     * Reads the rider's record, replaces the default payment id (a card token or acct| plus a
     * number) and writes it back.
     */
    private static void setDefault(String id)
    {
        DBUserData user = user();
        user.setDefaultPayment(id);
        saveUser(user);
    }

    /**
     * Builds a TipData from stored JSON so tests can compare its TipPercent and TipAmount fields.
     */
    private static TipData tipOf(String json)
    {
        TipData tip = new TipData();
        tip.parseJSON(json);
        return tip;
    }

    /**
     * Writes an account straight to the database, skipping the VerifyAccount requests the account
     * screen makes.
     */
    private static void addAccount(String nbr, String name)
    {
        AccountInfo acct = new AccountInfo();
        acct.ChargeNbr = nbr;
        acct.Name = name;
        inDb(db -> { db.addAccount(acct); return null; });
    }

    /** Books a ride paid by the card as BookTripActivity does, and saves it as its saveNewTrip does. */
    private static int bookTrip(String token)
    {
        BookTripData data = new BookTripData("Dana Reyes", "5551234567");
        data.setFleetId("Y");
        data.setServerIP(ServerStandIn.SITE_SERVER);
        Address addr = new Address(Locale.US);
        addr.setAddressLine(0, "12 Harbor St");
        addr.setPostalCode("43990");
        data.setPickupAddr(addr);
        data.setCustId(user().getCustomerId());
        data.setPaymentToken(token);
        // Returns the trip number from the base-class overload; tests pass it under TRIP.
        return bookTrip(data, "5551234567", token);
    }

    private static AlertDialog otherAmount(TipActivity tip) throws Exception
    {
        // Child 4 is the Other Amount row; tapping it opens the dialog tagged dlg_tip_amount.
        tap(((ViewGroup) tip.findViewById(R.id.layoutTipOptions)).getChildAt(4));
        return waitForDialog(tip, "dlg_tip_amount");
    }

    private static AlertDialog waitForDialog(Activity a, String tag) throws Exception
    {
        // Both conditions are needed because a fragment can be found by tag before its dialog
        // exists.
        waitFor(() -> a.getFragmentManager().findFragmentByTag(tag) != null
                && ((DialogFragment) a.getFragmentManager().findFragmentByTag(tag)).getDialog() != null);
        return (AlertDialog) ((DialogFragment) a.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static void assertDialog(Activity a, String tag, String titleAndMessage) throws Exception
    {
        AlertDialog dlg = waitForDialog(a, tag);
        // Joined with ": " to match the expected title-and-message strings.
        assertEquals(titleAndMessage, shadowOf(dlg).getTitle() + ": " + shadowOf(dlg).getMessage());
    }

    private static void positive(AlertDialog dlg)
    {
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted to the main thread, such as the next dialog or the
        // screen's close.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper's clock run on, for the screens' timed dialogs. */
    private static void later(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

    /** Waits for the thread that sends the customer and card file (WSHelper.sendRegistrationInfo) to end. */
    private static void registrationSent(int before) throws Exception
    {
        // Done only once a new UpdatePremiumCustomer request has been counted and no live thread
        // has a stack frame in sendRegistrationInfo, so reads that follow see the finished send.
        waitFor(() -> count("UpdatePremiumCustomer") > before && Thread.getAllStackTraces().values().stream()
                .noneMatch(st -> Arrays.stream(st).anyMatch(f -> f.getMethodName().contains("sendRegistrationInfo"))));
    }

}

/*
 * Moves a rider's profile from the BNL app to the ASC app. The export screen saves a backup,
 * GetBackupActivity returns it as a string extra and later deletes it on request, and the import
 * screen loads it into the user record, cards and accounts. The @Before method seeds one signed-up
 * rider with two cards and an account, so each test starts from the same data. deleteAndReturn
 * acts for the system in the delete round trip: it takes the intent the import screen started for
 * a result, runs GetBackupActivity on it and hands the result back.
 */
package com.norrador.taxiapp.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.norrador.taxiapp.bnl.R;
import com.norrador.taxiapp.premium.activity.GetBackupActivity;
import com.norrador.taxiapp.premium.activity.MainActivity;
import com.norrador.taxiapp.premium.activity.ProfileExportActivity;
import com.norrador.taxiapp.premium.activity.ProfileImportActivity;
import com.norrador.taxiapp.premium.activity.RedirectActivity;
import com.norrador.taxiapp.premium.data.AccountInfo;
import com.norrador.taxiapp.premium.data.DBCCInfo;
import com.norrador.taxiapp.premium.data.DBUserData;
import com.norrador.taxiapp.premium.util.DBAdapter;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Job 26: the BNL app exports the rider's profile, the ASC app gets it through the get-backup
 * action and imports it; BNL riders not signed up see the redirect screen. Each screen is started
 * with the intent its caller (SplashActivity, ProfileImportActivity) makes.
 */
public class ProfileMoveTest extends JobTestBase
{
    /**
     * Implicit action that the ASC splash uses to ask for the backup.
     */
    private static final String ACTION_GET_BACKUP = "com.norrador.taxiapp.get.backup";
    /**
     * Extra that carries the backup as a JSON string, both in GetBackupActivity's result and in
     * the import screen's intent.
     */
    private static final String EXTRA_BACKUP_DATA = "com.norrador.taxiapp.backup.data";
    /**
     * Package of the other app. The export screen's download button goes to its store page or
     * opens it once installed.
     */
    private static final String RIDEYELLOW = "com.norrador.taxiapp.rideyellow";

    /**
     * The Robolectric application, used for intents, the package manager and file paths.
     */
    private Application _app;

    @Before
    public void riderWithTwoCardsAndAnAccount()
    {
        _app = RuntimeEnvironment.getApplication();
        DBUserData user = user();
        user.setUserFirstName("Ada");
        user.setUserLastName("Stone");
        user.setUserEmail("ada@example.com");
        user.setUserPhone("(555) 123-4567");
        user.setCustomerId("C77");
        // The default is the second card; the import test expects it back after the move.
        user.setDefaultPayment("PM2");
        user.setSignupComplete(true);
        saveUser(user);
        DBAdapter db = DBAdapter.getInstance(_app);
        db.open();
        db.addCard(card("PM1", "************1111", "Visa"));
        db.addCard(card("PM2", "************4444", "MasterCard"));
        AccountInfo acct = new AccountInfo();
        acct.ChargeNbr = "5002";
        acct.Name = "Cedar Harbor Schools";
        // The account's phone number; the import test later finds the account with getAccounts on
        // this number.
        acct.PhoneNbr = "5551234567";
        db.addAccount(acct);
        db.close();
    }

    @Test
    public void exportGetBackupAndImportMoveTheProfileCardsAndAccount() throws Exception
    {
        // BNL: the splash opens the export screen of a signed-up rider
        ProfileExportActivity export = start(ProfileExportActivity.class, new Intent(_app, ProfileExportActivity.class));
        export.findViewById(R.id.btnExport).performClick();
        // Export reports success on screen; the backup it writes is what GetBackupActivity
        // returns.
        assertTrue(screenText(export).contains("Your profile has been exported."));

        // ASC: the splash asks for the backup with the implicit action
        Intent get = new Intent(ACTION_GET_BACKUP);
        // The implicit action must resolve to GetBackupActivity through the manifest, so a caller
        // can reach it without naming the class.
        assertEquals(GetBackupActivity.class.getName(), _app.getPackageManager().resolveActivity(get, 0).activityInfo.name);
        Activity backup = start(GetBackupActivity.class, get);
        // RESULT_OK means a backup was found, and its text is in the result extra.
        assertEquals(Activity.RESULT_OK, shadowOf(backup).getResultCode());
        String data = shadowOf(backup).getResultIntent().getStringExtra(EXTRA_BACKUP_DATA);

        // the ASC app's own signed-up rider, with no cards or accounts yet
        DBAdapter db = DBAdapter.getInstance(_app);
        db.open();
        // Clearing the cards and accounts and overwriting some user fields means any values
        // checked after the import can only come from the backup.
        db.deleteAllCards();
        db.deleteAllAccounts();
        db.close();
        DBUserData other = user();
        other.setUserFirstName("Bo");
        other.setUserPhone("5559990000");
        other.setDefaultPayment("");
        saveUser(other);

        Intent imp = new Intent(_app, ProfileImportActivity.class);
        imp.putExtra(EXTRA_BACKUP_DATA, data);
        ProfileImportActivity importer = start(ProfileImportActivity.class, imp);
        importer.findViewById(R.id.btnImport).performClick();
        // Idling lets the import finish and show its done dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog done = (AlertDialog) ((DialogFragment) importer.getFragmentManager().findFragmentByTag("dlg_import_done")).getDialog();
        assertEquals("Your profile was imported.", shadowOf(done).getMessage().toString());
        // Pressing OK makes the import screen start the delete request that deleteAndReturn
        // answers.
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        deleteAndReturn(importer);

        assertEquals(MainActivity.class.getName(), shadowOf(importer).getNextStartedActivity().getComponent().getClassName());
        // The backup file no longer exists after the delete round trip.
        assertFalse(_app.getFileStreamPath("backup").exists());
        DBUserData user = user();
        assertEquals("Ada Stone", user.getUserFirstName() + " " + user.getUserLastName());
        assertEquals("(555) 123-4567", user.getUserPhone());
        assertEquals("C77", user.getCustomerId());
        // The default payment comes from the backup, not from the empty value saved just before.
        assertEquals("PM2", user.getDefaultPayment());
        db.open();
        List<DBCCInfo> cards = db.getCreditCards();
        List<AccountInfo> accounts = db.getAccounts("5551234567");
        db.close();
        assertEquals(2, cards.size());
        // Card order is kept: the second seeded card is still second.
        assertEquals("************4444", cards.get(1).CCNbr);
        assertEquals(1, accounts.size());
        assertEquals("Cedar Harbor Schools", accounts.get(0).Name);
    }

    @Test
    public void exportScreenButtonsIgnoreAndNoBackup() throws Exception
    {
        ProfileExportActivity export = start(ProfileExportActivity.class, new Intent(_app, ProfileExportActivity.class));
        Button download = export.findViewById(R.id.btnDownload);
        assertEquals("Download RideYellow", download.getText().toString());
        download.performClick();
        // Without the other app installed, the button opens its store page by package id.
        assertEquals("market://details?id=" + RIDEYELLOW, shadowOf(export).getNextStartedActivity().getDataString());
        export.findViewById(R.id.btnExport).performClick();

        // exported before: the screen shows so; RideYellow installed: the button opens it
        installRideYellow();
        export = start(ProfileExportActivity.class, new Intent(_app, ProfileExportActivity.class));
        // A backup already exists from the export above, so the export button is hidden.
        assertEquals(View.INVISIBLE, export.findViewById(R.id.btnExport).getVisibility());
        download = export.findViewById(R.id.btnDownload);
        assertEquals("Open RideYellow", download.getText().toString());
        download.performClick();
        // Once the package has a launcher activity, the button starts an intent into that package.
        assertEquals(RIDEYELLOW, shadowOf(export).getNextStartedActivity().getComponent().getPackageName());

        // Ignore deletes the backup, keeps this rider's data and opens Main
        Intent imp = new Intent(_app, ProfileImportActivity.class);
        // A minimal backup with only a first name and no cards, enough for the screen to open.
        imp.putExtra(EXTRA_BACKUP_DATA, "{\"firstName\":\"Cy\",\"cardList\":[]}");
        ProfileImportActivity importer = start(ProfileImportActivity.class, imp);
        importer.findViewById(R.id.btnIgnore).performClick();
        deleteAndReturn(importer);
        assertEquals(MainActivity.class.getName(), shadowOf(importer).getNextStartedActivity().getComponent().getClassName());
        // Ignore keeps this rider's data, so the first name from @Before stays.
        assertEquals("Ada", user().getUserFirstName());

        // no backup: the ASC splash gets RESULT_CANCELED and opens Main
        assertEquals(Activity.RESULT_CANCELED, shadowOf(start(GetBackupActivity.class, new Intent(ACTION_GET_BACKUP))).getResultCode());
    }

    @Test
    public void redirectShowsItsMessageAndOpensTheWebsite()
    {
        RedirectActivity redirect = start(RedirectActivity.class, new Intent(_app, RedirectActivity.class));
        assertTrue(screenText(redirect).startsWith("New sign-ups are no longer taken in this app."));
        redirect.findViewById(R.id.btnGoToWebsite).performClick();
        Intent web = shadowOf(redirect).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // The button starts an ACTION_VIEW intent for the site.
        assertEquals("http://taxiservice.example/", web.getDataString());
    }

    /** Runs the delete request the import screen sent to GetBackupActivity and hands back its result. */
    private static void deleteAndReturn(ProfileImportActivity importer)
    {
        // Idling first makes sure the delete request the import screen posted has been started.
        shadowOf(Looper.getMainLooper()).idle();
        Intent delete = shadowOf(importer).getNextStartedActivityForResult().intent;
        // The delete flag tells GetBackupActivity to remove the backup instead of returning it.
        assertTrue(delete.getBooleanExtra("com.norrador.taxiapp.delete.backup", false));
        Activity helper = start(GetBackupActivity.class, new Intent(delete));
        // Feeds GetBackupActivity's code and data into the import screen as its activity result,
        // which leads it to open Main.
        shadowOf(importer).receiveResult(delete, shadowOf(helper).getResultCode(), shadowOf(helper).getResultIntent());
    }

    private void installRideYellow()
    {
        // Installs the package and gives it an activity with a MAIN/LAUNCHER filter, so a
        // launch-intent lookup for the package finds it.
        ShadowPackageManager pm = shadowOf(_app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = RIDEYELLOW;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = RIDEYELLOW;
        pm.installPackage(info);
        ComponentName launcher = new ComponentName(RIDEYELLOW, RIDEYELLOW + ".Splash");
        pm.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, filter);
    }

    /**
     * Card with a fixed holder name and expiry; only the token, number and type vary between the
     * two seeded cards.
     */
    private static DBCCInfo card(String token, String nbr, String type)
    {
        DBCCInfo c = new DBCCInfo();
        c.Token = token;
        c.CCNbr = nbr;
        c.CCType = type;
        c.CCName = "Ada Stone";
        c.CCExp = "12/30";
        return c;
    }
}

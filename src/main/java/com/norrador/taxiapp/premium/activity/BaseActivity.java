/*
 * Supplies the shared menu, dialog, database and analytics plumbing that concrete screens extend.
 * A subclass calls initMenus after its layout is set, because it looks views up by id. initMenus
 * loads the stored user if needed, wires the right-hand popup button to the subclass's
 * getMenuOptions, and builds the navigation list. That list is shown in a sliding left drawer, or
 * as a popup when no drawer view is found. Selections with ids below 100 go back to the subclass
 * through handleMenuClicked, while ids of 100 and up go through MenuType to doMenuClick, which
 * starts activities, shows dialogs or runs WebServiceTask.
 */
package com.norrador.taxiapp.premium.activity;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.norrador.taxiapp.bnl.R;
import com.norrador.taxiapp.premium.customui.SlidingLayer;
import com.norrador.taxiapp.premium.data.DBUserData;
import com.norrador.taxiapp.premium.data.MenuObj;
import com.norrador.taxiapp.premium.data.PricingData;
import com.norrador.taxiapp.premium.data.TipData;
import com.norrador.taxiapp.premium.data.WebResponse;
import com.norrador.taxiapp.premium.dialog.DlgListView;
import com.norrador.taxiapp.premium.dialog.DlgODOComplaint;
import com.norrador.taxiapp.premium.dialog.DlgOKCancel;
import com.norrador.taxiapp.premium.dialog.DlgPricingMatrix;
import com.norrador.taxiapp.premium.dialog.DlgProgress;
import com.norrador.taxiapp.premium.dialog.OnDialogActionListener;
import com.norrador.taxiapp.premium.util.DBAdapter;
import com.norrador.taxiapp.premium.util.WSHelper;
import com.norrador.taxiapp.premtest.Common;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.TreeMap;

import org.json.JSONArray;

/**
 * Base activity class for other activities.
 * This is used to initialize common UI elements and such
 */
public abstract class BaseActivity extends FragmentActivity implements View.OnClickListener, PopupMenu.OnMenuItemClickListener, OnDialogActionListener, View.OnTouchListener, SlidingLayer.OnInteractListener {
    /**
     * Dialog ids passed to the dialogs this class shows; onDialogAction uses DLG_ID_PROGRESS to
     * tell the progress dialog's events apart from the others.
     */
    private static final int DLG_ID_OK = 100;
    private static final int DLG_ID_PROGRESS = 101;
    private static final int DLG_ID_SERVICED_CITIES = 102;

    /**
     * The task started by the Rates entry, kept so the progress dialog's back or cancel action can
     * stop it.
     */
    private WebServiceTask              _wsTask;
    /**
     * Stays null when menus are hidden or the layout has no sliding layer; onClick then falls back
     * to a popup built from _navList.
     */
    private SlidingLayer                _slidingLayout = null;
    private ImageButton                 _imgBtnMenu, _imgBtnDrawer;
    /**
     * Built by initMenus only when the drawer button exists; divider entries carry IsDivider and
     * no id.
     */
    private ArrayList<MenuObj>          _navList;
    private View                        _menuBG;
    private AlphaAnimation              _fadeIn;
    /**
     * Press highlight for drawer rows, loaded in initSlideMenuList and applied in onTouch.
     */
    private int                         _selectedMenuColor;
    /**
     * Subtitle view of the Default Tip drawer row, kept so updateMenuSubText can refresh it after
     * the user data is reloaded.
     */
    private TextView                    _txtDefaultTip;
    /**
     * Static, so a pricing list fetched by one screen is reused by every later instance of any
     * subclass until it is reset to null.
     */
    protected static ArrayList<PricingData> _pricingMatrix = null;
    /**
     * Created during construction, so it posts to the looper of the thread that builds the
     * activity.
     */
    protected Handler                   _handler = new Handler();
    /**
     * Loaded by getUserInfo; initMenus reads the tip JSON from it, which is why it is loaded first
     * there.
     */
    protected DBUserData 				_user;
    /**
     * Left null if getInstance throws, and each fb_ helper checks for that before logging.
     */
    protected FirebaseAnalytics 		_firebase = null;

    /**
     * Ids start at 100, and onMenuItemClick uses that value as the border between base-class
     * entries and subclass entries.
     */
    protected enum MenuType {
        DEFAULT(100), HOME(101), MY_RIDES(102), PAYMENT(103), DEFAULT_TIP(104),
        PROMO_CODES(105), SETTINGS(106), ODO_METER_RATES(107), ODO_COMPLAINTS(108),
        RATES(109);

        private final int _id;

        private MenuType(int id) {
            _id = id;
        }

        public int getId() {
            return _id;
        }

        /**
         * Filled once from values() in the static block; lookUp returns null for an id with no
         * entry, for example 110.
         */
        private static TreeMap<Integer, MenuType> _map = new TreeMap<Integer, MenuType>();

        static {
            for(MenuType menu : MenuType.values()) {
                _map.put(menu.getId(), menu);
            }
        }

        public static MenuType lookUp(int id) {
            return _map.get(id);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            //init google analytics
            _firebase = FirebaseAnalytics.getInstance(this);
        }
        catch(Exception e) {
            Common.logError(e, getLocalClassName() + ".onCreate");
        }
    }

    @Override
    public void onClick(View v) {
        // The drawer button opens the sliding layer if there is one; the menu button shows the
        // subclass's own options.
        switch(v.getId()) {
            case R.id.imgBtnDrawer:
                if(_slidingLayout != null) {
                    _slidingLayout.openLayer(true);
                }
                else {
                    // Dividers are skipped, and each id is also used as the sort order, so the
                    // popup is ordered by id rather than by list position. For example, Rates
                    // (109) comes after Meter Rates (107) and Complaints (108), although it is
                    // added before them.
                    PopupMenu popup = new PopupMenu(this, v);
                    Menu menu = popup.getMenu();

                    for(MenuObj mo : _navList) {
                        if(!mo.IsDivider) {
                            menu.add(Menu.NONE, mo.MenuId, mo.MenuId, mo.MenuText);
                        }
                    }

                    popup.setOnMenuItemClickListener(this);
                    popup.show();
                }
                break;
            case R.id.imgBtnMenu:
                // A null result means the screen has no extra options, and no popup is shown.
                MenuObj[] mObjs = getMenuOptions();
                if(mObjs != null) {
                    PopupMenu popup = new PopupMenu(this, v);
                    Menu menu = popup.getMenu();

                    for(MenuObj mo : mObjs) {
                        menu.add(Menu.NONE, mo.MenuId, mo.MenuId, mo.MenuText);
                    }

                    popup.setOnMenuItemClickListener(this);
                    popup.show();
                }
                break;
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean bReturn = false;
        try {
            // Ids below 100 belong to the subclass's getMenuOptions entries; the rest are MenuType
            // ids handled here.
            if(item.getItemId() < 100) {
                bReturn = handleMenuClicked(item.getItemId());
            }
            else {
                bReturn = doMenuClick(item.getItemId());
            }
        }
        catch(Exception e) {
            Common.logError(e, getLocalClassName() + ".onMenuItemClick");
        }
        return bReturn;
    }

    @Override
    public void onDialogAction(int dlgId, int action, int requestCode) {
        // Cancelling with interrupt means AsyncTask calls onCancelled instead of onPostExecute, so
        // no result dialog appears after the user backs out.
        if(dlgId == DLG_ID_PROGRESS  &&  (action == ACTION_BACK  ||  action == ACTION_CANCEL)) {
            _wsTask.cancel(true);
        }
    }

    /**
     * Logs a select event of type button; does nothing when analytics failed to start.
     */
    protected void fb_logButtonEvent(String btnName) {
    	if(_firebase != null) {
    		Common.logFirebaseSelectEvent(_firebase, btnName, "button");
    	}
    }

	protected void fb_logMenuEvent(String btnName) {
		if(_firebase != null) {
			Common.logFirebaseSelectEvent(_firebase, btnName, "menu");
		}
	}

	/**
	 * Sets the current screen name for analytics, again skipped when _firebase is null.
	 */
	protected void fb_setScreenName(String screenName) {
		if(_firebase != null) {
			_firebase.setCurrentScreen(this, screenName, null);
		}
    }

    /**
     * Returns number of cards
     */
    protected int getCardCount() {
        // Opens and closes the database for the one query; any failure is logged and the count
        // stays 0, which the Default Tip entry treats as having no cards.
        int cnt = 0;
        try {
            DBAdapter db = DBAdapter.getInstance(getApplicationContext());
            db.open();
            cnt = db.getCardCount();
            db.close();
        }
        catch(Exception e) {
            Common.logError(e, getLocalClassName() + ".getCardCount");
        }
        return cnt;
    }

    /**
     * Reloads _user from the database, then refreshes the tip subtitle if the drawer has already
     * been built.
     */
    protected void getUserInfo() {
        try {
            DBAdapter db = DBAdapter.getInstance(getApplicationContext());
            db.open();
            _user = db.getUserInfo();
            db.close();
            updateMenuSubText();
        }
        catch(Exception e) {
            Common.logError(e, getLocalClassName() + ".getUserInfo");
        }
    }

    /**
     * Overridden by derived classes - return true if handled
     */
    protected boolean handlePromoClicked() {
        //derived class will implement
        return(false);
    }

    /**
     * Implemented by derived classes, called when a menu has been clicked - return true it it was handled
     * @param menuId
     */
    protected abstract boolean handleMenuClicked(int menuId);

    /**
     * Hides the nav drawer button
     */
    protected void hideNavMenu() {
        // Only hides the button; the reference and any drawer stay in place.
        if(_imgBtnDrawer != null) {
            _imgBtnDrawer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Implemented by derived classes - return menu options or null
     */
    protected abstract MenuObj[] getMenuOptions();

    /**
     * bHideMenu hides the drawer button; otherwise the sliding layer is looked up and, if present,
     * configured and filled.
     */
    protected void initMenus(boolean bHideMenu) {
        try {
            // The tip subtitle below parses _user's tip JSON, so the user must be loaded before
            // the nav list is built.
            if(_user == null) {
                getUserInfo();
            }
            _imgBtnMenu = (ImageButton)findViewById(R.id.imgBtnMenu);
            _imgBtnDrawer = (ImageButton)findViewById(R.id.imgBtnDrawer);
            // Dropping the button reference skips the whole nav-list block below, and
            // _slidingLayout is not looked up, so no drawer is built.
            if(bHideMenu) {
                if(_imgBtnDrawer != null) {
                    _imgBtnDrawer.setVisibility(View.INVISIBLE);
                    _imgBtnDrawer = null;
                }
            }
            else {
                _slidingLayout = (SlidingLayer)findViewById(R.id.slidingLayer);
            }
            if(_slidingLayout != null) {
                _slidingLayout.setStickTo(SlidingLayer.STICK_TO_LEFT);
                _slidingLayout.setVisibility(View.VISIBLE);
                _slidingLayout.setOnInteractListener(this);
                _menuBG = _slidingLayout.findViewById(R.id.menuBgView);
                // Fades the menu background from transparent to half opacity over 200 ms after a
                // 200 ms delay; onOpen plays it.
                _fadeIn = new AlphaAnimation(0,.5f);
                _fadeIn.setDuration(200);
                _fadeIn.setStartOffset(200);
                // One build variant gets a fixed title background colour and white title text in
                // the drawer.
                if(Common.isRideUnitedBuild()) {
                    _slidingLayout.findViewById(R.id.layoutTitle).setBackgroundColor(0xFFDE353A);
                    ((TextView)_slidingLayout.findViewById(R.id.lblMenuTitle)).setTextColor(Color.WHITE);
                }
            }

            if(_imgBtnMenu != null) {
                _imgBtnMenu.setOnClickListener(this);
            }

            // The list order here is the drawer's row order, with a divider entry between most
            // items.
            if(_imgBtnDrawer != null) {
                _imgBtnDrawer.setOnClickListener(this);
                _navList = new ArrayList<MenuObj>();

                //don't display home for the main activity
                if(!(this instanceof MainActivity)) {
                    MenuObj mo = new MenuObj();
                    mo.MenuId = MenuType.HOME.getId();
                    mo.MenuText = "Home";
                    _navList.add(mo);

                    mo = new MenuObj();
                    mo.IsDivider = true;
                    _navList.add(mo);
                }

                // Entries from here on are added for every screen, including the main one.
                MenuObj mo = new MenuObj();
                mo.MenuId = MenuType.MY_RIDES.getId();
                mo.MenuText = "My Rides";
                _navList.add(mo);

                mo = new MenuObj();
                mo.IsDivider = true;
                _navList.add(mo);

                mo = new MenuObj();
                mo.MenuId = MenuType.PAYMENT.getId();
                mo.MenuText = "Payment";
                _navList.add(mo);

                mo = new MenuObj();
                mo.IsDivider = true;
                _navList.add(mo);

                mo = new MenuObj();
                mo.MenuId = MenuType.DEFAULT_TIP.getId();
                mo.MenuText = "Default Tip";
                // The tip subtitle comes from the stored tip JSON; for example, a TipPercent of
                // "15" gives "15%", and an empty percent leaves SubText as MenuObj sets it.
                TipData tip = new TipData();
                tip.parseJSON(_user.getTipDataJSON());
                if(tip.TipPercent.length() > 0) {
                    mo.SubText = tip.TipPercent + "%";
                }
                _navList.add(mo);

                mo = new MenuObj();
                mo.IsDivider = true;
                _navList.add(mo);

                mo = new MenuObj();
                mo.MenuId = MenuType.PROMO_CODES.getId();
                mo.MenuText = "Promo Codes";
                _navList.add(mo);

                mo = new MenuObj();
                mo.IsDivider = true;
                _navList.add(mo);

                mo = new MenuObj();
                mo.MenuId = MenuType.SETTINGS.getId();
                mo.MenuText = "Settings";
                _navList.add(mo);

                mo = new MenuObj();
                mo.IsDivider = true;
                _navList.add(mo);

                // Build-specific entries are appended after Settings, with no dividers between
                // them.
                if(Common.isTGISelectBuild()) {
                    mo = new MenuObj();
                    mo.MenuId = MenuType.RATES.getId();
                    mo.MenuText = "Rates";
                    _navList.add(mo);
                }

                if(Common.isODOBuild()) {
                    mo = new MenuObj();
                    mo.MenuId = MenuType.ODO_METER_RATES.getId();
                    mo.MenuText = "Meter Rates";
                    _navList.add(mo);

                    mo = new MenuObj();
                    mo.MenuId = MenuType.ODO_COMPLAINTS.getId();
                    mo.MenuText = "Complaints";
                    _navList.add(mo);
                }

                // Rows are inflated only when a drawer exists; without one, onClick builds a popup
                // from the same list.
                if(_slidingLayout != null) {
                    initSlideMenuList();
                }
            }

            // Run last so the right-hand button reflects whatever getMenuOptions returns once
            // set-up is done.
            showHideRightMenu();
        }
        catch(Exception e) {
            Common.logError(e, getLocalClassName() + ".initMenus");
        }
    }

    /**
     * Writes the current _user back to the database; failures are only logged.
     */
    protected void saveUserInfo() {
        try {
            DBAdapter db = DBAdapter.getInstance(getApplicationContext());
            db.open();
            db.updateUserInfo(_user);
            db.close();
        }
        catch(Exception e) {
            Common.logError(e, getLocalClassName() + ".saveUserInfo");
        }
    }

    protected void setTitleText(String title) {
        // A non-empty title replaces the nav bar icon; a null or empty title shows the icon and
        // hides the text.
        if(title != null  &&  title.length() > 0) {
            findViewById(R.id.imgNavBarIcon).setVisibility(View.INVISIBLE);
            TextView txt = (TextView)findViewById(R.id.txtTitle);
            txt.setText(title);
            txt.setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.imgNavBarIcon).setVisibility(View.VISIBLE);
            findViewById(R.id.txtTitle).setVisibility(View.INVISIBLE);
        }
    }

    protected void showCities(ArrayList<String> list) {
        // Shows the list in a dialog under DLG_ID_SERVICED_CITIES.
        DlgListView dlg = DlgListView.getInstance(DLG_ID_SERVICED_CITIES, list, true);
        dlg.setTitle("Cities We Service");
        dlg.show(getFragmentManager(), "dlg_serviced_cities");
    }

    protected void showHideRightMenu() {
        // A subclass can call this again after its options change, to show or hide the button to
        // match.
        if(_imgBtnMenu != null) {
            if(getMenuOptions() == null) {
                _imgBtnMenu.setVisibility(View.INVISIBLE);
            }
            else {
                _imgBtnMenu.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * This overload takes resource ids and the next takes strings; both share DLG_ID_OK and the
     * same fragment tag.
     */
    protected void showOkDlg(int title, int msg) {
        DlgOKCancel dlg = DlgOKCancel.getInstance(DLG_ID_OK, false);
        dlg.setMessage(msg);
        dlg.setTitle(title);
        dlg.show(getFragmentManager(), "dlg_ok");
    }

    protected void showOkDlg(String title, String msg) {
        DlgOKCancel dlg = DlgOKCancel.getInstance(DLG_ID_OK, false);
        dlg.setMessage(msg);
        dlg.setTitle(title);
        dlg.show(getFragmentManager(), "dlg_ok");
    }

    protected void showPricing() {
        // Shows the static pricing list, either right after a fetch or straight away when it is
        // already cached.
        DlgPricingMatrix dlg = DlgPricingMatrix.getInstance(_pricingMatrix);
        dlg.show(getFragmentManager(), "dlg_pricing_matrix");
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Press highlights the row; release restores white and runs the entry if the finger lifts
        // inside the row. Down, up and cancel return true so the row keeps getting the gesture's
        // events, while other actions return false.
        boolean bReturn = true;
        try {
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundColor(_selectedMenuColor);
            }
            else if(event.getAction() == MotionEvent.ACTION_UP) {
                v.setBackgroundColor(getResources().getColor(R.color.white));
                // The tag holds the row's MenuObj, set in initSlideMenuList, so a release outside
                // the row only clears the highlight.
                if(Common.pointWithinView(v, event.getX(), event.getY())  &&  v.getTag() != null) {
                    MenuObj mo = (MenuObj)v.getTag();
                    // The drawer is closed before the action runs, so it is not left open behind a
                    // new activity or dialog.
                    _slidingLayout.closeLayer(true);
                    doMenuClick(mo.MenuId);
                }
                v.performClick();
            }
            else if(event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setBackgroundColor(getResources().getColor(R.color.white));
            }
            else {
                bReturn = false;
            }
        }
        catch(Exception e) {
            Common.logError(e, getLocalClassName() + ".onTouch");
            bReturn = false;
        }
        return(bReturn);
    }

    @Override
    public void onOpen() {
        // Shows the dimming background with the delayed fade when the drawer starts opening;
        // onClose hides it at once.
        if(_menuBG != null) {
            _menuBG.setVisibility(View.VISIBLE);
            _menuBG.startAnimation(_fadeIn);
        }
    }

    @Override
    public void onOpened() {
    }

    @Override
    public void onClose() {
        if(_menuBG != null) {
            _menuBG.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClosed() {
    }

    @Override
    public void onShowPreview() {
    }

    @Override
    public void onPreviewShowed() {
    }


    /**
     * Runs a base menu entry and returns true, or returns false for entries the switch does not
     * list.
     */
    private boolean doMenuClick(int menuId) {
        boolean bReturn = true;
        MenuType menu = MenuType.lookUp(menuId);

        switch (menu) {
            case HOME:
                fb_logMenuEvent("Menu.Home");
                Intent intent = new Intent(this, MainActivity.class);
                // CLEAR_TOP makes an existing main activity in the task come forward, and the
                // activities above it are closed.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case MY_RIDES:
                fb_logMenuEvent("Menu.My_Rides");
                intent = new Intent(this, TripListActivity.class);
                startActivity(intent);
                break;
            case PAYMENT:
                // Payment needs both a verified device phone and an entered profile; otherwise a
                // profile-incomplete dialog is shown.
                if(_user.isDevicePhoneVerified() && _user.isProfileEntered()) {
                    fb_logMenuEvent("Menu.Payment");
                    intent = new Intent(this, PaymentActivity.class);
                    startActivity(intent);
                }
                else {
                    showOkDlg(R.string.title_profile, R.string.dlg_msg_profile_incomplete);
                }
                break;
            case DEFAULT_TIP:
                // Setting a default tip needs at least one stored card.
                if(getCardCount() > 0) {
                    fb_logMenuEvent("Menu.Default_Tip");
                    intent = new Intent(this, TipActivity.class);
                    startActivity(intent);
                }
                else {
                    showOkDlg(R.string.title_default_tip, R.string.msg_default_tip_no_cards);
                }
                break;
            case PROMO_CODES:
            	fb_logMenuEvent("Menu.Promo_Codes");
                // A subclass may take over the promo action by returning true from
                // handlePromoClicked.
                if(!handlePromoClicked()) {
                    intent = new Intent(this, PromoCodesActivity.class);
                    startActivity(intent);
                }
                break;
            case SETTINGS:
                fb_logMenuEvent("Menu.Settings");
                intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;
            case ODO_METER_RATES:
                // Opens a fixed web page in whichever app handles ACTION_VIEW.
                String url = "http://www.cityofchicago.org/city/en/depts/bacp/supp_info/2012_passenger_information.html";
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                break;
            case ODO_COMPLAINTS:
                DlgODOComplaint.getInstance().show(getFragmentManager(), "dlg_odo_complaints");
                break;
            case RATES:
                // Pricing is fetched only while the static list is null; later clicks reuse the
                // cached list.
                if(_pricingMatrix == null) {
                    _wsTask = new WebServiceTask(WebServiceTask.TASK_GET_PRICING);
                    _wsTask.execute((Void)null);
                }
                else {
                    showPricing();
                }
                break;
            default:
                bReturn = false;
                break;
        }

        return bReturn;
    }

    /**
     * Inflates one row per nav entry, using the divider layout or the item layout, and tags each
     * row with its MenuObj for onTouch.
     */
    private void initSlideMenuList() {
        LinearLayout layoutMenu = (LinearLayout)_slidingLayout.findViewById(R.id.layoutMenuList);
        LayoutInflater li = LayoutInflater.from(this);
        View v;
        TextView txt;
        _selectedMenuColor = getResources().getColor(R.color.btn_gray);
        for(MenuObj mo : _navList) {
            if(mo.IsDivider) {
                v = li.inflate(R.layout.li_menu_divider, layoutMenu, false);
            }
            else {
                v = li.inflate(R.layout.li_slide_menu, layoutMenu, false);
                txt = (TextView)v.findViewById(R.id.lblMenu);
                txt.setText(mo.MenuText);

                // Remembers the Default Tip subtitle view so updateMenuSubText can change it
                // later.
                if(mo.MenuId == MenuType.DEFAULT_TIP.getId()) {
                    _txtDefaultTip = (TextView)v.findViewById(R.id.lblSubMenu);
                    if(mo.SubText.length() > 0) {
                        _txtDefaultTip.setText(mo.SubText);
                        _txtDefaultTip.setVisibility(View.VISIBLE);
                    }
                }

                // The row for the current screen stays highlighted and gets no touch listener, so
                // tapping it does nothing.
                if(mo.IsCurrentScreen) {
                    v.setBackgroundColor(_selectedMenuColor);
                }
                else {
                    v.setOnTouchListener(this);
                }
            }
            v.setTag(mo);
            layoutMenu.addView(v);
        }
    }

    /**
     * Re-reads the tip from _user; an empty percent hides the subtitle with GONE, so it takes no
     * space.
     */
    private void updateMenuSubText() {
        if(_txtDefaultTip != null) {
            TipData tip = new TipData();
            tip.parseJSON(_user.getTipDataJSON());

            if(tip.TipPercent.length() > 0) {
                _txtDefaultTip.setText(tip.TipPercent + "%");
                _txtDefaultTip.setVisibility(View.VISIBLE);
            }
            else {
                _txtDefaultTip.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Inner class for executing web service calls
     */
    private class WebServiceTask extends AsyncTask<Void, Void, WebResponse> {
        /**
         * Task codes choose the progress message, the web call and how the response is parsed.
         */
        public static final int TASK_SERVICED_CITIES = 1;
        public static final int TASK_GET_PRICING = 2;

        private final int _task;
        private DlgProgress _pDlg;

        public WebServiceTask(int task) {
            _task = task;
        }

        @Override
        protected void onPreExecute() {
            //setup dialog
            _pDlg = DlgProgress.getInstance(DLG_ID_PROGRESS);
            switch(_task) {
                case TASK_SERVICED_CITIES:
                    _pDlg.setMessage("Getting serviced cities list...");
                    break;
                case TASK_GET_PRICING:
                    _pDlg.setMessage("Getting rate information...");
                    break;
                default:
                    _pDlg.setMessage("");
                    break;
            }
            _pDlg.show(getFragmentManager(), "dlg_progress");
        }

        @Override
        protected WebResponse doInBackground(Void... p) {
            // Stays null on an exception or an unknown task code, in which case onPostExecute only
            // dismisses the dialog.
            WebResponse resp = null;
            try {
                WSHelper ws = WSHelper.getInstance();

                if(_task == TASK_SERVICED_CITIES) {
                    resp = ws.getServicedCities();
                }
                else if(_task == TASK_GET_PRICING) {
                    resp = ws.getPricingMatrix("R,P,K,Y,B", "203.0.113.10");
                }
            }
            catch(Exception e) {
                Common.logError(e, "MainNew.WebServiceTask.doInBackground");
            }
            return(resp);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(WebResponse wr) {
            try {
                _pDlg.dismiss();
                // Only status 200 is parsed; a timed-out response shows its description, and any
                // other failure just closes the progress dialog.
                if(wr != null  &&  wr.getRespStatus() == 200) {
                    if(_task == TASK_SERVICED_CITIES) {
                        // The cities response is read as a JSON array of strings.
                        JSONArray jArray = new JSONArray(wr.getRespData());
                        ArrayList<String> list = new ArrayList<String>();
                        int n = jArray.length();
                        for(int i=0; i<n; i++) {
                            list.add(jArray.getString(i));
                        }
                        showCities(list);
                    }
                    else if(_task == TASK_GET_PRICING) {
                        JSONArray jArray = new JSONArray(wr.getRespData());
                        // New entries are appended to any list that already exists; the Rates
                        // entry starts this task only while the list is null.
                        if(_pricingMatrix == null) {
                            _pricingMatrix = new ArrayList<PricingData>();
                        }
                        PricingData pricing;
                        int n = jArray.length();
                        for(int i=0; i<n; i++) {
                            // Entries that parseData cannot read come back as null and are
                            // skipped.
                            pricing = PricingData.parseData(jArray.getJSONObject(i));
                            if(pricing != null) {
                                _pricingMatrix.add(pricing);
                            }
                        }
                        // One build sorts by PricingData's natural order; the others reverse the
                        // server order, so [A, B, C] becomes [C, B, A].
                        if(Common.isRedSelectBuild()) {
                            Collections.sort(_pricingMatrix);
                        }
                        else {
                            Collections.reverse(_pricingMatrix);
                        }
                        showPricing();
                    }
                }
                else if(wr != null  &&  wr.isTimedOut()) {
                    showOkDlg("Poor Internet Connection", wr.getRespDescription());
                }
            }
            catch(Exception e) {
                Common.logError(e, "MainNew.WebServiceTask.onPostExecute");
                // a list left part-filled is fetched again on the next Rates click
                if(_task == TASK_GET_PRICING) {
                    _pricingMatrix = null;
                }
            }
        }
    }
}

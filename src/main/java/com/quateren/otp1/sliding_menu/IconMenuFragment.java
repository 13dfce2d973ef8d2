/*
 * Shows the stored accounts as a grid of round icons inside the sliding menu, with one extra cell
 * at the end for adding an account. Each refresh() reloads the accounts from OTPNew and builds a
 * new ImageAdapter, whose constructor inflates every cell up front into the shared holderArray;
 * the click handlers for selecting, deleting and expiry warnings are then attached to those
 * holders. The current selection and mode live in the library object, and choosing or deleting an
 * account pushes the result to the host activity and its action bar. The host activity is cast to
 * both SlidingMenuActivity and StartActivity, so it must be both.
 */
package com.quateren.otp1.sliding_menu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.aa.foundation.lib.Account;
import com.quateren.otp1.QuaterenOTP;
import com.quateren.otp1.R;
import com.quateren.otp1.StartActivity;
import com.quateren.otp1.sliding_menu_vertical_view_pager.VerticalViewPager;
import com.quateren.otp1.util.OTPNew;
import com.quateren.otp1.util.Util;

import java.util.ArrayList;

public class IconMenuFragment extends Fragment {
    /**
     * Rebuilt by each ImageAdapter constructor: indices 0..accounts.length-1 follow the accounts
     * array, and the final entry is the add-account cell.
     */
    private ArrayList<ImageAdapter.Holder> holderArray = null;
    Account accounts[] = null;
    private FrameLayout framelayout = null;
    private GridView gridview = null;
    private ImageAdapter imageAdapter = null;
    /**
     * Caches the first non-zero width of the root layout, so the item size is computed from one
     * measured width.
     */
    private int menuWidth = 0;
    SlidingMenuActivity mActivity;
    QuaterenOTP app;
    StartActivity activity;
    protected OTPNew lib;
    VerticalViewPager mVerticalViewPager;
    ButtonWithState editButton = null;
    /**
     * Passed as the buffer to Util.expireSoon when deciding whether to show the orange
     * expiring-soon warning; it is public, static and not final, so other code can change it.
     */
    public static int DEFAULT_EXPRY_WARN_BUFEER = 5;
    private final String TAG = getClass().getSimpleName();

    private PopupWindow pw;
    private View popupView;
    private LayoutInflater inflater;
    private TextView warningText;
    /**
     * Set by the warning-icon handlers to pick the popup colour: 0 for an expired account (red), 1
     * for one expiring soon (orange).
     */
    private int type;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only the root layout and host references are taken here; the grid and buttons are looked
        // up in refresh(), which runs on every resume.
        framelayout = (FrameLayout) inflater.inflate(R.layout.sliding_menu_icon,
                                                     null);
        mActivity = (SlidingMenuActivity) getActivity();
        app = (QuaterenOTP)getActivity().getApplication();
        activity = (StartActivity)getActivity();
        return framelayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding on each resume makes account changes made while the fragment was paused show
        // up in the grid.
        refresh();
    }

    public void refresh() {
        lib = OTPNew.getLib(mActivity);
        // The accounts must be loaded before the adapter is built, because ImageAdapter.setup()
        // sizes the grid from accounts.length.
        accounts = lib.getAllAccountsSafe(mActivity);

        try {
            // Replaces holderArray with fresh holders, so the listener loops further down must run
            // after this line.
            imageAdapter = new ImageAdapter(mActivity);
            gridview = (GridView) framelayout.findViewById(R.id.gridview);
            gridview.setAdapter(imageAdapter);
            gridview.setVerticalScrollBarEnabled(false);
            gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    int len = accounts.length;
                    // A position equal to the account count is the trailing add-account cell; with
                    // 3 accounts, positions 0 to 2 are accounts and position 3 adds one.
                    if (len == position)
                    {
                        if (!app.isDemoMode())
                        {
                            ListMenuFragment.addAccountActivity(mActivity);
                        }
                    }
                    else
                    {
                        try
                        {
                            // An expired account cannot be selected; tapping it only shows its
                            // expiry time.
                            if (accounts[position].expiryTime < System.currentTimeMillis())
                            {
                                Toast toast = Toast.makeText(mActivity, getResources().getString(R.string.EXPIRED_ON)+" "+
                                        Util.timeToString(getActivity(), accounts[position].expiryTime), Toast.LENGTH_LONG);
                                toast.show();
                            }
                            else
                            {
                                // getView only ever makes a selection circle visible, so the old
                                // selection's circle has to be hidden here or two circles would
                                // show.
                                ImageAdapter.Holder tmpHolder = holderArray.get(lib.getCurrentSelectedIndex());
                                tmpHolder.icon_circle.setVisibility(View.INVISIBLE);
                                lib.setCurrentSelection(position);
                                lib.setMode(StartActivity.MODE2_IDENTIFY);
                                // Redraws the cells so getView marks the circle at the newly
                                // selected index.
                                gridview.invalidateViews();
                                mActivity.mPager.toggleCurrentPage();
                                activity.setAccount(lib.getSelectedAccount());
                                // StartActivity.onResume() is called directly so it redraws for
                                // the account just set.
                                activity.onResume();
                                mActivity.smActionBar.refresh();
                            }
                        }
                        catch (Exception e)
                        {
                            Toast.makeText(mActivity, getResources().getString(R.string.ERROR), Toast.LENGTH_LONG).show();
                            Log.e(TAG , "Error in selection " + e);
                        }
                    }
                }
            });
        } catch (Exception e) {
            Toast.makeText(mActivity, getResources().getString(R.string.ERROR), Toast.LENGTH_LONG).show();
            Log.e(TAG , "Error in ItemClick " + e);
        }

        // Each refresh resets the button to EDIT, so later toggles start from a known state for
        // the newly built holders.
        editButton = (ButtonWithState) framelayout.findViewById(R.id.edit_button_sliding_menu);
        editButton.setStateTo(ButtonWithState.STATE.EDIT);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setToEditState();
            }

        });

        FrameLayout bottom = (FrameLayout) framelayout.findViewById(R.id.sliding_bottom_bar);
        // In demo mode the bottom bar with the edit button is hidden, and the add-account cell is
        // left unstyled and does nothing when tapped.
        if(app.isDemoMode()) { 
            bottom.setVisibility(View.GONE);
        }
        else {
            bottom.setVisibility(View.VISIBLE);
        }
        // Each listener captures its own holder, so a tap deletes the account that cell was built
        // for; the add-account holder has no account, and setToEditState never shows its minus
        // icon.
        for(final ImageAdapter.Holder temp : holderArray){
            temp.icon_minus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    delete(temp.mAccount);
                }
            });
        }
        
        // The popup view is inflated once per refresh and shared by every warning icon; showPopup
        // only recolours and retexts it.
        setUpPopup();
        for(final ImageAdapter.Holder tempWarning : holderArray){
            tempWarning.icon_warning.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the same tests as ImageAdapter.setup(); an account that is neither
                    // expired nor expiring soon has its warning icon GONE, so it cannot be tapped.
                    if(tempWarning.mAccount.expiryTime < System.currentTimeMillis())
                    {
                        type = 0;
                        String warningMsg = getResources().getString(R.string.EXPIRED_ON) + " " + Util.timeToString(getActivity(), tempWarning.mAccount.expiryTime);
                        showPopup(type, warningMsg, v);
                    }
                    else if(Util.expireSoon(tempWarning.mAccount.expiryTime, DEFAULT_EXPRY_WARN_BUFEER))
                    {
                        type = 1;
                        String warningMsg = getResources().getString(R.string.EXPIRES_ON) + " " + Util.timeToString(getActivity(), tempWarning.mAccount.expiryTime);
                        showPopup(type, warningMsg, v);
                    }
                }
            
            });
        }
    }
    
    /**
     * Asks for confirmation, then deletes the account through the library and reloads the list. If
     * accounts remain, the first becomes selected; if none remain, the add-account screen opens
     * and the host activity finishes.
     */
    private void delete(final Account selectedAccount) {
        
        AlertDialog.Builder adb = new AlertDialog.Builder(mActivity);
        adb.setMessage(getResources().getString(R.string.DELETE_CONFIRM_TEXT) + " "
                + (selectedAccount != null ? selectedAccount.name : ""));
        // The dialog cannot be dismissed without choosing OK or Cancel.
        adb.setCancelable(false);

        DialogInterface.OnClickListener alertListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                try {
                    IconMenuFragment.this.lib.deleteAccount(selectedAccount.getId());
                    Toast.makeText(mActivity, getResources().getString(R.string.MSG_DELETE_SUCCESS), Toast.LENGTH_LONG).show();
                    accounts = IconMenuFragment.this.lib.getAllAccountsSafe(getActivity());
                    if (accounts.length > 0) {
                        // The old index may now be out of range or point at another account: with
                        // 3 accounts and index 2 selected, deleting one leaves length 2, so index
                        // 2 would be invalid, hence the reset to 0.
                        IconMenuFragment.this.lib.setCurrentSelection(0);
                        IconMenuFragment.this.lib.setMode(StartActivity.MODE2_IDENTIFY);
                        activity.setAccount(lib.getSelectedAccount());
                        mActivity.smActionBar.refresh();
                        activity.setDirty(true);
                    } else {
                        ListMenuFragment.addAccountActivity(getActivity());
                        getActivity().finish();
                    }
                } catch (Exception e) {
                    Toast.makeText(mActivity, getResources().getString(R.string.ERROR), Toast.LENGTH_LONG).show();
                    Log.e(getClass()+"", "Error in delete " + e);
                }
                
                // refresh() rebuilds the holders and resets the button to EDIT. The following
                // toggle then applies the minus-icon visibility from isDoneState() to the new
                // holders.
                refresh();
                setToEditState();
            }
        };

        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        };

        adb.setPositiveButton(R.string.OK, alertListener);
        adb.setNegativeButton(R.string.CANCEL, cancelListener);

        AlertDialog ad = adb.create();
        ad.show();
    }

    /**
     * The inflated popupView and its warningText are kept in fields for showPopup to reuse.
     */
    private void setUpPopup(){
        inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popupView= inflater.inflate(R.layout.warning_layout, null, false);

        warningText = (TextView) popupView.findViewById(R.id.textview_warning);
    }
    
    public void showPopup(int popupType, String warning, View parent) {
        Log.i(TAG, "Showing popup");
        // A new PopupWindow is made on each call, while the content view stays the single
        // popupView from setUpPopup.
        pw = new PopupWindow(getActivity().getApplicationContext());
        pw.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        pw.setTouchable(true);
        pw.setFocusable(true);
        pw.setOutsideTouchable(true);
        // Any touch reaching the popup dismisses it and is consumed by returning true.
        pw.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                pw.dismiss();
                return true;
            }
        });
        
        /****** Popup Color with respect to Image ******/
        if(popupType == 0){
            warningText.setTextColor(getResources().getColor(R.color.red));
        }
        else{
            warningText.setTextColor(getResources().getColor(R.color.orange));
        }
        warningText.setText(warning);
        pw.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        pw.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // This later call overrides the earlier setOutsideTouchable(true).
        pw.setOutsideTouchable(false);

      
        pw.setContentView(popupView);
        // Anchors the popup directly below the tapped warning icon, with no offset.
        pw.showAsDropDown(parent, 0, 0);
    }
    
    /**
     * Each call flips the edit button, then shows the minus icons on all account cells when the
     * button is in its done state and hides them otherwise. Any exception is swallowed, leaving
     * the icons as they were.
     */
    private void setToEditState() {
        try {
            editButton.toggleButton();
            int visibility = View.INVISIBLE;
            if (editButton.isDoneState()) {
                visibility = View.VISIBLE;
            }
            // the last holder is the add-account item, which has no delete icon
            for (int i = 0; i < holderArray.size() - 1; i++) {
                holderArray.get(i).icon_minus.setVisibility(visibility);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Every cell view is built once in setup(); getView ignores convertView and hands back the
     * prebuilt layout. getItem and getItemId return fixed values because the click handlers work
     * from positions alone.
     */
    public class ImageAdapter extends BaseAdapter {
        public ImageAdapter(Context c) {
            holderArray = new ArrayList<Holder>();
            setup();
        }

        @Override
        public int getCount() {
            return holderArray.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        public void setup() {
            int len = accounts.length;
            // The loop runs to len inclusive, giving len+1 holders; the last one has no account
            // and position -1.
            for (int i = 0; i <= len; i++) {
                Holder tmpHolder = (i == len) ? new Holder(): new Holder(accounts[i]);
                tmpHolder.position = (i == len) ? -1 : i;
                tmpHolder.linearLayout = (LinearLayout) mActivity.getLayoutInflater().inflate(R.layout.sliding_menu_icon_item, null);
                tmpHolder.icon = (ImageView) (tmpHolder.linearLayout.findViewById(R.id.grid_icon));
                tmpHolder.icon_circle = (ImageView) (tmpHolder.linearLayout.findViewById(R.id.grid_icon_green_circle));
                tmpHolder.icon_warning = (ImageView) (tmpHolder.linearLayout.findViewById(R.id.grid_icon_warning));
                tmpHolder.username = (TextView) (tmpHolder.linearLayout.findViewById(R.id.grid_username));
                tmpHolder.organization = (TextView) (tmpHolder.linearLayout.findViewById(R.id.grid_org_name));
                tmpHolder.padding = tmpHolder.linearLayout.findViewById(R.id.slidingmenu_padding);
                if (i == len) {
                    // Outside demo mode the last cell becomes the add-account button: no username,
                    // an upper-cased label, a dotted circle icon, and a size taken from
                    // calculatateItemWidth().
                    if (!app.isDemoMode()) 
                    {
                        tmpHolder.username.setVisibility(View.GONE);
                        tmpHolder.organization.setText(getString(R.string.ADDACCOUNT).toUpperCase());
                        tmpHolder.padding.setVisibility(View.VISIBLE);
                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tmpHolder.organization.getLayoutParams();
                        lp.setMargins(0, 15, 0, 0);
                        tmpHolder.organization.setLayoutParams(lp);
                        int imagesize = calculatateItemWidth();
                        tmpHolder.icon.setImageResource(R.drawable.sliding_menu_add_account_circle_dotted);
                        tmpHolder.icon.getLayoutParams().width = imagesize;
                        tmpHolder.icon.getLayoutParams().height = imagesize;
                    }
                } else {
                    Account account = accounts[i];
                    tmpHolder.username.setVisibility(View.VISIBLE);
                    tmpHolder.username.setText(account.name);
                    tmpHolder.organization.setText(account.org);
                    tmpHolder.padding.setVisibility(View.GONE);
                    try {
                        // A past expiry time shows the red warning icon, an expiry within the
                        // buffer shows the orange one, and otherwise the icon is removed from the
                        // layout.
                        if(account.expiryTime < System.currentTimeMillis()){
                            tmpHolder.icon_warning.setImageDrawable(getResources().getDrawable(R.drawable.warning));
                            tmpHolder.icon_warning.setVisibility(View.VISIBLE);
                        }
                        else if(Util.expireSoon(account.expiryTime, DEFAULT_EXPRY_WARN_BUFEER)){
                            tmpHolder.icon_warning.setImageDrawable(getResources().getDrawable(R.drawable.warning_orange));
                            tmpHolder.icon_warning.setVisibility(View.VISIBLE);
                        }
                        else {
                            tmpHolder.icon_warning.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "Couldn't set expiration icon or message: Error was : " + e);
                    }
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tmpHolder.organization.getLayoutParams();
                    lp.setMargins(0, 10, 0, 0);
                    tmpHolder.organization.setLayoutParams(lp);
                    try {
                        // The account's "SMALL ICON" attribute names a file for its logo. If it is
                        // missing or gives no bitmap, the bundled round logo is used, and the
                        // chosen image is cropped by Util.getCroppedBitmap.
                        String logo = account.getAttribute("SMALL ICON");
                        Bitmap bmp = null;
                        if (logo != null) {
                            bmp = Util.getBitmapFromFile(logo, mActivity);
                        }
                        if (bmp == null) {
                            // default image for when there is an issue with get attribute or get bitmap from file
                            bmp = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.ca_logo_round);
                        }
                        if (bmp != null) {
                            bmp = Util.getCroppedBitmap(bmp);
                            tmpHolder.icon.setImageBitmap(bmp);
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "something wrong with the stored image - " + e);
                    }
                }
                // Looked up for every holder, including the add-account cell, because the
                // refresh() listener loop touches icon_minus on each one.
                tmpHolder.icon_minus = (ImageView) (tmpHolder.linearLayout.findViewById(R.id.grid_icon_minus));
                holderArray.add(tmpHolder);
            }
        }

        // sizes the prebuilt item view of the holder and returns it
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Sizes are reapplied on each call because calculatateItemWidth may return a different
            // value once the menu has been measured. The selection circle is 30 px larger than the
            // icon so it rings it.
            int width = calculatateItemWidth();
            holderArray.get(position).icon.getLayoutParams().width = width;
            holderArray.get(position).icon.getLayoutParams().height = width;
            holderArray.get(position).icon_circle.getLayoutParams().width = width + 30;
            holderArray.get(position).icon_circle.getLayoutParams().height = width + 30;
            // Only sets VISIBLE; hiding the previous selection's circle is done by the item click
            // handler.
            if (position == lib.getCurrentSelectedIndex()) {
                holderArray.get(position).icon_circle.setVisibility(View.VISIBLE);
            }
            return holderArray.get(position).linearLayout;
        }

        /**
         * Half of the menu width less 200: an 800 px menu gives (800 - 200) / 2 = 300. Before the
         * layout is measured, the width is 0, so the result is -100, and the width is read again
         * on the next call.
         */
        public int calculatateItemWidth() {
            if (menuWidth == 0) {
                menuWidth = framelayout.getWidth();
            }
            return (menuWidth - 200) / 2;
        }

        /**
         * Removes three fixed parenthesised tags from a name.
         */
        private String cleanUpName(String str) {
            return str.replaceAll("\\(TOTP\\)", "").replaceAll("\\(HOTP\\)", "").replaceAll("\\(MasterCard\\)", "");
        }

        /**
         * Holds the view references for one grid cell. For the add-account cell, mAccount stays
         * null and position is -1.
         */
        public class Holder {
            public LinearLayout linearLayout;
            public int position;
            public ImageView icon, icon_circle, icon_minus, icon_warning;
            public TextView username, organization, warningText;
            public View padding;
            public TextView grid_org_expire;
            public Account mAccount;

            public Holder(Account a) {
                mAccount = a;
            }
            
            public Holder() {
               
            }
        }
    }
}

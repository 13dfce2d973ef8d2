/*
 * Shows the sliding menu's list page and turns each tap into a swap of the main content area.
 * onListItemClick picks a target by row position, and callGenerator picks a generator screen from
 * the mode reported by the OTPNew lib and from the selected account. Every path ends in
 * switchContent, which replaces the fragment in generator_main_container through the hosting
 * SlidingMenuActivity and then closes the menu. A SettingsPageFragment built in onCreateView is
 * kept so that refresh can push the current account into it.
 */
package com.quateren.otp1.sliding_menu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.aa.foundation.lib.Account;
import com.quateren.otp1.QuaterenOTP;
import com.quateren.otp1.EULAFragment;
import com.quateren.otp1.HelpFragment;
import com.quateren.otp1.R;
import com.quateren.otp1.SettingsPageFragment;
import com.quateren.otp1.StartActivity;
import com.quateren.otp1.account.SelectOptionScreen;
import com.quateren.otp1.generator.Mode1_identity;
import com.quateren.otp1.generator.Mode2CreditCards;
import com.quateren.otp1.generator.Mode2ViewPager;
import com.quateren.otp1.generator.Mode3ViewPager;
import com.quateren.otp1.generator.Mode4_respond;
import com.quateren.otp1.util.OTPNew;
import com.quateren.otp1.util.Util;

public class ListMenuFragment extends ListFragment {

    private final String TAG = getClass().getSimpleName();
    private Account account;
    StartActivity activity = null;
    /**
     * Built in onCreateView and updated by refresh; displaySettingsPage does not show this
     * instance but looks up or creates its own.
     */
    private SettingsPageFragment mSettingPageFrag;

    /**
     * These values are compared against lib.getMode() in callGenerator; any other value falls to
     * the default branch, which acts like MODE2_IDENTIFY.
     */
    public final static int MODE1_SIGN = 1;
    public final static int MODE2_IDENTIFY = 2;
    public final static int MODE3_RESPOND = 3;
    public final static int MODE2_TDS = 4;

    protected OTPNew lib;

    private QuaterenOTP app;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The settings fragment gets the selected account and the host before preSetupLayout runs,
        // so the host must be a StartActivity or the cast throws.
        mSettingPageFrag = new SettingsPageFragment();
        mSettingPageFrag.setAccount(OTPNew.getLib(getActivity()).getSelectedAccount());
        mSettingPageFrag.setActivity((StartActivity) getActivity());
        mSettingPageFrag.preSetupLayout();
        lib = OTPNew.getLib (getActivity ());
        app = (QuaterenOTP) getActivity().getApplication();
        return inflater.inflate(R.layout.sliding_menu_list, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String[] list_sliding_menu_items = getResources().getStringArray(R.array.list_sliding_menu_items);
        // Row order must match the positions handled in onListItemClick: 0 generator, 1 settings,
        // 2 EULA, 3 help.
        setListAdapter(new ListSlidingMenuArrayAdapter<String>(getActivity(), android.R.id.text1, list_sliding_menu_items));
        activity = (StartActivity)this.getActivity ();
        lib = OTPNew.getLib(activity);
    }

    /**
     * Adds nothing to outState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onListItemClick(ListView lv, View v, int position, long id) {
        // Positions outside 0 to 3 do nothing.
        switch (position) {
            case 0: {
                // Resize mode is set before the generator screen appears, so its layout shrinks
                // rather than being covered when the soft keyboard opens.
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                callGenerator();
                break;
            }
            case 1:
                displaySettingsPage();
                break;
            case 2:
                displayEula();
                break;
            case 3:
                displayHelp();
                break;
        }
    }

    private void callGenerator() {
        account = lib.getSelectedAccount();
        switch (lib.getMode()) {
            case MODE1_SIGN:
                // Accounts that Util reports as neither MasterCard nor Visa get Mode2CreditCards;
                // a Visa or MasterCard account gets Mode2ViewPager.
                if (!Util.isMasterCard(account) && !Util.isVisa(account)) {
                    Log.i(TAG, "Not a Credit Card Account");
                    switchContent(new Mode2CreditCards());
                } else {
                    Log.i(TAG, "Credit Card Account");
                    switchContent(new Mode2ViewPager());
                }
                Log.i(TAG, "Showing Mode sign");
                break;
            case MODE2_IDENTIFY:
                Mode1_identity mode1_identity = new Mode1_identity();
                // When the activity reports that the identity PIN overlay is needed, the overlay
                // is enabled on the new screen and the activity hides its own, all before
                // switchContent attaches the fragment.
                if (((StartActivity) getActivity()).needShowIdentityPinOverlay()) {
                    mode1_identity.enableShowingOverlay();
                    ((StartActivity) getActivity()).hideIdentityPinOverlay();
                }
                switchContent(mode1_identity);
                Log.i(TAG, "Showing Mode identity");
                break;
            case MODE3_RESPOND:
                switchContent(new Mode4_respond());
                Log.i(TAG, "Showing Mode Respond");
                break;
            case MODE2_TDS:
                switchContent(new Mode3ViewPager());
                Log.i(TAG, "Showing Mode TransSign");
                break;
            default:
                // Unknown modes get the identity screen with the same overlay handling as
                // MODE2_IDENTIFY.
                Mode1_identity mode1_identity1 = new Mode1_identity();
                if (((StartActivity) getActivity()).needShowIdentityPinOverlay()) {
                    mode1_identity1.enableShowingOverlay();
                    ((StartActivity) getActivity()).hideIdentityPinOverlay();
                }
                switchContent(mode1_identity1);
                Log.i(TAG, "Showing Mode identity");
                break;
        }
    }

    public void displayEula () {
        // An existing fragment tagged eula_fragment is reused, and a new one is made only when the
        // lookup returns null; settings and help below follow the same pattern.
        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag ("eula_fragment");
        Log.i(TAG, " * Displaying EULA ");
        if (fragment == null) fragment = new EULAFragment();
        switchContent (fragment);
    }

    public void displaySettingsPage() {
        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("settings_fragment");
        Log.i(TAG, " * Displaying Settings ");
        if (fragment == null) fragment = new SettingsPageFragment();
        switchContent(fragment);
    }

    public void displayHelp () {
        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag ("help_fragment");
        Log.i(TAG, " * Displaying Help ");
        if (fragment == null) fragment = new HelpFragment();
        switchContent (fragment);
    }

    public static void addAccountActivity (Activity activity) {
        activity.startActivity(new Intent (activity, SelectOptionScreen.class));
    }

    public void killFragment(Fragment fragment) {
        // Uses commit(), which throws if the activity has already saved its state, unlike
        // switchContent; with no activity attached nothing happens.
        SlidingMenuActivity sma = (SlidingMenuActivity) getActivity();
        if (sma != null) {
            sma.getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        }
    }

    public void switchContent(Fragment fragment) {
        // Needs a SlidingMenuActivity host; with no activity attached the call is a no-op.
        SlidingMenuActivity sma = (SlidingMenuActivity) getActivity();
        if (sma != null) {
            // Clearing dirty first means the menu's close listener will not rerun onResume for
            // this switch.
            sma.setDirty(false);
            // commitAllowingStateLoss lets the swap run even after the activity saved its state,
            // though the change is lost if the activity is then restored; showContent then slides
            // the menu closed.
            sma.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.generator_main_container, fragment).commitAllowingStateLoss();
            sma.getSlidingMenu().showContent();
        }
    }

    public class ListSlidingMenuArrayAdapter<T> extends ArrayAdapter<T> {
        T[] listSlidingMenuItems;

        public ListSlidingMenuArrayAdapter(Context context, int textViewResourceId, T[] objects) {
            super(context, textViewResourceId, objects);
            listSlidingMenuItems = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: sliding_menu_list_row is inflated only when the list passes no
            // convertView.
            if (convertView == null) {
                LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = li.inflate(R.layout.sliding_menu_list_row, null);
            }
            TextView tv = (TextView) convertView.findViewById(R.id.sliding_menu_list_textview);

            // For a position past the array end, a recycled row keeps its previous text.
            if (listSlidingMenuItems.length > position) {
                tv.setText(listSlidingMenuItems[position].toString());
            }

            return convertView;
        }
    }

    public void refresh () {
        // Does nothing until onCreateView has built the settings fragment; after that it reloads
        // the selected account into it and refreshes it.
        if (mSettingPageFrag != null) {
            mSettingPageFrag.setAccount (OTPNew.getLib(getActivity()).getSelectedAccount());
            mSettingPageFrag.refresh ();
        }
    }
}

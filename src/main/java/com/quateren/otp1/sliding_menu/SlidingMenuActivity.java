/*
 * Hosts a sliding menu whose behind view is a two-page vertical pager, with an icon menu page and
 * a list menu page, plus an action bar showing the selected account. onCreate builds the pager and
 * its adapter and fetches the OTPNew lib, then refreshes the action bar, which needs both. The
 * dirty flag ties these together: when it is set and the menu closes, the close listener reruns
 * onResume and refreshes the action bar. ListMenuFragment.switchContent clears the flag before it
 * swaps content.
 */
package com.quateren.otp1.sliding_menu;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aa.foundation.lib.Account;
import com.quateren.otp1.R;
import com.quateren.otp1.sliding_menu_vertical_view_pager.FixedSpeedScroller;
import com.quateren.otp1.sliding_menu_vertical_view_pager.FragmentPagerAdapter;
import com.quateren.otp1.sliding_menu_vertical_view_pager.TwoPageVerticalViewPager;
import com.quateren.otp1.sliding_menu_vertical_view_pager.VerticalViewPager;
import com.quateren.otp1.util.OTPNew;
import com.quateren.otp1.util.Util;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import java.lang.reflect.Field;

public class SlidingMenuActivity extends SlidingFragmentActivity {

    public TwoPageVerticalViewPager mPager;
    MyAdapter mAdapter;
    /**
     * MyAdapter.getItem creates these on first request and then reuses them, so each page has one
     * instance per activity.
     */
    public IconMenuFragment mIconMenuFragment;
    public ListMenuFragment mListMenuFragment;
    public TextView smActionBarUsername;
    private boolean dirty = false;

    protected OTPNew lib;
    private static final String TAG = "SlidingMenuActivity";

    public SlidingMenuActionBar smActionBar;

    private SlidingMenu slidingMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAdapter = new MyAdapter(getSupportFragmentManager());

        // The pager lives in the behind view, so it can only be looked up after
        // setBehindContentView inflates that layout.
        setBehindContentView(R.layout.sliding_menu_vertical_view_pager);
        FrameLayout fl = (FrameLayout) findViewById(R.id.sliding_menu_frame_layout);
        mPager = (TwoPageVerticalViewPager) fl.findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);
        lib = OTPNew.getLib (this);

        smActionBar = new SlidingMenuActionBar(this);
        // Must follow the lib and pager assignments above, since refresh reads lib and hands a
        // button to mPager.
        smActionBar.refresh();
        try {
            // Uses reflection to replace VerticalViewPager's private mScroller with a
            // FixedSpeedScroller on an AccelerateInterpolator; if the field is missing or not
            // accessible, the exception is ignored and the pager keeps its default scroller.
            Field scroller = VerticalViewPager.class.getDeclaredField("mScroller");
            FixedSpeedScroller scroller1 = new FixedSpeedScroller(mPager.getContext(),
                    new AccelerateInterpolator());
            scroller.setAccessible(true);
            scroller.set(mPager, scroller1);
        } catch (NoSuchFieldException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {}

        slidingMenu = getSlidingMenu();
        slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
        slidingMenu.setShadowDrawable(R.drawable.shadow);
        slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        slidingMenu.setFadeDegree(0.35f);
        // With TOUCHMODE_NONE, touches on the content do not drag the menu open.
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);

        // Toggle the soft keyboard if an EditText has focus when the menu closes, and refresh if dirty
        slidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
            @Override
            public void onClosed() {
                try {
                    if (getCurrentFocus() instanceof EditText) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        // SHOW_FORCED with HIDE_IMPLICIT_ONLY shows the keyboard if it is hidden,
                        // and hides it only if it was shown implicitly.
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    }
                    if (dirty) {
                        // The flag is cleared first so each dirty mark causes one reload;
                        // exceptions from onResume or the refresh are swallowed here.
                        dirty = false;
                        onResume();
                        smActionBar.refresh();
                    }
                } catch (Exception exception) {}
            }
        });
    }

    public class MyAdapter extends FragmentPagerAdapter {
        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Fixed at two pages: 0 is the icon menu and 1 is the list menu.
            return 2;
        }

        @Override
        public Fragment getItem(int i) {
            Fragment fragment = null;
            try {
                // Any index other than 0 yields the list page. A fragment is registered with the
                // pager only when first created, and if anything throws, null is returned with a
                // warning.
                if (i == 0) {
                    if (mIconMenuFragment == null) {
                        mIconMenuFragment = new IconMenuFragment();
                        mPager.setIconChildFrag(mIconMenuFragment);
                        fragment = mIconMenuFragment;
                    } else {
                        fragment = mIconMenuFragment;
                    }
                } else {
                    if (mListMenuFragment == null) {
                        mListMenuFragment = new ListMenuFragment();
                        mPager.setListChildFrag(mListMenuFragment);
                        fragment = mListMenuFragment;
                    } else {
                        fragment = mListMenuFragment;
                    }
                }
            } catch (Exception e) {
                Log.w(getClass().toString(), "Couldn't change fragments");
                fragment = null;
            }
            return fragment;
        }
    }

    public class SlidingMenuActionBar {
        SlidingMenuActivity mActivity;

        public SlidingMenuActionBar(SlidingMenuActivity sma) {
            mActivity = sma;
        }

        public void refresh() {
            // Expects a selected account, because name and org are read outside the try below, so
            // a null account or org throws out of refresh.
            Account account = mActivity.lib.getSelectedAccount();
            ImageView slidingMenuBtn = (ImageView) mActivity.findViewById(R.id.sliding_menu_top_button);
            RelativeLayout sma_rl = (RelativeLayout) mActivity.findViewById(R.id.sliding_menu_action_bar);
            ImageView company_image = (ImageView) mActivity.findViewById(R.id.sm_ab_company_logo);
            // Reassigns the activity's shared username field on every refresh.
            smActionBarUsername = (TextView) mActivity.findViewById(R.id.sm_ab_username);
            TextView org = (TextView) mActivity.findViewById(R.id.sm_ab_org);

            mActivity.mPager.setUpDownButtonRef(slidingMenuBtn);
            smActionBarUsername.setText(account.name);
            // toUpperCase uses the device's default locale.
            org.setText(account.org.toUpperCase());

            // Each refresh sets a fresh listener; tapping the bar calls toggleCurrentPage on the
            // pager.
            sma_rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.mPager.toggleCurrentPage();
                }
            });
            try {
                // The logo comes from the file named by the account's SMALL ICON attribute, or
                // else from the bundled ca_logo_round drawable. Whichever loads is cropped by
                // Util.getCroppedBitmap before it is shown, and any exception is logged and leaves
                // the image view unchanged.
                String smallLogoLocation = account.getAttribute("SMALL ICON");
                Bitmap bitmap = null;
                if (smallLogoLocation != null) {
                    bitmap = Util.getBitmapFromFile(smallLogoLocation, mActivity);
                }
                if (bitmap == null) {
                    bitmap = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.ca_logo_round);
                }
                if (bitmap != null) {
                    bitmap = Util.getCroppedBitmap(bitmap);
                    company_image.setImageBitmap(bitmap);
                }
            } catch (Exception e) {
                Log.w(getClass().toString(), "something wrong with the stored image - " + e);
            }
        }
    }

    public void setDirty(boolean b) {
        // Setting true makes the next menu close rerun onResume and refresh the action bar.
        dirty = b;
    }

    public TwoPageVerticalViewPager getSlidingPager() {
        return mPager;
    }
}

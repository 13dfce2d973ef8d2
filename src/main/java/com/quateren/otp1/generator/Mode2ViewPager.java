/*
 * Hosts a two-page signing flow in a ViewPager. Page 0 collects a PIN and challenge, and page 1
 * collects an amount. setUpControls registers this fragment with StartActivity. Each page fragment
 * then looks it up there in its own onCreateView and passes its EditTexts in through
 * setPinEditText, setChallengeEditText and setAmountEditText, which feed the shared
 * GeneratorLogic. The Next button checks the PIN on page 0 and advances, and on page 1 it
 * generates the code; Previous returns from page 1 to page 0.
 */
package com.quateren.otp1.generator;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.aa.foundation.lib.Account;
import com.actionbarsherlock.app.SherlockFragment;
import com.quateren.otp1.R;
import com.quateren.otp1.StartActivity;
import com.quateren.otp1.util.OTPNew;
import com.quateren.otp1.util.Util;
import com.viewpagerindicator.CirclePageIndicator;

public class Mode2ViewPager extends SherlockFragment implements ViewPager.OnPageChangeListener {
	private final String tag = this.getClass().getSimpleName();
	protected OTPNew lib;
	Account account;
	PageAdapter pagerAdapter;
	public CirclePageIndicator circleModeIndicator;
	public ViewPager generatorViewPager;
	private Button nextButton, previousButton;
	/**
	 * The pager always has exactly this many pages; PageAdapter builds fragments only for
	 * positions 0 and 1.
	 */
	final int pageCount = 2;
	/**
	 * Assigned in onCreateView before setUpControls reads it for the fragment manager.
	 */
	private StartActivity activity = null;
	/**
	 * Cached page instances, created on first request by PageAdapter.getFragment and returned
	 * again afterwards.
	 */
	private Mode2_page1_sign page1Fragment = null;
	private Mode2_page2_sign page2Fragment = null;
	private NextPrevToolbar navToolbar = null;
	/**
	 * Created in setUpControls; the three setters below dereference it, so pages must not create
	 * their views before it exists.
	 */
	protected GeneratorLogic mGenLogic = null;
	/**
	 * Taken from the first page's fragment each time Next is pressed on page 0.
	 */
	private EditText pinEditText = null;

	public Mode2ViewPager() {
		setArguments(Util.getBundle(this));
	}

	public void setPinEditText(EditText et) {
		// Called by the first page's onCreateView with its PIN field.
		mGenLogic.setPin(et);
	}

	public void setChallengeEditText(EditText et) {
		mGenLogic.setChallenge(et);
	}

	public void setAmountEditText(EditText et) {
		mGenLogic.setAmount(et);
	}

	public static SherlockFragment newInstance() {
		Mode2ViewPager instance = new Mode2ViewPager();
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		lib = OTPNew.getLib(getActivity());
		account = lib.getSelectedAccount();
		

		StartActivity activity = (StartActivity) getActivity();
		activity.setActionBarTitle(R.string.EMVGENERATOR);
		activity.showModeButton();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Stored in the field because setUpControls needs it; the local variable declared below
		// refers to the same object.
		activity = (StartActivity) getActivity();
		View v = inflater.inflate(
				R.layout.mode_mastercard_sign_0_view_pager_container, container,
				false);
		// Set up the Action Bar
		StartActivity activity = (StartActivity) getActivity();
		activity.clearActionBarTitle();
        activity.showActionBarIcon();
        activity.showModeButton();
		setUpControls(v);
		return v;
	}

	public void setUpControls(View v) {
		generatorViewPager = (ViewPager) v.findViewById(R.id.view_pager);
		pagerAdapter = new PageAdapter(activity.getSupportFragmentManager(),
				this);
		generatorViewPager.setAdapter(pagerAdapter);
		circleModeIndicator = (CirclePageIndicator) v
				.findViewById(R.id.generator_pager_indicator);
		circleModeIndicator.setOnPageChangeListener(this);
		circleModeIndicator.setViewPager(generatorViewPager);
		circleModeIndicator.setPageColor(0x88808080);
		circleModeIndicator.setFillColor(0xAA32B232);
		circleModeIndicator.setStrokeColor(0xFF000000);
		circleModeIndicator.setStrokeWidth(1);

		mGenLogic = new GeneratorLogic(this, 1, getActivity());
		// Next and Previous buttons
		previousButton = (Button) v.findViewById(R.id.previous_button);
		previousButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(tag, "Previous Button Clicked");
				// Acts only on the second page; on the first page, Previous does nothing.
				if (generatorViewPager.getCurrentItem() == 1) {
					navToolbar.updatePageVisibility(0);
					generatorViewPager.setCurrentItem(0);
				}
			}
		});

		nextButton = (Button) v.findViewById(R.id.next_button);
		nextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(tag, "Next Button Clicked");
				// The position is read before any page change, so a single click on page 0 can
				// advance but cannot also generate.
				int position = generatorViewPager.getCurrentItem();
				if (position == 0) {
					Mode2_page1_sign fragmentP0 = (Mode2_page1_sign) ((PageAdapter) generatorViewPager
							.getAdapter()).getFragment(position);
					// Reads the PIN straight from the cached first-page fragment rather than from
					// GeneratorLogic.
					pinEditText = fragmentP0.mPinEditText;
					String pin = "";
					// Check to see if this account needs a Pin
					if (!Util.requiredPIN(account)) {
						pinEditText.setVisibility(View.GONE);
					} else {
						pinEditText.setVisibility(View.VISIBLE);
						pin = pinEditText.getText().toString();
					}
					if (Util.requiredPIN(account)) {
						// A PIN that is empty or only whitespace shows a toast and keeps the user
						// on the first page.
						if (pin.trim().length() == 0) { // No pin
							Toast toast = Toast.makeText(getActivity(),
									getResources().getString(
											R.string.ERR_PIN_EMPTY),
									Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						} else {
							// The toolbar is updated before the page changes so that Previous
							// appears with the second page.
							navToolbar.updatePageVisibility(1);
							generatorViewPager.setCurrentItem(1);
						}
					} else {
						navToolbar.updatePageVisibility(1);
						generatorViewPager.setCurrentItem(1);
					}

				}
				if (position == 1) {
					// On the last page, Next generates the code from the PIN, challenge and amount
					// fields passed in by the pages.
					mGenLogic.generateCode();
				}
			}
		});

		// The toolbar and the activity registration are set up here, after the adapter is set. The
		// pages fetch this fragment from StartActivity when they create their views.
		navToolbar = new NextPrevToolbar(previousButton, nextButton);
		((StartActivity) getActivity()).setMode2ViewPager(this);
	}

	class PageAdapter extends FragmentStatePagerAdapter {

		@Override
		public Fragment getItem(int pos) {
			return getFragment(pos);
		}

		public PageAdapter(FragmentManager fm, Mode2ViewPager pager) {
			super(fm);
		}

		@Override
		public int getCount() {
			return pageCount;
		}

		public SherlockFragment getFragment(int pos) {
			SherlockFragment fragment = null;
			// Any position other than 0 or 1 gives null; getCount keeps requests within that
			// range.
			if (pos == 0) {
				if (page1Fragment == null) {
					page1Fragment = new Mode2_page1_sign();
					fragment = page1Fragment;
				} else {
					fragment = page1Fragment;
				}
			}
			if (pos == 1) {
				if (page2Fragment == null) {
					page2Fragment = new Mode2_page2_sign();
					fragment = page2Fragment;
				} else {
					fragment = page2Fragment;
				}
			}
			return fragment;

		}
	}

	@Override
	public void onPageSelected(int page) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	public void onClick(View v) {
	}


	public class NextPrevToolbar {
		Button previousButton, nextButton;

		public NextPrevToolbar(Button previousButton, Button nextButton) {
			this.previousButton = previousButton;
			this.nextButton = nextButton;
		}

		public void updatePageVisibility(int position) {
			// Positions other than 0 and 1 leave the button unchanged. Next is never hidden,
			// because it also generates on the last page.
			if (position == 0) {
				previousButton.setVisibility(View.GONE); //Hide this
			}
			else if (position == 1) {
				previousButton.setVisibility(View.VISIBLE); //Show this
			}
		}
	}



}

/*
 * Hosts the one-time-code generator inside a sliding-menu activity. On create and on resume it
 * reads the selected account and mode from OTPNew and uses switchContent to place the matching
 * fragment in generator_main_container. If there is no account it opens AddAccountFragActivity. A
 * popup built from menuView lets the user pick a mode; the clickOne to clickFour handlers persist
 * that choice with lib.setMode. A set of boolean flags, together with a transparent dialog rebuilt
 * by resetOverlay, drives the demo walkthrough that runs through onResume, onGlobalLayout and
 * onToggle.
 */
package com.quateren.otp1;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aa.foundation.lib.Account;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.quateren.otp1.account.AddAccountFragActivity;
import com.quateren.otp1.generator.GeneratorLogic;
import com.quateren.otp1.generator.Mode1_identity;
import com.quateren.otp1.generator.Mode2CreditCards;
import com.quateren.otp1.generator.Mode2ViewPager;
import com.quateren.otp1.generator.Mode3ViewPager;
import com.quateren.otp1.generator.Mode4_respond;
import com.quateren.otp1.sliding_menu.SlidingMenuActivity;
import com.quateren.otp1.sliding_menu_vertical_view_pager.TwoPageVerticalViewPager;
import com.quateren.otp1.util.CATextView;
import com.quateren.otp1.util.OTPNew;

public class StartActivity extends SlidingMenuActivity implements
		ViewTreeObserver.OnGlobalLayoutListener {
	/**
	 * The values persisted through lib.setMode decide the fragment, whatever the names say. 1
	 * shows a sign pager, 2 shows Mode1_identity, 3 shows Mode4_respond and 4 shows
	 * Mode3ViewPager. Any other value falls to the default branch in onResume.
	 */
	public static final int MODE1_SIGN = 1;
	public static final int MODE2_IDENTIFY = 2;
	public static final int MODE3_RESPOND = 3;
	public static final int MODE2_TDS = 4;

	private final String tag = getClass().getSimpleName();
	String statusText = "";

	View menuView;
	protected OTPNew lib;
	LayoutInflater inflater;
	PopupWindow modePopup;
	ViewTreeObserver layoutObserver;

	private int screenWidth;
	private int screenHeight;

	GeneratorLogic generatorLogic;
	Account selectedAccount;

	private QuaterenOTP app;

	/**
	 * Rebuilt by every resetOverlay call and shown only from onToggle. It starts on the settings
	 * overlay layout and switches to the account overlay once its settings button is tapped.
	 */
	private Dialog overlayDialog;
	/**
	 * Set from the "use_demo_clicked" launch extra and cleared by the delayed runnable in
	 * onToggle. While it is true, layout passes may open the menu.
	 */
	private boolean useDemoClicked = false;
	/**
	 * Set by enableUserClickedDemoOverlay and cleared when either overlay button is tapped. It
	 * gates showing the dialog in onToggle.
	 */
	private boolean demoOverlayActive = false;
	/**
	 * Set when the account overlay button is tapped. Fragments read it with
	 * needShowIdentityPinOverlay and clear it with hideIdentityPinOverlay.
	 */
	private boolean identityPinOverlayNeeded = false;
	private boolean generatorOverlayNeeded = false;

	public Mode2ViewPager mMode2ViewPager;
	public Mode3ViewPager mMode3ViewPager;

	public Button nextButton;
	public Button previousButton;

	public Button menuButton;
	public Button modeButton;

	private RelativeLayout signLayout;
	private RelativeLayout identifyLayout;
	private RelativeLayout transSignLayout;
	private RelativeLayout respondLayout;

	private ImageView signIcon;
	private ImageView identityIcon;
	private ImageView transSignIcon;
	private ImageView respondIcon;

	// Overlay variables
	private float accountLineTopPx;
	/**
	 * Top offsets in pixels, converted from dp in onCreate. They must be set before resetOverlay
	 * runs, because that method positions the guide lines with them.
	 */
	private float generatorLineTopPx;
	private float settingsLineTopPx;

	/**
	 * Raised by onNewIntent and consumed once by the next onResume, which closes the sliding menu
	 * if it is open.
	 */
	private boolean newIntentReceived = false;

	InputMethodManager inputMethodManager;
	private int mode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		InputMethodManager mgr = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
				InputMethodManager.HIDE_IMPLICIT_ONLY);

		Log.e(tag, "OnCreate");
		WindowManager w = (WindowManager) this.getSystemService(WINDOW_SERVICE);

		Display d = w.getDefaultDisplay();

		Resources r = getResources();
		// At a density of 2.0 these come to 240, 150 and 250 px. They and the screen size are
		// computed ahead of resetOverlay, which reads all of them.
		accountLineTopPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, r.getDisplayMetrics());
		generatorLineTopPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, r.getDisplayMetrics());
		settingsLineTopPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 125, r.getDisplayMetrics());

		screenWidth = d.getWidth();
		screenHeight = d.getHeight();

		app = (QuaterenOTP) getApplication();

		resetOverlay();

		setSlidingActionBarEnabled(true);

		// If the library or the layout fails, the error is only logged. lib and selectedAccount
		// may then stay null while setupModeMenu still runs.
		try {
			lib = OTPNew.getLib(this);

			selectedAccount = lib.getSelectedAccount();
			setContentView(R.layout.generator_main_container);
		} catch (Exception e) {
			Log.wtf(tag, "Couldn't start the App " + e);
		}

		setupModeMenu();

		// There are three outcomes. An account without a PIN generates a code at once. An account
		// with a PIN shows the fragment tagged "fragment_pin_only" or a new Mode1_identity. No
		// account at all opens the add-account screen.
		if (selectedAccount != null) {

			boolean pinRequired = false;
			pinRequired = com.quateren.otp1.util.Util
					.requiredPIN(selectedAccount);

			if (pinRequired == false) {

				generatorLogic = new GeneratorLogic(this);
				generatorLogic.generateCode();
			} else {
				Fragment frag = this.getSupportFragmentManager()
						.findFragmentByTag("fragment_pin_only");

				if (frag == null)
					frag = new Mode1_identity();

				Log.i(tag, " * Displaying Pin Screen ");
				// change the view to the pin view
				switchContent(frag);

			}
		} else {
			// We have noaccount.
			Intent intent = null;

			intent = new Intent(StartActivity.this, AddAccountFragActivity.class);
			startActivity(intent);
		}

		// When the intent has no extras, getExtras returns null and the NullPointerException lands
		// in the catch below. The provisioning and demo steps are then skipped.
		try {
			
			Bundle extras = getIntent().getExtras();

			boolean provisioningStart = extras.getBoolean("provisioned");
			boolean isAccountCreated = extras.getBoolean("isAccountCreated", false);
			useDemoClicked = extras.getBoolean("use_demo_clicked");

			if (provisioningStart) {
				if (isAccountCreated) {
					showCongratsDialog();
				}
				// Selects the last index, for example 2 when three accounts exist, so the account
				// added during provisioning becomes current.
				Account[] accounts = lib.getAllAccountsSafe(this);
				lib.setCurrentSelection(accounts.length - 1);
			}

			if (useDemoClicked) {
				Log.e(tag, "Use Demo Mode clicked");
				enableUserClickedDemoOverlay();
				// Rebuilds the dialog now that the demo flags are set. The dialog is not shown
				// until onToggle runs with demoOverlayActive still true.
				resetOverlay();
			}

		} catch (Exception e) {
			Log.e(tag, " Get Intent Error: " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * The dialog is not cancelable, so only the OK button closes it.
	 */
	private void showCongratsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(getResources().getString(R.string.MSG_CONGRATSCARDADDED))
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.OK),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		Log.i(tag, "@ onNewIntent");

		newIntentReceived = true;
		try {
			// An intent without extras reads as not provisioned. If anything fails here, the exception
			// is swallowed and the action bar and icon menu refreshes are skipped.
			Bundle extras = intent.getExtras() == null ? Bundle.EMPTY : intent.getExtras();

			boolean provisioningStart = extras.getBoolean("provisioned", false);
			boolean isAccountCreated =  extras.getBoolean("isAccountCreated");

			Log.i(tag, "@ onNewIntent" + ":provisioned? " + provisioningStart);

			if (provisioningStart) {
				if (isAccountCreated) {
					showCongratsDialog();
				}

				Account[] accounts = lib.getAllAccountsSafe(this);
				lib.setCurrentSelection(accounts.length - 1);
			}

			TwoPageVerticalViewPager sm_pager = getSlidingPager();
			// Refreshes the action bar and icon menu so they show the account selection that may
			// have changed above.
			smActionBar.refresh();
			sm_pager.getIconMenuFragment().refresh();

		} catch (Exception e) {

		}
	}
	
	/**
	 * Builds a transparent, undimmed dialog anchored top-left on the settings overlay and sizes
	 * two guide lines from the screen size using integer arithmetic. For 1080 x 1920 px at density
	 * 2, the settings line sits at left 135, top 250, with height 1280 - 250 = 1030. The generator
	 * line sits at left 360, top 150, with height 960 - 150 = 810.
	 */
	public void resetOverlay() {
		overlayDialog = new Dialog(StartActivity.this,
				android.R.style.Theme_Black_NoTitleBar);
		overlayDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		overlayDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		overlayDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		WindowManager.LayoutParams wmlp = overlayDialog.getWindow()
				.getAttributes();
		wmlp.gravity = Gravity.TOP | Gravity.LEFT;

		overlayDialog.getWindow().setAttributes(wmlp);
		overlayDialog.setContentView(R.layout.settings_overlay);

		View settingsLine = overlayDialog.findViewById(R.id.overlay_settings_line);
		RelativeLayout.LayoutParams settingsLayoutParams = (RelativeLayout.LayoutParams) settingsLine.getLayoutParams();
		settingsLayoutParams.leftMargin = screenWidth / 8;
		settingsLayoutParams.topMargin = (int) settingsLineTopPx;
		settingsLayoutParams.height = (int) ((screenHeight * 2 / 3) - settingsLineTopPx);
		settingsLine.setLayoutParams(settingsLayoutParams);

		View generatorLine = overlayDialog.findViewById(R.id.overlay_generator_line);
		RelativeLayout.LayoutParams generatorLayoutParams = (RelativeLayout.LayoutParams) generatorLine.getLayoutParams();
		generatorLayoutParams.leftMargin = screenWidth / 3;
		generatorLayoutParams.topMargin = (int) generatorLineTopPx;
		generatorLayoutParams.height = (int) ((screenHeight / 2) - generatorLineTopPx);
		generatorLine.setLayoutParams(generatorLayoutParams);

		ImageView settingsButton = (ImageView) overlayDialog.findViewById(R.id.overlay_settings_top_btn);
		// Tapping the settings button ends the demo flag, flips the pager page and swaps the
		// dialog to the account overlay. Tapping the account overlay's button then dismisses the
		// dialog, requests the identity PIN overlay and flips the pager back.
		settingsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				demoOverlayActive = false;
				final RelativeLayout smActionBar = (RelativeLayout) findViewById(R.id.sliding_menu_action_bar);
				ViewTreeObserver vto = smActionBar.getViewTreeObserver();

				// This one-shot listener unregisters itself on the next layout of the action bar
				// and only logs.
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@SuppressLint("NewApi")
					@Override
					public void onGlobalLayout() {
						ViewTreeObserver obs = smActionBar.getViewTreeObserver();

						obs.removeGlobalOnLayoutListener(this);
						Log.i(tag, " Sliding Menu ActionBar closed ");
					}
				});
				mPager.toggleCurrentPage();

				overlayDialog.setContentView(R.layout.account_overlay);
				View accountLine = overlayDialog.findViewById(R.id.demo_account_line);
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) accountLine.getLayoutParams();

				layoutParams.leftMargin = screenWidth / 4;
				layoutParams.topMargin = (int) accountLineTopPx;
				// With the same 1920 px screen at density 2: 960 - 240 = 720 px high.
				layoutParams.height = (int) ((screenHeight / 2) - accountLineTopPx);
				accountLine.setLayoutParams(layoutParams);
				// Looked up again after setContentView because the previous button view was
				// replaced. The account layout reuses the same id.
				ImageView accountButton = (ImageView) overlayDialog.findViewById(R.id.overlay_settings_top_btn);
				accountButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						demoOverlayActive = false;
						overlayDialog.dismiss();
						identityPinOverlayNeeded = true;
						mPager.toggleCurrentPage();
					}
				});
			}
		});
	}

	public void setAccount(Account newSelectedAccount) {
		selectedAccount = newSelectedAccount;
	}

	public void setActionBarTitle(int resourceId) {
		TextView titleBar = (CATextView) findViewById(R.id.action_bar_text);
		titleBar.setText(resourceId);
		titleBar.setVisibility(View.VISIBLE);
	}

	public void clearActionBarTitle() {
		TextView titleBar = (TextView) findViewById(R.id.action_bar_text);
		titleBar.setText("");
	}

	/**
	 * Uses the file path in the account's "SMALL ICON" attribute, except in demo mode, and falls
	 * back to the bundled round logo. Any exception, for example from a null selectedAccount, is
	 * logged as a warning and the icon is left as it was.
	 */
	public void setActionBarIcon() {
		Log.i(tag, " setActionBarIconCalled");

		try {
			String fileWithPath = selectedAccount.getAttribute("SMALL ICON");
			Bitmap toSet = null;
			if (fileWithPath != null && !app.isDemoMode())
				toSet = com.quateren.otp1.util.Util
						.getBitmapFromFile(fileWithPath, this);
			if (toSet == null) {
				toSet = BitmapFactory.decodeResource(getResources(),
						R.drawable.ca_logo_round);
			}

			if (toSet != null) {
				ImageView accountIcon = (ImageView) findViewById(R.id.account_icon);
				accountIcon.setImageBitmap(com.quateren.otp1.util.Util
						.getCroppedBitmap(toSet));
			}

		} catch (Exception e) {
			Log.w(tag, "something wrong with the stored image - " + e);
		}
	}

	public void hideActionBarIcon() {
		ImageView accountIcon = (ImageView) findViewById(R.id.account_icon);
		accountIcon.setVisibility(View.GONE);

		ImageView accountIconBorder = (ImageView) findViewById(R.id.account_icon_border);
		accountIconBorder.setVisibility(View.GONE);
	}

	public void showActionBarIcon() {
		ImageView accountIcon = (ImageView) findViewById(R.id.account_icon);
		accountIcon.setVisibility(View.VISIBLE);

		ImageView accountIconBorder = (ImageView) findViewById(R.id.account_icon_border);
		accountIconBorder.setVisibility(View.VISIBLE);
	}

	public void hideModeButton() {
		Button modeButton = (Button) findViewById(R.id.mode_button);
		modeButton.setVisibility(View.GONE);
	}

	public void showModeButton() {
		Button modeButton = (Button) findViewById(R.id.mode_button);
		modeButton.setVisibility(View.VISIBLE);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(tag, "@ onResume");

		Log.e(tag, "OnResume");
		// Re-reads the selection on every resume, because other screens may have changed the
		// selection or the accounts.
		selectedAccount = OTPNew.getLib(this).getSelectedAccount();
		try {
			Account[] accounts = lib.getAllAccountsSafe(this);
			if (accounts.length > 0) {
				Log.i(tag, "Accounts exist");
			} else {
				// With no accounts left the activity closes itself. A failure while loading the
				// list is only logged.
				finish();
			}
		} catch (Exception e) {
			Log.e(tag, "Accounts list was empty");
		}

		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		boolean pinRequired = com.quateren.otp1.util.Util
				.requiredPIN(selectedAccount);

		if (selectedAccount != null && pinRequired == false) {
			generatorLogic = new GeneratorLogic(this);
			generatorLogic.generateCode();
		}

		// The stored mode picks the fragment. For MODE1_SIGN, card accounts (MasterCard or Visa)
		// get Mode2ViewPager and all others get Mode2CreditCards.
		mode = lib.getMode();

		switch (mode) {
		case MODE1_SIGN:

			if (com.quateren.otp1.util.Util.isMasterCard(selectedAccount)
					|| com.quateren.otp1.util.Util.isVisa(selectedAccount)) {
				Log.i(tag, "Credit Card Account");
				switchContent(new Mode2ViewPager());
			} else {
				Log.i(tag, "Not a Credit Card Account");
				switchContent(new Mode2CreditCards());
			}
			Log.i(tag, "Showing Mode sign");
			break;
		case MODE2_IDENTIFY:
			switchContent(new Mode1_identity());
			Log.i(tag, "Showing Mode identity");
			break;
		case MODE3_RESPOND:
			switchContent(new Mode4_respond());
			Log.i(tag, "Showing Mode Respond");
			break;
		case MODE2_TDS:
			switchContent(new Mode3ViewPager());
			Log.i(tag, "Showing Mode TransSign");
			break;
		default:
			// Reached for an unrecognised mode. It follows the same PIN-fragment or add-account
			// choice as onCreate.
			if (selectedAccount != null) {
				Fragment frg = this.getSupportFragmentManager()
						.findFragmentByTag("fragment_pin_only");

				if (frg == null)
					frg = new Mode1_identity();
				switchContent(frg);
			} else {
				Intent intent = null;
				// We have no account.
				intent = (new Intent(StartActivity.this, AddAccountFragActivity.class));

				startActivity(intent);
			}
			break;
		}

		// In the demo flow, this activity registers itself as a layout listener on modeButton. The
		// next layout pass then calls onToggle, which shows the overlay and unregisters the
		// listener.
		if (useDemoClicked && demoOverlayActive) {
			Log.e(tag, "onResume: Use clicked demo mode");
			InputMethodManager mgr = (InputMethodManager) this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
					InputMethodManager.HIDE_IMPLICIT_ONLY);

			resetOverlay();

			layoutObserver = modeButton.getViewTreeObserver();
			layoutObserver.addOnGlobalLayoutListener(this);
		}

		if (newIntentReceived) {
			newIntentReceived = false;
			// Closes a sliding menu left open by the new intent, through the same delayed toggle
			// used elsewhere.
			if (getSlidingMenu().isMenuShowing()) {
				onToggle();
			}
		}
	}

	@Override
	public void onGlobalLayout() {

		// Runs on every layout pass while registered. Once the delayed runnable in onToggle clears
		// useDemoClicked, later passes do nothing.
		if (useDemoClicked && demoOverlayActive) {
			onToggle();
		}
	}
	@Override
	public void onBackPressed() {
		// Back always closes the activity, even when the sliding menu is open.
		finish();
	}

	public void onToggle() {
		// The toggle runs after a 10 ms delay. The overlay block below runs synchronously, so the
		// dialog appears before the menu actually moves.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				Log.i(tag, "Toggled after 200ms");
				toggle();
				useDemoClicked = false;
				StartActivity.this.getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			}
		}, 10L);

		if (app.isDemoMode() && demoOverlayActive) {
			overlayDialog.show();
			mPager.setListPage();
			// Unregisters the listener only in the demo-overlay case. This stops onGlobalLayout
			// from toggling again.
			modeButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every options item only toggles the sliding menu, and returning true marks the item as
		// handled.
		onToggle();
		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	/**
	 * Inflates the popup content once into menuView, and every showPopup reuses it. The custom
	 * action bar view must be set before mode_button and menu_button can be found.
	 */
	private void setupModeMenu() {
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		menuView = inflater.inflate(R.layout.menu_layout, null, false);

		identityIcon = (ImageView) menuView.findViewById(R.id.imageViewIdentity);
		signIcon = (ImageView) menuView.findViewById(R.id.imageViewSign);
		transSignIcon = (ImageView) menuView.findViewById(R.id.imageViewTransSign);
		respondIcon = (ImageView) menuView.findViewById(R.id.imageViewRespond);

		identifyLayout = (RelativeLayout) menuView.findViewById(R.id.rel_layout_identify);
		signLayout = (RelativeLayout) menuView.findViewById(R.id.rel_layout_sign);
		transSignLayout = (RelativeLayout) menuView.findViewById(R.id.rel_layout_transsign);
		respondLayout = (RelativeLayout) menuView.findViewById(R.id.rel_layout_respond);

		// Transaction signing and respond are offered only for MasterCard or Visa accounts.
		// checkCurrentAccount re-applies this rule each time the popup opens.
		if (!com.quateren.otp1.util.Util.isMasterCard(selectedAccount)
				&& !com.quateren.otp1.util.Util.isVisa(selectedAccount)) {
			this.transSignLayout.setVisibility(View.GONE);
			this.respondLayout.setVisibility(View.GONE);
		}

		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setCustomView(R.layout.action_bar_grey);

		modeButton = (Button) findViewById(R.id.mode_button);
		modeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				Log.i(tag, "Show mode Popup");
				showPopup(v);

			}
		});

		menuButton = (Button) findViewById(R.id.menu_button); // Cancel button
		menuButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(tag, "Cancel Button Clicked");
				// Returns the pager to its list page and hides the keyboard before toggling the
				// menu.
				mPager.setListPage();
				hideKeyboard(v);
				onToggle();
			}
		});

	}

	/**
	 * Resets the pager to its list page, then replaces whatever fragment occupies
	 * generator_main_container. commit is asynchronous, so the new fragment is not attached when
	 * this method returns.
	 */
	public void switchContent(Fragment frag) {


		mPager.setListPage();
		
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		ft.replace(R.id.generator_main_container, frag);
		ft.commit();
	}

	public void setMode2ViewPager(Mode2ViewPager pager) {
		mMode2ViewPager = pager;
	}

	public void setMode3ViewPager(Mode3ViewPager pager) {
		mMode3ViewPager = pager;
	}

	/**
	 * Refreshes the visible rows for the current account, clears all checkmarks and marks the
	 * stored mode. An unknown mode marks identity. A new PopupWindow wraps the shared menuView on
	 * each call.
	 */
	public void showPopup(View button) {

		Log.i(tag, "Checking current account");

		checkCurrentAccount();

		setUnchecked(button);
		mode = lib.getMode();

		Log.i(tag, "dMode was " + mode);

		if (mode == MODE2_IDENTIFY) {
			Log.i(tag, "Setting to Identity");
			identityIcon.setVisibility(View.VISIBLE);

		} else if (mode == MODE1_SIGN) {
			Log.i(tag, "Setting to Sign");
			signIcon.setVisibility(View.VISIBLE);

		} else if (mode == MODE3_RESPOND) {

			respondIcon.setVisibility(View.VISIBLE);

		} else if (mode == MODE2_TDS) {
			transSignIcon.setVisibility(View.VISIBLE);
			
		} else {
			Log.i(tag, "Default");
			identityIcon.setVisibility(View.VISIBLE);
			
		}
		
		Log.i(tag, "Showing popup");

		modePopup = new PopupWindow(getApplicationContext());
		modePopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		modePopup.setTouchable(true);
		modePopup.setFocusable(true);
		modePopup.setOutsideTouchable(true);

		// An outside touch dismisses the popup and consumes the event.
		modePopup.setTouchInterceptor(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {

					modePopup.dismiss();
					return true;
				}
				return false;
			}
		});

		modePopup.setWidth(LayoutParams.WRAP_CONTENT);
		modePopup.setHeight(LayoutParams.WRAP_CONTENT);
		modePopup.setOutsideTouchable(false);

		modePopup.setContentView(menuView);
		try {
			modePopup.showAsDropDown(button, 0, 0);
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
		}
	}

	public void checkCurrentAccount() {
		selectedAccount = lib.getSelectedAccount();

		if (com.quateren.otp1.util.Util.isMasterCard(selectedAccount)
				|| com.quateren.otp1.util.Util.isVisa(selectedAccount)) {
			this.transSignLayout.setVisibility(View.VISIBLE);
			this.respondLayout.setVisibility(View.VISIBLE);
		} else {
			this.transSignLayout.setVisibility(View.GONE);
			this.respondLayout.setVisibility(View.GONE);
		}

	}

	/**
	 * INVISIBLE rather than GONE keeps each row's checkmark space, so the popup layout does not
	 * shift.
	 */
	public void setUnchecked(View v) {
		identityIcon.setVisibility(View.INVISIBLE);
		signIcon.setVisibility(View.INVISIBLE);
		transSignIcon.setVisibility(View.INVISIBLE);
		respondIcon.setVisibility(View.INVISIBLE);
	}

	/**
	 * The click handlers need showPopup to have run first so that modePopup exists. Each one
	 * persists a mode code: clickOne stores 2, clickTwo stores 1, clickThree stores 4 and
	 * clickFour stores 3.
	 */
	public void clickOne(View v) {
		modePopup.dismiss();
		setUnchecked(v);
		identityIcon.setVisibility(View.VISIBLE);
		switchContent(new Mode1_identity());
		lib.setMode(MODE2_IDENTIFY);
	}

	public void clickTwo(View v) {
		modePopup.dismiss();
		setUnchecked(v);
		signIcon.setVisibility(View.VISIBLE);

		// Uses selectedAccount as last refreshed by checkCurrentAccount when the popup opened.
		if (com.quateren.otp1.util.Util.isMasterCard(selectedAccount)
				|| com.quateren.otp1.util.Util.isVisa(selectedAccount)) {
			Log.i(tag, "Credit Card Account");
			switchContent(new Mode2ViewPager());
		} else {
			Log.i(tag, "Not a Credit Card Account");
			switchContent(new Mode2CreditCards());
		}
		lib.setMode(MODE1_SIGN);

	}

	public void clickThree(View v) {
		modePopup.dismiss();
		setUnchecked(v);
		transSignIcon.setVisibility(View.VISIBLE);
		switchContent(new Mode3ViewPager());
		lib.setMode(MODE2_TDS);

	}

	public void clickFour(View v) {
		modePopup.dismiss();
		setUnchecked(v);
		respondIcon.setVisibility(View.VISIBLE);
		switchContent(new Mode4_respond());
		lib.setMode(MODE3_RESPOND);
	}

	// * Methods to control the various overlay states * //

	public void hideKeyboard(View view) {
		try{
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}catch(Exception e){
			Log.i(tag, "Couldn't hide keboard");
		}

	}

	/**
	 * Flag pairs that fragments poll and then clear, so each overlay hint is shown only once.
	 */
	public boolean needShowIdentityPinOverlay() {
		return identityPinOverlayNeeded;
	}

	public void hideIdentityPinOverlay() {
		identityPinOverlayNeeded = false;
	}

	public boolean needShowGeneratorOverlay() {
		return generatorOverlayNeeded;
	}

	public void hideGeneratorOverlay() {
		generatorOverlayNeeded = false;
	}

	/**
	 * Called from onCreate when the demo extra is present. It arms both the dialog overlay and the
	 * generator hint.
	 */
	public void enableUserClickedDemoOverlay() {
		demoOverlayActive = true;
		generatorOverlayNeeded = true;
	}

	@Override
	public void toggle() {
		super.toggle();
		// The keyboard is forced hidden only when the toggle leaves the menu open, not when it
		// closes the menu.
		if (getSlidingMenu().isMenuShowing()) {
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
	}
}

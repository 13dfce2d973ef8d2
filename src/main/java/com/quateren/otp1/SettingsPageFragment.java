/*
 * Settings page for the selected account. It shows the account's name, organisation, dates, use
 * count and avatar, and saves edits to the name through the TextWatcher callbacks. A toggle
 * switches the application's demo mode and refreshes the sliding menus. A button emails a logcat
 * report to the typed address, and a reset button requests a sync when the account's RSUP
 * attribute is "true". The layout is built once by preSetupLayout and kept across view recreation,
 * because the instance is retained. refresh reloads the fields from account and turns off
 * listenerEnabled around its own setText, so those updates are not saved back.
 */
package com.quateren.otp1;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.aa.foundation.lib.Account;
import com.aa.foundation.lib.AccountException;
import com.actionbarsherlock.app.SherlockFragment;
import com.quateren.otp1.network.NetworkCallback;
import com.quateren.otp1.sliding_menu.ListMenuFragment;
import com.quateren.otp1.sliding_menu.SlidingMenuActivity;
import com.quateren.otp1.sliding_menu_vertical_view_pager.TwoPageVerticalViewPager;
import com.quateren.otp1.util.OTPNew;
import com.quateren.otp1.util.Util;

import java.io.BufferedReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Map;
import java.util.regex.Pattern;

public class SettingsPageFragment extends SherlockFragment implements
		TextWatcher {

	/**
	 * Lets the anonymous toggle listener call setAccount and refresh on this fragment.
	 */
	SettingsPageFragment self;
	/**
	 * Comes from setAccount when that is called before onCreate; otherwise onCreate loads the
	 * library's selected account.
	 */
	private Account account;
	StartActivity activity = null;
	ImageView avatarView;
	EditText nameEdit;
	EditText emailEdit;
	QuaterenOTP otp;
	ToggleButton demoToggle;
	Button sendLogButton;
	private OTPNew otpLib;
	private final String logTag = this.getClass().getSimpleName();

	TextView orgView;
	TextView usesView;
	TextView createdDateView;
	TextView expireDateView;
	TextView lastUsedView;
	LinearLayout headerLayout;
	FrameLayout rootLayout;

	boolean resetSupported = false;
	/**
	 * While false, afterTextChanged ignores changes, so setText calls made by code are not stored
	 * as renames.
	 */
	boolean listenerEnabled = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host must be a StartActivity, or this cast throws ClassCastException.
		activity = (StartActivity) this.getActivity();
		otpLib = OTPNew.getLib(activity);
		if (account == null) {
			account = otpLib.getSelectedAccount();
		}
		// A retained instance keeps its fields, rootLayout included, across configuration changes,
		// which is why onCreateView can reuse rootLayout.
		setRetainInstance(true);
		self = this;
	}

	public void setAccount(Account account) {
		this.account = account;
	}

	public void setActivity(StartActivity activity) {
		this.activity = activity;
	}

	public void disableTextChangedListener() {
		listenerEnabled = false;
	}

	public void enableTextChangedListener() {
		listenerEnabled = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The first call builds the layout. Later calls detach the cached root from its old
		// parent, because adding a view that still has a parent throws IllegalStateException.
		if (rootLayout == null) {
			try {
				preSetupLayout();
			} catch (Exception e) {
				Log.w(logTag,
						"something wrong with setting up the layout - " + e);
			}
		} else {
			ViewGroup parent = (ViewGroup) rootLayout.getParent();
			if (parent != null)
				parent.removeView(rootLayout);
		}
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
				InputMethodManager.HIDE_IMPLICIT_ONLY);
		activity.setActionBarTitle(R.string.SETTINGS);
		activity.hideModeButton();
		activity.hideActionBarIcon();

		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		return rootLayout;
	}

	public FrameLayout preSetupLayout() {
		rootLayout = (FrameLayout) activity.getLayoutInflater().inflate(
				R.layout.settings_page_fragment, null);

		headerLayout = (LinearLayout) rootLayout
				.findViewById(R.id.header_area_linear);

		nameEdit = (EditText) headerLayout.findViewById(R.id.account_name);
		nameEdit.addTextChangedListener(this);

		orgView = (TextView) headerLayout.findViewById(R.id.account_org);
		avatarView = (ImageView) rootLayout.findViewById(R.id.user_avatar);

		createdDateView = (TextView) rootLayout
				.findViewById(R.id.account_created_date);
		expireDateView = (TextView) rootLayout
				.findViewById(R.id.account_expire_date);
		lastUsedView = (TextView) rootLayout
				.findViewById(R.id.account_last_used_date);
		usesView = (TextView) rootLayout
				.findViewById(R.id.account_number_of_uses);
		demoToggle = (ToggleButton) rootLayout.findViewById(R.id.demo_toggle);


		// Besides filling the fields, refresh assigns otp, which the reset button's listener below
		// relies on.
		refresh();

		emailEdit = (EditText) rootLayout.findViewById(R.id.editText_email);
		// This setText runs after refresh has re-enabled the watcher, so afterTextChanged fires
		// and stores the same name again.
		nameEdit.setText(account.name);
		orgView.setText(account.org);
		createdDateView.setText(Util.timeToString(activity,
				account.creationTime));
		expireDateView.setText(Util.timeToString(activity, account.expiryTime));
		lastUsedView.setText(Util.timeToString(activity, account.lastUsed));
		// TOTP accounts hide both use-count rows; other algorithms show the count with a leading
		// space, e.g. 7 becomes " 7".
		if (account.algo.equalsIgnoreCase("totp")) {
			rootLayout.findViewById(R.id.account_number_of_uses_hr_layout)
					.setVisibility(View.GONE);
			rootLayout.findViewById(R.id.account_number_of_uses_layout)
					.setVisibility(View.GONE);
		} else
			usesView.setText(" " + account.uses);
		//setup image
		try {
			// The icon comes from the "SMALL ICON" attribute when it is set and readable.
			// Otherwise the bundled logo is used, and either bitmap is cropped before display.
			String iconSmall = account.getAttribute("SMALL ICON");
			Log.w(logTag, "iconSmall was " + " : " + iconSmall);
			Bitmap iconBitMap = null;
			if (iconSmall != null) {
				iconBitMap = Util.getBitmapFromFile(iconSmall, activity);
			}

			if (iconBitMap == null) {
				iconBitMap = BitmapFactory.decodeResource(getResources(),
						R.drawable.ca_logo_round);
			}
			if (iconBitMap != null)
				avatarView.setImageBitmap(Util.getCroppedBitmap(iconBitMap));

		} catch (Exception e) {
			Log.w(logTag, "something wrong with the stored image - " + e);
		}

		RelativeLayout rl = (RelativeLayout) rootLayout .findViewById(R.id.RelativeLayout1);
		rl.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// On a touch that lands outside the name field while it has focus, focus is
				// cleared and the keyboard hidden. Returning false lets the touch reach other
				// handlers.
				if (event.getAction() == MotionEvent.ACTION_DOWN
						&& nameEdit.isFocused()) {
					Rect outRect = new Rect();
					nameEdit.getGlobalVisibleRect(outRect);
					if (!outRect.contains((int) event.getRawX(),
							(int) event.getRawY())) {
						nameEdit.clearFocus();
						InputMethodManager imm = (InputMethodManager) v
								.getContext().getSystemService(
										Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					}
				}
				return false;
			}
		});
		//Create listener for send button
		sendLogButton = (Button) rootLayout.findViewById(R.id.sendlog_button);
		sendLogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e(logTag, "Clicked");
				sendLog();
			}
		});

		//Grab whether or not reset is supported. defaults to false.
		resetSupported = false;
		try
		{
			// equalsIgnoreCase on the literal gives false when the attribute is null, so only
			// "true" in any case enables reset.
			resetSupported = "true".equalsIgnoreCase(account.getAttribute("RSUP"));

		}catch (AccountException e) {
			Log.w(logTag, "Coudn't get ResetSupport status: "+e.getMessage());
			e.printStackTrace();
		}
		
		//Bind a click listener that requests a sync
		rootLayout.findViewById(R.id.reset_btn).setOnClickListener(
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// With reset unsupported, demo mode shows the success toast without a
						// network call; outside demo mode the tap does nothing.
						if (resetSupported) {
							requestSync();
						} else {
							if (otp.isDemoMode()) {
								Toast.makeText(getActivity(),getString(R.string.MSG_SYNC_SUCCESS),Toast.LENGTH_LONG).show();
							}
						}
					}
		});
		
		return rootLayout;
	}

	public void switchContent(Fragment fragment) {
		FragmentTransaction ft = this.getActivity().getSupportFragmentManager()
				.beginTransaction();
		ft.replace(R.id.generator_main_container, fragment);
		// commit schedules the replacement; it runs later on the main thread, not before this
		// method returns.
		ft.commit();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The listener is re-enabled and the fields reloaded, so changes made while the page was
		// hidden are shown.
		enableTextChangedListener();
		refresh();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Any exception stops the remaining updates and is only logged. setChecked runs before this
	 * call attaches its listener; on a later refresh the previous listener is still attached, but
	 * CompoundButton calls it only when the checked state actually changes.
	 */
	public void refresh() {
		try {
			disableTextChangedListener();
			nameEdit.setText(account.name);
			enableTextChangedListener();
			orgView.setText(account.org);
			createdDateView.setText(Util.timeToString(activity,
					account.creationTime));
			expireDateView.setText(Util.timeToString(activity,
					account.expiryTime));
			lastUsedView.setText(Util.timeToString(activity, account.lastUsed));

			// Get reference to application object
			otp = (QuaterenOTP) activity.getApplication();
			if (otp.isDemoMode()) {
				demoToggle.setChecked(true);
				// Demo mode always puts the library in MODE2_IDENTIFY.
				otpLib.setMode(StartActivity.MODE2_IDENTIFY);
				nameEdit.setEnabled(false);
			} else {
				demoToggle.setChecked(false);
				nameEdit.setEnabled(true);
			}

			demoToggle
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// This local activity comes from getActivity and hides the field of
							// the same name.
							StartActivity activity = (StartActivity) getActivity();
							final TwoPageVerticalViewPager slidingPager = activity
									.getSlidingPager();
							if (isChecked) {
								otp.enableDemoMode();
								otpLib.setMode(StartActivity.MODE2_IDENTIFY); // demo mode opens on identify
								activity.smActionBar.refresh();
								slidingPager.getIconMenuFragment().refresh();
								// After a mode switch, the page reloads whichever account the
								// library now reports as selected.
								self.setAccount(OTPNew.getLib(getActivity())
										.getSelectedAccount());
								self.refresh();
								activity.enableUserClickedDemoOverlay();
								activity.resetOverlay();
								activity.onToggle();
							} else {
								otp.disableDemoMode();
								// Turning demo off with no stored accounts opens the add-account
								// flow instead of refreshing the menus.
								if (otpLib.getAllAccountsSafe(SettingsPageFragment.this.activity).length == 0) {
									ListMenuFragment.addAccountActivity(SettingsPageFragment.this.activity);
								} else {
									activity.smActionBar.refresh();
									slidingPager.getIconMenuFragment().refresh();
									self.setAccount(OTPNew.getLib(getActivity())
											.getSelectedAccount());
									self.refresh();
								}
							}
						}
					});

			try {
				String iconSmall = account.getAttribute("SMALL ICON");
				Bitmap iconBitMap = null;
				if (iconSmall != null) {
					iconBitMap = Util.getBitmapFromFile(iconSmall, activity);
				}

				if (iconBitMap == null) {
					iconBitMap = BitmapFactory.decodeResource(getResources(),
							R.drawable.ca_logo_round);
				}

				if (iconBitMap != null)
					avatarView.setImageBitmap(Util.getCroppedBitmap(iconBitMap));
			} catch (Exception e) {
				Log.w(logTag, "something wrong with the stored image - " + e);
			}
		} catch (Exception e) {
			Log.w(logTag, "something wrong with refresh");
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		// An empty name is not stored and shows an error on the field. A non-empty name is written
		// into account, then kept as the demo name in demo mode or saved through the library
		// otherwise. After that the action bar and the icon menu are refreshed.
		if (listenerEnabled) {

			String name = nameEdit.getText().toString();
			QuaterenOTP app = (QuaterenOTP) activity.getApplication();
			if (name.length() > 0) {
				account.name = name;
				try {
					if (app.isDemoMode()) {
						app.setDemoAccountName(account.name);
					} else if (null != otpLib) {
						otpLib.saveAccount(account);
					}
					
					// The host is cast to SlidingMenuActivity here; the null check covers a
					// fragment that is no longer attached.
					SlidingMenuActivity  act =  (SlidingMenuActivity) getActivity();
					if (act != null) {
						TwoPageVerticalViewPager vp = act.getSlidingPager();
						act.smActionBar.refresh();
						vp.getIconMenuFragment().refresh();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				nameEdit.setError(getResources().getString(
						R.string.ERR_TXT_EMPTY_DISP_NAME));
			}
		}
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before,
			int count) {
	}

	@SuppressLint({ "DefaultLocale", "SimpleDateFormat" })
	public void sendLog() {
		try {
			BufferedReader bufferedReader = Util.logcatReader();

			StringBuilder log = new StringBuilder();
			String line;

			log.append("Device Info: \n\n");
			log.append(getDeviceInfo());
			log.append("\n\n");
			log.append("Logcat details: \n\n");
			Pattern pattern = Pattern.compile("com.quateren.otp1", 0);
			while ((line = bufferedReader.readLine()) != null) {
				if (pattern == null || pattern.matcher(line).find()) {
					log.append(line);
					log.append('\n');
				}
			}

			// time stamp
			String formattedDate = null;
			Calendar c = Calendar.getInstance();
			SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy");
			formattedDate = df.format(c.getTime());
			String[] to = { emailEdit.getText().toString().toLowerCase().trim() };

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/html");
			sendIntent.putExtra(Intent.EXTRA_EMAIL, to);
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, "CA Mobile OTP Log Data"
					+ "-" + formattedDate);
			sendIntent.putExtra(Intent.EXTRA_TEXT, log.toString());
			startActivity(Intent.createChooser(sendIntent, "Send Email"));

		} catch (Exception e) {
			Log.e(logTag, "Error rendering log" + e);
		}
	}

	/**
	 * Mobile is checked before Wi-Fi, so when both report connected or connecting, only mobile is
	 * named.
	 */
	private String getDeviceInfo() {
		StringBuilder dbg = new StringBuilder();
		TelephonyManager manager = (TelephonyManager) getActivity()
				.getSystemService(Context.TELEPHONY_SERVICE);
		dbg.append("SDK version : " + Build.VERSION.SDK_INT + " \n");
		ConnectivityManager cm = (ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		boolean isConnected = (activeNetwork != null)
				&& (activeNetwork.isConnected());

		if (isConnected) {
			// a device without a mobile radio, such as a Wi-Fi-only tablet, has no mobile network info
			NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			State state3G = (mobileInfo == null) ? null : mobileInfo.getState();
			State stateWifi = cm
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
			if (null != state3G
					&& (state3G == State.CONNECTED || state3G == State.CONNECTING)) {
				dbg.append("Connected over mobile n/w\n");
			} else if (null != stateWifi
					&& (stateWifi == State.CONNECTED || stateWifi == State.CONNECTING)) {
				dbg.append("Connected over WIFI\n");
			}
		} else {
			dbg.append("Device NOT Connected to internet\n");
		}
		return dbg.toString();
	}
	
	/**
	 * The account travels to syncRequest in a map under "ACCOUNT_OBJ". The progress dialog is
	 * shown first. If anything throws, the dialog is hidden and a failure toast is shown.
	 */
	private void requestSync() {

		try {
			Map<String, Object> eventObject = new Hashtable<String, Object>();
			eventObject.put("ACCOUNT_OBJ", account);
			NetworkCallback.showProgress(getResources().getText(
					R.string.WAIT_MSG_DEFAULT).toString(), getActivity());
			this.otpLib.syncRequest(eventObject);
		} catch (Exception e) {
			NetworkCallback.hideProgressDialog();
			Toast.makeText(getActivity(),
					getResources().getString(R.string.MSG_SYNC_FAIL),
					Toast.LENGTH_LONG).show();
		}
	}
}

/*
 * Shows a one-time-code generator screen for the selected account, with either a PIN field and
 * Done button or a single Generate button, depending on whether the account requires a PIN. Both
 * buttons call a GeneratorLogic created at the end of onCreateView and bound to the PIN field. In
 * demo mode, a transparent coaching dialog can be laid over the screen. A caller arms it with
 * enableShowingOverlay, and onResume shows it only once the activity's sliding menu is closed.
 */
package com.quateren.otp1.generator;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.aa.foundation.lib.Account;
import com.actionbarsherlock.app.SherlockFragment;
import com.quateren.otp1.QuaterenOTP;
import com.quateren.otp1.R;
import com.quateren.otp1.StartActivity;
import com.quateren.otp1.util.OTPNew;
import com.quateren.otp1.util.Util;

public class Mode1_identity extends SherlockFragment implements View.OnClickListener {

	/**
	 * Log tag, used when hiding the keyboard fails.
	 */
	private final String tag = this.getClass().getSimpleName();
	EditText pinEditText;
	protected OTPNew lib;
	Account account;
	GeneratorLogic generatorLogic = null;
	private QuaterenOTP quaterenApp;
	private Dialog overlayDialog = null;
    /**
     * Set by enableShowingOverlay and cleared only once onResume has actually shown the overlay,
     * so a resume with the sliding menu open leaves the request armed for the next resume.
     */
    private boolean showOverlayPending = false;
	Button generateButton, doneButton;

	/**
	 * Arguments come from Util.getBundle, and onCreateView reads their "pintype" int to decide
	 * whether the PIN field takes numeric input.
	 */
	public Mode1_identity() {
		setArguments(Util.getBundle(this));
	}

	public static SherlockFragment newInstance() {
		Mode1_identity instance = new Mode1_identity();
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The selected account is captured once here, so changing the selection later does not
		// affect a fragment that already exists.
		lib = OTPNew.getLib(getActivity());
		account = lib.getSelectedAccount();
		quaterenApp = (QuaterenOTP)getActivity().getApplication();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (showOverlayPending)
		{
			// The cast assumes the host is always StartActivity; the overlay waits while the menu
			// is open so the two do not stack.
			if (!((StartActivity) getActivity()).getSlidingMenu().isMenuShowing()) {
				this.showOverlay();
				showOverlayPending = false;
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflator, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflator.inflate(R.layout.mode_totp_hotp_identify, container,
				false);
		// Set up the Action Bar
		StartActivity activity = (StartActivity) getActivity();
		activity.clearActionBarTitle();
        activity.setActionBarIcon();
        activity.showActionBarIcon();
        ((StartActivity) getActivity()).showModeButton();
		pinEditText = (EditText) v
				.findViewById(R.id.generator_mode1_page1_pin_only_EditTextPin);
		generateButton = (Button) v.findViewById(R.id.generate_button);
		doneButton = (Button) v.findViewById(R.id.mode1_page1_done_button);

		doneButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A PIN that is empty or only whitespace is rejected with a centred toast, and no
				// code is generated.
				if (pinEditText.getText().toString().trim().length() == 0) { // No
					// pin
					Toast toast = Toast.makeText(getActivity(), getResources()
							.getString(R.string.ERR_PIN_EMPTY), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} else {
					// generatorLogic is assigned later in this method, but it is only read when
					// the button is clicked, after onCreateView has returned.
					generatorLogic.generateCode();
					// The PIN field is cleared after generation so the PIN does not stay on
					// screen.
					pinEditText.setText("");
					hideKeyboard(v);
				}
			}

		});

		// Check to see if this account needs a Pin
		if (!Util.requiredPIN(account)) {
			// Accounts without a PIN hide the PIN field and Done button and use the Generate
			// button instead.
			pinEditText.setVisibility(View.GONE);
			doneButton.setVisibility(View.GONE);
			generateButton.setVisibility(View.VISIBLE);

			generateButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					generatorLogic.generateCode();
					hideKeyboard(v);
				}

			});

		} else { // OTP w/Pin - mode 1
			// A pintype of 1 switches the PIN field to numeric input; any other value keeps the
			// layout's input type.
			if (getArguments().getInt("pintype") == 1) {
				pinEditText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
			}
			pinEditText.setVisibility(View.VISIBLE);
			doneButton.setVisibility(View.VISIBLE);
			generateButton.setVisibility(View.GONE);
		}

		// The same GeneratorLogic serves both button paths; the PIN field is attached even when it
		// is hidden.
		generatorLogic = new GeneratorLogic(this, 2, getActivity());
		generatorLogic.setPin(pinEditText);
		pinEditText.clearFocus();
		pinEditText.requestFocus();
		return v;
	}

	@Override
	public void onClick(View v) {
	}

	public void showOverlay() {

		// Outside demo mode this method does nothing.
		if (quaterenApp.isDemoMode()) {
			// The dialog is built only once and reused on later calls.
			if (null == overlayDialog) {

				overlayDialog = new Dialog(getActivity(),
						android.R.style.Theme_Black_NoTitleBar);
				overlayDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				overlayDialog.getWindow().setBackgroundDrawable(
						new ColorDrawable(android.graphics.Color.TRANSPARENT));
				overlayDialog.getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				overlayDialog.getWindow().getAttributes().gravity = Gravity.TOP
						| Gravity.LEFT;
				overlayDialog.setContentView(R.layout.pin_overlay);

			}

			// show() must come before the findViewById lookups below, because the dialog's content
			// views are resolved only after it is shown.
			overlayDialog.show();

			Display display = ((WindowManager) getActivity().getSystemService(
					Context.WINDOW_SERVICE)).getDefaultDisplay();
			View view = overlayDialog.findViewById(R.id.overlay_pin_desc);
			View pin_ic = new ImageView(getActivity());
			pin_ic.setBackgroundResource(R.drawable.dcoach_pin);
			int width = display.getWidth();
			int height = display.getHeight();
			// 130dp converted to pixels; at a density of 2.0 this is 260px, which places the
			// description at 420px from the top (260 + 160).
			int top_margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 130, getResources().getDisplayMetrics());
			Log.d("ddw","top_margin: "+top_margin);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					width, height);
			layoutParams.topMargin = top_margin+160;
			// Side margins of a quarter of the display width each; for a 720px-wide display, this
			// gives 180px on each side.
			layoutParams.leftMargin = width / 4;
			layoutParams.rightMargin = width / 4;
			view.setLayoutParams(layoutParams);

			RelativeLayout parent_rl = (RelativeLayout) overlayDialog
					.findViewById(R.id.geneartor_overlay);

			RelativeLayout.LayoutParams pin_existingParams = new RelativeLayout.LayoutParams(
					0, 0);
			// The PIN icon starts at the horizontal centre (360px on a 720px display), at the same
			// top offset, with a fixed height of 160px.
			pin_existingParams.leftMargin = width / 2;
			pin_existingParams.topMargin = top_margin;
			pin_existingParams.height = 160;
			pin_existingParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			parent_rl.addView(pin_ic, pin_existingParams);

			ImageView closeBtn = (ImageView) overlayDialog
					.findViewById(R.id.overlay_pin_close);
			closeBtn.setOnClickListener(new OnClickListener() {

               @Override
                public void onClick(View v) {
                    // Closing only dismisses the dialog, so the next showOverlay call reuses it.
                    overlayDialog.dismiss();
                }
            });
        }
    }
	public void enableShowingOverlay() {
		showOverlayPending = true;
	}

	public void disableShowingOverlay() {
		showOverlayPending = false;
	}

	public void hideKeyboard(View v) {
		try {
			InputMethodManager inputManager = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Failures are logged and swallowed, so a click handler never throws from here.
			inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
		} catch (Exception e) {
			Log.i(tag, "Couldn't hide keboard");
		}
	}
}

/*
 * Collects a PIN and a challenge on one screen and, when Done passes the PIN check, has
 * GeneratorLogic generate the code and then empties both fields. The PIN field is shown and
 * checked only when Util.requiredPIN is true for the selected account, so other accounts need only
 * the challenge.
 */
package com.quateren.otp1.generator;

import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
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

public class Mode4_respond extends SherlockFragment {

	private final String tag = this.getClass().getSimpleName();
	GeneratorLogic generatorLogic = null;
	protected OTPNew lib;
	Account account;

	EditText pinEditText = null;
	EditText challengeEditText = null;

	public Mode4_respond() {
		this.setArguments(Util.getBundle(this));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		lib = OTPNew.getLib(getActivity());
		account = lib.getSelectedAccount();

		View view = inflater.inflate(R.layout.mode_mastercard_respond_pin_challenge, container, false);
		StartActivity activity = (StartActivity) getActivity();

		activity.clearActionBarTitle();
		activity.showActionBarIcon();
		activity.showModeButton();

		pinEditText = (EditText) view.findViewById(R.id.mode4_pinEditText);
		challengeEditText = (EditText) view.findViewById(R.id.mode4_challengeEditText);

		// The account is the one selected in OTPNew when the view is built; a hidden PIN field
		// still exists and is still passed to the logic below.
		if (!Util.requiredPIN(account)) {
			pinEditText.setVisibility(View.GONE);
		} else {
			if (getArguments().getInt("pintype") == 1)
				pinEditText.setRawInputType(InputType.TYPE_CLASS_NUMBER);

			pinEditText.setVisibility(View.VISIBLE);
		}
		Button doneButton = (Button) view.findViewById(R.id.mode4_page1_done_button);
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String pinText = pinEditText.getText().toString();
				// Without a required PIN the blank check is skipped, so an empty or hidden field
				// never blocks generation.
				if (Util.requiredPIN(account) && pinText.trim().length() == 0) {
					Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.ERR_PIN_EMPTY), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} else {
					generatorLogic.generateCode();
					pinEditText.setText("");
					challengeEditText.setText("");
				}
			}
		});

		// Built before the view is returned, so it exists by the time Done can be pressed; unlike
		// the pager flow, the fields are not cleared when registered.
		generatorLogic = new GeneratorLogic(this, 3, getActivity());
		generatorLogic.setPin(pinEditText);
		generatorLogic.setChallenge(challengeEditText);

		return view;
	}
}

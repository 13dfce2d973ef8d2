/*
 * Shows a single-page signing generator with an optional PIN field and a challenge field. Both
 * fields are handed to a GeneratorLogic built in onCreateView, and the Done button triggers code
 * generation. The PIN check is repeated when the button is clicked, so an account that needs a PIN
 * cannot generate with a blank one.
 */
package com.quateren.otp1.generator;

import android.os.Bundle;
import android.text.InputType;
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

public class Mode2CreditCards extends SherlockFragment implements OnClickListener {
	private final String tag = this.getClass().getSimpleName();
	protected OTPNew lib;
	Account account;
	GeneratorLogic generatorLogic = null;

	EditText pinEditText, challengeEditText;
	Button  doneButton;

	public Mode2CreditCards() {
		// Arguments come from Util.getBundle; onCreateView reads their "pintype" int.
		setArguments(Util.getBundle(this));
	}


	public static SherlockFragment newInstance() {
		Mode2CreditCards instance = new Mode2CreditCards();
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		lib = OTPNew.getLib(getActivity());
		account = lib.getSelectedAccount();
		

		StartActivity activity = (StartActivity) getActivity();
		// Fragment lifecycle runs onCreateView after onCreate, so the clearActionBarTitle call
		// there replaces this title.
		activity.setActionBarTitle(R.string.EMVGENERATOR);
		activity.showModeButton();
	}

	@Override
	public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {
		View v = inflator.inflate(R.layout.mode_totp_hotp_sign, container, false);
		setUpControls(v);
		StartActivity activity = (StartActivity) getActivity();
		activity.clearActionBarTitle();
        activity.showActionBarIcon();
		

		pinEditText = (EditText) v.findViewById(R.id.EditTextPin);
		challengeEditText = (EditText) v.findViewById(R.id.EditTextChallenge);

		// Check to see if this account needs a Pin
		if (!Util.requiredPIN(account)) {
			// Without a required PIN, only the challenge field remains visible.
			pinEditText.setVisibility(View.GONE);
		}
		else {
			// A pintype of 1 switches the PIN field to numeric input.
			if (getArguments().getInt("pintype") == 1)  {	
				pinEditText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
			}	
			pinEditText.setVisibility(View.VISIBLE);
		}
		
		doneButton = (Button) v.findViewById(R.id.mode1_page1_done_button);

		doneButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String pin =  pinEditText.getText().toString();
				// The requirement is checked again at click time rather than reusing the earlier
				// visibility decision.
				if (Util.requiredPIN(account)) {
					// A PIN made only of whitespace counts as empty. Unlike the identity screen,
					// the field is neither cleared nor is the keyboard hidden afterwards.
					if (pin.trim().length() == 0) { // No pin
						Toast toast = Toast.makeText(getActivity(), getResources()
								.getString(R.string.ERR_PIN_EMPTY), Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
					else {
						generatorLogic.generateCode();
					}
				}
				else {
					generatorLogic.generateCode();
				}
				
			}//onclick
		});
		
		// The GeneratorLogic is created after the listener is attached; the listener reads the
		// field only when clicked.
		generatorLogic = new GeneratorLogic(this, 2, getActivity());
		generatorLogic.setPin(pinEditText);
		generatorLogic.setChallenge(challengeEditText);

		return v;
	}

	public void setUpControls(View v) {
		
		
	}
	@Override
	public void onClick(View v) {
	
	}

}

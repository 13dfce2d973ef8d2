/*
 * Provides the first page of the two-page signing flow, with a PIN field and a challenge field.
 * When its view is created, it looks up the Mode2ViewPager registered on StartActivity and passes
 * both fields to it, so that the pager's GeneratorLogic reads their values. The pager's Next
 * button also reads mPinEditText directly to check the PIN.
 */
package com.quateren.otp1.generator;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragment;
import com.quateren.otp1.R;
import com.quateren.otp1.StartActivity;
import com.quateren.otp1.util.Util;

public class Mode2_page1_sign extends SherlockFragment {
	private final String tag = this.getClass().getSimpleName();
	/**
	 * Public so that Mode2ViewPager can read the PIN when Next is pressed; it is null until
	 * onCreateView runs.
	 */
	public EditText mPinEditText = null;
	public EditText mChallengeEditText = null;
	public EditText mAmountEditText = null;
	private Mode2ViewPager viewPager = null;

	public Mode2_page1_sign() {
		setArguments(Util.getBundle(this));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.mode_mastercard_sign_1_pin_challenge,
				container, false);
		mPinEditText = (EditText) v.findViewById(R.id.EditTextPin);
		// A pintype of 1 in the arguments from Util.getBundle makes the PIN field numeric.
		if (getArguments().getInt("pintype") == 1)  {	
			mPinEditText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		}	
		mChallengeEditText = (EditText) v.findViewById(R.id.EditTextChallenge);
		// Depends on the pager having registered itself with the activity before this page creates
		// its view.
		viewPager = ((StartActivity) getActivity()).mMode2ViewPager;
		viewPager.setPinEditText(mPinEditText); 
		viewPager.setChallengeEditText(mChallengeEditText); 
		return v;
	}

}

/*
 * Shows the PIN field as the first page of the pager flow and, on each view build, hands the field
 * to the pager, which gives it to GeneratorLogic and clears it.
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

public class Mode3_page1_signTDS extends SherlockFragment {

	private final String tag = this.getClass().getSimpleName();
	public EditText mPinEditText = null;
	public EditText mChallengeEditText = null;
	public EditText mAmountEditText = null;
	private Mode3ViewPager viewPager = null;

	public Mode3_page1_signTDS() {
		this.setArguments(Util.getBundle(this));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.mode_mastercard_transsign_1_pin, container, false);

		mPinEditText = (EditText) view.findViewById(R.id.generator_mode3_page1_pin_only_EditTextPin);

		// A pintype of 1 in the arguments set from Util.getBundle switches the field to a number
		// keyboard; any other value keeps the layout's input type.
		if (getArguments().getInt("pintype") == 1)
			mPinEditText.setRawInputType(InputType.TYPE_CLASS_NUMBER);

		viewPager = ((StartActivity) getActivity()).mMode3ViewPager;
		viewPager.setPinEditText(mPinEditText);
		return view;
	}
}

/*
 * Provides the second page of the two-page signing flow, holding only an amount field. When its
 * view is created, it passes that field to the Mode2ViewPager registered on StartActivity, whose
 * GeneratorLogic uses the amount when Next is pressed on this page.
 */
package com.quateren.otp1.generator;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragment;
import com.quateren.otp1.R;
import com.quateren.otp1.StartActivity;
import com.quateren.otp1.util.Util;

public class Mode2_page2_sign extends SherlockFragment {
	private final String tag = this.getClass().getSimpleName();
	public EditText mAmountEditText;
	private Mode2ViewPager viewPager = null;

	/**
	 * Returns null until onCreateView has run.
	 */
	public EditText getAmountEditText() {
		return mAmountEditText;
	}

	public Mode2_page2_sign() {
		setArguments(Util.getBundle(this));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.mode_mastercard_sign_2_amount, container,
				false);
		mAmountEditText = (EditText) v.findViewById(R.id.EditTextAmount);
		// The pager must already be registered on StartActivity, which Mode2ViewPager does in
		// setUpControls.
		viewPager = ((StartActivity) getActivity()).mMode2ViewPager;
		viewPager.setAmountEditText(mAmountEditText); //mode2_viewpager has the logic for generating the code
		return v;
	}


}

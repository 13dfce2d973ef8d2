/*
 * Shows one data field per pager page and registers it with the pager's GeneratorLogic, appending
 * it on the first view build and putting it back in the same list slot on later builds.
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

public class Mode3_page2_signTDS extends SherlockFragment {

	private final String tag = this.getClass().getSimpleName();
	public EditText mDataEditText = null;
	private Mode3ViewPager viewPager = null;

	public Mode3_page2_signTDS() {
		this.setArguments(Util.getBundle(this));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.mode_mastercard_transsign_2_data, container, false);
		// Null on the first build; on later builds it is the field from the dropped view, used to
		// find this page's slot in dataFields.
		EditText oldField = mDataEditText;
		mDataEditText = (EditText) view.findViewById(R.id.generator_mode3_page2_pin_only_EditTextData);

		// Same pintype rule as the PIN page: 1 gives a number keyboard.
		if (getArguments().getInt("pintype") == 1)
			mDataEditText.setRawInputType(InputType.TYPE_CLASS_NUMBER);

		viewPager = ((StartActivity) getActivity()).mMode3ViewPager;
		// A page rebuilt by the adapter puts its new field in the place of its old one, so the
		// data keep the page order.
		int index = viewPager.mGenLogic.dataFields.indexOf(oldField);
		if (index >= 0)
			viewPager.mGenLogic.dataFields.set(index, mDataEditText);
		else
			viewPager.addDataToArray(mDataEditText);
		return view;
	}
}

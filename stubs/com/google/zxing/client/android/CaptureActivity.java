/*
 * Stand-in for ZXing's scanner activity, com.google.zxing.client.android.CaptureActivity: the
 * camera is a device. Instead of scanning, it shows one text field and an OK button, built in
 * code. OK returns the typed text as the SCAN_RESULT extra with RESULT_OK; Back returns
 * RESULT_CANCELED. The request's SAVE_HISTORY and CHARACTER_SET extras have nothing to act on here.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class CaptureActivity extends Activity {

	private static final String SCAN_RESULT = "SCAN_RESULT";

	private EditText mResultField;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		mResultField = new EditText(this);
		mResultField.setHint("Scanned text");
		layout.addView(mResultField, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		Button okButton = new Button(this);
		okButton.setText(android.R.string.ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent result = new Intent();
				result.putExtra(SCAN_RESULT, mResultField.getText().toString());
				setResult(RESULT_OK, result);
				finish();
			}
		});
		layout.addView(okButton, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		setContentView(layout);
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}
}

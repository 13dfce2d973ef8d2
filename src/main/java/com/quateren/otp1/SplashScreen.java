/*
 * Shows a short launch screen and then opens QuaterenApplication. onCreate loads the account list
 * through OTPNew, inflates the splash layout, enlarges the dummy image on large screens and logs
 * the BouncyCastle provider version. It then posts a delayed start of the next activity on its own
 * Handler, which onDestroy cancels.
 */
package com.quateren.otp1;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.aa.foundation.lib.Account;
import com.quateren.otp1.util.OTPNew;

import java.security.Security;

/**
 * Launch screen that loads the account list, shows the logo, and after splashDelayMillis opens
 * QuaterenApplication.
 */
public class SplashScreen extends Activity {
	public final String TAG = this.getClass().getSimpleName();

	public static TextView statusBar;
	static Handler uiHandler;
	/**
	 * Static, so every instance waits the same time before the post in onCreate runs.
	 */
	private static int splashDelayMillis = 1500; // 1.5s

	Account[] accounts = null;
	String statusMessage = "";

	protected OTPNew lib;
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		lib = OTPNew.getLib(this);

		accounts = lib.getAllAccountsSafe(this);

		setContentView(R.layout.splash_screen);

		ImageView splashLogo = (ImageView) findViewById(R.id.splash_logo);
		ImageView splashDummy = (ImageView) findViewById(R.id.splash_dummy);

		// The 450 values are raw pixels, not dp. They are written into the existing layout params
		// before the first layout pass.
		if (getScreenDiagonalInches() > 6) {
			splashDummy.getLayoutParams().height = 450;
			splashDummy.getLayoutParams().width = 450;
		}

		final double bcVersion = Security.getProvider("BC").getVersion();

		Log.i("" + this.getClass().toString(), "BouncyCastle version --- " + bcVersion);

		uiHandler = new Handler();

		mHandler = new Handler();
		// Finishing after startActivity removes the splash from the back stack, so Back from
		// QuaterenApplication does not come back here.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent newIntent = new Intent(SplashScreen.this, QuaterenApplication.class);
				startActivity(newIntent);
				finish();
			}
		}, splashDelayMillis);
				
	}

	@Override
	protected void onDestroy() {
		// leaving the splash (Back) before the delay is over drops the pending start of the app
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	/**
	 * Converts each pixel size to inches with that axis's dpi and takes the hypotenuse. For
	 * example, 1080 x 1920 px at 480 dpi gives 2.25 and 4 inches, and sqrt(5.0625 + 16) ≈ 4.59,
	 * which is under the 6-inch threshold.
	 */
	private double getScreenDiagonalInches() {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int screenHeight = displaymetrics.heightPixels;
		int screenWidth = displaymetrics.widthPixels;
		double height = Math.pow(screenHeight / displaymetrics.ydpi, 2);
		double width = Math.pow(screenWidth / displaymetrics.xdpi, 2);
		return Math.sqrt(width + height);
	}
}

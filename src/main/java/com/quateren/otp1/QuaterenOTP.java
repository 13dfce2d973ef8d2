/*
 * Application object that builds one OTP library at process start, with a custom store and a
 * network callback. It also keeps user flags in the default shared preferences: the last used
 * account id, whether the first launch is still pending, demo mode on or off, and the demo account
 * name. Screens reach it by casting getApplication().
 */
package com.quateren.otp1;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.aa.foundation.lib.Account;
import com.quateren.aotp.lib.OTP;
import com.quateren.otp1.network.NetworkCallback;
import com.quateren.otp1.storage.CustomStore;
import com.quateren.otp1.util.DemoAccount;
import com.quateren.otp1.util.OTPNew;

/**
 * Application object for the OTP Client
 */
public class QuaterenOTP extends Application {
	private final String className = this.getClass().getSimpleName();
	OTPNew library;
	
	protected DemoAccount mDemoAccount;

	@Override
	public void onCreate() {
		Log.i(className, "QuaterenOTPApplication Start");
		library = new OTPNew(this);
		// The store is set before the callback, so the library has storage even if building the
		// callback fails, which is only logged.
		library.setStore(new CustomStore(this));

		try {
			library.setCallback(new NetworkCallback(new Handler(), this, library));
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("" + this.getClass(), "Error is setting N/W library callback: " + e);
		}	
	}

	public OTP getLibrary(){
		return library;
	}

	/**
	 * A null account is ignored and the previous id stays in place; commit writes synchronously.
	 */
	public void saveLastUsedAccount(Account acc){
		if(acc!=null){
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("lastused", acc.getId());
			editor.commit();
		}
	}
	
	public boolean isFirstTime() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Log.d("ddw", "isFirstTime visited ()"); 
		// Defaults to true, so a fresh install counts as a first launch until setFirstTimeFlag
		// stores false.
		return prefs.getBoolean("first_time_launch_app", true);
	}
	
	public void setFirstTimeFlag() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("first_time_launch_app", false);
		editor.commit();
	}
	
	
	/**
	 * Returns the demo account, creating it if not yet available.
	 */
	
	public DemoAccount getDemoAccount() {
		// Created on the first call; later calls return the same instance.
		if(mDemoAccount == null) {
			mDemoAccount = DemoAccount.newInstance(this);
			return mDemoAccount;
		}
		return mDemoAccount;
	}
	
	/**
	 * Enable the demo mode
	 */
	
	public void enableDemoMode() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("demo_mode", true);
		editor.commit();
	}
	
	/**
	 * Disable the demo mode
	 */
	
	public void disableDemoMode() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("demo_mode", false);
		editor.commit();
	}
	
	/**
	 * Store the demo account name
	 * @param accName
	 */
	
	public void setDemoAccountName(String accName) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("demo_mode_acc_name", accName);
		editor.commit();
	}
	
	/**
	 * Get the demo account name
	 */
	
	public String getDemoAccountName() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Falls back to the localized default name resource when no name has been stored.
		return prefs.getString("demo_mode_acc_name", getResources().getString(R.string.DEMO_ACCOUNT_DEFAULT_NAME));
	}
	
	/**
	 * This method will return boolean value to indicate if the demo mode is active
	 */
	
	public boolean isDemoMode() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Demo mode stays off until enableDemoMode stores true.
		return prefs.getBoolean("demo_mode", false);
	}

	public String getLastUsedAccount(){
		// Returns null when no account has been saved yet.
		return PreferenceManager.getDefaultSharedPreferences(this).getString("lastused", null); 
	}
}

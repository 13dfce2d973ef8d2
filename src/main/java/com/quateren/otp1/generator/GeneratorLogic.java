/*
 * Collects the PIN, challenge, amount and 3DS data from EditText fields that a screen registers,
 * turns them into a parameter table chosen by mode, and gets a passcode from the OTP library, or
 * six random digits in demo mode. generateCode drives the sequence: PIN check, buildParameters,
 * generateOTP, TOTP timing, then it either launches the generator screen or returns the timing
 * values. Each constructor reads the selected account and the mode from the library. The fields
 * must be registered through the setters before generateCode runs.
 */
package com.quateren.otp1.generator;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.method.DialerKeyListener;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.aa.foundation.lib.Account;
import com.aa.foundation.lib.AccountException;
import com.quateren.otp1.QuaterenOTP;
import com.quateren.otp1.R;
import com.quateren.otp1.StartActivity;
import com.quateren.otp1.util.OTPNew;
import com.quateren.otp1.util.Util;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * This class contains the logic required to generate the passcode, set the
 * parameters, handle challenge/response, amount, and verify end user's identity
 *
 */
public class GeneratorLogic {
	public static final int MODE1_SIGN = 1;
	public static final int MODE2_IDENTIFY = 2;
	public static final int MODE3_RESPOND = 3;
	public static final int MODE2_TDS = 4;
	public static final int MODE_REQUEST_CODE = 6633;
	private final String logTag = this.getClass().getSimpleName();
	/**
	 * Threshold in megabytes, compared with ActivityManager.getMemoryClass, below which the
	 * simpler generator screen is launched.
	 */
	private final int memoryClassLimit = 40;
	private Account account;
	private QuaterenOTP quaterenOtp;
	private OTPNew otpLib;
	Context context;
	Fragment fragment = null;
	EditText pinField = null;
	EditText challengeField = null;
	EditText amountField = null;
	ArrayList<EditText> dataFields = null;
	/**
	 * Selects which parameters buildParameters collects; it is read from the library at
	 * construction and can be changed through setMode.
	 */
	private int mode;
	boolean passValuesOnly = false;
	private String generatedCode;

	/**
	 * These are static, so the last TOTP timing computed by any instance is shared by all of them;
	 * -1 means no time left is known.
	 */
	static int timeLeft = -1;
	static int repeatCount = 5;
	private String timeLeftText;

	public GeneratorLogic(StartActivity activity){
		quaterenOtp =  (QuaterenOTP) activity.getBaseContext().getApplicationContext();
		otpLib = OTPNew.getLib(activity);
		account = otpLib.getSelectedAccount();
		dataFields = new ArrayList<EditText>();

		this.mode = otpLib.getMode();
	}

	/**
	 * Fragment Construction
	 * @param passValuesOnly True if not starting Generator and Passing values back
	 */
	public GeneratorLogic(Fragment fragment, int requestCode, boolean passValuesOnly) {
		this.fragment  = fragment;
		quaterenOtp =  (QuaterenOTP) this.fragment.getActivity().getApplication();
		otpLib = OTPNew.getLib(this.fragment.getActivity());
		account = otpLib.getSelectedAccount();
		this.mode = otpLib.getMode();
		dataFields = new ArrayList<EditText>();
		this.passValuesOnly = passValuesOnly;
	}

	public GeneratorLogic(Fragment fragment, int requestCode, Context context){
		this.context = context;
		this.fragment  = fragment;
		quaterenOtp =  (QuaterenOTP) this.fragment.getActivity().getApplication();
		otpLib = OTPNew.getLib(this.fragment.getActivity());
		account = otpLib.getSelectedAccount();
		this.mode = otpLib.getMode();
		dataFields = new ArrayList<EditText>();
		this.passValuesOnly = false;
	}


	/**
	 * generates code on StartActivity without fragment
	 * @param activity
	 */
	public GeneratorLogic(Activity activity, int requestCode, boolean passValuesOnly) {
		quaterenOtp =  (QuaterenOTP) activity.getBaseContext().getApplicationContext();
		otpLib = OTPNew.getLib(activity);
		account = otpLib.getSelectedAccount();
		dataFields = new ArrayList<>();
		this.mode = otpLib.getMode();
		this.passValuesOnly = passValuesOnly;
	}

	/**
	 * Main logic to generate the otp
	 * @return the values passed back to the generator, or null on failure
	 */
	public Hashtable<String, String> generateCode() {
		String pinString = null;
		Hashtable<String, String> result = new Hashtable<String, String>();
		quaterenOtp.saveLastUsedAccount(account);
		Log.e(logTag, "*** One");
		try {
			// A missing PIN field counts as an empty PIN, and a blank PIN aborts with a toast and
			// a null result before anything is generated.
			if(Util.requiredPIN(account)){
				try {


					pinString = getPin();
				} catch (Exception e) {
					Log.e(logTag, "getPin was null: " + e);
					pinString = "";
				}
				if (pinString.trim().length() == 0) {
					Toast.makeText(quaterenOtp, R.string.ERR_PIN_EMPTY,
							Toast.LENGTH_SHORT).show();
					return null;
				}
			}
		} catch (Exception e) {
			Log.e(logTag, "Problem determining pin or Account type: " + e);
		}




		// /////////////////////////////////////////////Generate OTP//////////////////////////////////////////////
		String otpValue = "0";



		// The same table goes to the library and later into the generator screen's extras.
		Hashtable<String, String> params = buildParameters();


		try {
			//generate code here in same activity/fragment

			if(quaterenOtp.isDemoMode()){
				otpValue = "";
				int set = 10;
				int rnd = 0;

				// Demo code: six digits, each (int)(random * 10) in the range 0-9, so the code can
				// start with zero.
				for (int i = 0; i < 6; i++) {
					rnd = (int) (Math.random() * set) + 0;
					otpValue = otpValue + rnd;
					generatedCode = otpValue;
				}
			}else{
				otpValue = generateOTP(account.getId(), pinString, params);
				generatedCode = otpValue;
			}

		} catch (Exception e) {
			Log.e(logTag, "Couldn't generate otp" + e.toString());
			// Library error code 44 gets the expired-account message; every other failure gets the
			// generic message, and all of them return null.
			if (e instanceof AccountException) {
				// 44: account expired
				if (((AccountException) e).getCode() == 44){
					Toast.makeText(quaterenOtp, R.string.ERR_ACCOUNT_EXPIRED, Toast.LENGTH_SHORT).show();
					return null;
				}else{
					Toast.makeText(quaterenOtp, R.string.ERR_GEN_PASSCODE, Toast.LENGTH_SHORT).show();
					return null;
				}
			}else{

				Toast.makeText(quaterenOtp, R.string.ERR_GEN_PASSCODE, Toast.LENGTH_SHORT).show();
				return null;
			}
		}
		// /////////////////////////////////////////////Generate OTP/////////////////////////////////////////////
		if(account.algo.equalsIgnoreCase("totp")){

			try {
				// buildParameters never puts TIMELEFT, so any value has to come from the
				// generation call; if it is missing or not a number, the catch falls back to 30 in
				// demo mode and -1 otherwise.
				timeLeft = Integer.parseInt(params.get("TIMELEFT").trim());
				try{

					// The repeat count comes from the account's TITR attribute; a missing,
					// unparseable, zero or negative value becomes 5.
					repeatCount = Integer.parseInt(account.getAttribute("TITR"));
					if(repeatCount <= 0)
						repeatCount=5;
				}catch(Exception e){
					repeatCount = 5;
				}
				Log.d(logTag, "secLeft:- "+timeLeft);
				Log.d(logTag, "repeat Count:- "+repeatCount);
			} catch (Exception e) {
				if(quaterenOtp.isDemoMode()){
					timeLeft = 30;
				}else{
					timeLeft = -1;
				}
			}
			timeLeftText = Integer.toString(timeLeft);
		}else{
			// Non-TOTP accounts report -1 for time left, while repeatCount keeps its last static
			// value.
			timeLeftText = "-1";
		}

		try {

			String repeatCountText = Integer.toString(repeatCount);
			if (!passValuesOnly) {
				Log.i(logTag, "Starting Gen and Passing values");
				//check application memory class
				ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
				// This branch uses context and the fragment's activity; any exception here is only
				// logged, and the empty result is still returned.
				ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
				activityManager.getMemoryInfo(mi);
				int memClass = activityManager.getMemoryClass();
				//values below 40 will use the simple generator, values greater than 40 or above will use the regular animated one
				Intent intent;
				// For example, a device reporting 32 gets GeneratorSimple, while one reporting 64
				// gets the animated Generator.
				if (memClass < memoryClassLimit) {
					intent = new Intent(context, GeneratorSimple.class);
				} else {
					intent = new Intent(context, Generator.class);
				}
				Bundle info = new Bundle();

				info.putString("pin", pinString);
				info.putString("code", generatedCode);
				info.putString("timeLeft", timeLeftText);
				info.putString("repeatCount", repeatCountText);
				info.putSerializable("params", params);
				info.putBoolean("need_show_generator_overlay", ((StartActivity) fragment.getActivity()).needShowGeneratorOverlay());

				intent.putExtras(info);
				// NEW_TASK allows the start from a non-activity context; CLEAR_TOP clears any
				// activities that sit above an existing generator in the task.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intent);

				((StartActivity) fragment.getActivity()).hideGeneratorOverlay();

			} else {
				Log.i(logTag, "Passing values to Gen");
				// When only passing values back, the result holds just the two timing strings, and
				// the code itself stays in generatedCode.
				result.put("timeLeft", timeLeftText);
				result.put("repeatCount", repeatCountText);
			}
		} catch (Exception e) {
			Log.w(logTag, "Couldn't start Generator: " + e.getMessage());
		}
		return result;
	}

	/**
	 * Generate OTP
	 *
	 * @param accountID
	 * @param pin
	 * @param params
	 * @return String
	 * @throws AccountException
	 */
	public String generateOTP(final String accountID, final String pin, Hashtable params) throws AccountException {
		String result = null;
		try {
			if(!Util.requiredPIN(account)){
				Log.i(logTag, "No Pin Required Account; set to default");
			}
			// An AccountException is logged and rethrown so that generateCode can choose its
			// message by the exception's code.
			result = otpLib.generateOTP(accountID, pin, params);
			Util.isMasterCard(account);
			return result;
		} catch (AccountException e) {
			Log.wtf(logTag, "Couldn't generate OTP "+ e.getMessage());
			throw e;
		}
	}

	/**
	 * Formats a string to MasterCard length
	 * @param inputString
	 * @param desiredLength
	 * @return String
	 */
	public static String mcFormat(String inputString, int desiredLength) {
		// Pads the string with leading zeros and keeps the last desiredLength digits.
		// Limitation - Inputs cannot be more than 12 digits.

		assert (desiredLength <= 12);
		// Pads with twelve zeros, then keeps the last desiredLength characters: mcFormat("1234",
		// 8) gives "00001234", and a longer input such as "123456789" with 8 keeps "23456789".
		inputString = "000000000000" + inputString;
		inputString = inputString.substring(inputString.length()-desiredLength, inputString.length());
		return inputString;
	}

	private Hashtable<String, String> buildParameters() {
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		Log.d(logTag, "mode selected: " + mode);

		try {
			// Sign sends the amount padded to 12 digits plus the challenge, identify sends only
			// the mode, respond sends the challenge, and 3DS sends each non-blank data field; any
			// other mode gives an empty table.
			switch (mode) {
				// sign
				case MODE1_SIGN:
					Log.d(logTag, "in mode : 1");
					String amount = getAmount();
					if (amount != null && amount.length() != 0) {
						parameters.put("amount", mcFormat(amount, 12));
					}
					String challenge = getChallenge();
					if (challenge.length() != 0) {
						// MasterCard accounts get the challenge padded or trimmed to 8 digits;
						// others pass it through unchanged.
						parameters.put("challenge", Util.isMasterCard(account) ? mcFormat(challenge, 8) : challenge);
					}
					parameters.put("mode", "sign");
					break;
				case MODE2_IDENTIFY:
					// identify mode
					Log.d(logTag, "in mode : 2");
					parameters.put("mode", "identify");
					break;
				case MODE3_RESPOND:
					// respond
					Log.d(logTag, "in mode : 3");
					String challenge2 = getChallenge();
					if (challenge2.length() != 0) {
						parameters.put("challenge", Util.isMasterCard(account) ? mcFormat(challenge2, 8) : challenge2);
					}
					parameters.put("mode", "respond");
					break;
				case MODE2_TDS:
					// 3DS
					Log.d(logTag, "in mode : 4");
					ArrayList<String> data = getArrayData();
					Log.d(logTag, "data.size() = " + data.size());
					try {

						String[] param = new String[data.size()];
						data.toArray(param);
						parameters.put("mode", "tds");

						for (int i = 0; i < param.length; i++) {
							// Keys are data0, data1 and so on in registration order, with blank
							// fields skipped, so the fields "12", "", "34" give data0=12 and
							// data1=34.
							parameters.put("data" + i, param[i]);
						}
					} catch (Exception e) {
						Log.w(logTag, "Can't generate otp" + e.toString());
					}
			}
			return parameters;

		} catch (Exception e) {
			Log.e(logTag,
					"Failed to build parameters for code generation: "
							+ e.toString());
			e.printStackTrace();
			return null;
		}
	}

	public void setPin(EditText editText) {
		this.pinField = editText;
	}

	public void setChallenge(EditText editText) {
		this.challengeField = editText;
	}

	public void setAmount(EditText editText) {
		this.amountField = editText;
	}

	public void addData(EditText editText) {
		this.dataFields.add(editText);
	}

	public String getPin() {
		// Requires setPin first; generateCode catches the resulting exception and treats it as an
		// empty PIN.
		return pinField.getText().toString().trim();
	}

	public String getChallenge() {
		return challengeField.getText().toString().trim();
	}

	public String getAmount() {
		// Unlike the other getters, this one allows an unset field and returns null, which
		// buildParameters then skips.
		if (amountField == null) {
			return null;
		} else {
			return amountField.getText().toString().trim();
		}
	}

	public ArrayList<String> getArrayData() {
		ArrayList<String> list = new ArrayList<String>();
		Log.d(logTag, "mDataArrayEditText.size() = " + dataFields.size());
		for (int i = 0; i < dataFields.size(); i++) {
			if(dataFields.get(i).getText().toString().trim().equals("")){
				Log.i(logTag,"EditText was null, not adding data to params");
			}else{
				list.add(dataFields.get(i).getText().toString().trim());
			}
		}
		return list;
	}

	/**
	 * Key listener that accepts only digits, up to maxLength characters.
	 */
	public class LimitLengthDigitsKeyListener extends DialerKeyListener {
		int maxLength;

		/**
		 * Example with maxLength 4: dest "123" plus an inserted "45", replacing nothing, gives 3 +
		 * 2 - 0 = 5 > 4, so the replaced span's own text is returned and the edit is rejected.
		 * Otherwise DialerKeyListener drops any character that getAcceptedChars does not list.
		 */
		@Override
		public CharSequence filter(CharSequence source, int start, int end,
								   Spanned dest, int dstart, int dend) {

			// check the length of inserted part (source) and the length of old
			// part, which will be replaced (dest)
			// return null to replace source to dest or return a new charsequence
			// to insert it.
			if (dest.length() + end - start - (dend - dstart) > maxLength) {
				return dest.subSequence(dstart, dend); // no change
			}

			return super.filter(source, start, end, dest, dstart, dend); // change

		}
		@Override
		protected char[] getAcceptedChars() {
			return "0123456789".toCharArray();
		}
	}

	/**
	 * Runs the full generateCode sequence, including the PIN check and generation, not just the
	 * timing lookup.
	 */
	public Hashtable<String, String> gettimeParams() {
		return generateCode();
	}


	/**
	 * Overrides the mode read from the library; call it before generateCode, because
	 * buildParameters reads mode.
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getMode() {
		return this.mode;
	}

}

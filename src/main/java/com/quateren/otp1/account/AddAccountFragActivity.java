/*
 * Runs a four-page ViewPager wizard that sets up an account. The first three pages collect a
 * server URL, a user ID and an activation code, and the wizard sends these in a provisioning
 * request through OTPNew. It then either launches StartActivity or asks for a PIN on the last page
 * and sends a second request that carries the PIN. Values reach the activity through the
 * AddAccountInterface setters or, in onResume, from a deep-link URI whose host is "p". On the
 * third and fourth pages the Next button first installs an ICustomCallback on NetworkCallback and
 * only then starts the request, so that callback decides what happens once the server answers.
 * doProvisionPin reads the first response through NetworkCallback.assignReturnParms, so it relies
 * on the earlier request having been made.
 */
package com.quateren.otp1.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.aa.foundation.lib.base.crypto.android.Base64Impl;
import com.aa.foundation.lib.network.CACommException;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.quateren.otp1.R;
import com.quateren.otp1.StartActivity;
import com.quateren.otp1.network.ICustomCallback;
import com.quateren.otp1.network.NetworkCallback;
import com.quateren.otp1.util.OTPNew;
import com.quateren.otp1.util.Util;
import com.viewpagerindicator.CirclePageIndicator;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;

/*
 * This activity is responsible for the Initial Account configuration
 * (Provisioning).
 * 
 */
public class AddAccountFragActivity extends SherlockFragmentActivity implements
		ViewPager.OnPageChangeListener, AddAccountInterface {

	private final String logTag = getClass().getSimpleName();
	public static final int DEFAULT_PIN_LENGTH = 4;
	public ViewPager addAccountViewPager;
	/**
	 * Wizard inputs, filled by the setter callbacks or by onResume from deep-link query
	 * parameters; provisionPassword is set only from the link here.
	 */
	String servUrl, activationCode, provisionPassword;
	public String userID;
	/**
	 * Decoded from the link's ck parameter; when it is non-blank, requestProvisioning sends it as
	 * a Cookie header on a prepared connection instead of passing the plain URL.
	 */
	String sessionCookie = null;
	protected OTPNew lib;
	/**
	 * Response of the first provisioning request, read in doProvisionPin and copied as the basis
	 * of the PIN request.
	 */
	Hashtable<String, ?> returnParams = null;
	/**
	 * Set in doProvisionPin from MINPINLENGTH before validatePins compares against it; 0 means a
	 * PIN only has to be non-empty.
	 */
	private int minPinLength;
	boolean created;
	AddAccountFragActivity activity;

	private CirclePageIndicator pageIndicator;
	public static final int REQUESTCODE = 746;
	StepPagerAdapter pagerAdapter;
	public Button cancelButton, nextButton, previousButton,demoButton;

	protected SharedPreferences mPrefs;
	final Activity hostActivity=this;
	/**
	 * Number of pages reported by StepPagerAdapter.getCount; createFragment builds pages only for
	 * positions 0 to 3.
	 */
	static int pageCount = 4;
	public static final String INPUT_DATA = "inputdata";
	public static final String PIN_LEN = "pinlength";
	/**
	 * Set just before StartActivity is launched after success and passed along as the provisioned
	 * extra.
	 */
	boolean provisioned=false;
	
	static String defaultServerHost = "otp.example";

	/**
	 * onCreate Method to Launch the ViewPager
	 * 
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		lib = OTPNew.getLib(this);
		mPrefs= this.getPreferences(MODE_PRIVATE);
		created = true;
		activity = this;

		// The layout must be set before initViews looks up the pager, the indicator and the
		// buttons by id.
		setContentView(R.layout.add_account_view_pager);

		initViews();

	}

	/**
	 * onResume method check the Provisioning request is come from external link
	 */
	@Override
	public void onResume(){
		super.onResume();
		Log.i(logTag, "Resuming");
		// check to see if this activity was started with deep-linked provisioning
		// uri
		Uri uri=this.getIntent().getData();
		if(uri!=null)
		{Log.i(logTag, "Data not nil ?");

		// Only links whose host is p are handled, and their u, n, c and p parameters fill the
		// server URL, user ID, activation code and password.
		if(uri.getHost().equals("p")){

			servUrl = uri.getQueryParameter("u");
			userID = uri.getQueryParameter("n");
			activationCode = uri.getQueryParameter("c");
			provisionPassword = uri.getQueryParameter("p");
			// set up a custom "back-end" for this activity so we can skip ahead to passcode generation
			// in most cases
			NetworkCallback.setCustomCallback(new ICustomCallback() {

				@Override
				public void nextTask() {

					// The page change and the activity start both touch the UI, so they are posted
					// with runOnUiThread.
					hostActivity.runOnUiThread(new Runnable(){

						@Override
						public void run() {
							if(!NetworkCallback.requirePin()){
								Intent i= new Intent(hostActivity,StartActivity.class);
									startActivity(i);
							}
							else addAccountViewPager.setCurrentItem(3);
						}});

				}});
			// try to see if there is a session cookie which must be transferred
			try
			{
				String cookie=uri.getQueryParameter("ck");
				// The cookie travels Base64-encoded, and any exception while reading or decoding
				// it leaves sessionCookie null, so the plain URL is used.
				byte[] ckb=new Base64Impl().decode(cookie);
				sessionCookie=new String(ckb);

			}
			catch(Exception e)
			{
				sessionCookie=null;
			}

		}
		}
	}

	/**
	 * Call Provisioning request to Server to create profile
	 * @param url
	 * @param userId
	 * @param activationCodeVal
	 * @return
	 */
	private boolean requestProvisioning(String url, String userId,
			String activationCodeVal) {
		// If mapping the URL throws, the original url is kept and provisioning goes on.
		try{
			url=Util.UrlMap(url, hostActivity.getApplicationContext());
		}catch(Exception e)
		{
			Log.i(logTag,"Something wrong with mapping the url");
		}
		try {
			// provisionRequest receives USER_ID and ACTIVATION_CODE plus either URL or CONN_OBJEC.
			Map<String, Object> tableDetails = new Hashtable<String, Object>();
			tableDetails.put("USER_ID", userId);
			tableDetails.put("ACTIVATION_CODE", activationCodeVal);
			// without a session cookie the plain url is handed over, else a connection carrying the cookie
			if(sessionCookie==null||sessionCookie.trim().length()==0)
				tableDetails.put("URL", url);
			else
			try {
				URL _url=new URL(url);
				HttpURLConnection connection=(HttpURLConnection) _url.openConnection();
				connection.setRequestProperty("Cookie", sessionCookie);
				tableDetails.put("CONN_OBJEC", connection);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Only the key names are logged, not their values.
			Log.i(logTag, "Calling provisionRequest with: " + tableDetails.keySet());

			// If either catch below runs, it hides this dialog again and shows an error toast.
			NetworkCallback.showProgress(getResources().getText(R.string.WAIT_MSG_DEFAULT)+"", this);
			/* This is the main call, the OTPNew provisionRequest */
			lib.provisionRequest(tableDetails);

		} catch (CACommException e) {
			Log.i(logTag, "Unable to complete provisioning! " + e.getMessage());
			NetworkCallback.hideProgressDialog();
			Toast.makeText(this,R.string.ERROR_PROVISIONING,Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			Log.i(logTag, "Unable to complete provisioning! " + e.getMessage());
			NetworkCallback.hideProgressDialog();
			Toast.makeText(this,R.string.ERROR_PROVISIONING,Toast.LENGTH_LONG).show();
		}
		// Always returns false; the outcome arrives through the NetworkCallback custom callback
		// that the caller set, not through this value.
		return false;
	}   	
	/**
	 * Reads the return params of the provisioning request, validates the
	 * entered pin and sends it.
	 * 
	 */
	@SuppressWarnings("unchecked")
	public void doProvisionPin(){
		// retrive the return parms from provisioning request
		returnParams = NetworkCallback.assignReturnParms();
		Log.i(logTag, "Returned Params were " + returnParams);
		// check the PIN type Numeric or Alphanumeric
		int pinType;

		try {
			// Any non-zero PIN_TYPE becomes 1 (numeric), so "2" becomes 1, while 0 stays
			// alphanumeric; a missing or unparsable value also falls back to numeric.
			pinType = Integer.parseInt((String) returnParams.get("PIN_TYPE"));
			pinType = (pinType != 0)? 1 : pinType;
		} catch (Exception e) {
			Log.w(logTag, "Unable to retrive PINTYPE from the result params " );
			pinType = 1;
		}

		EditText pinEdit=(EditText) findViewById(R.id.EditText_pin_txt);
		EditText confirmPinEdit=(EditText) findViewById(R.id.EditText_confirmpin_txt);

		if (pinType == 1) {
			Log.i(logTag, "Numeric PIN");
			// Both fields get the same input type and masking, so the entry and its confirmation
			// behave alike.
			pinEdit.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD |InputType.TYPE_CLASS_NUMBER);
			pinEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
			confirmPinEdit.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD |InputType.TYPE_CLASS_NUMBER);
			confirmPinEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());

		} else {
			Log.i(logTag, "Alpha-Numeric PIN");
			pinEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD |InputType.TYPE_CLASS_TEXT);
			pinEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
			confirmPinEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD |InputType.TYPE_CLASS_TEXT);
			confirmPinEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}

		// check the minimum pin length. 
		try {
			// A value of -1 is mapped to 1, and "6" requires six characters; a missing or
			// unparsable value gives 0, which leaves only the non-empty check in validatePins.
			minPinLength = Integer.parseInt((String) returnParams.get("MINPINLENGTH"));
			minPinLength = (minPinLength == -1) ? 1 : minPinLength; 
			Log.i(logTag, "pinLength specified " + minPinLength);
		} catch (Exception e) {
			Log.i(logTag, "No pinLength specified");
			minPinLength = 0;
		}

		if (validatePins(pinEdit, confirmPinEdit)) {
			try {
				// Clone the table 
				Hashtable<String, Object> tableDetails = new Hashtable<String, Object>(returnParams);
				// add the pin to the clone of the table
				tableDetails.put("PIN_VALUE", new StringBuffer().append(pinEdit.getText()));
				// provision....
				NetworkCallback.showProgress(getResources().getText(R.string.WAIT_MSG_DEFAULT)+"", this);
				// Its result comes back through the callback that the Next handler installed just
				// before calling this method.
				lib.provisionRequest(tableDetails); 

			} catch (Exception e) {
				// Any failure here hides the progress dialog, shows an error and closes the
				// wizard.
				NetworkCallback.hideProgressDialog();
				Log.i(logTag, "Error in Saving account" + e.getMessage());
				Toast.makeText(
						this,
						getResources().getString(R.string.ERR_SAVING_ACCOUNT),
						Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}


	/**
	 * Validates the Entered Pin to allow creating of the account
	 * @param pin1
	 * @param pin2
	 * @return boolean
	 */
	private boolean validatePins(EditText pin1, EditText pin2) {
		boolean result = false;
		// Both entries are trimmed, so surrounding spaces count toward neither the match nor the
		// length.
		String inPin1 = pin1.getText().toString().trim();
		String inPin2 = pin2.getText().toString().trim();

		// The checks run in order and only the first one that fails shows a toast: first field
		// empty, second field empty (which also focuses it), mismatch, then too short. With
		// minPinLength 4, entries "12" and "12" pass the match check and fail on length.
		if(inPin1.length() == 0) {
			Toast toast = Toast.makeText(this,getResources().getString(R.string.ERR_PIN_EMPTY), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER,0,0);
			toast.show();
		} else if (inPin2.length() == 0){
			Toast toast = Toast.makeText(this,getResources().getString(R.string.ERR_PIN_EMPTY), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER,0,0);
			toast.show();
			pin2.requestFocus();
		} else if(!inPin1.equals(inPin2)) {
			Toast toast = Toast.makeText(this,getResources().getString(R.string.ERR_PINCONF_MISMATCH), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER,0,0);
			toast.show();
		} else if (inPin1.length() < minPinLength) {
			Toast toast = Toast.makeText(this, getResources().getString(R.string.PINLEN_ERROR)+" "+minPinLength+"", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER,0,0);
			toast.show();
		} else {
			result = true;
		}

		return result;
	}
	/**
	 * Sets up the action bar, the ViewPager and the buttons
	 */
	private void initViews(){		
				
		// The action bar shows only the custom blue view.
		getSupportActionBar().setDisplayOptions( ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setCustomView(R.layout.action_bar_blue);
		
		addAccountViewPager = (ViewPager)findViewById(R.id.view_pager);
		
		pagerAdapter = new StepPagerAdapter(getSupportFragmentManager());
		addAccountViewPager.setAdapter(pagerAdapter);

		pageIndicator = (CirclePageIndicator) findViewById(R.id.pagerIndicator);
		pageIndicator.setOnPageChangeListener(this);
		pageIndicator.setViewPager(addAccountViewPager);

		previousButton = (Button) findViewById(R.id.previous_button);
		previousButton.setEnabled(true);
		previousButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d(logTag,"Previous Button Clicked");
				// On the first page, setCurrentItem(-1) leaves the pager at page 0 and
				// SelectOptionScreen is opened with request code 1.
				int selection = addAccountViewPager.getCurrentItem();
				addAccountViewPager.setCurrentItem(selection-1);
				if(selection == 0){
					Intent i = new Intent(AddAccountFragActivity.this,SelectOptionScreen.class);
					startActivityForResult(i, 1);
				}
			} 
		});

		nextButton = (Button) findViewById(R.id.next_button);
		final AddAccountFragActivity owner=this;
		nextButton.setOnClickListener(new View.OnClickListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				Log.d(logTag,"Next Button Clicked");
				final int selection = addAccountViewPager.getCurrentItem();

				if(selection == 0){
					System.out.println("servUrl "+servUrl);
					// The URL is stored under serverURL in the server_url preferences before it is
					// checked, so even a null or empty value gets written.
					mPrefs= AddAccountFragActivity.this.getSharedPreferences("server_url", MODE_PRIVATE);
					mPrefs.edit().putString("serverURL", servUrl).commit();

					// A plain http URL gets a warning whose OK moves forward and whose Cancel
					// returns to page 0, while a null or empty URL gets an error that returns to
					// page 0.
					if(servUrl!=null && servUrl.toLowerCase().startsWith("http://")){
						AlertDialog.Builder builder = new AlertDialog.Builder(AddAccountFragActivity.this);
						builder.setMessage(getResources().getString(R.string.HTTPWARNING))
						.setCancelable(false)
						.setPositiveButton(getResources().getString((R.string.OK)), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int id) {
								dialog.dismiss();
								addAccountViewPager.setCurrentItem(selection+1);
							}
						})
						.setNegativeButton(getResources().getString((R.string.CANCEL)),  new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int id) {
								addAccountViewPager.setCurrentItem(0);
							}
						});
						final AlertDialog alert = builder.create();
						alert.show();
					}else if(servUrl==null || servUrl.equals("")){
						AlertDialog.Builder builder = new AlertDialog.Builder(AddAccountFragActivity.this);
						builder.setMessage(getResources().getString(R.string.ERR_PROV_URL_EMPTY))
						.setCancelable(false)
						.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int id) {
								dialog.dismiss();
								addAccountViewPager.setCurrentItem(0);
							}
						});
						final AlertDialog alert = builder.create();
						alert.show();
					}
				}

				if(selection == 1){
					String userIDMasking =userID;
					if(userIDMasking != null && userIDMasking.length() > 4){
						// Keeps the first two and last two characters and replaces the rest with
						// *, so abcdefg is logged as ab***fg; IDs of four characters or fewer are
						// logged unchanged.
						userIDMasking = userIDMasking.replaceAll("(?<!^.?).(?!.?$)", "*");
					}
					Log.d(logTag,"Current Selection " + selection + " UserID " + userIDMasking);

					if(userID == null || userID.equals("")){
						AlertDialog.Builder builder = new AlertDialog.Builder(AddAccountFragActivity.this);
						builder.setMessage(getResources().getString(R.string.ERR_USER_ID_EMPTY))
						.setCancelable(false)
						.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int id) {
								dialog.dismiss();
								addAccountViewPager.setCurrentItem(1);
							}
						});
						final AlertDialog alert = builder.create();
						alert.show();
					}
				}

				// Pages 0 and 1 advance here right after any dialog is shown, and the dialog
				// buttons set the page again when tapped.
				if(selection < 2)addAccountViewPager.setCurrentItem(selection+1);

				if(selection == 2){
					if(activationCode == null || activationCode.equals("")){
						AlertDialog.Builder builder = new AlertDialog.Builder(AddAccountFragActivity.this);
						builder.setMessage(getResources().getString(R.string.ERR_ACT_CODE_EMPTY))
						.setCancelable(false)
						.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int id) {
								dialog.dismiss();
								addAccountViewPager.setCurrentItem(2);
							}
						});
						final AlertDialog alert = builder.create();
						alert.show();
					}else{
						// The callback is installed before requestProvisioning so it is already in
						// place when the response triggers nextTask. Without a PIN requirement it
						// starts StartActivity with provisioned and isAccountCreated set;
						// otherwise it moves to the PIN page and refreshes the adapter.
						NetworkCallback.setCustomCallback( new
								ICustomCallback() {

							@Override
							public void nextTask() {
								owner.runOnUiThread(new Runnable(){

									@Override
									public void run() {
										if(!NetworkCallback.requirePin()){
											Intent i= new Intent(owner,StartActivity.class);
											Bundle bundle = new Bundle();
											provisioned = true;
											bundle.putBoolean("provisioned", provisioned);
											bundle.putBoolean("isAccountCreated", true);
											i.putExtras(bundle);
											startActivity(i);
										}
										else{

											addAccountViewPager.setCurrentItem(3);
											pagerAdapter.notifyDataSetChanged();
										}
									}});
							}});

						// do provisioning
						requestProvisioning(servUrl, userID, activationCode);


					}
				}
				if(selection == 3){
					previousButton.setEnabled(true);
					// After the PIN request, nextTask starts StartActivity with the same extras
					// and checks nothing.
					NetworkCallback.setCustomCallback(new ICustomCallback() {
						@Override
						public void nextTask() {
							Intent i = new Intent(owner,StartActivity.class);
							Bundle bundle = new Bundle();
							provisioned = true;
							bundle.putBoolean("provisioned", provisioned);
							bundle.putBoolean("isAccountCreated", true);
							i.putExtras(bundle);
							startActivity(i);
						}});


					// do provisioning pin
					doProvisionPin();
				}
			}
		});
		cancelButton = (Button)findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.i(logTag, "Cancel Button Clicked");

				// Cancel behaves like the back key.
				onBackPressed();
			}
		});
		// Page changes drive the buttons: Previous is disabled on pages 0 and 3, and page 3 either
		// leaves for StartActivity when no PIN is needed or relabels Next as DONE.
		pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				Log.i(logTag, "Selected page position was: "+position);

				if(position==0||position==3)
				{
					previousButton.setEnabled(false);
					previousButton.setBackground(getResources().getDrawable(R.drawable.dark_blue_button_disabled));
				}
				else if(position>0)
				{
					previousButton.setEnabled(true);
					previousButton.setBackground(getResources().getDrawable(R.drawable.blue_button));
				}
				if(position ==3)
				{
					if(!NetworkCallback.requirePin()){	
						Intent i= new Intent(owner,StartActivity.class);
						startActivity(i);
					}
					else{
						nextButton.setText(getString(R.string.DONE));
					}
				}
				else
				{
					nextButton.setText(getString(R.string.NEXT));
				}
			}

			@Override
			public void onPageScrolled(int position, float arg1, int arg2) {
				
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});




	}

	/**
	 * InterFace to gets the Server URL form the first Fragment
	 */
	@Override
	public void serverURLInterface(String url) {
		// Only stored here; the URL is checked when Next is pressed on page 0.
		this.servUrl = url;
	}

	/**
	 * InterFace to gets the UserID form the second Fragment
	 */
	@Override
	public void userIDInterface(String id) {
		// Read by getUserID and checked on page 1 when Next is pressed.
		this.userID = id;

	}
	public String getUserID()
	{
		return userID;
	}

	/**
	 * InterFace to gets the Activation Code form the third Fragment
	 */
	@Override
	public void activationCodeInterface(String code) {
		// Checked on page 2 before the first provisioning request is sent.
		this.activationCode = code;

	}

	/**
	 * Empty; page changes are handled by the listener built in initViews.
	 */
	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int arg0) { 

	}

	/**
	 * Builds one step fragment per position through createFragment, and positions past 3 yield
	 * null, so getCount must not exceed 4.
	 */
	static class StepPagerAdapter extends FragmentPagerAdapter {

		@Override
		public Fragment getItem(int position) {
			return createFragment(position);
		}

		public StepPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		public SherlockFragment createFragment(int pos)
		{
			return pos==0?Step1.newInstance():pos==1?Step2.newInstance():pos==2?Step3.newInstance():pos==3?Step4.newInstance():null;
		}
		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE makes the pager treat every page as changed whenever
			// notifyDataSetChanged is called, as happens after the first provisioning response.
			return POSITION_NONE;
		}
		@Override
		public int getCount() {
			return pageCount;
		}
	}

}

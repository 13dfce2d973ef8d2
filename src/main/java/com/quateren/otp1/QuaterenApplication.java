/*
 * Launch routing screen: it loads the stored accounts and decides where to go. If the newer
 * authenticator app is installed, it shows a migration screen whose text depends on the provider's
 * migration flag. Otherwise it clears that flag when accounts exist and forwards to the main
 * screen, the license or the add-account flow. For a launching URI, it opens the provisioning
 * screen or a background command processor that redirects to a return URL.
 */
package com.quateren.otp1;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.aa.foundation.lib.Account;
import com.actionbarsherlock.app.SherlockActivity;
import com.quateren.otp1.account.AddAccountFragActivity;
import com.quateren.otp1.sliding_menu.ListMenuFragment;
import com.quateren.otp1.util.HeadlessCommandProcessor;
import com.quateren.otp1.util.OTPNew;
import com.quateren.otp1.util.Util;

import java.security.Security;

public class QuaterenApplication extends SherlockActivity {

	private final String className = this.getClass().getSimpleName();

	public static int gameFlag = 0;
	String host = "";
	protected OTPNew lib;
	private QuaterenOTP app;
	Account[] accounts = null;

	/**
	 * Created in onCreate on the main thread so background work can post back to it; because it is
	 * static, the most recently created handler is the one shared.
	 */
	static Handler uiHandler;

	public static TextView statusBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(className, "Quateren OTP Start");
		lib = OTPNew.getLib(this);
		accounts = lib.getAllAccountsSafe(this);
		app = (QuaterenOTP) getApplication();
		Log.i("" + this.getClass().toString(), "BouncyCastle version --- " + Security.getProvider("BC").getVersion());
		uiHandler = new Handler();
		if(Util.isLatestPushAppExists(this.getPackageManager())){
			Log.i("" + this.getClass().toString(), "Latest CAMobileAuthenticator exists");
			if(accounts.length > 0){
				// Asks the content provider for its MigrationSuccessful flag: true shows only the
				// success header, false shows only the migration request.
				boolean isMigrationSuccess = getContentResolver().call(Uri.parse("content://com.quateren.otp1.storage.CustomContentProvider/arcotcp"), "MigrationSuccessful", null, null).getBoolean("MigrationSuccessful");
				if(isMigrationSuccess){
					Log.i("" + this.getClass().toString(), "Migration is success to the new CAMobileAuthenticator application");
					setContentView(R.layout.migrate_activity_layout);
					findViewById(R.id.tv_migration_request).setVisibility(View.GONE);
				}else{
					setContentView(R.layout.migrate_activity_layout);
					findViewById(R.id.tv_migration_header).setVisibility(View.GONE);
				}
			}else{
				setContentView(R.layout.migrate_activity_layout);
				findViewById(R.id.tv_migration_header).setVisibility(View.GONE);
				findViewById(R.id.tv_migration_request).setVisibility(View.GONE);
			}
		}else{
			if(accounts.length > 0){
				// Records migration as not done whenever accounts exist and the newer app is
				// absent.
				getContentResolver().call(Uri.parse("content://com.quateren.otp1.storage.CustomContentProvider/arcotcp"), "SetMigrationSuccessful", String.valueOf(false), null);
			}
			// A plain launch carries no URI. Accounts take priority, so the license appears only
			// when there are no accounts and the first-launch flag is still set.
			if(getIntent().getData() == null){
				if(accounts.length>0){
					Log.i(className, "Accounts detected");
					startActivity(new Intent(this, StartActivity.class));
					this.finish();
				}else{
					if(app.isFirstTime()){
						startActivity(new Intent(this, EULAActivity.class));
						this.finish();
					}else{
						Log.i(className, "No Accounts detected");
						ListMenuFragment.addAccountActivity(this);
						this.finish();
					}
				}
			}else{
				if(isProvisionUri(getIntent().getData())){
					Intent intent = new Intent(this,AddAccountFragActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.setData(getIntent().getData());
					this.startActivity(intent);
					this.finish();
				}else{
					processCommand(getIntent().getData());
				}
			}
		}
	}

	private boolean isProvisionUri(Uri data){
		boolean res = false;
		if(data!=null){
			try{
				String command = data.getHost();
				// True only when the URI host equals the provision command, ignoring case; a null
				// host throws, and the caught exception leaves the result false.
				if(command.equalsIgnoreCase(HeadlessCommandProcessor.COMMAND_PROVISION) && !command.equalsIgnoreCase(HeadlessCommandProcessor.COMMAND_VIEW_LOG) ){
					res = true;
				}
			}catch(Exception e){
				//do nothing
			}
		}
		return res;
	}

	private void processCommand(final Uri data){
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Command processing runs on a new thread so the main thread is not blocked;
				// results reach the UI through uiHandler.
				HeadlessCommandProcessor parser = new HeadlessCommandProcessor(data, QuaterenApplication.this, uiHandler);
				host = data.getHost();
				HeadlessCommandProcessor.HeadlessDTO dto = parser.process();
				// Response data is passed only when the status is OK; otherwise only the code is
				// sent, with null data.
				final String returnUrl = parser.generateResponse(dto.code, (dto.status == HeadlessCommandProcessor.STATUS_OK) ? dto.data : null);
				Log.i(className, "Redirecting to url " + returnUrl);
				// After a one-second delay on the main thread, a non-blank return URL is opened in
				// a viewer; the screen finishes either way.
				uiHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						if(returnUrl != null && returnUrl.trim().length() != 0){
							try{
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(returnUrl));
								QuaterenApplication.this.startActivity(intent);
								QuaterenApplication.this.finish();
							}catch(Exception e){
								Log.e(className, "error in invoking return url " + returnUrl + " error: " + e);
							}
						}
						QuaterenApplication.this.finish();
					}
				}, 1000);
			}
		}).start();

	}

	public static void setStatus(String status){
		if(uiHandler!=null){
			if(statusBar==null){
			}
		}
	}
}

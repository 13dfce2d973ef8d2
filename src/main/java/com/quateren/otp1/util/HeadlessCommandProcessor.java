/*
 * Runs one command taken from a URI whose host names the command: store provisions an account from
 * query data, delete removes a matching account, generate returns a passcode, and Viewlog opens
 * the log screen. The outcome goes into a HeadlessDTO, and generateResponse turns it into a
 * callback URL built from the "u" parameter. When the user must act (PIN entry, account choice,
 * delete confirmation), a Job is posted to parentHandler and the calling thread blocks on the
 * shared lock until a dialog listener notifies it. So process must run on a thread other than the
 * handler's, or the posted dialog could never run while that thread waits.
 */
package com.quateren.otp1.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import com.aa.foundation.lib.Account;
import com.aa.foundation.lib.AccountException;
import com.quateren.otp1.QuaterenOTP;
import com.quateren.otp1.R;
import com.quateren.otp1.SendLogActivity;
import com.quateren.otp1.generator.GeneratorLogic;

import java.net.URI;
import java.util.Hashtable;
import java.util.Vector;

public class HeadlessCommandProcessor {

	/* define strings for diff commands from headless API*/
	public static String COMMAND_STORE="s";
	public static String COMMAND_DELETE="d";
	public static String COMMAND_GENERATE_OTP="g";
	public static String COMMAND_PROVISION="p";
	public static String COMMAND_VIEW_LOG="Viewlog";
	
	/**
	 * STATUS_OK and STATUS_FAIL fill HeadlessDTO.status, while HeadlessDTO.code carries the
	 * HeadlessException code (2, 4 to 10) or STATUS_FAIL for an unexpected exception.
	 */
	public static final int STATUS_OK = 0;
	public static final int STATUS_FAIL = 1;
	
	/**
	 * These values go out in the callback URL's ecode parameter and are a separate set from the
	 * internal HeadlessException codes that generateResponse maps onto them.
	 */
	public static int ERR_CODE_INTERNAL_ERROR=1;
	public static int ERR_CODE_BAD_ACCOUNT=34;
	public static int ERR_CODE_PROV_ERR=42;
	public static int ERR_CODE_ABORTED_BY_USER=82;
	
	
	final String tag = getClass().getSimpleName(); 
	
	/**
	 * Filled from the "p" query parameter or, when that is missing, by the PIN dialog's Done
	 * handler on the handler's thread before it notifies lock; it is cleared after a passcode is
	 * generated.
	 */
	String pin;
	OTPNew otp;
	Uri uri;
	private QuaterenOTP app;
	protected Activity context;
	/**
	 * Single monitor shared by all three dialogs: the calling thread waits on it after posting a
	 * Job, and a dialog listener notifies it once the user answers.
	 */
	Object lock=new Object();
	
	protected Handler parentHandler;
	
	public HeadlessCommandProcessor(Uri uri, Activity activity,Handler parentHandler)
	{
		this.uri=uri;
		context=activity;
		app = (QuaterenOTP)activity.getApplication();
		otp = OTPNew.getLib(context);
		this.parentHandler=parentHandler;
	}
	
	
	/**
	 * Each failure is caught at the end and reported through the DTO, so process returns rather
	 * than throws: a HeadlessException keeps its code and message, and any other exception gives
	 * STATUS_FAIL with the generic invalid-parameter text.
	 */
	public HeadlessDTO process()
	{
			String userId, statusUrl,domainName;
			
			HeadlessDTO ret=new HeadlessDTO();
			try
			{
			// A URI with no host gives a null command, so the first equals throws and the outer
			// catch reports STATUS_FAIL.
			String command=uri.getHost();
			
			    
			    /************************ Store command ********************/
		       if(command.equals(COMMAND_STORE))
		       {
		    	   Log.i(tag,"Processing Store command");
		    	   // Store reads x (account data), c (activation code), p (PIN) and u (status
		    	   // URL).
		    	   String data=uri.getQueryParameter("x");
		    	   String activationCode=uri.getQueryParameter("c"); 
		    	    pin=uri.getQueryParameter("p");
		    	   statusUrl=uri.getQueryParameter("u"); 

		    	   if(data==null||data.trim().length()<=0)
		    		   throw new HeadlessException(context.getResources().getString(R.string.ERR_INVALID_DATA),4);
		    	   
		    	   if(activationCode==null)
		    		   throw new HeadlessException(context.getResources().getString(R.string.ERR_ACT_CODE_EMPTY),2);
		    	     	    		    		    	  
		    	    // A PIN is asked for only when the URI gave none and the data's roam node is
		    	    // not "true"; in the roaming case provisioning goes ahead with a null pin.
		    	    if(activationCode!=null && pin==null)
		    	    {

			    		if(Util.getNodeValue(data, "roam").equalsIgnoreCase("true"))
			    		{
		    	    	   Log.i(tag, "Roaming case");
			    		}
			    		else{
			    			// Blocks until the user submits or cancels; true shows the confirm
			    			// field and enforces a minimum length, and cancelling throws code 10.
			    			requestPin(true);
			    			if(pin==null || pin.trim().length()<=0)
			    			   throw new HeadlessException(context.getResources().getString(R.string.ERR_PIN_EMPTY),8);
			    			
			    		}
			    		
		    	    }
		    	   
		    	    try
	    		   {
		    		   // The mapped URL is parsed as a URI only to reject a malformed value; that
		    		   // error falls into the catch below like any provisioning error.
		    		   statusUrl=Util.UrlMap(statusUrl,context);
                        
		    		   // validates the mapped URL
		    		   new URI(statusUrl);
		    		    
		    		 
		    		   Account account= otp.provisionAccount(data, statusUrl, activationCode, pin);
		    		   account.provUrl=statusUrl;
		    		   String serverTime=Util.getNodeValue(data, "utc");		    		    			    		    
		    		  // Resync runs only when the data has a non-empty utc node and the algorithm
		    		  // is not HOTP, which is counter-based rather than time-based.
		    		  if(serverTime.length()>0 && !account.algo.equalsIgnoreCase("hotp"))
		    		   otp.resync(account,serverTime);
		    		  
		    		  otp.saveAccount(account);
		    		   
	    		   }
		    	    catch (Exception e) {
		    		   // HeadlessExceptions keep their own code; anything else becomes code 1, and
		    		   // for store generateResponse reports every non-zero status as
		    		   // ERR_CODE_PROV_ERR.
		    		   Log.e(tag,"Error saving account " +e);
		    		   if(e instanceof HeadlessException)
		    			   throw e;
		    		   else
		    			   throw new HeadlessException(context.getResources().getString(R.string.ERROR),STATUS_FAIL);
    			   }
		    	    
		    	    
		    	    ret.status=STATUS_OK;
		    	    ret.code=0;
		       }
		       
		       /************************End of Store command ********************/
		       
		       
		       /************************ Delete command ********************/
		       else if(command.equals(COMMAND_DELETE))
      	       {
		    	   Log.i(tag, "porcessing Delete command");
		    	   // Delete reads n (user id) and u (status URL); the status URL's host limits
		    	   // which accounts are searched.
		    	   userId=uri.getQueryParameter("n");
		    	   statusUrl=uri.getQueryParameter("u");
		    	   if(userId==null || userId.trim().length()<=0)
		    		   throw new HeadlessException(context.getResources().getString(R.string.ERR_USER_ID_EMPTY),4);
		    	   
		    	   Account[] accounts=null;
		    	   try
		    	   {
		    		   // A missing or malformed u leaves domainName null, and then no account
		    		   // lookup is done.
		    		   domainName = new URI(statusUrl).getHost();
		    	   }
		    	   catch (Exception e) {
						domainName = null;
				   }
		    		   try
		    		   {
		    			   Log.i(tag,"returnUrl: "+statusUrl+", inputDomain: "+domainName);
		    			   if(domainName!=null&&domainName.trim().length()>0)
		    				   accounts = otp.getAllAccounts(domainName);
		    		   Vector<Account> matchingAccounts =new Vector<Account>(); 
		    		   		    		   int len = accounts.length;
		    		   for (int i = 0; i < len; i++) 
		    		   {
		    			   Account account = accounts[i];
		    			   if(account == null){
								Log.w(tag, "Account is null: Probably because it is an old unsupported account ");
								continue;
		    			   }
		    				   
		    			   // Unlike the generate command, the id is compared case-insensitively
		    			   // here, and every match is collected instead of stopping at the first.
		    			   if(account.accountId.equalsIgnoreCase(userId))
		    			   {
		    				   matchingAccounts.add(account);		    				   
		    			   }
		    		   }
		    		   // One match asks for confirmation, none fails with code 9, and several open
		    		   // a pick list.
		    		   if(matchingAccounts.size()==1)
		    		   {
			    		   confirmDelete(matchingAccounts.get(0));
		    		   }
		    		   else if(matchingAccounts.size()==0)
		    		   {
		    			   String maskedUserName=userId;
		    			   if(userId!=null && userId.length()>4)
		    			   {
		    				   // The pattern keeps the first two and last two characters and stars
		    				   // the rest, e.g. "abcdefg" becomes "ab***fg"; ids of four or fewer
		    				   // characters are logged unmasked.
		    				   maskedUserName=userId.replaceAll("(?<!^.?).(?!.?$)", "*");;
		    			   }
		    			   Log.w(tag,"No matching account found for "+maskedUserName+" accesible for "+statusUrl);
		    			   throw new HeadlessException(context.getResources().getString(R.string.NO_ACCOUNT_FOUND),9);
		    		   }
		    		   else
		    			   selectAccount(matchingAccounts);
		    		   
		    		   
		    	   } 
		    	   catch (Exception e) 
		    	   {
		    		   String maskedUserName=userId;
		    		
	    			   if(userId!=null && userId.length()>4)
	    			   {
	    				   maskedUserName=userId.replaceAll("(?<!^.?).(?!.?$)", "*");;
	    			   }
		    		   Log.e(tag, "Error deleting account with uid :"+maskedUserName);
		    		   // Codes from the dialogs (10 for abort, 5 for a failed delete) and the
		    		   // no-match code 9 pass through; other exceptions become code 5.
		    		   if(e instanceof HeadlessException)
		    			   throw e;
		    		   else
		    			   throw new HeadlessException(context.getResources().getString(R.string.ERROR),5); 
		    	   }
		    	   
		       }
		       /************************End of Delete command ********************/
		       
		       
		       /************************ Gen OTP command ********************/
		       else if(command.equals(COMMAND_GENERATE_OTP))
		       {
		    	   Log.i(tag, "processing OTP Gen command");
		    	   // Generate reads n (user id), d (optional challenge), p (PIN) and u (status
		    	   // URL).
		    	   userId=uri.getQueryParameter("n");
		    	   String challenge=uri.getQueryParameter("d");
		    	    pin=uri.getQueryParameter("p");
		    	   statusUrl=uri.getQueryParameter("u");
		    	   Account cAccount=null;
		    	   domainName=null;
			    	try
			    	{
			    		   domainName = new URI(statusUrl).getHost();
			    	}
			    	catch (Exception e) 
					{}
		    	  
			    	Log.i(tag,"returnUrl: "+statusUrl+", inputDomain: "+domainName);
			    	Account[] accounts=null;
			    	// With a usable host only that host's accounts are searched, and with no u at
			    	// all every account is; a u that is present but yields no host leaves accounts
			    	// null and ends in code 1.
			    	if(domainName!=null && domainName.trim().length()>0)
			    	{
			    		Log.i(tag,"Getting all accounts");
			    		accounts= otp.getAllAccounts(domainName);
			    	}
			    	else if(statusUrl==null || statusUrl.trim().length()<=0)
			    	{
			    		accounts= otp.getAllAccounts();
			    	}
			    	if(accounts==null)
	    			{
	    				Log.i(tag,"Accounts were null");
	    				throw new HeadlessException(context.getResources().getString(R.string.ERROR),STATUS_FAIL);
	    			}
	    			
	    			Log.i(tag, "Account for loop: " + accounts.length);
	    			
	    			for (int i = 0; i < accounts.length; i++) 
	    			{   
	    				if(accounts[i] == null){
							Log.w(tag, "Account is null: Probably because it is an old unsupported account ");
							continue;
	    			   }
    					// Both ids are masked with the same pattern as above before logging, so
    					// only their first and last two characters appear.
    					String uidtemp=accounts[i].accountId;
    					String temp=accounts[i].getId();
    					if(uidtemp!=null && uidtemp.length() >4)
    						uidtemp=uidtemp.replaceAll("(?<!^.?).(?!.?$)", "*");
    					if(temp!=null && temp.length() >4)
    						temp=temp.replaceAll("(?<!^.?).(?!.?$)", "*");
    					Log.i(tag,"accout id: "+temp+ " accoutnId "+uidtemp);
	    				// The first exact, case-sensitive match wins, and a missing match becomes
	    				// code 9.
	    				if(accounts[i].accountId.equals(userId))
	    				{
	    					cAccount=accounts[i];
	    					break;
	    				}
	    			}
	    			if(cAccount==null)
	    			{
	    				String maskedUserName=userId;
			    		
		    			   if(userId!=null && userId.length()>4)
		    			   {
		    				   maskedUserName=userId.replaceAll("(?<!^.?).(?!.?$)", "*");;
		    			   }
	    				Log.i(tag,"No Account with uid "+maskedUserName+" accesible for "+statusUrl);
	    				throw new HeadlessException(context.getResources().getString(R.string.ERR_INVALID_CMD_PARAM),9);
	    			}
		    	   
	    			// The PIN dialog here hides the confirm field and only rejects blank input.
	    			if(pin==null || pin.trim().length()<=0)
	    			{
	    				requestPin(false);
	    				if(pin==null || pin.trim().length()<=0)
	    					throw new HeadlessException(context.getResources().getString(R.string.ERR_PIN_EMPTY),8);
	    			}
	    	
	    			Hashtable params=new Hashtable();
	    			if(challenge!=null && challenge.trim().length()>0)
	    			{
		    			String newChallenge=challenge;
		    			 // For accounts that pass this Util check, the challenge is reformatted by
		    			 // GeneratorLogic before it goes into params; a blank challenge adds
		    			 // nothing to params.
		    			 if(Util.isMasterCard(cAccount))
		    			 {
		    			  newChallenge=GeneratorLogic.mcFormat(challenge,8);
		    			 
		    			 }
	    				params.put("challenge",newChallenge);
	    			}
	    			
	    			try
	    			{
	    				// The passcode becomes ret.data, which a caller can pass to
	    				// generateResponse as its otp argument; any failure here is reported as
	    				// code 7.
	    				ret.data = otp.generateOTP(cAccount.getId(), pin, params);
	    				pin = null;
	    				
	    			}
	    			catch (Exception e) 
	    			{
	    				
	    				throw new HeadlessException(context.getResources().getString(R.string.ERR_GEN_PASSCODE),7);
	    			}
	    			
		    	   
		       }
		       else if(command.equalsIgnoreCase(COMMAND_VIEW_LOG))
		       {
		    	   // Viewlog reads no parameters and returns STATUS_OK with null data.
		    	   Intent intent=new Intent(context,SendLogActivity.class);
		    	   context.startActivity(intent);
		    	   
		       }
		        /************************End of Gen OTP command command ********************/
		       else
		       {
		    	   Log.w(tag,"unknown command "+command+" Ignoring");
		    	   // Any other host is rejected with code 6.
		    	   throw new HeadlessException(context.getResources().getString(R.string.ERR_INVALID_CMD_PARAM),6);
		       }
		       	
		    
			ret.status=STATUS_OK;
			ret.code=0;
			
			
			}
			catch(Exception e)
			{
				ret.status=STATUS_FAIL;
				// A HeadlessException's message becomes ret.data, so on failure data holds
				// user-facing text instead of a passcode.
				if(e instanceof HeadlessException)
				{
					ret.code=((HeadlessException)e).code;
					ret.data=((HeadlessException)e).message;
					Log.e(tag, "Error code: " + ret.code +" data: "+ret.data);
				}
				else
				{
					// only the command is logged: the query carries the PIN and activation code
					Log.e(tag, "Error processing command! data " + uri.getHost() +"\n error:  "+e);
					ret.code=STATUS_FAIL;
					ret.data = context.getResources().getString(R.string.ERR_INVALID_CMD_PARAM);
				}
			 
			}
			
		return ret;
	}
	
	
	/**
	 * Returns null when u is missing or blank; otherwise it appends a status query to u, e.g. for
	 * g with status 0, otp 123456 and u equal to X the result is X?status=ok&otp=123456.
	 */
	public String generateResponse(int status,String otp)
	{
		
		String  temp=null;
		String returnUrl=uri.getQueryParameter("u");
		String command=uri.getHost();
		if(returnUrl == null || returnUrl.trim().length()<=0)
			return null;
		
		
		// For store every non-zero status maps to ERR_CODE_PROV_ERR (42), and any command not
		// matched here, including Viewlog, gets u back unchanged.
		if(command.equals(COMMAND_STORE))
		{
		switch(status)
		{
		case(STATUS_OK):
			temp=returnUrl+"?status=ok";
			break;
		
		default:
			temp=returnUrl+"?status=notok&ecode="+ERR_CODE_PROV_ERR;
			break;
		}
		
		}
		else if(command.equals(COMMAND_GENERATE_OTP))
		{
			// For generate, codes 7 and 9 both become ERR_CODE_BAD_ACCOUNT (34), 10 becomes 82,
			// and all others, such as 8 for an empty PIN, become 1.
			switch(status)
			{
			case(STATUS_OK):
				temp=returnUrl+"?status=ok&otp="+otp;
				break;
				
			case(7): // passcode generation failed
				temp=returnUrl+"?status=notok&ecode="+ERR_CODE_BAD_ACCOUNT;
				break;	
				
			case(9): // no matching account
				temp=returnUrl+"?status=notok&ecode="+ERR_CODE_BAD_ACCOUNT;
				break;		

			case(10): // aborted by the user
				temp=returnUrl+"?status=notok&ecode="+ERR_CODE_ABORTED_BY_USER;
				break;
				
				
			default:				
				temp=returnUrl+"?status=notok&ecode="+ERR_CODE_INTERNAL_ERROR;
				break;
			}
		}
		
		else if(command.equals(COMMAND_DELETE))
		{
			// For delete, code 5 from a failed deletion falls to the default and is reported as
			// ERR_CODE_INTERNAL_ERROR.
			switch(status)
			{
			case(STATUS_OK):
				temp=returnUrl+"?status=ok";		
			    break;
				
			case(9): // no matching account
				temp=returnUrl+"?status=notok&ecode="+ERR_CODE_BAD_ACCOUNT;
				break;
			case(10): // aborted by the user
				temp=returnUrl+"?status=notok&ecode="+ERR_CODE_ABORTED_BY_USER;
				break;
			default:
				temp=returnUrl+"?status=notok&ecode="+ERR_CODE_INTERNAL_ERROR;
				break;
			}
		}
		else
			temp=returnUrl;
		
		return temp;
	}
	
	

	 /**
	  * status is STATUS_OK or STATUS_FAIL, code is 0 or a failure code, and data holds the
	  * passcode, the error text or null.
	  */
	 public static class HeadlessDTO
	 {
		public int status;
		public int code;
		public String data;
	 }
	 
	 /**
	  * The message is kept in its own field and not passed to Exception, so getMessage does not
	  * return it; process reads the field directly.
	  */
	 public static class HeadlessException extends Exception
	 {
		 public String message;
		 public int code;
		 
		 public HeadlessException(String message,int code)
		 {
			 this.message=message;
			 this.code=code;
		 }
		  
	 }

	 /* UI work posted to the handler; result: 0 = none, 1 = error, -1 = aborted by user */
	 public abstract class Job implements Runnable
	 {
		 /**
		  * Written by dialog listeners on the handler's thread before they notify lock, and read
		  * by the waiting thread only after wait returns, so the monitor handoff makes the writes
		  * visible.
		  */
		 String message;
		 int result=0;
	 }

	 
	 /*******************Dialogs ****************************************************/
	 
	 private void selectAccount(final Vector<Account> vector) throws HeadlessException
	 {
		 // Lists the matching account ids; tapping one deletes that account at once and resets the
		 // current selection to 0, with no further confirmation.
		 Job job=new Job() {
			 AlertDialog deleteAlert=null;
			 
			@Override
			public void run() {
				final CharSequence[] items = new CharSequence[vector.size()] ;
				for (int i = 0; i < items.length; i++)
				{
					items[i]=""+vector.get(i).getId();
				}
			    AlertDialog.Builder builder = new AlertDialog.Builder(context);
			    builder.setTitle(context.getResources().getString(R.string.DELETE_LABEL));
			    builder.setSingleChoiceItems(items, -1,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface alert, int which) {
						final Account account=vector.get(which);
						try 
						{
						otp.deleteAccount(account.getId());
						otp.setCurrentSelection(0);
						} catch (AccountException e) 
						{
							e.printStackTrace();
							result=1;
							message="Error in deleting account " + e;
						}
						synchronized (lock) 
						{
							Log.i(tag, "Before notifying ");
							// The notify comes before dismiss, so the waiting thread may resume
							// while the dialog is still closing.
							lock.notify();
						}
						deleteAlert.dismiss();
				}
				});
			    
			  builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                  
				public void onCancel(DialogInterface dialog) {
					result=-1;   
					message="Operation aborted by User ";
                      
                    synchronized (lock) 
                    {
                          Log.i(tag,"Canceling... releasing lock");
                          lock.notify();
                    }
                    deleteAlert.dismiss();
                          
				}
          });
			    
			    // deleteAlert is assigned before show, so the listeners above can dismiss it.
			    deleteAlert = builder.create();
			    
			    
			    deleteAlert.show();
			}
		 };
		
				
	 // The dialog is built and shown on the handler's thread while this thread blocks in
	 // lock.wait; result is read only after the wait returns.
	 parentHandler.post(job);

		 synchronized (lock) 
		 {
			Log.i(tag, "Waiting for User Input");
			try 
			{
				lock.wait();
			} catch (InterruptedException e) {}
		}
		 
		 // -1 from cancel becomes code 10 and 1 from a failed delete becomes code 5, while 0
		 // returns normally after a successful delete.
		 if(job.result==-1)
		 {
			 throw new HeadlessException(job.message,10);
		 }
		 
		 if(job.result==1)
		 {
			 throw new HeadlessException(job.message,5);
		 }
			
	}
	 
	/**
	 * With pinRequired the confirm field is shown and validatePins enforces the length
	 * Util.requiredPIN derives from the x data; otherwise only a blank entry is refused.
	 */
	private void requestPin(final boolean pinRequired) throws HeadlessException
	{
	Job job=new Job() {
	public void run() 
	{
		View layout = context.getLayoutInflater().inflate(R.layout.requestpin_headless,null);
		
		final EditText pinText =(EditText)layout.findViewById(R.id.EditText_pin_txt);
		final EditText confirmPin =(EditText) layout.findViewById(R.id.EditText_confirmpin_txt);
		
		if(!pinRequired)
			confirmPin.setVisibility(View.GONE);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(layout);
		
		final AlertDialog alertDialog = builder.create();
		// Pins the dialog to the top of the window.
		alertDialog.getWindow().getAttributes().gravity=Gravity.TOP;
		
		(layout.findViewById(R.id.buttonDone)).setOnClickListener(new View.OnClickListener()
		{
					
					public void onClick(View arg0) 
					{
						Log.i(tag, "in Button click");
						// The untrimmed text is stored before validation; a rejected entry returns
						// without notifying, so the dialog stays open and the caller keeps waiting
						// for a retry.
						pin = pinText.getText()+"";
						if(pinRequired)
						{
							int reqLen=Util.requiredPIN(uri.getQueryParameter("x"));
							if(!validatePins(pinText, confirmPin, reqLen))
							return;
						}
						else if(pin.trim().length()==0)
						{
							pinText.setError(context.getResources().getString(R.string.ERR_PIN_EMPTY));
							return;
						}
							
					synchronized (lock) 
					{
							Log.i(tag, "Before notifying ");
							lock.notify();
					}
					alertDialog.dismiss();
						
					}
				});
				
			alertDialog.setTitle("");
			
			// Cancelling sets result to -1 before notifying, which the caller turns into code 10.
			alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {						
				public void onCancel(DialogInterface dialog) 
				{
				Log.i(tag,"Canceled ");
				message="Operation aborted by User "; 
				result=-1;
			    	
				synchronized (lock) 
				{
					lock.notify();
				}
				
				}
				});

				
			alertDialog.show(); 
		}
		};
				
	parentHandler.post(job);
	
	synchronized (lock) {
		Log.i(tag, "Waiting for PIN");
		try 
		{
			lock.wait();
		} catch (InterruptedException e) {}
	}
	
	if(job.result==-1)
	{
		throw new HeadlessException(job.message,10);		
	}
}


	 /**
	  * The dialog cannot be dismissed by back or outside touch, so only OK or Cancel release the
	  * waiting thread; OK deletes the account and resets the selection, and a delete failure
	  * leaves result 1.
	  */
	 private void confirmDelete(final Account account) throws HeadlessException {
		 Job job=new Job() {
			 
			@Override
			public void run() {
				 AlertDialog.Builder builder = new AlertDialog.Builder(context);
				 builder.setMessage(context.getResources().getString(R.string.CONFIRM_DELETE) + " account with ID " + account.getId())
				       .setCancelable(false)
				       .setPositiveButton(context.getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   dialog.dismiss();
					    		try 
					    		{
								// The dialog is dismissed before the delete runs, and each
								// outcome, success or AccountException, notifies lock exactly
								// once.
								otp.deleteAccount(account.getId());
								otp.setCurrentSelection(0);
							
								synchronized (lock) 
								{
									lock.notify();
								}
								
								} catch (AccountException e) {
								e.printStackTrace();
								result=1;
								message="Error in deleting account " + e;
								synchronized (lock) { lock.notify(); }
							}
				        	   
				           }
				       })
				       .setNegativeButton(context.getResources().getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                result=-1;
				                message="Operation aborted by User ";
				                synchronized (lock) 
				     		   {
				     				lock.notify();
				     		   }
				                dialog.dismiss();
				           }
				       });
				AlertDialog alert = builder.create();
				alert.show();
			}
		 };
		
				
		parentHandler.post(job);
		

		 synchronized (lock) 
		 {
			Log.i(tag, "Waiting for delete Confirmation");
			try 
			{
				lock.wait();
			} catch (InterruptedException e) {}
		}
		 
		 if(job.result==-1)
		 {
			 throw new HeadlessException(job.message,10);
		 }
		 if(job.result==1)
			 throw new HeadlessException(job.message,5);
	}


	 /**
	  * Checks stop at the first failure so only one field gets an error: empty PIN, empty
	  * confirmation, mismatch, then length. For example "1234" confirmed as "1234" with pinLen 6
	  * passes the first three checks and fails the length check, showing PINLEN_ERROR followed by
	  * 6.
	  */
	 final boolean validatePins(EditText pinText,EditText confPinText,int pinLen)
	    {
	    	// Both values are trimmed before comparing, so surrounding spaces neither cause a
	    	// mismatch nor count toward the length.
	    	String  t1= pinText.getText().toString().trim();
	    	String t2 = confPinText.getText().toString().trim();
	    	int minLen=pinLen;
	    	boolean ret=true;

	    	
	    	if(t1.length()==0)
	    	{
	    		pinText.setError(context.getResources().getString(R.string.ERR_PIN_EMPTY));
	    		ret=false;
	    	}
	    	else if(t2.length()==0)
		    		{
		    			confPinText.setError(context.getResources().getString(R.string.ERR_PIN_EMPTY));
		    			confPinText.requestFocus();
		    			ret=false;
		    		}
	    	else if(!(t1.equals(t2)))
		    		{
		    			confPinText.setError(context.getResources().getString(R.string.ERR_PINCONF_MISMATCH));
		    			ret=false;
		    		}
	    	   else if(t1.length()< minLen)
		    		{
	    			    pinText.setError(context.getResources().getString(R.string.PINLEN_ERROR)+" "+minLen);
		    			ret=false;
	    		
		    		}

	    	return ret;
	    }

	 
}

/*
 * Extends the OTP library class with app-level helpers: a static instance cached from the
 * application, account lookups that return the application's demo account in demo mode, a stored
 * selection index and mode, and adapters that turn a Map into the Hashtable the parent's requests
 * take. getAllAccountsSafe and getSelectedAccount read the static lib, not this instance, so
 * getLib must have run first to set it.
 */
package com.quateren.otp1.util;

import android.app.Activity;
import android.util.Log;

import com.aa.foundation.lib.Account;
import com.aa.foundation.lib.AccountException;
import com.aa.foundation.lib.network.CACommException;
import com.quateren.aotp.lib.OTP;
import com.quateren.otp1.QuaterenOTP;

import java.util.Hashtable;
import java.util.Map;

public class OTPNew extends OTP
{
    private int mode;
    private QuaterenOTP quaterenOTP;
    private  final String logTag = this.getClass().getSimpleName();
    /**
     * Filled once by getLib from the application's library object; later calls return it without
     * consulting the activity again.
     */
    public static OTPNew lib;
    public int currentSelection;

    public OTPNew( QuaterenOTP quaterenOTP )
    {
        super( quaterenOTP );
        this.quaterenOTP = quaterenOTP;
    }

    public static OTPNew getLib( Activity activity )
    {
        if ( lib == null )
        {
            // The cast requires that the application's library object was created as an OTPNew.
            lib = ( OTPNew ) ( ( QuaterenOTP ) activity.getApplication() ).getLibrary();
            return lib;
        }
        else
        {
            return lib;
        }
    }

    public Account[] getAllAccountsSafe( Activity activity )
    {
        Account[] accounts = null;

        QuaterenOTP application = ( QuaterenOTP ) activity.getApplication();
        // Demo mode yields a one-element array holding the demo account; otherwise the result is
        // null when getAllAccounts throws, so callers must check for null.
        if ( application.isDemoMode() )
        {
            accounts = new Account[1];
            accounts[0] = application.getDemoAccount();
        }
        else
        {
            try
            {
                accounts = lib.getAllAccounts();
            }
            catch ( AccountException e )
            {
                Log.e( logTag, "getAllAccountsSafe getAllAccounts error: "
                        + e.getMessage() );
            }
        }
        return accounts;
    }


    public void setCurrentSelection( int param )
    {
        currentSelection = param;

    }

    public int getCurrentSelectedIndex()
    {
        // Demo mode has exactly one account, so its index is always 0.
        if ( quaterenOTP.isDemoMode() )
            return 0;
        else
            return currentSelection;

    }


    public Account getSelectedAccount()
    {
        Account ret = null;
        if ( quaterenOTP.isDemoMode() )
            return quaterenOTP.getDemoAccount();
        else
            try
            {
                if ( lib.getAllAccounts().length > 0 )
                {
                    try
                    {
                        // Outside demo mode this is currentSelection, so setCurrentSelection must
                        // have been given a valid index into the account array.
                        int index = lib.getCurrentSelectedIndex();
                        ret = lib.getAllAccounts()[index];
                    }
                    finally
                    {
                        Log.e( logTag, "getSelectedAccount() getAllAccounts error");
                    }
                }
            } catch ( AccountException e )
                {
                    Log.e( logTag,"getAllAccounts error: "+e.getMessage());
                }
        return ret;
    }

    public void setMode( int setMode )
    {
        mode= setMode;
    }

    public int getMode()
    {
        return mode;
    }

    public void provisionRequest( Map arg ) throws CACommException
    {
        if( arg!= null )
        {
            // A Hashtable goes to the parent as is; any other Map is copied into a new Hashtable,
            // whose putAll throws NullPointerException on a null key or value.
            if ( arg instanceof Hashtable )
            {
                super.provisionRequest((Hashtable) arg);
            }
            else
            {
                System.out.println( "argo size " + arg.size() );
                Hashtable nv = new Hashtable();
                nv.putAll( arg );
                super.provisionRequest( nv );
            }
        }
        else
        {
            // A null map sends no request and only logs a warning.
            Log.w( logTag,"input map is null to provisionRequest" );
        }
    }

    public void syncRequest( Map arg ) throws CACommException{
        // Same Hashtable copy as provisionRequest, but the map is not checked for null first.
        Hashtable nv = new Hashtable();
        nv.putAll( arg );
        super.syncRequest( nv );
    }

}

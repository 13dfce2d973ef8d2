/*
 * Credential whose type is the Authenticator credential type, starting with an empty attribute
 * table.
 */
package com.ca.sec.aa.mobileAuth.lib;

import com.aa.foundation.lib.AuthCredential;
import com.aa.foundation.lib.store.CommonDBHelper;

import java.util.Hashtable;

/**
 * The push (Authenticator) credential of an AuthAccount.
 */
public class PushAuthCredential extends AuthCredential {

	public PushAuthCredential() {
		credentialType = CommonDBHelper.CredentialType.Authenticator;
		att = new Hashtable();
	}
}

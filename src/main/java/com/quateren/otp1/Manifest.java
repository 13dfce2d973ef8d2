/*
 * Holds a custom permission name as a string constant for code to reference.
 */
package com.quateren.otp1;

public final class Manifest {
	public static final class permission {   
		public static final String READPERMISSION="com.quateren.otp1.storage.CustomContentProvider.READPERMISSION";  
	}

}

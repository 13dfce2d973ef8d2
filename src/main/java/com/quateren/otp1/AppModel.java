/*
 * Holds one shared static text buffer and empties it, then drops it; any failure, such as a null
 * buffer, is swallowed.
 */
package com.quateren.otp1;

public final class AppModel {
	public static final String DEFAULT_PIN = "7356278";
	public static StringBuffer dataHolder;

	public static void cleadData(){
		try{
			dataHolder.delete(0, dataHolder.toString().length());
			dataHolder=null;
		}catch(Exception e){

		}
	}
}

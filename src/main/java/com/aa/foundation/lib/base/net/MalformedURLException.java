/*
 * Checked exception for unparseable URLs, whose message falls back to fixed text when given null.
 */
package com.aa.foundation.lib.base.net;

public class MalformedURLException extends Exception{
	private String message = null;
	
	public MalformedURLException(String message){
		this.message = (message == null)?"Error parsing URL string":message;
	}
	
	
	public String getMessage(){
		return this.message;
	}
}

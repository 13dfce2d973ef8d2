/*
 * Receives the server URL, user ID and activation code entered during setup.
 */
package com.quateren.otp1.account;

public interface AddAccountInterface {

	public void serverURLInterface(String title);
	public void userIDInterface(String desc);
	public void activationCodeInterface(String desc);
}

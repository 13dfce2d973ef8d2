/*
 * Callback hook that NetworkCallback calls to move the app to its next step.
 */
package com.quateren.otp1.network;

public interface ICustomCallback {
	public void nextTask();
}

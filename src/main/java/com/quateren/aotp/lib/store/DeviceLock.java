package com.quateren.aotp.lib.store;

/**
 * Supplies the key that binds stored card keys to this device (see DeviceLocking).
 */
public interface DeviceLock {

	/**
	 * @return the device's locking key; implementations may throw if none is available
	 */
	public String getKey();
}

/*
 * Masks a card's camouflaged keys with bytes taken from a DeviceLock. unlock fetches the lock's
 * key string, turns it into UTF-8 bytes, and re-masks UDK for HOTP cards and UDKA/UDKB for EMV
 * cards in place. lock simply delegates to unlock, so both directions apply the identical mask.
 */
package com.quateren.aotp.lib.store;

import com.aa.foundation.lib.AccountException;
import com.aa.foundation.lib.Err;
import com.aa.foundation.lib.base.crypto.Hex;
import com.aa.foundation.lib.base.crypto.Masker;
import com.aa.foundation.lib.base.log.Log;
import com.quateren.aotp.lib.card.Card;
import com.quateren.aotp.lib.card.EMV;
import com.quateren.aotp.lib.card.HOTP;

import java.io.UnsupportedEncodingException;

/**
 * Device locking provides means to locking mobile to a particular mobile device/containers.
 * <p>
 * The client provides the DeviceLock implementation. The camouflaged card keys are masked with the key supplied by
 * the device lock; locking and unlocking apply the same mask.
 */
public class DeviceLocking {

	/**
	 * The default ProxyDeviceLock throws from getKey, so until setDeviceLock installs a working
	 * lock, unlock ends in E_PROC_DEVLOCK; setting null instead makes unlock a logged no-op.
	 */
	private DeviceLock deviceLock = new ProxyDeviceLock();

	public void setDeviceLock(final DeviceLock dl) {
		this.deviceLock = dl;
	}

	public void unlock(final Card card) throws AccountException {
		if (deviceLock == null) {
			Log.log("DeviceLocking" + " - No DeviceLock");
			return;
		}

		String data;
		try {
			data = deviceLock.getKey();
		} catch (final Exception ex) {
			throw Err.create(Err.E_PROC_DEVLOCK, ex);
		}
		if (data == null) throw Err.create(Err.E_PROC_DEVLOCK);

		byte[] mask;
		try {
			mask = data.getBytes("UTF-8");
		} catch (final UnsupportedEncodingException ex) {
			throw Err.create(Err.E_UNSUPPORTED_ENCODING);
		}

		// HOTP and EMV are separate Card subclasses, so under single inheritance a card matches at
		// most one branch; a card of neither type passes through unchanged but still logs success.
		if (card instanceof HOTP) {
			byte[] udkBytes = fromHex(card.get(HOTP.UDK));
			udkBytes = maskBytes(udkBytes, mask);
			card.set(HOTP.UDK, toHex(udkBytes));
		}

		if (card instanceof EMV) {
			byte[] udka = fromHex(card.get(EMV.UDKA));
			byte[] udkb = fromHex(card.get(EMV.UDKB));
			udka = maskBytes(udka, mask);
			udkb = maskBytes(udkb, mask);
			card.set(EMV.UDKA, toHex(udka));
			card.set(EMV.UDKB, toHex(udkb));
		}

		Log.log("DeviceLocking" + " - Locking/unlocking successful");
	}

	public void lock(final Card card) throws AccountException {
		unlock(card);
	}

	private static String toHex(final byte[] bytes) {
		return Hex.encode(bytes);
	}

	private static byte[] fromHex(final String data) {
		return Hex.decode(data);
	}

	private static byte[] maskBytes(final byte[] bytes, final byte[] mask) {
		return Masker.mask(bytes, mask);
	}
}

package com.quateren.aotp.lib.reader;

import com.aa.foundation.lib.AccountException;
import com.aa.foundation.lib.base.crypto.Masker;
import com.quateren.aotp.lib.algo.HOTPAlgo;
import com.quateren.aotp.lib.card.HOTP;

import java.util.Hashtable;

/**
 * Runtime algorithm provider for basic otp cards.
 * <p>
 * Verifier algorithms execute in the presence of a secret masking key. Once execution completes, the masking key is
 * no longer used and is no longer needed.
 * <p>
 * Users must initialize the verifier with a masking key and card persistent data before invoking the algorithm.
 * <p>
 * OperationalRequirements:
 * <ol>
 * <li> keyvalue array must be securely bounded, no one outside the class must have access to it;
 * <li> masking algorithm must be secure and stable
 * <li> unmasking algorithm must be secure and stable
 * <li> byte arrays storing intermediate results during algorithm must be secure
 * </ol>
 */
public class HOTPReader extends CardReader {
	private HOTP hotp;

	public HOTPReader(final String extern) {
		this(new HOTP(extern));
	}

	public HOTPReader(final HOTP hotp) {
		super(hotp);
		this.hotp = hotp;
	}

	@Override
	public String process(final byte[] keyvalue, final Hashtable values)
			throws AccountException {
		decamouflage(keyvalue);
		try {
			final HOTPAlgo algo = new HOTPAlgo(hotp);
			return algo.process(values);
		} finally {
			hotp.remove(HOTP.PDK);
		}
	}

	/*
	 * Recamouflage from an old dpk.
	 */
	@Override
	public void recamouflage(final byte[] pdkOld, final byte[] pdkNew) {
		decamouflage(pdkOld);
		camouflage(pdkNew);
	}

	/*
	 * Camouflage card using new device protection key.
	 */
	@Override
	public void camouflage(final byte[] dpkNew) {
		final byte[] pdk = hexDec(hotp.get(HOTP.PDK));
		final byte[] udk = camouflage1(pdk, dpkNew);
		hotp.set(HOTP.UDK, hexEnc(udk));
		hotp.remove(HOTP.PDK);
	}

	/*
	 * De-camouflage card using current device protection key.
	 */
	@Override
	public void decamouflage(final byte[] dpkOld) {
		final byte[] udk = hexDec(hotp.get(HOTP.UDK));
		final byte[] pdk = decamouflage1(udk, dpkOld);
		hotp.set(HOTP.PDK, hexEnc(pdk));
	}

	/*
	 * Camouflage card key using device protection key. The already camouflaged key is masked again with dpkNew.
	 */
	@Override
	public void camouflageKey(final byte[] dpkNew) {
		final byte[] udk = hexDec(hotp.get(HOTP.UDK));
		final byte[] upk = camouflage1(udk, dpkNew);
		hotp.set(HOTP.UDK, hexEnc(upk));
	}

	/*
	 * Get the bitwise camouflaged secret keys.
	 */
	@Override
	public String[] getKeys() {
		final String[] keys = new String[1];
		keys[0] = hotp.get(HOTP.UDK);
		return keys;
	}

	private static byte[] camouflage1(final byte[] bytes, final byte[] keyvalue) {
		return Masker.mask(bytes, keyvalue);
	}

	private static byte[] decamouflage1(final byte[] bytes, final byte[] keyvalue) {
		return Masker.mask(bytes, keyvalue);
	}
}

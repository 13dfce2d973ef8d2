/*
 * Manages an EMV card's two data keys, held as hex under UDKA/UDKB (camouflaged) and PDKA/PDKB
 * (plain), and runs EMVAlgo over them. decamouflage writes the plain pair beside the camouflaged
 * one. camouflage rebuilds the camouflaged pair from the plain one and then deletes the plain
 * pair. process wraps the algorithm between unmasking and removal, so the plain keys exist only
 * during the call.
 */
package com.quateren.aotp.lib.reader;

import com.aa.foundation.lib.AccountException;
import com.aa.foundation.lib.base.crypto.Masker;
import com.quateren.aotp.lib.algo.EMVAlgo;
import com.quateren.aotp.lib.card.EMV;

import java.util.Hashtable;

/**
 * Runtime algorithm provider for EMV cards.
 */
public class EMVReader extends CardReader {
	private EMV emv;

	public EMVReader(final String extern) {
		this(new EMV(extern));
	}

	public EMVReader(final EMV emv) {
		super(emv);
		this.emv = emv;
	}

	@Override
	public String process(final byte[] keyvalue, final Hashtable values)
			throws AccountException {
		decamouflage(keyvalue);
		try {
			final EMVAlgo algo = new EMVAlgo(emv);
			return algo.process(values);
		} finally {
			emv.remove(EMV.PDKA);
			emv.remove(EMV.PDKB);
		}
	}

	/*
	 * Recamouflage from an old dpk.
	 */
	@Override
	public void recamouflage(final byte[] pdkOld, final byte[] pdkNew) {
		// Order matters: camouflage reads PDKA and PDKB, which exist only after decamouflage with
		// the old key has written them.
		decamouflage(pdkOld);
		camouflage(pdkNew);
	}

	/*
	 * Camouflage card using device protection key.
	 */
	@Override
	public void camouflage(final byte[] dpk) {
		final byte[] pdka = hexDec(emv.get(EMV.PDKA));
		final byte[] pdkb = hexDec(emv.get(EMV.PDKB));
		final byte[] udka = camouflage1(pdka, dpk);
		final byte[] udkb = camouflage1(pdkb, dpk);
		emv.set(EMV.UDKA, hexEnc(udka));
		emv.set(EMV.UDKB, hexEnc(udkb));
		// With the plain keys dropped here, a later camouflage needs a fresh decamouflage first.
		emv.remove(EMV.PDKA);
		emv.remove(EMV.PDKB);
	}

	/*
	 * De-camouflage card using device protection key.
	 */
	@Override
	public void decamouflage(final byte[] dpk) {
		final byte[] udka = hexDec(emv.get(EMV.UDKA));
		final byte[] udkb = hexDec(emv.get(EMV.UDKB));
		final byte[] pdka = decamouflage1(udka, dpk);
		final byte[] pdkb = decamouflage1(udkb, dpk);
		emv.set(EMV.PDKA, hexEnc(pdka));
		emv.set(EMV.PDKB, hexEnc(pdkb));
	}

	/*
	 * Camouflage card key using device protection key. The already camouflaged keys are masked again with dpkNew.
	 */
	@Override
	public void camouflageKey(final byte[] dpkNew) {
		final byte[] udka = hexDec(emv.get(EMV.UDKA));
		final byte[] udkb = hexDec(emv.get(EMV.UDKB));
		// Works on UDKA and UDKB directly and never touches PDKA or PDKB, so a second mask is
		// layered over the existing one.
		final byte[] upka = camouflage1(udka, dpkNew);
		final byte[] upkb = camouflage1(udkb, dpkNew);
		emv.set(EMV.UDKA, hexEnc(upka));
		emv.set(EMV.UDKB, hexEnc(upkb));
	}

	/*
	 * Get the camouflaged keys.
	 */
	@Override
	public String[] getKeys() {
		final String[] keys = new String[2];
		keys[0] = emv.get(EMV.UDKA);
		keys[1] = emv.get(EMV.UDKB);
		return keys;
	}

	/**
	 * camouflage1 and decamouflage1 make the same Masker.mask call, so masking and unmasking apply
	 * one operation with the given key.
	 */
	private static byte[] camouflage1(final byte[] bytes, final byte[] keyvalue) {
		return Masker.mask(bytes, keyvalue);
	}

	private static byte[] decamouflage1(final byte[] bytes, final byte[] keyvalue) {
		return Masker.mask(bytes, keyvalue);
	}
}

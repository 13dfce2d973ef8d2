/*
 * Extracts the bits of an input selected by a mask and packs them into a compact big-endian byte
 * array, which EMVAlgo then reads as the passcode number.
 */
package com.quateren.aotp.lib.algo;

import com.aa.foundation.lib.AccountException;
import com.aa.foundation.lib.Err;

public class Reducer
{
	public static byte[] reduce(byte[] input, byte[] mask) throws AccountException
	{
		if (mask.length > input.length )
			throw Err.create(Err.E_WRONG_CS);

		// The mask is extended with zero bytes to the input's length, so input bytes past the
		// mask's end are never selected.
		byte[] maskCopy = new byte[mask.length + (input.length - mask.length)];
		System.arraycopy(mask, 0, maskCopy, 0, mask.length);
		mask = maskCopy;

		int ones = cnt1(mask);
		// The output size is the mask's bit count rounded up to whole bytes, e.g. 26 set bits give
		// 4 bytes.
		int zeros = (8 - ones % 8) % 8;
		int len = (ones + zeros) / 8;
		
		byte[] buffer = new byte[len];
		
		int p = buffer.length -1;
		int offset = 0;
		
		// Bits are taken from the last input byte backwards, least significant first, and filled
		// into the output from its last byte upward, so the selected bits keep their order and end
		// up right-aligned.
		for (int i = mask.length - 1; i >= 0; i --)
		{
			byte val = mask[i];
			byte inp = input[i];
		
			for (int j = 0; j < 8; j ++)
			{
				if (((val >> j) & 1) == 1)
				{
					buffer[p] |= ((inp >> j) & 1) << offset;
					if (++offset == 8)
					{
						p --;
						offset = 0;
					}
				}
			}
		}
		return buffer;
	}
	
	public static int cnt1(byte[] bM)
	{
		int count = 0;
		for (int i = 0; i < bM.length; i++)
		{
			byte val = bM[i];
			for (int j = 0; j < 8; j ++)
			{
				if (((val >> j) & 1) == 1) count ++;
			}
		}
		return count;
	}

}

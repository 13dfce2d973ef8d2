/*
 * Transforms the seeds inside a QueryString with a key taken from a DeviceLock: each seed is
 * Base64-decoded, passed through OtpUtils.applyKeystream with the key's UTF-8 bytes, and written
 * back encoded. The lock starts as DefaultDeviceLock and can be swapped with setLock; setting it
 * to null turns applyLock into a logged no-op. A lock that throws or returns a null key raises
 * error 41.
 */
package com.quateren.aotp.lib.store;

import com.quateren.aotp.lib.Err;
import com.quateren.aotp.lib.OTPException;
import com.quateren.aotp.lib.OtpUtils;
import com.quateren.aotp.lib.query.DualKeyParams;
import com.quateren.aotp.lib.query.QueryString;
import com.quateren.aotp.lib.params.SingleKeyParams;
import com.quateren.base.crypto.Base64Codec;

import java.io.UnsupportedEncodingException;

public final class DeviceLocker {

    // Initialize with default DeviceLock
    private DeviceLock lock = new DefaultDeviceLock();

    public final void applyLock(QueryString queryString) throws OTPException {
        if (lock == null) {
            com.quateren.base.log.DebugLog.log("DeviceLocking - No DeviceLock");
            return;
        }

        String deviceLockKey;
        try {
            deviceLockKey = lock.getKey();

        } catch (Exception e) {
            throw Err.create(41, e);
        }

        if (deviceLockKey == null) {
            throw Err.create(41);
        }

        byte[] deviceLockKeyBytes;
        try {
            deviceLockKeyBytes = deviceLockKey.getBytes("UTF-8");

        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so error 45 is not expected in practice.
            throw Err.create(45);
        }

        // Lock/unlock only the seed, not the entire queryString
        if (queryString instanceof SingleKeyParams) {
            // SingleKeyParams carries one seed under UDK_; other params are left as they are.
            byte[] seed = Base64Codec.decode(queryString.getParam("UDK_"));

            byte[] seed_ = OtpUtils.applyKeystream(seed, deviceLockKeyBytes);
            queryString.setParam("UDK_", Base64Codec.encode(seed_));
        }

        // Lock/unlock both seeds, not the entire queryString
        if (queryString instanceof DualKeyParams) {
            // DualKeyParams carries two seeds, UDKA and UDKB, each transformed with the same key
            // bytes.
            byte[] seed1 = Base64Codec.decode(queryString.getParam("UDKA"));
            byte[] seed2 = Base64Codec.decode(queryString.getParam("UDKB"));

            byte[] seed1_ = OtpUtils.applyKeystream(seed1,
                    deviceLockKeyBytes);
            byte[] seed2_ = OtpUtils.applyKeystream(seed2,
                    deviceLockKeyBytes);

            queryString.setParam("UDKA", Base64Codec.encode(seed1_));
            queryString.setParam("UDKB", Base64Codec.encode(seed2_));
        }

        com.quateren.base.log.DebugLog
                .log("DeviceLocking - Locking/unlocking successful");
    }

    // Set the DeviceLock object
    public final void setLock(DeviceLock s) {
        lock = s;
    }

    // Unlocking applies the same transformation as locking
    public final void unlockDevice(QueryString qs) throws OTPException {
        applyLock(qs);
    }
}

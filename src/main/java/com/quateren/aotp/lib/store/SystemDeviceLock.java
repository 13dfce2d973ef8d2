/*
 * Supplies the device's Settings.Secure ANDROID_ID as the DeviceLocking key, and falls back to the
 * fixed string emulator when the platform returns null.
 */
package com.quateren.aotp.lib.store;

import android.content.Context;
import android.provider.Settings;

public class SystemDeviceLock extends ProxyDeviceLock {

    private String androidId = null;

    public SystemDeviceLock ( Context context ) {
        androidId = Settings.Secure.getString (context.getContentResolver() , Settings.Secure.ANDROID_ID);
        if ( androidId == null )
            androidId="emulator";
    }
    
    @Override
    public String getKey() {
        return androidId;
    }

}

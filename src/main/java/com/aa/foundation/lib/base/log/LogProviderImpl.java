/*
 * LogProvider that writes to the Android log under the given tag: throwables at warning level,
 * other objects at info level.
 */
package com.aa.foundation.lib.base.log;

public class LogProviderImpl implements LogProvider{
    private String tag = "AppLog";
    
    public LogProviderImpl(String t){
        tag = t;
    }
    
    public void log(Throwable t) {
        android.util.Log.w(tag, t);

    }

    public void log(Object o) {
        android.util.Log.i(tag, o.toString());

    }
}

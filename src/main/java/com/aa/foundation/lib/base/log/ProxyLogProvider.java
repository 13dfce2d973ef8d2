package com.aa.foundation.lib.base.log;

import com.aa.foundation.lib.base.txt.DateFormat;

import java.util.Date;

/**
 * LogProvider implementation that acts simply as a proxy for System.out/System.err.
 * @see LogProvider
 * @see Log
 */
public class ProxyLogProvider implements LogProvider {
    public void log(Throwable t) {
        System.err.print(currentTimestamp()+ " ");
        t.printStackTrace();    
    }
    public void log(Object o) {
        System.out.print(currentTimestamp() + " ");
        System.out.print(o.toString());
        System.out.println();
    }
    private static String currentTimestamp (){
        Date d = new Date();
        return DateFormat.toTime(d) + " " + DateFormat.toDate(d);
    }
}

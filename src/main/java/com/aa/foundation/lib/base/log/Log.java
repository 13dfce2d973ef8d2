/*
 * Static logging front that passes non-null objects, as their toString text, and throwables to a
 * replaceable LogProvider (standard output by default), and drops every call while disabled.
 */
package com.aa.foundation.lib.base.log;

public class Log {
    private static boolean enabled = true;
    private static LogProvider provider = new ProxyLogProvider();
    
    public static boolean enabled(){return enabled;}
    public static void setEnabled(boolean b){enabled = b;}
    public static void setProvider(LogProvider p){provider = p;}
    
    public static void log(Throwable t){if(enabled && t!= null) provider.log(t);}    
    public static void log(Object o){if(enabled && o!= null && enabled()) provider.log(o.toString());}
}

/*
 * Parses one Set-Cookie header value into a record of public fields. The first semicolon-separated
 * part gives the name and value, and later parts set attributes. Expires text becomes milliseconds
 * through parseExpiry, and either expires or max-age clears the session flag. CookieManager reads
 * these fields to match requests and purge stale cookies.
 */
package com.aa.foundation.lib.base.net;

import com.aa.foundation.lib.base.util.StringTokenizer;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**An utility class used by CookieManager for storing and retrieving
 * HTTP Cookies. An instance of this class represents a single HTTP Cookie.
 * @see CookieManager
 */
public class Cookie {
	
	/**
	 * Position equals the zero-based month number that Calendar.MONTH expects.
	 */
	private static String months[] = {
		"Jan", "Feb", "Mar", "Apr", "May", "Jun",
		"Jul", "Aug", "Sep", "Oct", "Nov", "Dec",
	};
	
	/** name of this cookie */
	public String name;
	/** value of this cookie */
	public String value;
	/** specifies domain of this cookie */
	public String domain = null;
	/** specifies path of this cookie */
	public String path = null;
	/** expires value of this cookie, in milliseconds since midnight on January 1, 1970 GMT. */
	public long expires = -1;
	/**
	 * Max-Age in seconds, or -1 when unset; CookieManager adds maxAge*1000 to created.
	 */
	public long maxAge = -1;
	/**
	 * Milliseconds at construction, the base for maxAge.
	 */
	public long created = new Date().getTime();
	public String version;
	public boolean secure = false;
	public boolean session = true;
	
	public Cookie(){}
	/**
	 * Splits on the first '=' only, so "id=a=b; Path=/x; secure" gives name "id", value "a=b",
	 * path "/x" and secure true. A first part with no '=' leaves value null, and CookieManager
	 * will not store it.
	 */
	public Cookie(String s){
		this();
		StringTokenizer tokenizer = new StringTokenizer(s.trim(),";");
		String s2 = tokenizer.nextToken();
		int i = s2.indexOf("=");
		if(i==-1){
			name = s2;
			value = null;
		}
		else{
			name = s2.substring(0,i);
			value = s2.substring(i+1);
		}
		
		// Attribute names match case-insensitively, and bare flags other than secure are ignored.
		while((s2 = tokenizer.nextToken())!=null){
			s2 = s2.trim();
			i = s2.indexOf("=");
			if(i==-1){
				if(s2.equalsIgnoreCase("secure")) this.secure = true;
				continue;
			}
			String key = s2.substring(0,i);
			String value = s2.substring(i+1);
			if(key.equalsIgnoreCase("version")) version = value;
			if(key.equalsIgnoreCase("domain")) domain = value;
			if(key.equalsIgnoreCase("path")) path = value;
			if(key.equalsIgnoreCase("expires")){expires = parseExpiry(value).getTime(); session = false;}
			if(key.equalsIgnoreCase("max-age")) {maxAge = Long.parseLong(value); session = false;}
		}
		
	}
	
	/**
	 * Skips text up to the first comma, then expects "day-Mon-year hour:minute:second zone". Any
	 * failure becomes IllegalArgumentException.
	 */
	public static Date parseExpiry(String expires) {
		try {
         StringTokenizer lt;
         lt = new StringTokenizer(
                 expires.substring(expires.indexOf(",") + 1).trim(), " ");

         String dstr = lt.nextToken();
         String tstr = lt.nextToken();
         String uts = lt.nextToken();

         lt = new StringTokenizer(dstr, "-");
         int day = Integer.parseInt(lt.nextToken());
         int month = monthIndex(lt.nextToken());
         int year = Integer.parseInt(lt.nextToken());

         lt = new StringTokenizer(tstr, ":");
         int hour = Integer.parseInt(lt.nextToken());
         int minute = Integer.parseInt(lt.nextToken());
         int second = Integer.parseInt(lt.nextToken());

         // The third token names the zone in which the fields are read.
         Calendar c = Calendar.getInstance(TimeZone.getTimeZone(uts));
         c.set(Calendar.YEAR, year);
         c.set(Calendar.MONTH, month);
         c.set(Calendar.DATE, day);
         c.set(Calendar.HOUR_OF_DAY, hour);
         c.set(Calendar.MINUTE, minute);
         c.set(Calendar.SECOND, second);
         return c.getTime();
		} catch (Exception e) {
			throw new IllegalArgumentException("Error parsing UTC date string");
		}
     }
	
	 private static int monthIndex(String m) {
	        for (int i = 0; i < months.length; ++i) {
	            if (m.equalsIgnoreCase(months[i])) {
	                return i;
	            }
	        }
	        return -1;
	    }

}

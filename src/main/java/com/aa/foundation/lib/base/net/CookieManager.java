/*
 * Stores received cookies and picks the ones a request URL should send. setCookie parses a header
 * and uses the URL host when no domain is given. getCookies drops expired entries, then filters by
 * domain suffix, path prefix and the https rule. getCookieString joins the matches.
 */
package com.aa.foundation.lib.base.net;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class CookieManager {
	/**
	 * Keyed by name alone, so a later cookie with the same name replaces the earlier one, whatever
	 * its domain.
	 */
	private Hashtable cookies = new Hashtable();
	
	public void setCookie(String url, String header){
		try{
			Cookie c = new Cookie(header);
			if(c.domain == null) c.domain = new URI(url).getHost(); // no Domain attribute: the setting host
			// A parse error is swallowed, and the header is ignored.
			if(c.name!=null && c.value!=null) cookies.put(c.name, c);
		}catch(Exception e){
			
		}
	}
	
	/** The cookies for a request to url: its host within the cookie's domain, its path within the cookie's path, https for a secure cookie. */
	public Vector getCookies(String url){
		removeExpiredCookies();
		Vector v = new Vector();
		URI uri;
		try{ uri = new URI(url); }catch(Exception ex){ return v; }
		// getPath drops the leading slash, so the path docs/x becomes "/docs/x/", which cookie
		// path "/docs" (compared as "/docs/") matches.
		String host = uri.getHost().toLowerCase(), path = "/" + uri.getPath() + "/";
		for(Enumeration e = cookies.elements();e.hasMoreElements();){
			Cookie c = (Cookie)e.nextElement();
			String d = c.domain.toLowerCase();
			if(d.startsWith(".")) d = d.substring(1);
			// Domain ".b.c" or "b.c" matches host "b.c" or "a.b.c", but not "ab.c".
			if(!host.equals(d) && !host.endsWith("." + d)) continue;
			if(c.path != null && !path.startsWith(c.path.endsWith("/") ? c.path : c.path + "/")) continue;
			if(c.secure && !uri.getProtocol().equals("https")) continue;
			v.addElement(c);
		}
		return v;
	}

	/**
	 * Yields "a=1;b=2;" for two matches, with no spaces, or "" for none.
	 */
	public String getCookieString(String url){
		Vector cookies = getCookies(url);
		StringBuffer sb = new StringBuffer();
		for(int i=0;i<cookies.size();i++){
			Cookie c = (Cookie)cookies.elementAt(i);
			sb.append(c.name + "=" + c.value + ";");
		}
		return sb.toString();
	}
	
	public void removeAllCookies(){cookies.clear();}
	public void removeExpiredCookies(){
		Enumeration e = cookies.elements();
		Date d = new Date();
		Vector v = new Vector();
		while(e.hasMoreElements()){
			Cookie c = (Cookie)e.nextElement();
			if(c.session) continue;
			long l;
			// Max-age wins over expires.
			if(c.maxAge != -1) l = c.created + c.maxAge * 1000; 
			else l = c.expires;
			if(!c.session && l < d.getTime()) v.addElement(c.name);
		}
		// Names are gathered first and removed afterwards, never during enumeration.
		for(int i=0;i<v.size();i++){
			String name = (String)v.elementAt(i);
			cookies.remove(name);
		}
	}
	/**
	 * Removes cookies given neither expires nor max-age.
	 */
	public void removeSessionCookies(){
		Enumeration e = cookies.elements();
		Vector v = new Vector();
		while(e.hasMoreElements()){
			Cookie c = (Cookie)e.nextElement();
			if(c.session) v.addElement(c.name);
		}
		for(int i=0;i<v.size();i++){
			String name = (String)v.elementAt(i);
			cookies.remove(name);
		}		
	}

}

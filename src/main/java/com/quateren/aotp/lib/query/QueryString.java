/*
 * Parses a string of key=value pairs separated by :: into a table, lets callers read, set and
 * remove entries, and writes them back out in the same :: format.
 */
package com.quateren.aotp.lib.query;

import com.quateren.base.text.Tokenizer;

import java.util.Enumeration;
import java.util.Hashtable;

public class QueryString
{
	private Hashtable params = new Hashtable();
	
	public QueryString(String querystring)
	{
		Tokenizer tstk = new Tokenizer(querystring, "::");
		do
		{
			String paramvalue = tstk.nextToken();
			if (paramvalue == null)
				break;
			int index = paramvalue.indexOf("=");
			// Tokens without '=' are skipped. The split is at the first '=', so a=b=c gives key a
			// and value b=c, and an empty value is kept.
			if (index == -1)
				continue; // no key value...
				
			String key = paramvalue.substring(0, index);
			String value = paramvalue.substring(index+1);
			if (key == null || key.isEmpty() || value == null) 
				continue;
				
			// PAN_ and PANS are also stored under UID_ and UIDS, so both names can be looked up
			// and both are written back by toQueryString.
			if (key.equals("PAN_"))
				params.put("UID_", value); // put UID_ as well
			else if (key.equals("PANS"))
				params.put("UIDS", value); // put UIDS as well
				
			params.put(key, value);
				
		} while(true);
			
	}
	
	public final String getParam(String paramName)
	{
		return (String) params.get(paramName);
	}
	
	public final void setParam(String paramName, String paramValue)
	{
		// Hashtable rejects null values, so a null is ignored and any existing value stays.
		if(paramValue != null)
			params.put(paramName, paramValue);
	}
	
	public final void removeParam(String paramName)
	{
		params.remove(paramName);
	}
	
	/**
	 * Output starts and ends with ::, as in ::a=1::b=2::, and an empty table gives just ::. Pair
	 * order follows the Hashtable and is unspecified.
	 */
	public final String toQueryString()
	{
		Enumeration keys = params.keys();
		String key = "";
		StringBuffer qs = new StringBuffer();
		while (keys.hasMoreElements())
		{
			key = (String) keys.nextElement();
			String keyValue = getParam(key);
			if (keyValue != null)
				qs.append("::").append(key + "=").append(keyValue);
		}
		qs.append("::");
		return qs.toString();
	}

	
}

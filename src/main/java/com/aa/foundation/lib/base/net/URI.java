/*
 * Splits a URL into protocol, host, port, path and query. It records where "://", ':', '/' and the
 * first '?' or ';' fall, then cuts the text between each marker and the next one that is set.
 * Absent parts become empty strings, the protocol is lowercased, and extraction errors are
 * rethrown as MalformedURLException.
 */
package com.aa.foundation.lib.base.net;

public class URI{
	private String protocol;
	private String host;
	private String port;
	private String path;
	private String query;
	
	
	public URI(String url) throws MalformedURLException{
		// Slots: 0 "://", 1 host start, 2 ':', 3 '/', 4 query start, 5 end; -1 marks an absent
		// part.
		int in[] = new int[7];
		in[0] = url.indexOf("://");
		if(in[0]==-1){
					this.protocol = "";
		}else{
			this.protocol = url.substring(0,in[0]);
			url = url.substring(in[0] + 3);
		}
		this.protocol = this.protocol.toLowerCase();
	
		// The added space puts a host marker at index 0, so every part starts one past its marker.
		url = " " + url;
		in[1] = 0;
		in[2] = url.indexOf(":", in[1]);		
		in[3] = url.indexOf("/", in[1]);
		int questionMark = url.indexOf("?", in[1]);
		int queryStart = url.indexOf(";", in[1]);
		if(questionMark != -1){
			if(queryStart == -1)
				queryStart = questionMark;
			else if(questionMark < queryStart)
				queryStart = questionMark;
		}
		in[4] = queryStart;
		// a '/' inside the query, or a ':' past the host, separates no part
		if(in[4] != -1 && in[3] > in[4]) in[3] = -1;
		if(in[2] > (in[3] != -1 ? in[3] : in[4] != -1 ? in[4] : url.length())) in[2] = -1;
		in[5] = url.length();
		try{
			this.host = extractPart(url, 1, in);
			this.port = extractPart(url, 2, in);
			this.path = extractPart(url, 3, in);
			this.query = extractPart(url, 4, in);
		}catch(Exception e){
			throw new MalformedURLException(e.getMessage());
		}
	}
	
	/**
	 * For " h:8080/p/q?x=1" the markers are 0, 2, 7, 11 and end 15, giving host "h", port "8080",
	 * path "p/q" and query "x=1".
	 */
	private static String extractPart(String s, int i, int ai[]){
           String s1;
           int k;
           if(ai[i] == -1)
               return "";
           for(k = i + 1; k < ai.length; k++)
               if(ai[k] != -1)
                           break;
           
           if(k<ai.length)
           	s1 = s.substring(ai[i] + 1, ai[k]);
           else{
           	s1 = null;
           }
           if(s1 == null) s1 = "";
           return s1;
    }
	
	public String getProtocol(){
		return this.protocol;
	}
	
	public String getHost(){
		return this.host;
	}
	
	public String getPort(){
		return this.port;
	}
	
	public String getQuery(){
		return this.query;
	}
	
	public String getPath(){
		return this.path;
	}
}

/*
 * Reads a String through the Reader interface with one cursor, position, that read, the array read
 * and readLine all advance, so calls can be mixed and each continues where the last stopped.
 */
package com.aa.foundation.lib.regexp;

import java.io.Reader;

/**
 * A String Reader implementation, which is the equivalent to java.io.StringReader, 
 * but not synchronized.
 */
public class REStringReader extends Reader {
	private int position  = 0;
	private String text;
	
	public REStringReader(String s) {
		text = s;
	}
	
	@Override
	public int read() {
		return position >= text.length() ?  -1 : (int)text.charAt(position++);
	}
	
	@Override
	public int read(char[] cbuf, int off, int len) {
        int readCount = 0;
        
        if(position >= text.length()) {
        	readCount = -1;
        }
        else {
        	// readCount counts only copied characters, and the loop stops early at the end of
        	// text, e.g. 3 characters left with len 8 returns 3.
        	for(int i = 0; i < len ; readCount++) { 
        		if(position >= text.length()) {
        			break;
        		}
        		cbuf[off + i] = text.charAt(position++);
				i++;
        	}
        }
        return readCount;
	}
	
	@Override
	public void close() {
		// nothing to do.
	}
	
	public String readLine() {
	    if(position >= text.length()) return null;
	    else {
	        int idx = text.indexOf('\n', position);
	        if(idx == -1) {
	            idx = text.length();
	        }
	        
	        String retStr = text.substring(position, idx);
	        // Skipping the newline makes the next line start after it; with no newline, position
	        // becomes length+1, which still reads as end.
	        position = ++idx;
	        return retStr;
	    }
	}

    @Override
    public boolean ready(){
        return position < text.length();
    }
}

/*
 * Reads an input stream to its end into a byte array through a 64-byte buffer; readAndClose does
 * the same, then prints a notice and closes the stream even when reading throws.
 */
package com.aa.foundation.lib.base.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class IOUtil {
    public static final int BUFFER_SIZE = 64;
    public static final int BAOS_SIZE = 1024;
    public static byte[] read(InputStream is) throws IOException {
        if (is != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(BAOS_SIZE);
            byte[] buf = new byte[BUFFER_SIZE];
            // read returns -1 only at end of stream, and each pass appends just the len bytes it
            // filled.
            for (int len; (len = is.read(buf)) != -1;) baos.write(buf, 0, len);
            return baos.toByteArray();
        }
        // A null stream gives null, not an empty array.
        return null;
    }
    public static byte[] readAndClose(InputStream is) throws IOException {
        try {
            return read(is);
        } finally {
            if(is != null) {
            	System.out.println("Closing input stream"); 
            	is.close();
            }
        }
    }
}

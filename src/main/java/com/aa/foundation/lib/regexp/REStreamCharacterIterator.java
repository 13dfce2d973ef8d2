package com.aa.foundation.lib.regexp;

import java.io.IOException;
import java.io.InputStream;

/**
 * RECharacter Iterator wrapper for a java.io.InputStream instance.
 * Note: Since a InputStream can not be rewound, only an instance
 *       can only be used for one regular expression matching,
 *       which needs to be the first one. If matching with a
 *       different regular expression or matching with the same
 *       regular expression but not from the start results in
 *       errors.
 */
public final class REStreamCharacterIterator implements RECharacterIterator {
  private final InputStream stream;
  private final StringBuffer buffer;
  private boolean endReached;

  /**
   * Each byte read becomes one char in the range 0 to 255; no charset decoding is done.
   */
  public REStreamCharacterIterator(InputStream s) {
    stream = s;
    buffer = new StringBuffer(512);
    endReached = false;
  }

  @Override
  public String substring(int start, int end) {
    try {
      ensureLoaded(end);
      return buffer.toString().substring(start, end);
    }
    catch (IOException IOe) {
      throw new StringIndexOutOfBoundsException(IOe.getMessage());
    }
  }

  @Override
  public String substring(int start) {
    try {
      // Drains the whole stream before taking the tail.
      readToEnd();
      return buffer.toString().substring(start);
    }
    catch (IOException IOe) {
      throw new StringIndexOutOfBoundsException(IOe.getMessage());
    }
  }

  @Override
  public char charAt(int index) {
    try {
      ensureLoaded(index);
      return buffer.charAt(index);
    }
    catch (IOException IOe) {
      throw new StringIndexOutOfBoundsException(IOe.getMessage());
    }
  }

  @Override
  public boolean isEnd(int index) {
    // Indexes already in the buffer are answered without reading the stream.
    if (buffer.length() > index)
      return false;

    try {
      ensureLoaded(index);
    }
    catch (IOException IOe) {
      throw new StringIndexOutOfBoundsException(IOe.getMessage());
    }

    return buffer.length() <= index;
  }

  private int readChunk(int size)
  throws IOException {
    if (!endReached) {
      int ReadAhead = size;

      // Reads at most size bytes, one at a time, and stops early at end of stream.
      while (--ReadAhead >= 0) {
        int chr = stream.read();
        if (chr < 0) {
          endReached = true;
          break;
        }
        buffer.append((char)chr);
      }

      return (size - ReadAhead);
    } else
      return 0;
  }

  private void readToEnd()
  throws IOException {
    while (!endReached)
      readChunk(1000);
  }

  private void ensureLoaded(int index)
  throws IOException {
    if (endReached || (index < buffer.length()))
      return;

    // With 10 characters buffered and index 14, this reads 5 more bytes.
    readChunk((index+1) - buffer.length());
  }
}

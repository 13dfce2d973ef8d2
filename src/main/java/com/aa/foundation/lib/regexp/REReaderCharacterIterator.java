package com.aa.foundation.lib.regexp;

import java.io.IOException;
import java.io.Reader;

/**
 * RECharacter Iterator wrapper for a java.io.Reader instance.
 * Note: Since a Reader can not be rewound, only an instance
 *       can only be used for one regular expression matching,
 *       which needs to be the first one. If matching with a
 *       different regular expression or matching with the same
 *       regular expression but not from the start results in
 *       errors.
 */
public final class REReaderCharacterIterator implements RECharacterIterator {
  private final Reader reader;
  private final StringBuffer buffer;
  private boolean endReached;

  /**
   * Every character read stays in the buffer, so earlier indexes can be read again without
   * rewinding the reader.
   */
  public REReaderCharacterIterator(Reader r) {
    reader = r;
    buffer = new StringBuffer(512);
    endReached = false;
  }

  @Override
  public String substring(int start, int end) {
    try {
      // Loads through index end, one more than the substring needs. At end of input, substring
      // still checks against what was read.
      ensureLoaded(end);
      return buffer.toString().substring(start, end);
    }
    catch (IOException IOe) {
      // An I/O failure surfaces as an unchecked index error that keeps the I/O message.
      throw new StringIndexOutOfBoundsException(IOe.getMessage());
    }
  }

  @Override
  public String substring(int start) {
    try {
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
    // Already buffered indexes never touch the reader.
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

  /**
   * Reader.read may return fewer characters than asked, so this loops until size characters arrive
   * or input ends.
   */
  private int readChunk(int size)
  throws IOException {
    int count = 0;

    if (!endReached) {
      char[] chunk = new char[size];

      do {
        int ReadCount = reader.read(chunk);
        if (ReadCount < 0) {
          endReached = true;
          break;
        }

        count += ReadCount;
        buffer.append(chunk, 0, ReadCount);
      } while (count < size);
    }

    return count;
  }

  private void readToEnd()
  throws IOException {
    // Reads 1000-character chunks until end of input; substring(start) needs the whole text.
    while (!endReached)
      readChunk(1000);
  }

  private void ensureLoaded(int index)
  throws IOException {
    if (endReached || (index < buffer.length()))
      return;

    // With 10 characters buffered and index 14, this reads 5 more.
    readChunk((index+1) - buffer.length());
  }
}

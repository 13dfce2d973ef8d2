/*
 * Serves the matcher's character reads straight from an in-memory String, so any index can be read
 * again and in any order, unlike the Reader and stream iterators.
 */
package com.aa.foundation.lib.regexp;

/**
 * RECharacter Iterator wrapper for a String instance.
 */
public final class REStringCharacterIterator implements RECharacterIterator {
  private final String text;

  public REStringCharacterIterator(String s) {
    text = s;
  }

  @Override
  public String substring(int start, int end) {
    return text.substring(start, end);
  }

  @Override
  public String substring(int start) {
    return text.substring(start);
  }

  @Override
  public char charAt(int index) {
    return text.charAt(index);
  }

  @Override
  public boolean isEnd(int index) {
    return index >= text.length();
  }
}

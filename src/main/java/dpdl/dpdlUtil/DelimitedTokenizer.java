/*
 * Splits a string into tokens separated by any character from a delimiter set, whitespace by
 * default, and hands them out as an Enumeration of strings. Scanning is driven by pos, the index
 * just past the last returned token. hasMoreElements skips delimiters ahead and records where the
 * next token starts in tokenStart, and nextToken uses that position once instead of scanning
 * again.
 */
package dpdl.dpdlUtil;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public final class DelimitedTokenizer
implements Enumeration {
  //------------------------------------------------------------------------
  private int pos = 0;
  private int tokenStart = -1;
  private int end;
  private String text;
  private String delimiters;
  /**
   * Highest character in the delimiter set; any character above it is a token character without
   * searching the set.
   */
  private char maxDelimiter;
  //------------------------------------------------------------------------
  private void computeMaxDelimiter() {
    if (delimiters == null) {
      maxDelimiter = 0;
      return;
    }
    char maxChar = 0;
    for (int i = 0; i < delimiters.length(); i++) {
      char ch = delimiters.charAt(i);
      if (maxChar < ch) {
        maxChar = ch;
      }
    }
    maxDelimiter = maxChar;
  }
  //------------------------------------------------------------------------
  private DelimitedTokenizer(final String paramString1,
                             final String paramString2) {
    text = paramString1;
    end = paramString1.length();
    delimiters = paramString2;
    computeMaxDelimiter();
  }

  public DelimitedTokenizer(final String paramString) {
    this(paramString, " \t\n\r\f");
  }
  //------------------------------------------------------------------------
  private int skipDelimiters(int i) {
    if (delimiters == null) {
      throw new NullPointerException();
    }
    // Stops at the first non-delimiter or at end, so for "  ab" starting at 0 it returns 2.
    for (char ch;
         i < end && (ch = text.charAt(i)) <= maxDelimiter &&
         delimiters.indexOf(ch) >= 0;
         i++) {
      ;
    }
    return i;
  }
  //------------------------------------------------------------------------
  private int scanToken(int i) {
    for (char ch;
         i < end && ((ch = text.charAt(i)) > maxDelimiter ||
         delimiters.indexOf(ch) < 0);
         i++) {
      ;
    }
    return i;
  }
  //------------------------------------------------------------------------
  public final String nextToken() {
    // A tokenStart of -1 means no lookahead is pending; it is cleared right after use, so the next
    // call rescans from pos.
    pos = tokenStart >= 0 ? tokenStart : skipDelimiters(pos);
    tokenStart = -1;
    if (pos >= end) {
      throw new NoSuchElementException();
    } else {
      int i = pos;
      pos = scanToken(pos);
      return text.substring(i, pos);
    }
  }
  //------------------------------------------------------------------------
  public final boolean hasMoreElements() {
    // When only delimiters remain this returns false and tokenStart equals end, so a following
    // nextToken throws NoSuchElementException.
    tokenStart = skipDelimiters(pos);
    if (tokenStart < end) {
      return true;
    } else {
      return false;
    }
  }
  //------------------------------------------------------------------------
  public final Object nextElement() {
    return nextToken();
  }
  //------------------------------------------------------------------------
}

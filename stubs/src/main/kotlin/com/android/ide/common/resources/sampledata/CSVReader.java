// Stand-in for the Android tools CSV reader (host, not served): a small real CSV reader (RFC 4180 quoting).
// Java, so that readNext() has the platform return type the Kotlin callers rely on.
package com.android.ide.common.resources.sampledata;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class CSVReader {
  private final Reader reader;
  private int pushedBack = -2;

  public CSVReader(Reader reader) {
    this.reader = reader;
  }

  /** Reads the next record; fields may be quoted ("a, ""b""" holds commas, quotes and line breaks). Null at the end. */
  public String[] readNext() throws IOException {
    int c = read();
    if (c == -1) return null;
    List<String> fields = new ArrayList<>();
    StringBuilder field = new StringBuilder();
    boolean quoted = false;
    while (true) {
      if (quoted) {
        if (c == -1) break;
        if (c == '"') {
          int next = read();
          if (next == '"') field.append('"');
          else { quoted = false; c = next; continue; }
        } else {
          field.append((char) c);
        }
      } else {
        if (c == -1 || c == '\n') break;
        if (c == '\r') {
          int next = read();
          if (next != '\n') pushedBack = next;
          break;
        }
        if (c == ',') { fields.add(field.toString()); field.setLength(0); }
        else if (c == '"' && field.length() == 0) quoted = true;
        else field.append((char) c);
      }
      c = read();
    }
    fields.add(field.toString());
    return fields.toArray(new String[0]);
  }

  private int read() throws IOException {
    if (pushedBack != -2) { int c = pushedBack; pushedBack = -2; return c; }
    return reader.read();
  }
}

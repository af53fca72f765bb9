/*
 * Collects name/value pairs and writes them as a single wcf:attrs attribute into markup that is
 * being built. render starts with a closing double quote, so the caller must call it while its
 * previous attribute value is still open, and the caller must close the new value's quote. Pairs
 * are written in the order they were added, joined by a comma and a space.
 */
package com.raldaro.wcf.portal.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;

public class Attributes {

  private final List<Attribute> list = new ArrayList<Attribute>();

  public void add(final String name, final String value) {
    add(name, value, false);
  }


  /**
   * When string is true, render HTML-escapes the value and wraps it in single quotes; otherwise
   * the value is written raw.
   */
  public void add(final String name, final String value, final boolean string) {
    list.add(new Attribute(name, value, string));
  }


  public void clear() {
    list.clear();
  }

  public void render(final Appendable out) throws IOException {
    // With no pairs nothing is written at all, not even the closing quote, so the caller's open
    // attribute stays untouched.
    if (!list.isEmpty()) {
      out.append("\" wcf:attrs=\"");
      final Iterator<Attribute> it = list.iterator();
      while (it.hasNext()) {
        final Attribute attribute = it.next();
        attribute.render(out);
        if (it.hasNext()) {
          out.append(", ");
        }
      }
    }
  }


  private static class Attribute {

    private final String name;
    private final String value;
    private final boolean string;


    public Attribute(final String name, final String value, final boolean string) {
      this.name = name;
      this.value = value;
      this.string = string;
    }


    public void render(final Appendable out) throws IOException {
      out.append(name).append(": ");
      if (string) {
        out.append('\'').append(StringEscapeUtils.escapeHtml(value)).append('\'');
      } else {
        out.append(value);
      }
    }
  }
}

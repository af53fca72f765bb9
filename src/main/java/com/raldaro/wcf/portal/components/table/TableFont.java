/*
 * Holds optional font settings for table text: a face, a point size and a set of styles, filled
 * through setters or from a configuration object. The same settings are written out two ways, as
 * CSS declarations to any Appendable or onto a JCTextStyle. A null face, a size of zero or less
 * and an empty style set mean unset, and each output path skips whatever is unset.
 */
package com.raldaro.wcf.portal.components.table;

import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.jclass.sreport.JCTextStyle;

import java.io.IOException;
import java.io.Writer;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A complex property containing font attributes.
 */
public class TableFont {

  private String face = null;
  /**
   * Styles only accumulate: addStyle and setProperties add to this set, and nothing in this class
   * removes from it.
   */
  private Set<Style> styles = EnumSet.noneOf(Style.class);
  /**
   * -1 means no size; every reader checks size > 0, so 0 is treated as unset too.
   */
  private int size = -1;

  public static enum Style {
    normal, bold, italic, underline
  }

  private static final Log LOG = LogFactory.getLog(TableFont.class);

  // Default constructor
  public TableFont() {
    super();
  }

  public TableFont(ConfigDataObject fontConfig) {
    setProperties(fontConfig);
  }

  public String getFace() {
    return face;
  }

  public void setFace(String face) {
    this.face = face;
  }

  /**
   * Returns the internal set itself, so changes made through it alter this font.
   */
  public Set<Style> getStyles() {
    return this.styles;
  }

  public void addStyle(Style style) {
    styles.add(style);
  }

  public int getSize() {
    return size;
  }

  public void setSize(int size) {
    this.size = size;
  }

  /**
   * Only keys present in the config overwrite fields; absent keys keep current values, and styles
   * are added to those already held. Each style entry's "value" goes to Style.valueOf, so it must
   * match a constant name exactly, e.g. "bold"; anything else throws IllegalArgumentException.
   */
  public void setProperties(ConfigDataObject fontConfig) {
    if (fontConfig == null) {
      return;
    }
    if (fontConfig.isSet("face")) {
      this.face = fontConfig.getString("face");
    }
    if (fontConfig.isSet("size")) {
      this.size = fontConfig.getInt("size");
    }
    if (fontConfig.isSet("styles")) {
      List<ConfigDataObject> list = fontConfig.getList("styles");
      for (ConfigDataObject styleConfig : list) {
        this.styles.add(Style.valueOf(styleConfig.getString("value")));
      }
    }
  }

  public boolean isStyleSet() {
    return this.face != null || !styles.isEmpty() || this.size > 0;
  }

  public void renderCSS(Writer out) throws IOException {
    renderCSS(out, false);
  }

  /**
   * Inline output separates declarations with a space, as in "font-family: Arial; font-weight:
   * bold; ", while block output gives each declaration a leading tab and a trailing newline.
   */
  public void renderCSS(Appendable out, boolean inline) throws IOException {
    String begin;
    String end;
    if (inline) {
      begin = "";
      end = " ";
    } else {
      begin = "\t";
      end = "\n";
    }
    if (this.face != null) {
      out.append(begin).append("font-family: ");
      out.append(this.face).append(";").append(end);
    }
    // Bold takes precedence over normal for font-weight, and italic does the same for font-style
    // below, so styles {normal, italic} give font-weight: normal and font-style: italic.
    if (styles.contains(Style.bold)) {
      out.append(begin).append("font-weight: bold;").append(end);
    } else if (styles.contains(Style.normal)) {
      out.append(begin).append("font-weight: normal;").append(end);
    }
    if (styles.contains(Style.italic)) {
      out.append(begin).append("font-style: italic;").append(end);
    } else if (styles.contains(Style.normal)) {
      out.append(begin).append("font-style: normal;").append(end);
    }
    if (this.size > 0) {
      out.append(begin).append("font-size: ").append(Integer.toString(this.size)).append("pt;").append(end);
    }
    if (styles.contains(Style.underline)) {
      out.append(begin).append("text-decoration: underline;").append(end);
    }

  }

  public void setFontStyleAttributes(JCTextStyle target) {
    // Null and empty faces are skipped, leaving the target's family unchanged.
    if (!StringUtils.isEmpty(face)) {
      // Allowed to be a list... use the first element of the list.
      int pos = face.indexOf(',');
      // For "Arial,Helvetica" this yields "Arial"; the text is not trimmed.
      String font_name = (pos == -1) ? face : face.substring(0, pos);

      LOG.trace("Setting font face given string: \"" + face + "\"; using \"" + font_name + "\".");
      target.setFontFamily(font_name);
    }

    if (size > 0) {
      target.setPointSize(size);
    }

    // style bits: 1 = bold, 2 = italic
    int current_style = target.getFontStyle();
    boolean has_bold = false, has_italic = false;

    if (styles.contains(Style.bold)) {
      current_style |= 1;
      has_bold = true;
    }

    if (styles.contains(Style.italic)) {
      current_style |= 2;
      has_italic = true;
    }

    // Starting from target style 3: {normal, bold} gives 1, {normal, italic} gives 2, {normal}
    // gives 0, and {normal, bold, italic} keeps 3. Without normal, bits already set on the target
    // stay set.
    if (styles.contains(Style.normal) && (!has_bold || !has_italic)) {
      // "normal" clears whichever of bold/italic was not explicitly requested
      if (has_bold) {
        current_style &= ~2;
      } else if (has_italic) {
        current_style &= ~1;
      } else {
        current_style = 0;
      }
    }

    target.setFontStyle(current_style);

    if (styles.contains(Style.underline)) {
      target.setUnderlining(2);
    }
  }
}

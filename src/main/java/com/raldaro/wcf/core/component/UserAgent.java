/*
 * Classifies an HTTP User-Agent string into a browser type, CSS level, script bundle and set of
 * supported features. The static detect method tries four regular expressions in a fixed order,
 * Trident, WebKit, Gecko and then MSIE, and the first match decides the result. Instances are
 * immutable and can only be obtained from detect or the two preset constants, because the
 * constructor is private.
 */
package com.raldaro.wcf.core.component;

import java.util.EnumSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class identifies HTTP user agents and the features they support.
 */
public class UserAgent {
  public enum Type {
    unknown, gecko, ie, webkit
  }

  public enum CssLevel {
    unknown, ie6, ie7, ie8, ie9, css2_1, css3_wd
  }

  public enum ScriptBundle {
    standard, ie, ie9
  }

  public enum Feature {
    png, html5, historyState, chromeFrame,

    zeroWidthSpace
  }

  /**
   * Fallback for a null or unrecognised string; its script bundle is null, and because it has png,
   * getImageExt returns the PNG extension.
   */
  public static final UserAgent UNKNOWN = new UserAgent(Type.unknown, CssLevel.unknown, null, EnumSet.of(Feature.png, Feature.html5));
  public static final UserAgent CHROME_FRAME = new UserAgent(Type.webkit, CssLevel.css3_wd, ScriptBundle.standard, EnumSet.of(Feature.png, Feature.html5, Feature.historyState, Feature.chromeFrame));

  public static final String  PNG_EXT  = ".png";
  public static final String  GIF_EXT  = ".gif";

  /**
   * Each pattern captures version digits; GECKO's group 4 is the optional third, micro, component,
   * which is null when absent.
   */
  private static final Pattern WEBKIT   = Pattern.compile("AppleWebKit/([0-9]+)");
  private static final Pattern GECKO    = Pattern.compile("rv:([0-9]+)\\.([0-9]+)(\\.([0-9]+))?.*Gecko/");
  private static final Pattern TRIDENT  = Pattern.compile("Trident/([0-9]+)");
  private static final Pattern IE       = Pattern.compile("MSIE ([0-9]+)");

  private final Type           type;
  private final CssLevel       cssLevel;
  private final ScriptBundle   scriptBundle;
  private final EnumSet<Feature> features;

  /**
   * The feature set is stored as given and not copied, so callers must not change it afterwards;
   * no method of this class modifies it.
   */
  private UserAgent(@NotNull final Type type, @NotNull final CssLevel cssLevel, @Nullable final ScriptBundle scriptBundle, @NotNull final EnumSet<Feature> features) {
    super();

    this.type = type;
    this.cssLevel = cssLevel;
    this.scriptBundle = scriptBundle;
    this.features = features;
  }

  @NotNull
  public Type getType() {
    return type;
  }

  @NotNull
  public CssLevel getCssLevel() {
    return cssLevel;
  }

  @Nullable
  public ScriptBundle getScriptBundle() {
    return scriptBundle;
  }

  public boolean supports(@NotNull final Feature feature) {
    return features.contains(feature);
  }

  /**
   * Browsers without the png feature get the GIF extension; for example, "MSIE 6" yields ".gif".
   */
  public String getImageExt() {
    return supports(Feature.png) ? PNG_EXT : GIF_EXT;
  }

  @NotNull
  public static UserAgent detect(@Nullable final String userAgent) {
    UserAgent ua;
    // A null header maps straight to the shared UNKNOWN instance instead of being parsed.
    if (userAgent == null) {
      ua = UNKNOWN;
    }
    else {
      /*
       * Trident is checked before WebKit so that it is detected even if the
       * Chrome Frame pattern is present.
       */
      Matcher m = TRIDENT.matcher(userAgent);
      if (m.find()) {
        // Only Trident browsers gain zeroWidthSpace; the other branches never add it.
        EnumSet<Feature> features = EnumSet.of(Feature.png);

        if (userAgent.contains("chromeframe")) {
          features.add(Feature.chromeFrame);
        }

        features.add(Feature.zeroWidthSpace);

        int version = Integer.parseInt(m.group(1));
        // Trident/4 gets the IE8 CSS level and no html5, while Trident/5 or any other number gets
        // html5, ie9 CSS and the ie9 bundle.
        if (version == 4) {
          ua = new UserAgent(Type.ie, CssLevel.ie8, ScriptBundle.ie, features);
        }
        else {
          features.add(Feature.html5);

          // Every other Trident version is treated as IE 9 or later.
          ua = new UserAgent(Type.ie, CssLevel.ie9, ScriptBundle.ie9, features);
        }
      }
      else {
        m = WEBKIT.matcher(userAgent);
        if (m.find()) {
          int version = Integer.parseInt(m.group(1));

          ScriptBundle scriptBundle = ScriptBundle.standard;
          EnumSet<Feature> features = EnumSet.of(Feature.png,
                                                 Feature.html5);

          // WebKit builds from 528 up gain historyState; "AppleWebKit/527" has only png and html5.
          if (version >= 528) {
            features.add(Feature.historyState);
          }

          ua = new UserAgent(Type.webkit, CssLevel.css3_wd, scriptBundle, features);
        }
        else {
          m = GECKO.matcher(userAgent);
          if (m.find()) {
            int major = Integer.parseInt(m.group(1));
            int minor = Integer.parseInt(m.group(2));
            String microStr = m.group(4);
            // A missing micro part counts as 0, so "rv:1.9" parses as 1.9.0. That value is rated
            // css2_1 with no historyState, while "rv:1.9.3" fails micro <= 0 and gets css3_wd plus
            // historyState.
            int micro = (microStr == null) ? 0 : Integer.parseInt(microStr);

            EnumSet<Feature> features = EnumSet.of(Feature.png,
                                                   Feature.html5);

            if (major >= 2 || major == 1 && (minor > 9 || minor == 9 && micro >= 3)) {
              // Gecko 1.9.3 and later support history state.
              features.add(Feature.historyState);
            }

            // Gecko up to 1.9.0 gets CSS 2.1, later versions get CSS3-WD.
            ua = new UserAgent(Type.gecko,
                               (major <= 1 && (major != 1 || minor <= 9 && (minor != 9 || micro <= 0)))
                                   ? CssLevel.css2_1
                                   : CssLevel.css3_wd,
                               ScriptBundle.standard,
                               features);
          }
          else {
            m = IE.matcher(userAgent);
            if (m.find()) {
              // Reached only when no Trident token exists, so a string containing both "Trident/5"
              // and "MSIE 9" is handled by the Trident branch.
              int v = Integer.parseInt(m.group(1));
              EnumSet<Feature> features = EnumSet.noneOf(Feature.class);
              if (v > 6) {
                features.add(Feature.png);
              }

              if (userAgent.contains("chromeframe")) {
                features.add(Feature.chromeFrame);
              }

              // MSIE 6 and below map to ie6, 7 to ie7, and any higher number to ie8, always with
              // the ie script bundle.
              ua = new UserAgent(Type.ie, (v <= 6) ? CssLevel.ie6 : v == 7 ? CssLevel.ie7 : CssLevel.ie8, ScriptBundle.ie, features);
            }
            else {
              // Strings matching none of the four patterns share the UNKNOWN instance rather than
              // a new object.
              ua = UNKNOWN;
            }
          }
        }
      }
    }
    return ua;
  }
}

/*
 * Maps a value to a configured state entry and renders that entry as HTML, PDF content, plain
 * text, colours or an image. A subclass turns a value into a key pair through
 * getStateKeyFromValue. getState looks the first key up in configMap and falls back to
 * defaultState when the key is null or missing. The rendering paths share the fields filled in by
 * setPropertiesFromTreeConfigRoot, which reads configMap, so a subclass must build configMap
 * before calling it. A state's own show-text setting overrides the renderer-wide showText through
 * getStateShowText. When isDisplayHistory is true, HTML and PDF output for non-null values goes to
 * overridable history hooks instead.
 */
package com.raldaro.wcf.components.renderer.state;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.Icon;
import com.raldaro.wcf.core.module.IconSize;
import com.raldaro.wcf.core.module.Size;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.references.IconReference;
import com.raldaro.wcf.core.module.renderer.ColorAccessor;
import com.raldaro.wcf.core.module.renderer.ImageAccessor;
import com.raldaro.wcf.core.module.renderer.TextDisplayOptions;
import com.raldaro.wcf.core.module.renderer.TextPosition;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.util.IconUtils;
import com.raldaro.wcf.core.module.util.ImageDetailsAccessor;
import com.raldaro.wcf.core.renderers.BaseRenderer;
import com.raldaro.wcf.core.theme.CustomURLHandler;
import com.raldaro.wcf.core.theme.ThemeUtils;
import com.raldaro.wcf.core.types.FontSize;
import com.raldaro.wcf.core.types.FontStyle;
import com.raldaro.wcf.core.types.ImageReference;
import com.raldaro.wcf.jclass.sreport.EndOfFrameException;
import com.raldaro.wcf.jclass.sreport.JCTextStyle;
import com.raldaro.wcf.jclass.sreport.JCUnit;

import java.awt.Color;
import java.awt.Image;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The colour, image and image-detail accessors let callers ask for a state's look without
 * rendering it; each answer comes from the entry chosen by getState.
 */
public abstract class AbstractStateRenderer extends BaseRenderer implements ColorAccessor, ImageAccessor,
      ImageDetailsAccessor
{
   /**
    * Renderer-wide fallback that applies whenever a state entry has no show-text of its own (see
    * getStateShowText).
    */
   protected TextDisplayOptions showText;  	// show text always/never/as tooltip
   /**
    * Checked only when the effective show text is always and an image exists; it decides whether
    * text goes before or after the image and which side renderTextWithMargin pads.
    */
   protected TextPosition layout;            // only used when show text = always
   /**
    * Passed to StateConfig to work out image details, size and URL, except in
    * getDefaultImageDetails and getSize, which take a size argument.
    */
   protected IconSize iconSize;
   /**
    * When true, PDF output puts a space between text and image, and HTML output wraps the text in
    * a span with a 0.5em margin.
    */
   protected boolean margin;	// default false
   /**
    * Keyed by the first element returned from getStateKeyFromValue. getState(String) tolerates
    * null here, but getAllStates and setPropertiesFromTreeConfigRoot call methods on it directly.
    */
   protected Map<String, StateConfig> configMap;
   /**
    * Fallback for null values, null keys and keys missing from configMap; when it is null, null
    * values are logged and produce no output.
    */
   protected StateConfig defaultState;
   private static final Log LOG = LogFactory.getLog(AbstractStateRenderer.class);

   /**
    * Takes one of three paths: a null value renders defaultState with text from its text property,
    * history mode goes to renderHistoryHTML, and any other value resolves its text and entry
    * separately.
    */
   protected void renderHTMLImpl(@NotNull RenderContext renderContext,
                                     @NotNull Appendable out,
                                     @Nullable Object value,
                                     @Nullable RenderConfig renderConfig) throws IOException
   {
      if (value == null)
      {
         // Without a default state there is nothing to draw for a null value, so the method writes
         // nothing.
         if (defaultState == null)
         {
            LOG.warn("Cannot render null value as html unless there is a default state");
            return;
         }
         // set the value to ""
         renderHTML(renderContext, out, defaultState, getTextFromEntry(renderContext, defaultState, ""), renderConfig);
      }
      else if (isDisplayHistory())
      {
         // history is being displayed
         renderHistoryHTML(renderContext, out, value, renderConfig);
      }
      else
      {
         // Text and entry are resolved by two separate calls, and both call getStateKeyFromValue,
         // so that method must give the same answer for the same value each time.
         String text = getRenderedTextImpl(renderContext, value, renderConfig);
         StateConfig entry = getState(renderContext, value);
         renderHTML(renderContext, out, entry, text, renderConfig);
      }
   }

   /**
    * Get the entry with the state specified and render the appropriate text.  The state can be null and if so the
    * default state will be used.  For example, a state for 'On' could have an icon with red text.  In this method, the
    * subclass specifies which state to use (On in the example), and the bulk of the logic is done here, including
    * determining which text to use and whether to show it.
    *
    * @param componentContext
    * @param value The value
    * @return The text for that state
    */
   @NotNull
   protected String getRenderedTextImpl(@NotNull ComponentContext componentContext,
                                           @Nullable Object value,
                                           @Nullable RenderConfig renderConfig)
   {
      // get the text and show-text settings for the entry
      String stateKey = null;
      // Second element of the key pair; when present it becomes the text and bypasses the entry's
      // text property.
      String localizedState = null;
      // A null value keeps stateKey null, so getState(null) below returns defaultState.
      if (value == null)
      {
         if (defaultState == null)
         {
            // Returns an empty string rather than null, matching the @NotNull contract.
            LOG.warn("Cannot render null value as text unless there is a default state");
            return "";
         }
      }
      else
      {
         // A non-null result must have at least two elements: [0] is the configMap key and [1] is
         // optional display text.
         String[] stateKeys = getStateKeyFromValue(componentContext, value);
         if (stateKeys != null)
         {
            stateKey = stateKeys[0];
            localizedState = stateKeys[1];
         }
      }

      // With a null key this returns defaultState or throws IllegalArgumentException when there is
      // none. With a key missing from configMap and no default, it returns null.
      StateConfig entry = getState(stateKey);
      String text = null;
      if (entry != null)
      {
         TextDisplayOptions stateShowText = getStateShowText(entry);
         // Never hides the text entirely, even if localized text exists.
         if (stateShowText == TextDisplayOptions.never)
         {
            text = "";
         }
         else if (localizedState != null)
         {
            text = localizedState;
         }
         else if (value == null || stateKey != null)
         {
            // Reached for a null value (default state) or a known key; blank entry text falls back
            // to the key itself.
            text = getTextFromEntry(componentContext, entry, stateKey);
         }
         else
         {
            // A non-null value with no key returns its toString untrimmed, skipping the trim
            // below.
            return value.toString();
         }
      }
      // Covers a missing entry and entry text that came back null. Example: key "On" with no
      // matching entry and no default gives "On".
      if (text == null)
      {
         text = stateKey;
      }
      // Turns a null result (null key and blank entry text) into "".
      return StringUtils.trimToEmpty(text);
   }

   @Override
   protected void renderPDFImpl(@NotNull RenderPDFContext pdfContext,
                                @Nullable Object value,
                                @Nullable RenderConfig renderConfig) throws IOException
   {
      // Mirrors the HTML path: a null value is only drawn through the default state.
      if (value == null && defaultState == null)
      {
         LOG.warn("Cannot render null value unless there is a default state");
         return;
      }

      // History applies only to non-null values; a null value with a default state always takes
      // the common path.
      if (value != null && isDisplayHistory())
      {
         // fall back to the default rendering unless the history rendering is complete
         if (renderConfig == null || !renderHistoryPDF(pdfContext, value, renderConfig))
         {
            // The base hook returns true, so unless a subclass overrides renderHistoryPDF, the
            // superclass fallback runs only when renderConfig is null.
            super.renderPDFImpl(pdfContext, value, renderConfig);
         }
      }
      else
      {
         // Also handles a null value, which getState resolves to defaultState.
         renderCommonPDF(pdfContext, value, renderConfig);
      }
   }

   /**
    * Get the image details for the state of the value, or of the default state for a null value.  Returns null when
    * history is being displayed.
    */
   @Nullable
   public IconUtils.ImageDetails getDefaultImageDetails(@NotNull ComponentContext componentContext, @Nullable Object value, @NotNull IconSize size, @Nullable RenderConfig renderConfig)
   {
      // Uses the size argument rather than the iconSize field, unlike getImageDetailsForRendering.
      if (value == null)
      {
         if (defaultState != null)
            return defaultState.getEffectiveImageDetails(componentContext, size);
      }
      else if (!isDisplayHistory())
      {
         // Resolves through getStateKeyFromValue, so an unmapped value with no default state
         // throws from getState rather than returning null.
         StateConfig entry = getState(componentContext, value);
         return entry == null ? null : entry.getEffectiveImageDetails(componentContext, size);
      }
      return null;
   }

   @Override
   public @Nullable Color getForegroundColor(@NotNull ComponentContext componentContext, @Nullable Object value) throws RuntimeValueException
   {
      // Guards early so a null value without a default logs a colour-specific warning.
      if (value == null && defaultState == null)
      {
         LOG.warn("Cannot render null value as Color unless there is a default state");
         return null;
      }

      // Unlike getBackgroundColor, evaluation errors here propagate to the caller as
      // RuntimeValueException.
      StateConfig entry = getState(componentContext, value);
      if (entry != null)
         return entry.getColorPropertyValue("textColor", componentContext);

      return null;
   }

   /**
    * Overload for an entry that has already been resolved; renderCommonPDF uses it so the value is
    * not mapped a second time.
    */
   protected Color getForegroundColor(ComponentContext componentContext, StateConfig state) throws RuntimeValueException
   {
      if (state != null)
         return state.getColorPropertyValue("textColor", componentContext);

      return null;
   }
   
   /**
    * Evaluation failures are logged and swallowed, so callers see null both for an unset colour
    * and for a failed one.
    */
   public @Nullable Color getBackgroundColor(@NotNull ComponentContext componentContext, @Nullable Object value)
   {
      if (value == null && defaultState == null)
      {
         LOG.warn("Cannot render null value as Color unless there is a default state");
         return null;
      }

      Color color;
      StateConfig entry = getState(componentContext, value);
      if (entry != null)
      {
         color = null;
         try
         {
            color = entry.getColorPropertyValue("color", componentContext);
         }
         catch (RuntimeValueException e)
         {
            LOG.warn("Error evaluating colorRV in renderer", e);
         }
         if (color != null)
            return color;
      }
      return null;
   }

   /**
    * Declares RuntimeValueException but catches it internally, so in practice it only returns a
    * colour or null.
    */
   protected Color getBackgroundColor(ComponentContext componentContext, StateConfig state) throws RuntimeValueException
   {
      if (state != null)
      {
         Color color = null;
         try
         {
            color = state.getColorPropertyValue("color", componentContext);
         }
         catch (RuntimeValueException e)
         {
            LOG.warn("Error evaluating colorRV in renderer", e);
         }
         if (color != null)
            return color;
      }
      return null;
   }
   
   /**
    * Has no null guard of its own; a null value without a default state logs inside getState and
    * yields null.
    */
   public Size getImageSize(ComponentContext componentContext, Object value)
   {
      Size returnValue = null;
      StateConfig entry = getState(componentContext, value);
      if (entry != null)
         returnValue = entry.getImageSize(componentContext, iconSize);
         
      return returnValue;
   }
   
   /**
    * Same resolution as getImageSize; the URL is derived by the entry for the renderer's iconSize.
    */
   public String getImageUrl(ComponentContext componentContext, Object value)
   {
      String returnValue = null;
      StateConfig entry = getState(componentContext, value);
      if (entry != null)
         returnValue = entry.getImageUrl(componentContext, iconSize);
      return returnValue;
   }
   
   /**
    * Loads the entry's image through getImage; any load failure yields null rather than an
    * exception.
    */
   public Image renderImage(ComponentContext componentContext, Object value)
   {
      Image image = null;
      IconUtils.ImageDetails imageDetails = getImageDetailsForRendering(componentContext, value);
      if (imageDetails != null)
      {
         String path = imageDetails.getImageReference().getImageString();
         image = getImage(componentContext, path);
         // scale the image if its dimensions differ from the requested ones
         if (image != null && (image.getWidth(null) != imageDetails.getWidth() ||
                               image.getHeight(null) != imageDetails.getHeight()))
         {
            // Scales whenever either dimension differs. Example: a 32x32 file with details of
            // 16x16 comes back as a 16x16 scaled instance.
            image = image.getScaledInstance(imageDetails.getWidth(),
                                            imageDetails.getHeight(),
                                            java.awt.Image.SCALE_DEFAULT);
         }
      }
      return image;
   }

   public TextDisplayOptions getShowText()
   {
      return showText;
   }
   
   /**
    * Returns the default state's own show-text when set, otherwise the renderer-wide showText;
    * null when there is no default state.
    */
   public TextDisplayOptions getDefaultShowText()
   {
      if (defaultState == null)
         return null;
      return getStateShowText(defaultState);
   }
   
   /**
    * Delegates to the default state with both the requested size and the configured iconSize.
    */
   public Size getSize(IconSize size)
   {
      return defaultState == null ? null : defaultState.getEffectiveSize(size, iconSize);
   }
   
   /**
    * Several keys can map to one entry, so the set collapses duplicates according to StateConfig's
    * equals and hashCode; the default state is added once.
    */
   public Collection<StateConfig> getAllStates()
   {
      Set<StateConfig>  states;
      // Only the unique items
      states = new HashSet<>(configMap.values());
      if (defaultState != null)
         states.add(defaultState);
      return states;
   }
   
   /**
    * The contract relied on above: return null when the value has no key, otherwise an array whose
    * [0] is a configMap key and [1] optional display text.
    */
   public abstract String[] getStateKeyFromValue(ComponentContext componentContext, Object value);

   /**
    * Get the state entry for the specified value, or null.
    *
    * @param componentContext
    * @param value The value
    *
    * @return The entry or null
    */
   public StateConfig getState(ComponentContext componentContext, Object value)
   {
      // A null value never reaches getStateKeyFromValue; it resolves straight to the default state
      // or to null.
      if (value == null)
      {
         if (defaultState != null)
            return defaultState;
         LOG.warn("Cannot render null value unless there is a default state");
         return null;
      }
      // A null key array falls through getState(String) to the default state, or to
      // IllegalArgumentException when there is no default state.
      String[] stateKeys = getStateKeyFromValue(componentContext, value);
      if (stateKeys == null)
      {
         return getState(null);
      }
      return getState(stateKeys[0]);
   }

   /**
    * Get the state entry for the specified state.
    *
    * @param state The state
    * @return The entry or null
    */
   protected StateConfig getState(String state)
   {
      // Unlike the value overload, a null key with no default state is treated as a caller error
      // and throws.
      if (state == null)
      {
         if (defaultState != null)
            return defaultState;
         throw new IllegalArgumentException("state must not be null");
      }

      // Starting from defaultState means a null configMap resolves every key to the default state.
      StateConfig entry = defaultState;
      if (this.configMap != null)
      {
         // A present key whose entry is null is treated as absent and also falls back to the
         // default state.
         entry = this.configMap.get(state);

         // if entry isn't found, use the default state, if available
         if (entry == null && defaultState != null)
         {
            entry = defaultState;
         }
      }
      return entry;
   }

   /**
    * Override to provide a renderer specific version of a history renderer.
    * isDisplayHistory() must return true in order for this fn to be called.
    *
    * @param renderContext context
    * @param out output
    * @param value value
    * @param renderConfig config
    * @throws IOException In case of an io exception
    */
   protected void renderHistoryHTML(@NotNull RenderContext renderContext,
                                       @NotNull Appendable out,
                                       @Nullable Object value,
                                       @Nullable RenderConfig renderConfig) throws IOException
   {
   }

   /**
    * Determine if history is being displayed or not.  By default history is not displayed; subclasses may decide
    * based on their settings.
    *
    * @return true if history should be displayed
    */
   protected boolean isDisplayHistory()
   {
      // With false, both renderHTMLImpl and renderPDFImpl always take the normal state path.
      return false;
   }

   /**
    * Override to provide a renderer specific version of a history renderer.
    * isDisplayHistory() must return true in order for this fn to be called.
    * Return true if rendering is complete or false if the default history rendering should be called
    *
    * @param pdfContext pdf context
    * @param value      value
    * @param renderConfig
    *
    * @return true if rendering is complete or false if the default history rendering should be called
    */
   protected boolean renderHistoryPDF(@NotNull RenderPDFContext pdfContext, @Nullable Object value, @NotNull RenderConfig renderConfig)
   {
      // Returning true means nothing further is drawn for history in PDF unless a subclass
      // overrides this.
      return true;
   }

   /**
    * Produces the display text for an entry: a RuntimeValue text property is evaluated against the
    * context, any other property uses toString, and a blank or failed result falls back to the
    * state argument. Example: text "  " with state "On" gives "On".
    */
   protected String getTextFromEntry(@NotNull ComponentContext componentContext, StateConfig entry, String state)
   {
      String text = null;
      Object textProperty = entry.getTextProperty();
      if (textProperty != null)
      {
         if (textProperty instanceof RuntimeValue)
         {
            RuntimeValue runtimeValue = (RuntimeValue) textProperty;
            // Evaluated for each call, so the text can change with the context's data.
            DataPoint dataPoint = runtimeValue.getDataPoint(componentContext);

            // On an evaluation error the text stays null and the state fallback below applies.
            if (dataPoint.getException() != null)
            {
               LOG.warn("Error evaluating textProperty RV in renderer",
                                    dataPoint.getException());
            }
            else
               text = dataPoint.getRenderedText(componentContext);
         }
         else
         {
            text = textProperty.toString();
         }
      }
      // isBlank treats null, empty and whitespace alike.
      if (StringUtils.isBlank(text))
         text = state;
      return text;
   }

   /**
    * Order matters: text and image details are resolved first, then the style is composed and
    * coloured and installed on the context, then content is emitted.
    */
   private void renderCommonPDF(RenderPDFContext pdfContext, Object value, RenderConfig renderConfig)
   {
      StateConfig entry = getState(pdfContext, value);
      if (entry != null)
      {
         String text = getRenderedTextImpl(pdfContext, value, renderConfig);
         IconUtils.ImageDetails imageDetails = entry.getEffectiveImageDetails(pdfContext, iconSize);
         TextDisplayOptions stateShowText = getStateShowText(entry);

         // Starts from the context's current style; the theme palettes below are layered on top of
         // it.
         JCTextStyle style = pdfContext.getPDFTextStyle();
         // check for font-style and font-size
         FontStyle fontStyle = entry.getFontStyle();
         FontSize fontSize = entry.getFontSize();
         // Looks up a theme palette named after the enum value under the font-style style and
         // merges it into the style.
         if (fontStyle != FontStyle.normal)
         {
            String path = "/theme/style[@name=\"font-style\"]/palette[@name=\"" + fontStyle + "\"]";
            style = ThemeUtils.composeStyle(
                           pdfContext.getTheme(),
                           style,
                           path);
         }
         // Same merge for font size, applied after font style so its palette settings come last.
         if (fontSize != FontSize.normal)
         {
            String path = "/theme/style[@name=\"font-size\"]/palette[@name=\"" + fontSize + "\"]";
            style = ThemeUtils.composeStyle(
                           pdfContext.getTheme(),
                           style,
                           path);
         }

         try
         {
            // A colour failure is logged and the text keeps the composed style's colour.
            Color foregroundColor = getForegroundColor(pdfContext, entry);
            if (foregroundColor != null)
            {
               // an immutable style must be copied before it is changed
               if (!style.isMutable())
               {
                  // A shared immutable style is copied so that setColor does not change it for
                  // other users.
                  style = (JCTextStyle) style.clone();
               }
               style.setColor(foregroundColor);
            }
         }
         catch (RuntimeValueException rve)
         {
            LOG.error("error loading color for renderer: " + this.getId(), rve);
         }

         // Installed before any renderText call so the text below uses this style.
         pdfContext.setPDFTextStyle(style);

         try
         {
            if (imageDetails != null)
            {
               // The image may fail to load and be null; the text on either side is still
               // rendered.
               Image content = getImage(pdfContext, imageDetails.getImageReference().getImageString());

               // With a margin, a trailing space separates text from the image that follows.
               if (stateShowText == TextDisplayOptions.always && layout == TextPosition.textThenIcon)
               {
                  pdfContext.renderText(margin ? text + " " : text);
               }

               if (content != null)
               {
                  // use the image details to set the PDF image size
                  if (imageDetails.getWidth() > 0 && imageDetails.getHeight() > 0)
                  {
                     JCUnit.Dimension size = new JCUnit.Dimension(JCUnit.POINTS, imageDetails.getWidth(), imageDetails.getHeight());
                     pdfContext.renderEmbedImage(content, size);
                  }
                  else
                  {
                     pdfContext.renderEmbedImage(content);
                  }
               }

               if (stateShowText == TextDisplayOptions.always && layout == TextPosition.iconThenText)
               {
                  // With a margin, a leading space separates the image from the text.
                  pdfContext.renderText(margin ? " " + text: text);
               }
            }
            else if (stateShowText != TextDisplayOptions.never)
            {
               pdfContext.renderText(text);
            }
         }
         catch (EndOfFrameException eofe)
         {
            // Text may already have been emitted before the frame ran out; the localized error
            // message is appended after it.
            LOG.warn("Error rendering: " + id, eofe);
            // just add text, saying there was a rendering error
            String msg = Constants.I18N.getString(pdfContext.getLocale(), "rendererPDFError");
            pdfContext.renderError(msg);
         }
      }
   }

   @Override
   protected void setPropertiesFromTreeConfigRoot(@NotNull ComponentContext componentContext, @NotNull ConfigDataObject rootConfig)
   {
      // The default state is built with the same getStateConfig used for the regular states.
      if (rootConfig.isSet("default-state"))
      {
         ConfigDataObject state = rootConfig.getDataObject("default-state");
         assert state != null;
         defaultState = getStateConfig(state);
      }
      // Calls isEmpty on configMap, so a subclass must build the map before delegating here; the
      // log is the only consequence of having no states.
      if (configMap.isEmpty() && defaultState == null)
      {
         LOG.error("Initializing renderer " + id + " that has no states and no default state!");
      }

      // Icon size, show text, layout and margin are read after the states are built, so they are
      // stored as fields and only combined with states at render time.
      iconSize = rootConfig.getEnumValue("icon-size", IconSize.class);
      showText = rootConfig.getEnumValue("show-text", TextDisplayOptions.class);
      // only used when show text always
      layout = rootConfig.getEnumValue("layout", TextPosition.class);
      // Controls spacing between text and image in both HTML and PDF output.
      margin = rootConfig.getBoolean("margin");
   }

   @Nullable
   protected IconUtils.ImageDetails getImageDetailsForRendering(ComponentContext componentContext, Object value)
   {
      // Guards early so a null value without a default logs an image-specific warning instead of
      // the generic one.
      if (value == null && defaultState == null)
      {
         LOG.warn("Cannot render null value as image unless there is a default state");
         return null;
      }
      StateConfig entry = getState(componentContext, value);
      if (entry != null)
      {
         return entry.getEffectiveImageDetails(componentContext, iconSize);
      }
      return null;
   }

   /**
    * Takes a tooltip rule from renderConfig when it sets one, otherwise from the entry's effective
    * show-text (or showText when there is no entry): asTooltip maps to all and anything else to
    * notooltip.
    */
   @Nullable
   protected RenderConfig.RenderTooltipRule getRenderTooltipRule(@Nullable StateConfig entry, @Nullable RenderConfig renderConfig)
   {
      // renderconfig overrides whatever text options are set in the entry
      if (renderConfig != null && renderConfig.getRenderTooltipRule() != null)
         return renderConfig.getRenderTooltipRule();

      // A null entry falls back to the renderer-wide showText, not the default state's.
      TextDisplayOptions entryShowText = entry != null ? getStateShowText(entry) : showText;
      if (entryShowText == TextDisplayOptions.asTooltip)
         return RenderConfig.RenderTooltipRule.all;
      return RenderConfig.RenderTooltipRule.notooltip;
   }

   /**
    * Load errors are logged and turned into null, so callers must handle a missing image.
    */
   protected static Image getImage(ComponentContext componentContext, String path)
   {
      Image image = null;
      try
      {
         image = CustomURLHandler.loadImageUrl(componentContext, path);
      }
      catch (IOException ioe)
      {
         LOG.warn("Problems opening image url", ioe);
      }
      return image;
   }

   /**
    * Builds a StateConfig from one state's config. Width and height stay 0 when unset, which later
    * means no explicit size. A broken icon reference leaves the icon null, unset text stays null,
    * and show-text is taken only when the property is still defined on the config type and set.
    */
   protected StateConfig getStateConfig(@NotNull ConfigDataObject state)
   {
      String image = null;
      String indexedImage = null;
      int imageWidth = 0;
      int imageHeight = 0;
      ConfigDataObject imageDObj = (ConfigDataObject) state.get("image");
      if (imageDObj != null)
      {
         ImageReference imageRef = (ImageReference) imageDObj.get("image");
         if (imageRef != null)
            image = imageRef.getImageString();

         ImageReference indexedImageRef = (ImageReference) imageDObj.get("indexedImage");
         if (indexedImageRef != null)
            indexedImage = indexedImageRef.getImageString();

         // Only explicit values are read; 0 remains the marker for an unset dimension.
         if (imageDObj.isSet("width"))
            imageWidth = imageDObj.getInt("width");
         if (imageDObj.isSet("height"))
            imageHeight = imageDObj.getInt("height");
      }
      Icon icon = null;
      // The icon is resolved now, so a broken reference is logged once while the config is being
      // read.
      IconReference iconRef = (IconReference) state.get("icon");
      if (iconRef != null)
      {
         // get the Icon from iconRef
         try
         {
            icon = iconRef.getEntity();
         }
         catch (DefinitionNotFoundException dnfe)
         {
            LOG.warn("Invalid icon reference, id=" + iconRef.getIconId(), dnfe);
            // do nothing for now
         }
      }
      Object textProperty = null;
      // only take the text if it is set
      if (state.isSet("text"))
         textProperty = state.get("text");
      // get the show-text from the entry, if set
      TextDisplayOptions stateShowText = null;
      // make sure the prop is still part of the config
      if (state.getType().findProperty("show-text") != null && state.isSet("show-text"))
      {
         // Left null when unset so getStateShowText falls back to the renderer's showText.
         stateShowText = state.getEnumValue("show-text", TextDisplayOptions.class);
      }
      // Line pattern, thickness and fill pattern are passed through as raw config objects.
      return new StateConfig(icon, image, indexedImage, textProperty, imageWidth, imageHeight, stateShowText, state,
                      state.getDataObject("linePattern"),
                      state.getDataObject("lineThickness"),
                      state.getDataObject("fillPattern"));
   }

   /***************************************************************************************************************
    *
    * Private methods
    *
    **************************************************************************************************************/

   private void renderHTML(RenderContext renderContext,
                              Appendable out,
                              StateConfig entry,
                              String text,
                              RenderConfig renderConfig) throws IOException
   {
      // Non-normal font style and size become CSS classes named font-style-<value> and
      // font-size-<value>; their order in the joined attribute follows HashSet iteration.
      Set<String> classes = new HashSet<String>();
      if (entry != null && entry.getFontStyle() != null && entry.getFontStyle() != FontStyle.normal)
         classes.add("font-style-" + entry.getFontStyle());
      if (entry != null && entry.getFontSize() != null && entry.getFontSize() != FontSize.normal)
         classes.add("font-size-" + entry.getFontSize());
      RenderConfig.RenderTooltipRule tooltipRule = getRenderTooltipRule(entry, renderConfig);

      // if there are classes or the tooltip rule is all, render a span
      boolean renderSpan = !classes.isEmpty() || tooltipRule == RenderConfig.RenderTooltipRule.all;
      // A wrapping span is written only when it carries classes or a tooltip handler.
      if (renderSpan)
      {
         out.append("<span");
         if (!classes.isEmpty())
         {
            out.append(" class=\"");
            out.append(StringUtils.join(classes.iterator(), ' '));
            out.append("\"");
         }

         // if we need to render tooltips, add the onmouseover event here.
         if (tooltipRule == RenderConfig.RenderTooltipRule.all)
         {
            // The text is HTML-escaped and then JavaScript-escaped, because it sits inside a
            // single-quoted script string within a double-quoted HTML attribute.
            out.append(" onmouseover=\"Tooltip.setupFromText(this, '");
            String escapedText = StringEscapeUtils.escapeHtml(text);
            out.append(StringEscapeUtils.escapeJavaScript(escapedText));
            out.append("')\" ");
         }
         out.append(">");
      }

      // For onlytooltip, or when no entry was resolved, only the escaped text is written, with no
      // image.
      if (tooltipRule != RenderConfig.RenderTooltipRule.onlytooltip && entry != null)
      {
         TextDisplayOptions stateShowText = getStateShowText(entry);
         // show text or image
         IconUtils.ImageDetails imageDetails = entry.getEffectiveImageDetails(renderContext, iconSize);
         // Shows the image when the entry has one, with text placed by layout only for always.
         if (imageDetails != null)
         {
            String image = imageDetails.getImageReference().getImageString();
            if (stateShowText == TextDisplayOptions.always && layout == TextPosition.textThenIcon)
            {
               renderTextWithMargin(out, text);
            }

            // The source goes through CustomURLHandler.checkAndProcessIfNeeded, and width and
            // height attributes are written only when positive.
            out.append("<img src=\"").append(CustomURLHandler.checkAndProcessIfNeeded(renderContext, image)).append("\" class=\"image-rendering\" border=\"0\"");
            int width = imageDetails.getWidth();
            int height = imageDetails.getHeight();
            if (width > 0)
               out.append(" width=\"").append(String.valueOf(width)).append('"');
            if (height > 0)
               out.append(" height=\"").append(String.valueOf(height)).append('"');
            out.append("/>");

            if (stateShowText == TextDisplayOptions.always && layout == TextPosition.iconThenText)
            {
               renderTextWithMargin(out, text);
            }
         }
         else if (stateShowText != TextDisplayOptions.never)
         {
            // Reached without an image for always and asTooltip alike, so asTooltip shows the text
            // inline as well as in the tooltip.
            out.append(StringEscapeUtils.escapeHtml(text));
         }
      }
      else
      {
         // Text is still HTML-escaped on this path.
         out.append(StringEscapeUtils.escapeHtml(text));
      }
      // Closes only the span opened above, keeping the markup balanced.
      if (renderSpan)
         out.append("</span>");
   }

   /**
    * The per-state setting wins over the renderer-wide one; null only when both are unset.
    */
   private TextDisplayOptions getStateShowText(@NotNull StateConfig state)
   {
      TextDisplayOptions stateShowText = state.getShowText();
      return stateShowText != null? stateShowText : showText;
   }

   /**
    * The margin goes on the side facing the image: iconThenText pads on the left and any other
    * layout on the right, for example a right margin when layout is textThenIcon.
    */
   private void renderTextWithMargin(Appendable out, String text) throws IOException
   {
      if (margin)
         out.append("<span style=\"margin-").append(TextPosition.iconThenText.equals( layout ) ? "left: " : "right: ").append("0.5em;\">").append(StringEscapeUtils.escapeHtml(text)).append("</span>");
      else
         out.append(StringEscapeUtils.escapeHtml(text));
   }
}

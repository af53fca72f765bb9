/*
 * Gives entities a shared set of rendering helpers that turn text, numbers, icons, images, palette
 * symbols, lists and templates into map-shaped output tagged with a "type" key. Text, number, icon
 * and image rendering is handed to RenderFunctions. Palette symbols, lists and templates build
 * their RendererOutput here, and lists and templates may also carry a "style" entry taken from the
 * style's cssClass. Subclasses fill properties with evaluateExpressions and loadDefaultValues.
 * addGroupedChange hands the entity to ActionQueue, and processChanges does nothing unless
 * overridden.
 */
package com.raldaro.forge.ui.views.base;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.Function;
import com.raldaro.forge.data.InvocationException;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.Writable;
import com.raldaro.forge.datasupport.util.BaseWritable;
import com.raldaro.forge.ui.core.context.ContextManager;
import com.raldaro.forge.ui.core.data.KeyedObject;
import com.raldaro.forge.ui.core.data.Template;
import com.raldaro.forge.ui.core.entities.Entity;
import com.raldaro.forge.ui.core.module.base.Image;
import com.raldaro.forge.ui.core.module.base.RendererOutput;
import com.raldaro.forge.ui.core.module.configurations.Configuration;
import com.raldaro.forge.ui.core.module.entitydefinitions.PropertyExpression;
import com.raldaro.forge.ui.core.module.icons.Icon;
import com.raldaro.forge.ui.core.module.marshaller.NamespaceLoader;
import com.raldaro.forge.ui.core.runtime.ActionQueue;
import com.raldaro.forge.ui.core.util.ColorUtils;
import com.raldaro.forge.ui.core.util.I18n;
import com.raldaro.forge.ui.views.functions.RenderFunctions;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseEntity extends BaseWritable implements Entity
{

  /** The log. */
  private static final Log LOG = LogFactory.getLog(BaseEntity.class);

  /** The i18n instance. */
  private static final I18n I18N = I18n.getInstance(
      "com.raldaro.forge.ui.views", BaseEntity.class);

  /** The predefined error text style. */
  private static final KeyedObject ERROR = (KeyedObject) NamespaceLoader
      .getType("TextStyle").get("ERROR");

  //---------------------------------------------------------------------------
  // Constructors
  //---------------------------------------------------------------------------

  /**
   * Creates a new base entity.
   *
   * @param type the type
   */
  protected BaseEntity(@NotNull Type type)
  {
    super(type);
  }

  //---------------------------------------------------------------------------
  // Utility methods
  //---------------------------------------------------------------------------

  /** {@inheritDoc} */
  @NotNull
  public Object renderText(@Nullable Object text, @Nullable KeyedObject style)
  {
    return RenderFunctions.renderText(text, style);
  }

  /** {@inheritDoc} */
  @NotNull
  public Object renderNumber(@Nullable Number number, @Nullable KeyedObject unit,
      @NotNull Configuration style)
  {
    // The same unit is passed as both the source and the output unit, so this is renderNumberAs
    // with no distinct output unit.
    return RenderFunctions.renderNumberAs(number, unit, unit, style);
  }

  /** {@inheritDoc} */
  @NotNull
  public Object renderNumberAs(@Nullable Number number, @Nullable KeyedObject unit,
      @Nullable KeyedObject outputUnit, @NotNull Configuration style)
  {
    return RenderFunctions.renderNumberAs(number, unit, outputUnit, style);
  }

  /** {@inheritDoc} */
  @NotNull
  public Object renderIcon(@NotNull Icon icon, @NotNull Integer size,
      @NotNull String state)
  {
    return RenderFunctions.renderIcon(icon, size, state);
  }

  /** {@inheritDoc} */
  @NotNull
  public Object renderImage(@NotNull Image image, @NotNull Integer width,
      @NotNull Integer height, @NotNull KeyedObject constraint)
  {
    return RenderFunctions.renderImage(image, width, height, constraint);
  }

  /** {@inheritDoc} */
  @NotNull
  public Object renderPaletteSymbol(@NotNull Writable paletteStyle,
      @Nullable KeyedObject style)
  {
    // The @NotNull annotation is not enforced at run time, so a null palette style is rejected
    // explicitly before it could cause a NullPointerException below.
    if (paletteStyle == null)
      throw new IllegalArgumentException("The palette style cannot be null");

    // The "color" entry must hold a java.awt.Color, or this cast throws a ClassCastException.
    Color color = (Color) paletteStyle.get("color");

    if (color == null)
      throw new IllegalArgumentException(
          "The palette style cannot have a null color");

    Map<String, Object> map = new RendererOutput();

    map.put("type", "paletteSymbol");
    map.put("color", ColorUtils.toRGBColorString(color));
    // When no style is given the draw style defaults to "BOX"; otherwise the style's "value" entry
    // is copied as it is, even if that entry is null.
    map.put("drawStyle", style == null ? "BOX" : style.get("value"));

    return map;
  }

  /** {@inheritDoc} */
  @NotNull
  public Object renderList(@NotNull Type itemType, @NotNull DataList<?> list,
      @Nullable KeyedObject style, @NotNull Object separator,
      @NotNull Function itemRenderer)
  {
    // Check arguments
    if (list == null)
      throw new IllegalArgumentException("The list cannot be null");

    if (separator == null)
      throw new IllegalArgumentException("The separator cannot be null");

    if (itemRenderer == null)
      throw new IllegalArgumentException("The itemRenderer cannot be null");

    // Loop through items and render them
    List<Object> output = new ArrayList<Object>(list.size());

    // The output holds exactly one entry per item, in list order. A failing item renderer does not
    // stop the loop, because its slot is filled with an error placeholder instead.
    for (Object item : list)
      try
      {
        output.add(itemRenderer.invoke(new Object[] { item }));
      }
      catch (InvocationException e)
      {
        // Only InvocationException is caught here; any other exception from the renderer
        // propagates and aborts the whole list. The locale comes from the current context, so the
        // localized "error" text matches the user's language.
        Locale locale = ContextManager.getContext().getLocale();

        output.add(renderText(I18N.getString(locale, "error"), ERROR));
      }

    // Build the return map
    Map<String, Object> map = new RendererOutput();

    map.put("type", "list");
    map.put("list", output);
    map.put("separator", separator);

    // With a null style, or a style without a cssClass, the map has no "style" key.
    addStyle(map, style);

    return map;
  }

  /** {@inheritDoc} */
  @NotNull
  public Object renderTemplate(@NotNull Template template,
      @Nullable KeyedObject style, @NotNull DataList<?> arguments)
  {
    // Check arguments
    if (template == null)
      throw new IllegalArgumentException("The template cannot be null");

    if (arguments == null)
      throw new IllegalArgumentException("The arguments cannot be null");

    // Build the return map
    Map<String, Object> map = new RendererOutput();

    map.put("type", "template");
    // The tokens and arguments are passed through unexpanded; unlike expand, substitution is left
    // to whoever consumes this output.
    map.put("tokens", template.getTokens());
    map.put("args", arguments);

    addStyle(map, style);

    return map;
  }

  /** {@inheritDoc} */
  @NotNull
  public String expand(@NotNull Template template,
      @NotNull DataList<String> arguments)
  {
    // Check arguments
    if (template == null)
      throw new IllegalArgumentException("The template cannot be null");

    if (arguments == null)
      throw new IllegalArgumentException("The arguments cannot be null");

    // Loop through tokens and replace them with the matching argument
    StringBuilder sb = new StringBuilder(80);

    // An Integer token is an index into arguments, and any other token is cast to String. For
    // example, the tokens ["Hi ", 0, "!"] with the arguments ["Ann"] give "Hi Ann!". A token that
    // is neither an Integer nor a String throws a ClassCastException.
    for (Object token : template.getTokens())
      sb
          .append(token instanceof Integer ? arguments.get(((Integer) token))
              : (String) token);

    return sb.toString();
  }

  /**
   * Adds this entity to the pending action queue.
   */
  public void addGroupedChange()
  {
    // Only queues this entity with ActionQueue; nothing is processed at this point.
    ActionQueue.addPendingEntity(this);
  }

  /**
   * {@inheritDoc}
   * 
   * It does nothing by default.
   */
  @Override
  public void processChanges()
  {
    // Nothing to do
  }

  //---------------------------------------------------------------------------
  // Protected methods
  //---------------------------------------------------------------------------

  /**
   * Evaluates the given expressions in the context of this entity and sets the
   * evaluation result to the given data entity.
   * 
   * @param target the target writable entity
   * @param expressions the property expressions
   */
  protected void evaluateExpressions(@NotNull Writable target,
      @NotNull Collection<? extends PropertyExpression> expressions)
  {
    // Each expression is evaluated against this entity and written to the target under its
    // property name.
    for (PropertyExpression expression : expressions)
    {
      // Evaluate property initial expression and set property value
      String propertyName = expression.getPropertyName();

      try
      {
        target.set(propertyName, expression.getValue(this));
      }
      catch (InvocationException e)
      {
        // A failed expression leaves that target property unchanged and is only logged; the
        // remaining expressions are still evaluated.
        LOG.warn("Error evaluating initial expression for " + propertyName, e);
      }
    }
  }

  /**
   * Loads the default values of this entity.
   */
  protected void loadDefaultValues()
  {
    // Only non-null defaults are applied, so a property whose default is null keeps whatever value
    // it already has.
    for (Property property : type.getAllProperties())
    {
      Object defaultValue = property.getDefaultValue();

      if (defaultValue != null)
        set(property, defaultValue);
    }
  }

  //---------------------------------------------------------------------------
  // Private methods
  //---------------------------------------------------------------------------

  /**
   * Adds the style (if any) to the given map.
   *
   * @param map the map
   * @param style the style (optional)
   */
  private static void addStyle(@NotNull Map<String, Object> map, @Nullable KeyedObject style)
  {
    // A style without a cssClass adds nothing, the same as passing no style.
    if (style != null)
    {
      String cssClass = (String) style.get("cssClass");

      if (cssClass != null)
        map.put("style", cssClass);
    }
  }
}

/*
 * A named child specification that pairs a view definition type with two keyed sets of property
 * expressions, initial and registered, and also serves as a Property. Each set is an
 * insertion-ordered map keyed by each expression's property name. setMapEntries fills these maps
 * from constructor lists or from property writes, and they are read either by name or as a typed
 * list. isSet, getImpl and setImpl make up the whole property table here with no delegation:
 * unknown names throw in the first two and are ignored in setImpl.
 */
package com.raldaro.forge.ui.core.module.viewdefinitions;

import com.raldaro.forge.data.Accessor;
import com.raldaro.forge.data.BlockRichText;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.datasupport.util.BaseWritable;
import com.raldaro.forge.ui.core.data.ArrayDataList;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.lang.compiler.ExpressionContainer;
import com.raldaro.forge.ui.core.module.entitydefinitions.PropertyExpression;
import com.raldaro.forge.ui.core.module.marshaller.NamespaceLoader;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ChildSpec extends BaseWritable implements Property, ExpressionContainer
{
  public static final Type TYPE = NamespaceLoader.getType("ChildSpec");
  public static final Type LIST_TYPE = StandardType.LIST.construct(new TypeArgument(TYPE));

  private String name;
  private Type viewDefinition;
  /**
   * Keyed by property name, so a later expression for the same name replaces the earlier one, and
   * the name keeps its first position; for example [a1, b, a2] reads back as a2, b.
   */
  private final Map<String, PropertyExpression> initialExpressions = new LinkedHashMap<String, PropertyExpression>();
  private final Map<String, PropertyExpression> registeredExpressions = new LinkedHashMap<String, PropertyExpression>();

  public ChildSpec()
  {
    super(TYPE);
  }

  public ChildSpec(@NotNull String name, @NotNull Type viewDefinition)
  {
    super(TYPE);
    this.name = name;
    this.viewDefinition = viewDefinition;
  }

  public ChildSpec(@NotNull String name,
                   @NotNull Type viewDefinition,
                   @Nullable List<? extends PropertyExpression> initialExpressions,
                   @Nullable List<? extends PropertyExpression> registeredExpressions)
  {
    super(TYPE);
    this.name = name;
    this.viewDefinition = viewDefinition;
    // A null list leaves the map empty, and isSet then reports it as unset.
    if (initialExpressions != null)
      setMapEntries(this.initialExpressions, initialExpressions);
    if (registeredExpressions != null)
      setMapEntries(this.registeredExpressions, registeredExpressions);
  }

  @NotNull
  public Collection<? extends PropertyExpression> getInitialExpressions()
  {
    // Wraps the map's values in a list typed as PropertyExpression.LIST_TYPE, in map order, with
    // at most one expression per property name.
    return new ArrayDataList<PropertyExpression>(PropertyExpression.LIST_TYPE, initialExpressions.values());
  }

  public PropertyExpression getInitialExpression(@Nullable String propertyName)
  {
    // Returns null when no expression is stored for the name.
    return this.initialExpressions.get(propertyName);
  }

  @NotNull
  public Collection<? extends PropertyExpression> getRegisteredExpressions()
  {
    return new ArrayDataList<PropertyExpression>(PropertyExpression.LIST_TYPE, registeredExpressions.values());
  }

  public PropertyExpression getRegisteredExpression(@NotNull String propertyName)
  {
    return this.registeredExpressions.get(propertyName);
  }

  @NotNull
  public String getName()
  {
    return name;
  }

  @Nullable
  public BlockRichText getDescription(@NotNull Locale locale)
  {
    return null;
  }

  @NotNull
  public Type getValueType()
  {
    // A missing view definition reports UNKNOWN rather than null, so the @NotNull contract holds.
    return viewDefinition == null ? StandardType.UNKNOWN : viewDefinition;
  }

  public boolean isNullable()
  {
    return false;
  }

  public <T> T getDefaultValue()
  {
    return null;
  }

  @Nullable
  public Accessor getGetter()
  {
    return null;
  }

  @Nullable
  public Accessor getSetter()
  {
    return null;
  }

  public boolean isSet(@NotNull Property property)
  {
    final String propertyName = property.getName();
    if ("name".equals(propertyName))
      return name != null;
    // "view" is a recognised name that is always reported as unset.
    if ("view".equals(propertyName))
      return false;
    if ("viewDefinition".equals(propertyName))
      return viewDefinition != null;
    // An empty map counts as unset, so writing an empty or null list makes this property unset.
    if ("initialExpressions".equals(propertyName))
      return !initialExpressions.isEmpty();
    if ("registeredExpressions".equals(propertyName))
      return !registeredExpressions.isEmpty();
    // Unlike the base tracker isSet, an unknown name throws here instead of returning false.
    throw new IllegalArgumentException("Unknown property requested: " + propertyName + ", type: " +
                                       type.getResolvablePath());
  }

  protected Object getImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Locale locale)
  {
    if ("name".equals(propertyName))
      return name;
    if ("viewDefinition".equals(propertyName))
      return viewDefinition;
    // Returns the typed list view, not the map, so callers see a list as with other list
    // properties.
    if ("initialExpressions".equals(propertyName))
      return getInitialExpressions();
    if ("registeredExpressions".equals(propertyName))
      return getRegisteredExpressions();
    if ("nullable".equals(propertyName))
      return Boolean.FALSE;
    if ("deprecated".equals(propertyName))
      return Boolean.FALSE;
    if ("access".equals(propertyName))
      return StandardType.PROTECTED;
    throw new IllegalArgumentException("Unknown property requested: " + propertyName + ", type: " +
                                       type.getResolvablePath());
  }

  /**
   * Names that no branch matches are ignored without error.
   */
  protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value)
  {
    if ("name".equals(propertyName))
      name = (String) value;
    else if ("viewDefinition".equals(propertyName))
      viewDefinition = (Type) value;
    else if ("initialExpressions".equals(propertyName))
    {
      @SuppressWarnings(value = {"unchecked"})
      final List<PropertyExpression> tmp = (List<PropertyExpression>) value;
      // Replaces the whole map; it does not merge with the existing entries.
      setMapEntries(initialExpressions, tmp);
    }
    else if ("registeredExpressions".equals(propertyName))
    {
      @SuppressWarnings(value = {"unchecked"})
      final List<PropertyExpression> tmp = (List<PropertyExpression>) value;
      setMapEntries(registeredExpressions, tmp);
    }
  }

  private static void setMapEntries(@NotNull Map<String, PropertyExpression> map,
                                    @Nullable Collection<? extends PropertyExpression> list)
  {
    // Clearing first makes every write a full replacement; for example, writing [c] over entries a
    // and b leaves only c, and a null list leaves the map empty.
    map.clear();
    if (list != null)
    {
      for (PropertyExpression binding : list)
        map.put(binding.getPropertyName(), binding);
    }
  }
}

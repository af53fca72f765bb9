/*
 * Abstract base for tracker definitions that serve as Property values. It holds the name and gives
 * fixed answers for the rest of the Property contract: not nullable, no default, no description
 * and no accessors. Subclasses handle their own property names in isSet, getImpl and setImpl first
 * and delegate here. This class ends that chain: isSet reports unknown names as unset, getImpl
 * throws on them, and setImpl ignores them.
 */
package com.raldaro.forge.ui.core.module.trackers;

import com.raldaro.forge.data.Accessor;
import com.raldaro.forge.data.BlockRichText;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.datasupport.util.BaseWritable;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.module.marshaller.NamespaceLoader;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class TrackerDefinition extends BaseWritable implements Property
{
  /**
   * Subclasses build their value types from this type, for example a tracker over a tuple.
   */
  public static final StandardType TRACKER_TYPE = NamespaceLoader.getType("Tracker");
  private static final StandardType TRACKER_DEFINITION_TYPE = NamespaceLoader.getType("TrackerDefinition");
  public static final Type TRACKER_DEFINITION_LIST_TYPE = StandardType.LIST.construct(new TypeArgument(TRACKER_DEFINITION_TYPE));

  protected String name;

  protected TrackerDefinition(@NotNull Type type)
  {
    super(type);
  }

  protected TrackerDefinition(@NotNull Type type, @NotNull String name)
  {
    super(type);
    this.name = name;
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

  @Nullable
  public abstract <T> T accept(@NotNull TrackerDefinitionVisitor<T> visitor);

  @NotNull
  public abstract Type getResultType();

  public boolean isSet(@NotNull Property property)
  {
    final String propertyName = property.getName();
    if ("name".equals(propertyName))
      return name != null;
    // Names that are not recognised report false, and so do names with constant answers in getImpl
    // such as "nullable".
    return false;
  }

  @Nullable
  protected Object getImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Locale locale)
  {
    if ("name".equals(propertyName))
      return name;
    // Constant answers that do not depend on state, in line with isNullable returning false.
    if ("nullable".equals(propertyName))
      return Boolean.FALSE;
    if ("deprecated".equals(propertyName))
      return Boolean.FALSE;
    if ("access".equals(propertyName))
      return StandardType.PROTECTED;
    // End of the getImpl chain: a name that no class in the hierarchy recognised throws here.
    throw new IllegalArgumentException("Unknown property requested: " + propertyName + ", type: " +
                                       type.getResolvablePath());
  }

  protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value)
  {
    // Any other name is dropped with no error, unlike getImpl, which throws.
    if ("name".equals(propertyName))
      name = (String) value;
  }
}

/*
 * Abstract layout child that adds an optional style to what LayoutChild holds, and hands the
 * constraint on to the LayoutChild constructor. Its property methods handle "style" and pass any
 * other name up, so subclasses such as ChildRef can check their own names before this one.
 */
package com.raldaro.forge.ui.core.module.viewdefinitions;

import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.Writable;
import com.raldaro.forge.ui.core.data.KeyedObject;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ConcreteLayoutChild extends LayoutChild
{
  protected KeyedObject style;

  /**
   * style starts as null, so isSet reports it as unset.
   */
  protected ConcreteLayoutChild(@NotNull Type type)
  {
    super(type);
  }

  protected ConcreteLayoutChild(@NotNull Type type, @Nullable KeyedObject style, @Nullable Writable constraint)
  {
    super(type, constraint);
    this.style = style;
  }

  @Nullable
  public KeyedObject getStyle()
  {
    return style;
  }

  public boolean isSet(@NotNull Property property)
  {
    final String propertyName = property.getName();
    if ("style".equals(propertyName))
      return style != null;
    return super.isSet(property);
  }

  protected Object getImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Locale locale)
  {
    if ("style".equals(propertyName))
      return style;
    return super.getImpl(property, propertyName, locale);
  }

  protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value)
  {
    if ("style".equals(propertyName))
      style = (KeyedObject) value;
    else
      super.setImpl(property, propertyName, value);
  }
}

/*
 * Layout child that refers to another child by name, adding a single "name" property on top of the
 * style and constraint kept by ConcreteLayoutChild. isSet, getImpl and setImpl check "name" first
 * and pass any other name to the superclass, so names that neither this class nor
 * ConcreteLayoutChild knows are resolved further up.
 */
package com.raldaro.forge.ui.core.module.viewdefinitions;

import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.Writable;
import com.raldaro.forge.ui.core.data.KeyedObject;
import com.raldaro.forge.ui.core.module.marshaller.NamespaceLoader;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ChildRef extends ConcreteLayoutChild
{
  public static final Type TYPE = NamespaceLoader.getType("ChildRef");

  private String name;

  public ChildRef()
  {
    super(TYPE);
  }

  public ChildRef(@NotNull String name)
  {
    super(TYPE);
    this.name = name;
  }

  public ChildRef(@NotNull String name, @Nullable KeyedObject style, @NotNull Writable constraint)
  {
    super(TYPE, style, constraint);
    this.name = name;
  }

  @NotNull
  public String getName()
  {
    return name;
  }

  @Override
  @Nullable
  public <T> T accept(@NotNull LayoutChildVisitor<T> visitor)
  {
    // Calls the ChildRef overload of the visitor.
    return visitor.visit(this);
  }

  @Override
  public boolean isSet(@NotNull Property property)
  {
    final String propertyName = property.getName();
    if ("name".equals(propertyName))
      return name != null;
    return super.isSet(property);
  }

  @Nullable
  protected Object getImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Locale locale)
  {
    if ("name".equals(propertyName))
      return name;
    return super.getImpl(property, propertyName, locale);
  }

  protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value)
  {
    if ("name".equals(propertyName))
      name = (String) value;
    else
      super.setImpl(property, propertyName, value);
  }
}

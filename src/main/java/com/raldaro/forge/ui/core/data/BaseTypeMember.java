/*
 * Base for named members of a type. name and description are served specially, while other
 * properties come from the superclass's stored values or, when nothing is stored, from
 * handleMissingValue. The description is not stored but looked up in the container type's string
 * bundle. It therefore exists only after setContainer has linked the member to a type that has a
 * bundle.
 */
package com.raldaro.forge.ui.core.data;

import com.raldaro.forge.data.BlockRichText;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeMember;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseTypeMember
  extends SimpleWritable
  implements TypeMember
{
  protected String name;
  /**
   * Set through setContainer; until then the member has no description and toString shows only the
   * name.
   */
  protected StandardType container;

  protected BaseTypeMember( @NotNull final Type type )
  {
    super( type );
  }

  protected BaseTypeMember( @NotNull final Type type, @NotNull final String name )
  {
    super( type );
    this.name = name;
  }

  @NotNull
  public String getName()
  {
    return name;
  }

  @Nullable
  public BlockRichText getDescription( @NotNull final Locale locale )
  {
    final StringBundle stringBundle = ( container == null ) ? null : container.getStringBundle();
    // The key joins the container name, the subclass's getStringKey and the member name. For
    // example, container Order, key property and name total give
    // object.Order.property.total.description. The result is null when there is no container or
    // bundle.
    return ( stringBundle == null ) ? null :
           stringBundle.getBlockRichText( locale, "object." + container.getName() + '.' + getStringKey() + '.' + name + ".description" );
  }

  @Override
  public boolean isSet( @NotNull final Property property )
  {
    final String propertyName = property.getName();

    if( "name".equals( propertyName ) )
    {
      return ( null != name );
    }
    else if( "description".equals( propertyName ) )
    {
      // The description counts as set when a root-locale text is found.
      return ( null != getDescription( Locale.ROOT ) );
    }
    else
    {
      return super.isSet( property );
    }
  }

  @Override
  public String toString()
  {
    return ( null == container ) ? name : container.getResolvablePath() + '.' + name;
  }

  @Override
  protected Object getImpl( @NotNull final Property property,
                            @NotNull final String propertyName,
                            @Nullable final Locale locale )
  {
    if( "name".equals( propertyName ) )
    {
      return name;
    }
    else if( "description".equals( propertyName ) )
    {
      // A null locale falls back to Locale.ROOT.
      return getDescription( ( null == locale ) ? Locale.ROOT : locale );
    }
    else if( !values.containsKey( propertyName ) )
    {
      // Only properties with no entry in values reach handleMissingValue; a stored entry, even a
      // null one, goes to the superclass.
      return handleMissingValue( property, propertyName, locale );
    }
    else
    {
      return super.getImpl( property, propertyName, locale );
    }
  }

  @Override
  protected void setImpl( @NotNull final Property property,
                          @NotNull final String propertyName,
                          @Nullable final Object value )
  {
    if( "name".equals( propertyName ) )
    {
      // The name is kept in its own field; a non-String value fails the cast with
      // ClassCastException.
      name = (String) value;
    }
    else
    {
      super.setImpl( property, propertyName, value );
    }
  }

  /**
   * Hook for subclasses; by default it returns the property's declared default value.
   */
  @Nullable
  protected Object handleMissingValue( @NotNull final Property property,
                                       @NotNull final String propertyName,
                                       @Nullable final Locale locale )
  {
    return property.getDefaultValue();
  }

  @NotNull
  protected abstract String getStringKey();

  void setContainer( @NotNull final StandardType container )
  {
    this.container = container;
  }

  @Nullable
  public StandardType getContainer()
  {
    return container;
  }
}

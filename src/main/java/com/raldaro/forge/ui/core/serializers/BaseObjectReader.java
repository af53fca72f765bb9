/*
 * Reads typed objects and their property values from a StAX XML stream, building data objects
 * through the subclass hooks createDataObject and setupObject. readObject resolves the object's
 * type from an optional "type" attribute, creates the object, and fills it from "set" children.
 * readValue chooses how to read each value from its declared type: list, map, type descriptor,
 * reference, nested object, an open "object/list/native" choice, or plain text converted by
 * readNative. The namespace, typeParameters and imports fields are shared context for every
 * TypeParser call; this class never assigns the last two. Each read method leaves the reader on
 * the end element of the tag it consumed, and callers check that tag before advancing.
 */
package com.raldaro.forge.ui.core.serializers;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.Event;
import com.raldaro.forge.data.Method;
import com.raldaro.forge.data.NameRegistry;
import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Parameter;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Resolvable;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.data.Writable;
import com.raldaro.forge.ui.core.data.ArrayDataList;
import com.raldaro.forge.ui.core.data.HashDataMap;
import com.raldaro.forge.ui.core.data.SimpleWritable;
import com.raldaro.forge.ui.core.data.StandardEvent;
import com.raldaro.forge.ui.core.data.StandardMethod;
import com.raldaro.forge.ui.core.data.StandardParameter;
import com.raldaro.forge.ui.core.data.StandardProperty;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.data.TypeParameter;
import com.raldaro.forge.ui.core.data.TypeParser;
import com.raldaro.forge.ui.core.util.ColorUtils;
import com.raldaro.forge.ui.core.util.LocaleUtils;

import java.awt.Color;
import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The class responsible for reading the object content.
 *
 */
public abstract class BaseObjectReader<T extends Writable>
   extends BaseReader
   implements ObjectConstants
{
   // Constants

   private static final Type OBJECT_LIST = StandardType.LIST.construct( new TypeArgument( StandardType.OBJECT ) );

   /**
    * Recoverable problems such as unknown properties, unparsable numbers or unresolved references
    * are logged here and the value is skipped, rather than aborting the read.
    */
   private static final Log LOG = LogFactory.getLog( BaseObjectReader.class );

   // Static methods

   /**
    * Create an instance of the object.
    *
    * @param type The type of the instance.
    * @throws IllegalAccessException    if unable to create object
    * @throws InvocationTargetException is unable to create object
    * @throws NoSuchMethodException     is unable to create object
    * @throws InstantiationException    is unable to create object
    */
   @NotNull
   public static Writable createObject( @NotNull final Type type )
      throws IllegalAccessException, InvocationTargetException, NoSuchMethodException, InstantiationException
   {
      // Generic and abstract types are rejected before any reflection is attempted, and both raise
      // InstantiationException, so callers deal with a single kind of failure.
      if ( type.isGeneric() )
      {
         throw new InstantiationException( "The type '" + type + "' is generic" );
      }
      // The flag is compared by identity with Boolean.TRUE, so a missing or false "abstract" value
      // lets creation continue.
      if ( type.get( "abstract" ) == Boolean.TRUE )
      {
         throw new InstantiationException( "The type '" + type + "' is abstract" );
      }

      // The instance class decides which implementation is built, so several types can share one
      // concrete class that stores its Type.
      final Class<?> instanceClass = type.getInstanceClass();
      // Classes annotated with ConstructorRequiresType are built through a public (Type)
      // constructor. Plain Writable or Structure get a SimpleWritable, and Property, Method and
      // Event get their Standard implementations, each given the type. Parameter gets a
      // StandardParameter without the type. Any other class needs a public no-argument
      // constructor. asSubclass throws ClassCastException if the class does not implement
      // Writable. For example, a type whose instance class is Method yields new
      // StandardMethod(type).
      return ( instanceClass.getAnnotation( ConstructorRequiresType.class ) != null ?
         instanceClass.asSubclass( Writable.class ).getConstructor( Type.class ).newInstance( type ) :
         ( instanceClass.equals( Writable.class ) || instanceClass.equals( Structure.class ) ? new SimpleWritable( type ) :
            ( instanceClass.equals( Property.class ) ? new StandardProperty( type ) :
               ( instanceClass.equals( Method.class ) ? new StandardMethod( type ) :
                  ( instanceClass.equals( Event.class ) ? new StandardEvent( type ) :
                     ( instanceClass.equals( Parameter.class ) ? new StandardParameter() :
                        instanceClass.asSubclass( Writable.class ).newInstance() ) ) ) ) ) );
   }

   // Instance fields

   /**
    * The namespace containing the Object.
    */
   protected final Namespace namespace;

   /**
    * The list of type parameters available at current position.
    */
   protected DataList<TypeParameter> typeParameters;

   /**
    * The map of imports at current position.
    */
   protected Map<String, Resolvable> imports;

   /**
    * The date formatter.
    */
   private DateFormat m_formatter;

   // Instance methods

   /**
    * Create an instance and associate with a namespace.
    *
    * @param namespace    the namespace.
    * @param resourceName the resource name.
    * @param reader       the xml reader.
    */
   protected BaseObjectReader( @NotNull final Namespace namespace,
                               @NotNull final String resourceName,
                               @NotNull final XMLStreamReader reader )
   {
      // The resource name and stream go to BaseReader, which supplies the shared reader and the
      // location text used in every error message.
      super( resourceName, reader );
      // The namespace is fixed for the reader's lifetime and is the resolution root for every type
      // and reference parsed later.
      this.namespace = namespace;
   }

   /**
    * Create a data object.
    *
    * @param type the type of object to create.
    * @throws XMLStreamException if error occurs.
    */
   @NotNull
   protected abstract T createDataObject( @NotNull Type type )
      throws XMLStreamException;

   /**
    * Setup the object.
    *
    * @param object    the object to setup
    * @param extraData the extra data
    */
   protected abstract void setupObject( @NotNull T object, @Nullable Object extraData );

   /**
    * Read an object from the stream.
    *
    * @param type      the type of the object.
    * @param extraData extra data that is state specific.
    * @return the read object.
    * @throws XMLStreamException if an error occurs.
    */
   @NotNull
   protected T readObject( @NotNull final Type type,
                           @Nullable final Object extraData )
      throws XMLStreamException
   {
      // The type attribute must be read while the reader still sits on the object start element,
      // before nextTag moves past it.
      final Type actualType = readObjectType( type );
      final T object = createDataObject( actualType );
      // Moves to the first child, which is either a "set" element or the object's own end element
      // when it has no properties.
      reader.nextTag();
      // The returned event is the first one that is not a "set" start, and it must be the object
      // end element.
      final int event = readObjectProperties( object );
      checkEndElement( event, "object" );
      // The subclass hook runs only after every property has been assigned, so it sees the fully
      // populated object; the reader is still on the object end element.
      setupObject( object, extraData );
      return object;
   }

   /**
    * Read the type of an object.
    *
    * @param type      the type given by enclosing object.
    */
   @NotNull
   protected Type readObjectType( @NotNull final Type type )
      throws XMLStreamException
   {
      final Type actualType;
      final String typeName =
         reader.getAttributeValue( null, "type" );
      // Without a type attribute the type declared by the enclosing property is used unchanged.
      if ( null == typeName )
      {
         actualType = type;
      }
      else
      {
         try
         {
            // The name is resolved against the namespace, the type parameters in scope and the
            // imports, so short or parameterised names work inside nested objects.
            actualType = TypeParser.parse( typeName,
                                           namespace,
                                           typeParameters,
                                           imports,
                                           false, true );
         }
         catch ( final ParseException pe )
         {
            // Parse failures are fatal here, unlike in value reading, because without a type the
            // object cannot be created.
            throw new XMLStreamException( addLocation( pe.getMessage() ), pe );
         }
         // The attribute may only narrow the declared type. A name that resolves to an unrelated
         // type aborts the read rather than placing a wrongly typed object into the property.
         if ( !type.isAssignableFrom( actualType ) )
         {
            throw new XMLStreamException( addLocation( "The object type: " +
                                                       typeName +
                                                       " must be a subtype of: " +
                                                       type.getResolvablePath() ) );
         }
      }
      return actualType;
   }

   /**
    * Read the properties of the object.
    *
    * @param o the object to read properties into.
    * @return the event after properties read.
    * @throws XMLStreamException if there was a problem.
    */
   protected int readObjectProperties( @NotNull final T o )
      throws XMLStreamException
   {
      final Type type = o.getType();
      // The current event is used without advancing because readObject has already moved onto the
      // first child.
      int event = reader.getEventType();
      // The loop stops at the first event that is not a "set" start, normally the object end, and
      // returns it for the caller to check.
      while ( event == XMLStreamConstants.START_ELEMENT && "set".equals( reader.getLocalName() ) )
      {
         final String name = reader.getAttributeValue( null, "property" );
         final Property p = type.getProperty( name );
         // An unknown property name only logs a warning and skips the element's subtree, so
         // documents carrying properties the type lacks still load.
         if ( null == p )
         {
            LOG.warn( addLocation( "The type '" + type.getResolvablePath() +
                                   "' does not have a property: " + name ) );
            skipContent();
         }
         else
         {
            // The property's "reference" flag, compared by identity with Boolean.TRUE, decides
            // whether text is treated as a reference string instead of a literal value.
            final Object value = readValue( name,
                                            p.getValueType(),
                                            p.get( "reference" ) == Boolean.TRUE,
                                            "value of property" );
            // A null result from an empty element, a failed parse or an unresolved reference
            // leaves the property untouched instead of setting it to null.
            if ( null != value )
            {
               try
               {
                  o.set( name, value );
               }
               catch ( final Exception e )
               {
                  // Any failure inside set, such as a value of the wrong class, becomes an
                  // XMLStreamException carrying the stream location.
                  throw new XMLStreamException( addLocation( "Error setting property" ), e );
               }
            }
         }
         // readValue and skipContent both must leave the reader on this set end element; this
         // check catches any branch that consumed too much or too little.
         checkEndElement( reader.getEventType(), "set" );
         // Moves to the next "set" start or to the enclosing object end, which ends the loop.
         event = reader.nextTag();
      }
      return event;
   }

   /**
    * Skip over the content between the opening and closing tag.
    *
    * @throws XMLStreamException if error occurs.
    */
   protected void skipContent()
      throws XMLStreamException
   {
      // Starts at depth 1 on the assumption that the reader is on the start element being skipped,
      // and stops on its matching end element. Example for <set><a/><b>x</b></set>: START a gives
      // 2, END a 1, START b 2, text unchanged, END b 1, END set 0, stop.
      int level = 1;
      while ( level > 0 )
      {
         final int event = reader.next();
         if ( XMLStreamConstants.START_ELEMENT == event )
         {
            level++;
         }
         else if ( XMLStreamConstants.END_ELEMENT == event )
         {
            level--;
         }
         else if ( XMLStreamConstants.END_DOCUMENT == event )
         {
            // A truncated document would otherwise loop on END_DOCUMENT without ever reaching
            // depth 0.
            throw new XMLStreamException( addLocation( "Unexpected end of document" ) );
         }
      }
   }

   /**
    * Read a value from the input stream.
    *
    * @param name        the name of the field to read the value for.
    * @param type        the type of field in type.
    * @param reference   true if the property for which this value is for is a reference.
    * @param description the description of the owner (used for errors).
    * @throws XMLStreamException if there is a problem.
    */
   @Nullable
   protected Object readValue( @NotNull final String name,
                               @NotNull final Type type,
                               final boolean reference,
                               @NotNull final String description )
      throws XMLStreamException
   {
      // The value stays null for empty wrappers and for recoverable errors; callers treat null as
      // "nothing to set".
      Object v = null;

      // List and map are tested before the reference flag, so a list or map of references reads
      // its container normally and passes the flag down to each item or value.
      if ( StandardType.LIST.isAssignableFrom( type ) )
      {
         int event = reader.nextTag();
         // An end element here means the wrapper had no list child, and the value stays null.
         if ( XMLStreamConstants.START_ELEMENT == event )
         {
            checkStartElement( event, "list" );
            v = readList( type, reference, description, name );
         }
         // Moves from the list end element to the wrapper's end element.
         reader.nextTag();
      }
      else if ( StandardType.MAP.isAssignableFrom( type ) )
      {
         int event = reader.nextTag();
         if ( XMLStreamConstants.START_ELEMENT == event )
         {
            checkStartElement( event, "map" );
            v = readMap( type, reference, description, name );
         }
         reader.nextTag();
      }
      else if ( StandardType.TYPE_DESCRIPTOR.isAssignableFrom( type ) )
      {
         // Type descriptors are written as text, and a parse failure is only logged, yielding null
         // instead of failing the whole object.
         checkCharacters();
         final String typeText = reader.getText();
         try
         {
            v = TypeParser.parse( typeText, namespace, typeParameters, imports, true, false );
         }
         catch ( final ParseException pe )
         {
            LOG.warn( addLocation( "Error parsing referenced type in " + description + ' ' + name + ": " + pe.getMessage() ), pe );
         }
         // Steps from the text to the wrapper's end element.
         reader.next();
      }
      else if ( reference )
      {
         checkCharacters();
         final String text = reader.getText();
         // Blank text, including whitespace only, means the reference is written in the
         // nested-object legacy form instead of as a compact string.
         if ( StringUtils.isBlank( text ) )
         {
            v = readLegacyReference( type, description, name );
         }
         else if ( StringUtils.isNotEmpty( text ) )
         {
            // Non-blank text is a compact reference string such as a bare key or a prefix, a '|'
            // and a key.
            v = readReference( type, text, description, name );
         }
         reader.next();
      }
      else
      {
         final Class<?> instanceClass = type.getInstanceClass();

         // Structured types must be written as a nested object element; the namespace is passed as
         // setupObject's extra data.
         if ( Structure.class.isAssignableFrom( instanceClass ) )
         {
            checkStartElement( reader.nextTag(), "object" );
            v = readObject( type, namespace );
            // Moves from the object end element to the wrapper's end element.
            reader.nextTag();
         }
         else if ( instanceClass == Object.class )
         {
            // A declared type of plain Object leaves the form open, so the child element's name
            // decides how the value is read.
            final int event = reader.nextTag();
            if ( event != XMLStreamConstants.START_ELEMENT )
            {
               // Text or an end element is an error here because an Object value has no implicit
               // text form.
               throw new XMLStreamException( addLocation( "Expecting start element for object or native " +
                                                          "but found " + eventName( event ) +
                                                          ( reader.hasName() ?
                                                            " for " + reader.getLocalName() : "" ) ) );
            }
            else
            {
               final String localName = reader.getLocalName();
               if ( "object".equals( localName ) )
               {
                  v = readObject( type, namespace );
               }
               else if ( "list".equals( localName ) )
               {
                  // Untyped lists are read as a list of Object, so each item again goes through
                  // the object/list/native choice recursively.
                  v = readList( OBJECT_LIST, reference, description, name );
               }
               else if ( "native".equals( localName ) )
               {
                  // A native element names a concrete Java class whose text content readNative
                  // converts, for example a Color or an Integer stored in an Object property.
                  final String className = reader.getAttributeValue( null, "class" );
                  if ( null == className )
                  {
                     LOG.warn( addLocation( "The class attribute is missing" ) );
                     // Without a class attribute the content cannot be interpreted, so it is
                     // skipped, which keeps the reader aligned for the end check below.
                     skipContent();
                  }
                  else
                  {
                     try
                     {
                        // The class is loaded through this reader's own class loader and
                        // initialised.
                        final Class<?> objectClass = Class.forName( className, true, getClass().getClassLoader() );
                        v = readNative( type, objectClass, description, name );
                     }
                     catch ( final ClassNotFoundException cnfe )
                     {
                        // For an unknown class the text is still consumed so the reader lands on
                        // the native end element, as in the other branches.
                        LOG.warn( addLocation( "Class " + className + " not found loading " + description + ' ' + name ) );
                        checkCharacters();
                        reader.next();
                     }
                  }
                  // Every native path must finish on the native end element.
                  checkEndElement( reader.getEventType(), "native" );
               }
               else
               {
                  // Any element name other than object, list or native is fatal because its
                  // content could not be skipped reliably.
                  throw new XMLStreamException( addLocation( "Expecting start element for object, list, native but found " +
                                                             "start element for " + localName ) );
               }
               // Moves from the inner end element to the wrapper's end element.
               reader.nextTag();
            }
         }
         else
         {
            // All other declared types are written as text and converted according to their
            // instance class.
            v = readNative( type, instanceClass, description, name );
         }
      }

      return v;
   }

   /**
    * Read a list from the reader.
    *
    * @param type        the type of object to read.
    * @param reference   true if property is a refernece.
    * @param description the description of the property loading list.
    * @param name        the name of the property to load list.
    * @return the list read.
    * @throws XMLStreamException if the data is not properly formatted etc.
    */
   @NotNull
   protected List<Object> readList( @NotNull final Type type,
                                    final boolean reference,
                                    @NotNull final String description,
                                    @NotNull final String name )
      throws XMLStreamException
   {
      // The assertion only runs when assertions are enabled; otherwise a non-list type fails at
      // the type-argument lookup below.
      assert StandardType.LIST.isAssignableFrom( type ) : "The type should extend List";
      // The list keeps its full parameterised type, so a later write can see its item type.
      final List<Object> list = new ArrayDataList<Object>( type );

      // The first type argument is the item type; for OBJECT_LIST it is the plain Object type.
      final Type itemType = type.getTypeArguments().get( 0 ).getType();

      int event = reader.nextTag();
      while ( event == XMLStreamConstants.START_ELEMENT )
      {
         // Every item must be wrapped in its own "item" element.
         checkStartElement( event, "item" );
         // Items that read as null, from an empty item or a failed parse, are still added, so
         // positions in the list match the document.
         list.add( readValue( name,
                              itemType,
                              reference,
                              description ) );
         // readValue must finish on the item end element, as in the property loop.
         checkEndElement( reader.getEventType(), "item" );
         event = reader.nextTag();
      }
      // The loop ends on the first non-start event, which must close the list.
      checkEndElement( event, "list" );
      return list;
   }

   /**
    * Read a Map from the reader.
    *
    * @param type        the type of object to read.
    * @param reference   true if property is a reference.
    * @param description the description of the property being loaded.
    * @param name        the name of the property being loaded.
    * @return the map.
    * @throws XMLStreamException if data is not properly formatted etc.
    */
   @NotNull
   protected Map<Object, Object> readMap( @NotNull final Type type,
                                          final boolean reference,
                                          @NotNull final String description,
                                          @NotNull final String name )
      throws XMLStreamException
   {
      // As in readList, the assertion is active only when assertions are enabled.
      assert StandardType.MAP.isAssignableFrom( type ) : "The type should extend Map";

      final Map<Object, Object> map = new HashDataMap<Object, Object>( type );

      // This local list shadows the typeParameters field; it holds the map type's arguments, key
      // type first and value type second.
      final List<TypeArgument> typeParameters = type.getTypeArguments();
      final Type keyType = typeParameters.get( 0 ).getType();
      final Type valueType = typeParameters.get( 1 ).getType();

      int event = reader.nextTag();
      while ( event == XMLStreamConstants.START_ELEMENT )
      {
         checkStartElement( event, "key" );
         // Keys are always read with the reference flag false, so only values honour a reference
         // property.
         final Object key = readValue( name,
                                       keyType,
                                       false,
                                       description );
         checkEndElement( reader.getEventType(), "key" );

         // Each key element must be followed directly by its value element.
         checkStartElement( reader.nextTag(), "value" );
         final Object value = readValue( name,
                                         valueType,
                                         reference,
                                         description );
         checkEndElement( reader.getEventType(), "value" );

         // Standard Map semantics apply, so a repeated key replaces the earlier pair and only the
         // last value remains.
         map.put( key, value );

         event = reader.nextTag();
      }

      // The pair loop ends on the first non-start event, which must close the map.
      checkEndElement( event, "map" );

      return map;
   }

   /**
    * Read a reference and resolve it.
    *
    * @param type        the type of the reference.
    * @param id          the value specifying location.
    * @param description the description of the property being loaded.
    * @param name        the name of the property being loaded.
    */
   @Nullable
   protected Object readReference( @NotNull final Type type,
                                   @NotNull final String id,
                                   @NotNull final String description,
                                   @NotNull final String name )
   {
      // Only the first '|' splits the text, so the key may contain further '|' characters. A bare
      // key reads a property of the declared type. The prefixes obj and ref look up the registry,
      // type parses a type, inst reads a property of a named type, and any other prefix is itself
      // parsed as a type name.
      final int s = id.indexOf( '|' );

      final String key;
      final Type actualType;
      if ( -1 == s )
      {
         // Without a prefix the key names a property of the declared reference type, looked up in
         // the common code below.
         actualType = type;
         key = id;
      }
      else
      {
         final String prefix = id.substring( 0, s );
         key = id.substring( s + 1 );
         if ( "obj".equals( prefix ) || "ref".equals( prefix ) )
         {
            // Registry lookups return null with a warning when the name is absent, so the property
            // is left unset by the caller.
            final Object object = NameRegistry.getObject( key );
            if ( null == object )
            {
               LOG.warn( addLocation( "Referenced object in " + description + ' ' + name + " not found: " + key ) );
            }
            return object;
         }
         else if ( "type".equals( prefix ) )
         {
            try
            {
               // Type references are parsed without the type parameters in scope, only against the
               // namespace and imports.
               return TypeParser.parse( key, namespace, null, imports, true, false );
            }
            catch ( final ParseException pe )
            {
               LOG.warn( addLocation( "Error loading " + description + ' ' + name + ": " + pe.getMessage() ), pe );
               return null;
            }
         }
         else if ( "inst".equals( prefix ) )
         {
            // The last dot separates the type name from the property name; for "inst|a.b.C.X", the
            // type is "a.b.C" and the property is "X".
            final int d = key.lastIndexOf( '.' );
            // A key without a dot breaks that contract, and the assertion reports it only when
            // assertions are enabled.
            assert -1 != d : "Illegal value of static reference: " + key;
            try
            {
               final Type t = TypeParser.parse( key.substring( 0, d ), namespace, null, imports, true, false );
               // The property is looked up on the parsed type's own type, and its value is then
               // read from the parsed type object.
               final Property p = t.getType().getProperty( key.substring( d + 1 ) );
               if ( null == p )
               {
                  LOG.warn( addLocation( "Referenced object in " + description + ' ' + name + " not found: " + id ) );
                  return null;
               }
               return t.get( p );
            }
            catch ( final ParseException pe )
            {
               LOG.warn( addLocation( "Error loading " + description + ' ' + name + ": " + pe.getMessage() ), pe );
               return null;
            }
         }
         else
         {
            try
            {
               // Any other prefix is read as the name of a type that owns the keyed property, so
               // the code falls through to the common lookup below with that type.
               actualType = TypeParser.parse( prefix, namespace, null, imports, true, false );
            }
            catch ( final ParseException pe )
            {
               LOG.warn( addLocation( "Error loading " + description + ' ' + name + ": " + pe.getMessage() ), pe );
               return null;
            }
         }
      }

      // The property is found on actualType's own type and its value taken from actualType, the
      // same scheme as the inst branch.
      final Property property = actualType.getType().getProperty( key );
      if ( null == property )
      {
         LOG.warn( addLocation( "Referenced object in " + description + ' ' + name + " not found: " + id ) );
         return null;
      }

      return actualType.get( property );
   }

   /**
    * Read (and resolve) a legacy reference.
    *
    * @param type        the type of reference.
    * @param description the description of reference.
    * @param name        the name of the reference.
    * @throws XMLStreamException if the data is not properly formatted.
    */
   @Nullable
   protected Object readLegacyReference( @NotNull final Type type,
                                         @Nullable final String description,
                                         @NotNull final String name )
      throws XMLStreamException
   {
      String path = null;
      String functionName = null;
      String moduleName = null;

      // Legacy references are a nested object whose "set" children hold plain text instead of
      // typed values.
      checkStartElement( reader.nextTag(), "object" );

      int event = reader.nextTag();
      while ( event == XMLStreamConstants.START_ELEMENT && "set".equals( reader.getLocalName() ) )
      {
         final String p = reader.getAttributeValue( null, "property" );
         // Each set element here must contain text only; unknown property names are read and
         // ignored.
         checkCharacters();
         final String text = reader.getText();
         if ( "path".equals( p ) )
         {
            path = text;
         }
         else if ( "moduleName".equals( p ) )
         {
            moduleName = text;
         }
         else if ( "iconName".equals( p ) || "functionName".equals( p ) )
         {
            // iconName and functionName fill the same slot, so whichever appears later in the
            // document wins.
            functionName = text;
         }

         // The event after the text must be the set end element.
         checkEndElement( reader.next(), "set" );
         event = reader.nextTag();
      }

      checkEndElement( event, "object" );

      // Steps past the object end element so the caller can move on to the wrapper's end.
      reader.next();

      // An explicit path wins; otherwise moduleName and functionName are joined with a dot, so "m"
      // and "f" give the path "m.f".
      if ( null == path )
      {
         if ( null != moduleName && null != functionName )
         {
            path = moduleName + '.' + functionName;
         }
         else
         {
            // With neither a path nor both name parts the reference cannot be built, so null is
            // returned and the property stays unset.
            LOG.warn( addLocation( "Illegal legacy reference in " + description + ' ' + name +
                                   " the required properties are missing" ) );
            return null;
         }
      }

      // The path is resolved through the same registry used by the obj and ref prefixes.
      final Object object = NameRegistry.getObject( path );
      if ( null == object )
      {
         LOG.warn( addLocation( "Referenced object in " + description + ' ' + name + " not found: " + path ) );
      }
      return object;
   }

   /**
    * Read a native property.
    *
    * @param type          the type of value.
    * @param instanceClass the class of value.
    * @param description   the description of value.
    * @param name          the name of value.
    * @throws XMLStreamException if error occurs.
    */
   @Nullable
   protected Object readNative( @NotNull final Type type,
                                @NotNull final Class<?> instanceClass,
                                @NotNull final String description,
                                @NotNull final String name )
      throws XMLStreamException
   {
      Object v = null;

      // Booleans allow an empty element, which counts as true. Text equal to "true", or empty
      // text, is true, and any other text is false, including "TRUE" since the comparison is
      // case-sensitive.
      if ( instanceClass.equals( Boolean.class ) )
      {
         final int event = reader.next();
         if ( event == XMLStreamConstants.END_ELEMENT )
         {
            v = Boolean.TRUE;
         }
         else if ( event == XMLStreamConstants.CHARACTERS ||
                   event == XMLStreamConstants.CDATA )
         {
            final String s = reader.getText();
            if ( s.isEmpty() || "true".equals( s ) )
            {
               v = Boolean.TRUE;
            }
            else
            {
               v = Boolean.FALSE;
            }
            // Steps from the text to the wrapper end element, the position every native branch
            // ends on.
            reader.next();
         }
         else
         {
            // Any event other than text or an end element, such as a nested start element, is
            // fatal.
            throw new XMLStreamException( addLocation( "Expecting text content but found " +
                                                       eventName( event ) +
                                                       ( reader.hasName() ?
                                                         " for " + reader.getLocalName() : "" ) ) );
         }
      }
      else if ( instanceClass.equals( Integer.class ) )
      {
         checkCharacters();
         final String s = reader.getText();
         try
         {
            // Values outside the int range, such as "2147483648", and non-numeric text are logged
            // and yield null, but the reader still advances so the stream stays aligned.
            v = Integer.parseInt( s );
         }
         catch ( final NumberFormatException nfe )
         {
            LOG.warn( addLocation( "Error parsing integer value loading " +
                                   description + ' ' +
                                   name + ", input string: " +
                                   s ) );
         }
         reader.next();
      }
      else if ( instanceClass.equals( Long.class ) )
      {
         checkCharacters();
         final String s = reader.getText();
         try
         {
            // Parsing follows the same rules as the integer branch, with long range.
            v = Long.parseLong( s );
         }
         catch ( final NumberFormatException nfe )
         {
            LOG.warn( addLocation( "Error parsing long value loading " +
                                   description + ' ' +
                                   name + ", input string: " +
                                   s ) );
         }
         reader.next();
      }
      else if ( instanceClass.equals( Float.class ) )
      {
         checkCharacters();
         final String s = reader.getText();
         try
         {
            // Float parsing accepts the usual Java forms, including exponents and "NaN"; other
            // text is logged and yields null.
            v = Float.parseFloat( s );
         }
         catch ( final NumberFormatException nfe )
         {
            LOG.warn( addLocation( "Error parsing float value loading " +
                                   description + ' ' +
                                   name + ", input string: " +
                                   s ) );
         }
         reader.next();
      }
      else if ( instanceClass.equals( Double.class ) ||
                instanceClass.equals( Number.class ) )
      {
         checkCharacters();
         final String s = reader.getText();
         try
         {
            v = Double.parseDouble( s );
         }
         catch ( final NumberFormatException nfe )
         {
            LOG.warn( addLocation( "Error parsing double value loading " +
                                   description + ' ' +
                                   name + ", input string: " +
                                   s ) );
         }
         reader.next();
      }
      else if ( instanceClass.equals( String.class ) )
      {
         checkCharacters();
         // String text is returned exactly as read, with no trimming, so surrounding whitespace is
         // kept.
         v = reader.getText();
         reader.next();
      }
      else if ( instanceClass.equals( Color.class ) )
      {
         checkCharacters();
         // Colour text is converted by ColorUtils; this branch does no error handling of its own.
         v = ColorUtils.deserialize( reader.getText() );
         reader.next();
      }
      else if ( instanceClass.equals( Locale.class ) )
      {
         checkCharacters();
         final Locale locale = LocaleUtils.deserialize( reader.getText() );
         reader.next();
         // Returns directly instead of through v, which gives the same result as the other
         // branches.
         return locale;
      }
      else if ( instanceClass.equals( Date.class ) )
      {
         checkCharacters();
         final String s = reader.getText();
         try
         {
            // The text must match the formatter's pattern, with millisecond precision and a
            // literal trailing Z; text that does not match is logged and yields null.
            v = getDateFormat().parseObject( s );
         }
         catch ( final ParseException e )
         {
            LOG.warn( addLocation( "Error parsing date value loading " +
                                   description + ' ' +
                                   name + ", input string: " +
                                   s ) );
         }
         reader.next();
      }
      else
      {
         // Unsupported classes are skipped with a warning, so one unknown value does not fail the
         // whole object.
         LOG.warn( addLocation( "Unknown native class '" + instanceClass.getName() + '\'' ) );
         skipContent();
      }

      return v;
   }

   /**
    * Return the date formatter.
    *
    * @return the date formatter.
    */
   @NotNull
   protected DateFormat getDateFormat()
   {
      // One formatter is created per reader on first use and then reused for every date this
      // reader parses.
      if ( null == m_formatter )
      {
         m_formatter = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" );
         // The pattern treats Z as a literal character, not an offset, so the zone is set to UTC
         // explicitly; without it, times would be read in the JVM's default zone.
         m_formatter.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
      }
      return m_formatter;
   }
}

package com.raldaro.wcf.core.module.flow.impl;

import com.raldaro.wcf.core.module.flow.Action;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.core.module.util.ModuleUtils;
import com.raldaro.wcf.core.util.Metadata2NamespaceLoader;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.BaseDataObject;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * <code>ActionImpl</code> is a Java representation of the <code>Action</code> metadata 
 * type. It holds the action's identifier, its reaction and the context mappings the
 * action generates.
 */
public class ActionImpl extends BaseDataObject implements Action, IUnmarshallable, IMarshallable {

  /**
   * TYPE is resolved once, at class load, and every instance passes it to the base constructor.
   */
  public static final Type TYPE = Metadata2NamespaceLoader.getType("Action");

  private String id;
  private Reaction reaction;

  /**
   * Insertion order is kept for iteration. Unmarshalling may replace this map with the one the map
   * unmarshaller returns.
   */
  private Map<String, String> generatedContextMappings = new LinkedHashMap<String, String>();

  public ActionImpl() {
    super(TYPE, "metadata2", "default", null,null);
  }

  /**
   * Get the action identifier.
   *
   * @return the action identifier.
   */
  @NotNull
  public String getId() {
    // On a new instance this is null until setId or unmarshalling assigns it.
    return id;
  }

  /**
   * Set the identifier for this action.
   *
   * @param id the action identifier.
   */
  public void setId(@NotNull String id) {
    this.id = id;
  }

  /**
   * Get the reaction. This may be <code>null</code> for externally defined actions.
   *
   * @return the reaction, which may be <code>null</code>.
   */
  @Nullable
  public Reaction getReaction() {
    return reaction;
  }

  /**
   * Set the reaction for this action.
   *
   * @param reaction the reaction, which may be <code>null</code>.
   */
  public void setReaction(@Nullable Reaction reaction) {
    this.reaction = reaction;
  }

  /**
   * Get the map from context variable which this action generates to an optional custom description.
   *
   * @return the map of generated mappings.
   */
  @NotNull
  public Map<String, String> getGeneratedContextMappings() {
    // This is the live map. Writes made through it skip the empty-string removal rule of
    // setGeneratedContextMapping.
    return generatedContextMappings;
  }

  /**
   * Set an optional custom description for a context variable which this action generates.
   *
   * @param key the key  for which the mapping is to be set.
   * @param customDescription the description, or <code>null</code> to remove any mapping.
   * @return the existing value stored under that key, or <code>null</code> if there was no such value.
   */
  @Nullable
  public String setGeneratedContextMapping(@NotNull String key, @Nullable String customDescription) {
    // An empty description is treated like null, so it is never stored. For example, setting key
    // "x" to "" removes "x" and returns its previous description.
    if (customDescription == null || customDescription.length() <= 0) {
      // Remove any existing mapping
      return generatedContextMappings.remove(key);
    }
    else {
      return generatedContextMappings.put(key, customDescription);
    }
  }

  /**
   * Get the description for a generated context mapping, or <code>null</code> if none is defined.
   * @param key the key for which the mapping description is being requested.
   * @return the description, or <code>null</code> if none is defined.
   */
  @Nullable
  public String getGeneratedContextMapping(@NotNull String key) {
    return generatedContextMappings.get(key);
  }

  /**
   * Returns the unique Id of this <code>Action</code> instance.
   *
   * @return the unique Id of this <code>Action</code> instance.
   */
  @NotNull
  public String getUniqueId() {
    // For example, id "save" gives "action|save". A null id gives "action|null", through string
    // concatenation.
    return "action|" + id;
  }

  /**
   * This method is responsible for building a value for a specified property based on an appropriate
   * local variable.
   *
   * @param prop the property of interest.
   * @param locale the locale the data is in.
   * @param parameters the time range of the request.
   * @return The property value
   */
  protected Object get(@NotNull Property prop, @Nullable Locale locale, SpecificTimeRange parameters) {
    // Dispatches on the property name alone; locale and parameters are ignored. Any name other
    // than the four below throws IllegalArgumentException.
    String name = prop.getName();

    if ("uniqueId".equals(name)) {
      return getUniqueId();
    }
    else if ("name".equals(name)) {
      // The "name" property exposes the action id.
      return id;
    } 
    else if ("generatedContext".equals(name)) {
        // The raw map is handed to ModuleUtils on every request rather than returned directly.
        return ModuleUtils.getContextMappingsDataObjects(generatedContextMappings);
    }
    else if ("reaction".equals(name)) {
      return reaction;
    }
    else {
      throw new IllegalArgumentException("Illegal property requested: " + name);
    }
  }

  public static ActionImpl JiBX_module_newinstance_2_0(ActionImpl instance,
	  UnmarshallingContext ctx) throws JiBXException {
	// A supplied instance is reused so unmarshalling can fill an existing object. A new one is
	// created only when none is given.
	if( instance == null )
	  instance = new ActionImpl();
	return instance;
  }

  public static ActionImpl JiBX_module_unmarshalAttr_2_0(ActionImpl action,
	  UnmarshallingContext ctx) throws JiBXException
  {
	ctx.pushTrackedObject(action);
	// The id is read from the "action" attribute, the same name JiBX_module_marshalAttr_2_0
	// writes.
	action.id = ctx.attributeText(null, "action");
	ctx.popObject();
	return action;
  }

  public static ActionImpl JiBX_module_unmarshal_2_0(ActionImpl action,
	  UnmarshallingContext ctx) throws JiBXException {
	    IUnmarshaller mapUnmarshaller;
	    ctx.pushObject(action);
	    // The current map is passed in, and the field is reassigned from the result, since the
	    // unmarshaller may return a different map.
	    Object mappings = action.generatedContextMappings;
	    mapUnmarshaller = ctx.getUnmarshaller( "java.util.Map-5");
	    action.generatedContextMappings = (Map<String,String>) Map.class.cast( 
	                    mapUnmarshaller.unmarshal( mappings, ctx ));

	    // The reaction element is read after the mappings, matching the order in which
	    // JiBX_module_marshal_2_0 writes them.
	    action.reaction = (Reaction) ctx.unmarshalElement();
	    ctx.popObject();
	    return action;
	  }

  ///////////////////////////////////////////////////////////////////
  ///////////////// jibx generated class code here //////////////////
  ///////////////////////////////////////////////////////////////////

  public String JiBX_className() {
    return "com.raldaro.wcf.core.module.flow.impl.ActionImpl";
  }

  public void unmarshal(IUnmarshallingContext ctx) throws JiBXException {
    // The lookup name must equal the value returned by JiBX_getName.
    IUnmarshaller unmarshaller = ctx.getUnmarshaller( "com.raldaro.wcf.core.module.flow.impl.ActionImpl" );

	    unmarshaller.unmarshal(this, ctx);
  }
  public String JiBX_getName() {
    return "com.raldaro.wcf.core.module.flow.impl.ActionImpl";
  }

  /**
   * A "|"-delimited list of the binding factories that cover this class.
   */
  public final static String JiBX_bindingList = 
	      "|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|";


  public static void JiBX_module_marshalAttr_2_0(ActionImpl action,
	  	MarshallingContext ctx) throws JiBXException
  {
	ctx.pushObject(action);
	ctx.attribute(0, "action", action.id);
	ctx.popObject();
  }

  public static void JiBX_module_marshal_2_0(ActionImpl action,
	  MarshallingContext ctx) throws JiBXException
  {
	IMarshaller mapMarshaller;
	ctx.pushObject( action );
	Object mappings =  action.generatedContextMappings;
	mapMarshaller = ctx.getMarshaller( "java.util.Map-5");
	// The mappings are written before the reaction, which is the order the unmarshal method reads
	// them back.
	mapMarshaller.marshal( mappings, ctx );

	( (IMarshallable) action.reaction ).marshal( ctx );
	ctx.popObject();
  }

  public void marshal( IMarshallingContext ctx ) throws JiBXException {
     // Uses the same class-name key as unmarshal.
     IMarshaller marshaller = ctx.getMarshaller(
 	        "com.raldaro.wcf.core.module.flow.impl.ActionImpl" );

 	marshaller.marshal( this, ctx );
  }
}

/*
 * Holds an activity-manager reaction's scope path key, activity, hints key and scope action, and
 * converts them to and from XML through JiBX. The attribute hooks read or write those four fields
 * as XML attributes, while the content hooks pass the object to ReactionImpl for the data all
 * reactions share. The summaries build display text from activity and key, and accept hands the
 * reaction to the visitor's activity-manager overload.
 */
package com.raldaro.wcf.core.module.flow.impl;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.module.flow.ActivityManagerReaction;
import com.raldaro.wcf.core.module.flow.ReactionType;
import com.raldaro.wcf.core.module.flow.ReactionVisitor;
import com.raldaro.wcf.core.module.flow.ScopeAction;

import java.io.IOException;
import java.util.Locale;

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
 * Java representation of the ActivityManagerReaction reaction type.
 */
public class ActivityManagerReactionImpl extends ReactionImpl implements ActivityManagerReaction, IUnmarshallable,
    IMarshallable {

  /**
   * Scope path key; when null no key attribute is written, and getSummaryWithoutName shows it as
   * null.
   */
  private String key;
  private String hintsKey;
  private String activity;
  /**
   * Defaults to setProperties, so a new instance, or XML without a scopeAction attribute, still
   * gives a non-null value to getScopeAction and to the marshaller, which always writes it.
   */
  private ScopeAction scopeAction = ScopeAction.setProperties;

  public ActivityManagerReactionImpl() {
    super();
  }

  /**
   * Get the path key.
   * 
   * @return the path key.
   */
  @Nullable
  public String getScopePathKey() {
    return key;
  }

  /**
   * Get the activity.
   * 
   * @return the activity.
   */
  @Nullable
  public String getActivity() {
    return activity;
  }

  /**
   * Set the activity.
   * 
   * @param activity
   *          the activity to set.
   */
  public void setActivity(@Nullable String activity) {
    this.activity = activity;
  }

  /**
   * Get the hints key.
   * 
   * @return the hints key.
   */
  public String getHintsKey() {
    return hintsKey;
  }

  /**
   * Set the hints key.
   * 
   * @param key
   *          the hints key to set.
   */
  public void setHintsKey(@Nullable String key) {
    hintsKey = key;
  }

  /**
   * Set path key.
   * 
   * @param key
   *          the path key to set.
   */
  public void setScopePathKey(String key) {
    this.key = key;
  }

  /**
   * Get the scope action
   * 
   * @return the scope action.
   */
  @NotNull
  public ScopeAction getScopeAction() {
    return scopeAction;
  }

  /**
   * Set the scope action
   * 
   * @param act
   *          the scope action.
   */
  public void setScopeAction(@NotNull ScopeAction act) {
    scopeAction = act;
  }

  @Override
  @NotNull
  public ReactionType getType() {
    return ReactionType.activityManager;
  }

  @Override
  @NotNull
  public String getShortSummary(@NotNull Locale locale) {
    // The message is chosen by whether activity is set: a null activity passes only key to
    // activityManagerParam1, otherwise activity and key go to activityManagerParam2.
    return activity == null ? Constants.I18N.getString(locale, "activityManagerParam1", key) : Constants.I18N.getString(locale, "activityManagerParam2",
        activity, key);
  }

  @Override
  @NotNull
  public String getSummaryWithoutName(@NotNull Locale locale) {
    // Example: activity "a" and key "k" give "a<k>"; a null activity gives "<k>", and a null key
    // becomes "<null>" through string concatenation.
    return (activity != null ? activity : "") + "<" + key + ">";
  }

  @Override
  public void accept(@NotNull ReactionVisitor visitor) throws IOException {
    // Passing this selects the visitor's ActivityManagerReaction overload.
    visitor.visit(this);
  }

  /////////////////// jibx generated class //////////////////////

  public String JiBX_className() {
    return "com.raldaro.wcf.core.module.flow.impl.ActivityManagerReactionImpl";
  }

  public void unmarshal(IUnmarshallingContext ctx) throws JiBXException {
	IUnmarshaller unmarshaller = ctx.getUnmarshaller( "com.raldaro.wcf.core.module.flow.impl.ActivityManagerReactionImpl" );

	    unmarshaller.unmarshal(this, ctx);
  }
  public String JiBX_getName() {
    return "com.raldaro.wcf.core.module.flow.impl.ActivityManagerReactionImpl";
  }

  public final static String JiBX_bindingList =
	      "|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory" +
	      "|com.raldaro.wcf.core.settings.JiBX_settingsFactory" +
	      "|com.raldaro.wcf.core.settings.JiBX_stateFactory|";

  /**
   * Reuses an instance JiBX already supplies; otherwise builds one whose scopeAction starts at
   * setProperties.
   */
  public static ActivityManagerReactionImpl JiBX_module_newinstance_2_0(ActivityManagerReactionImpl instance,
	  UnmarshallingContext ctx) throws JiBXException {
	if( instance == null )
	  instance = new ActivityManagerReactionImpl();
	return instance;
  }

  public static ActivityManagerReactionImpl JiBX_module_unmarshalAttr_2_0(ActivityManagerReactionImpl reaction,
	  UnmarshallingContext ctx) throws JiBXException {

	ctx.pushTrackedObject(reaction);
	// The three-argument attributeText returns the given default, here null, when the attribute is
	// absent, so each field stays optional.
	reaction.key = ctx.attributeText(null, "key", null);
	reaction.activity = ctx.attributeText(null, "activity", null);
	reaction.hintsKey = ctx.attributeText(null, "hintsKey", null);

	// scopeAction is read as optional, so a missing attribute leaves its default, setProperties
	String scopeActionName = ctx.attributeText(null,"scopeAction", null);
	// valueOf needs the exact constant name, such as pushScope; any other text makes it throw
	// IllegalArgumentException.
	if ( scopeActionName != null )
	  reaction.scopeAction = ScopeAction.valueOf(scopeActionName);
  ctx.popObject();
	return reaction;
  }

  public static ActivityManagerReactionImpl JiBX_module_unmarshal_2_0(ActivityManagerReactionImpl reaction,
	  UnmarshallingContext ctx) throws JiBXException {

	ctx.pushObject(reaction);
	// The base class hook reads the content all reactions share, while this object stays on the
	// context stack.
	ReactionImpl.JiBX_module_unmarshal_1_0(reaction, ctx);
	ctx.popObject();
	return reaction;
  }

  public static void JiBX_module_marshalAttr_2_0(ActivityManagerReactionImpl reaction,
  	MarshallingContext ctx) throws JiBXException {
	ctx.pushObject(reaction);
	// Null fields are skipped, so absent values are omitted rather than written empty, and the
	// unmarshaller reads them back as null.
	if (reaction.key != null) {
		ctx.attribute(0, "key", reaction.key );
	  }
	  if (reaction.activity != null) {
		ctx.attribute(0, "activity", reaction.activity );
	  }
	  if (reaction.hintsKey != null) {
		ctx.attribute(0, "hintsKey", reaction.hintsKey );
	  }
	  // Written every time, so scopeAction must be non-null here, as the annotation on
	  // setScopeAction requires.
	  ctx.attribute(0, "scopeAction", reaction.scopeAction.toString());

	ctx.popObject();
  }

  public static void JiBX_module_marshal_2_0(ActivityManagerReactionImpl reaction,
	  MarshallingContext ctx) throws JiBXException {
	ctx.pushObject(reaction);
	// Mirrors unmarshalling: the base class writes the shared reaction content.
	ReactionImpl.JiBX_module_marshal_1_0(reaction, ctx);
	ctx.popObject();
  }

  public void marshal( IMarshallingContext ctx ) throws JiBXException {
    IMarshaller marshaller = ctx.getMarshaller(
  	        "com.raldaro.wcf.core.module.flow.impl.ActivityManagerReactionImpl" );

  	marshaller.marshal( this, ctx );
  }

}

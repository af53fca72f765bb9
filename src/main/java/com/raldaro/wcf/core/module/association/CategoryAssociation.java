/*
 * Category association whose name and display text are read from its configuration data object.
 * Display text is evaluated against a caller-supplied component context, and an evaluation error
 * is logged and turned into null. Visitors reach it through accept.
 */
package com.raldaro.wcf.core.module.association;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.Association;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.util.Metadata2NamespaceLoader;
import com.raldaro.wcf.data.wcfdo.Type;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class CategoryAssociation extends BaseAssociation {
  /**
   * Uses the generic Association type rather than a domain-specific one.
   */
  public static final Type TYPE = Metadata2NamespaceLoader.getType("Association");
  public static final String NAME_PROPERTY_NAME = "name";
  public static final String DISPLAYNAME_PROPERTY_NAME = "displayName";

  private static final Log LOG = LogFactory.getLog(CategoryAssociation.class);

  protected CategoryAssociation() {
    // Delegates with no UUID and a null id.
    this(false, null);
  }

  public CategoryAssociation(boolean setUuid) {
    this(setUuid, null);
  }

  public CategoryAssociation(boolean setUuid, String id) {
    super(setUuid, id, TYPE, Usage.category);
  }

  protected Object getName() {
    // Returns the raw configured value without runtime evaluation, unlike getText.
    return (getConfiguration()).get(NAME_PROPERTY_NAME);
  }

  public String getText(@NotNull ComponentContext componentContext) {
    try {
      return PropertyAccessor.getString(componentContext, getConfiguration(), DISPLAYNAME_PROPERTY_NAME);
    }
    catch (RuntimeValueException rve) {
      // The failure is logged rather than propagated, so callers must handle a null result.
      LOG.warn("Error evaluating association text", rve);
      return null;
    }
  }

  @Override
  public void accept(@NotNull AssociationVisitor visitor) {
    // Double dispatch: the visitor's overload for this concrete class is chosen.
    visitor.visit(this);
  }
}

/*
 * Builds the editor model for an association node: it resolves its type from the tooling namespace
 * and hands it, with the editor model and locale, to the entity base model.
 */
package com.raldaro.forge.ui.tooling.editors;

import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.data.ArrayDataList;
import com.raldaro.forge.ui.core.module.associations.Association;
import com.raldaro.forge.ui.core.module.listeners.ListenerDefinition;
import com.raldaro.forge.ui.tooling.Constants;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Model of the association node content.
 */
public class AssociationInfoModel extends EntityInfoModel<Association> {
  private static final Type TYPE = (Type)Constants.NAMESPACE.getObject("AssociationInfoModel");

  public AssociationInfoModel(@NotNull EditorModel editorModel, @NotNull Locale locale) {
    super(TYPE, editorModel, locale);
    loadListeners();
  }

  @Override
  protected void loadListeners() {
    // The list is assigned before super.loadListeners() runs, so the base step works on the
    // association's own listener definitions.
    listenerDefinitions = new ArrayDataList<>(ListenerDefinition.LISTENER_LIST_TYPE, entity.getListenerDefinitions());
    super.loadListeners();
  }
}

/*
 * Concrete row-table director bound to one view and module. Its constructor fills the shared
 * configuration with row-table defaults and sets it on the view. getView assigns missing ids
 * before handing the view back. finish and restart do nothing, and metadata comes from the view
 * itself.
 */
package com.raldaro.wcf.components.portal.wizards.directors;

import com.raldaro.wcf.components.portal.components.PortletUtils;
import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.providers.ProviderFromComponentEntity;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigTypeRegistry;
import com.raldaro.wcf.core.module.config.wcfdo.EnumConfigType;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.impl.ContextRuntimeValueImpl;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.portal.components.WizardPanel;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("unused")
public class RowTablePortalDirector extends RowTableConfigWizardDirector
{
  /**
   * The enum type is looked up once, when the class loads, and is used to build the "none"
   * auto-select value.
   */
  private static final EnumConfigType AUTO_SELECT_POLICY_TYPE = (EnumConfigType)ConfigTypeRegistry.getType("component.wcf.table", "AutoSelectPolicy");
  private final View view;
  private final Module module;

  public RowTablePortalDirector(@NotNull View view, @NotNull RuntimeValue rv, @NotNull Type type, @NotNull Module module)
  {
    this.view = view;
    this.module = module;
    // Setting type here means getFirstPanel skips the metadata lookup.
    this.type = type;
    this.rv = rv;

    // Rows are read from the "inputObject" context key.
    configuration.set("rows", new ContextRuntimeValueImpl("inputObject"));
    configuration.set("largeDataVisibleRowLimit", 10);
    configuration.set("handleLargeData", true);
    ConfigDataObject selectionConfiguration = configuration.getOrCreate("selectionConfiguration");
    selectionConfiguration.set("autoSelectPolicy", AUTO_SELECT_POLICY_TYPE.getEnumDataObject("none"));
    configuration.set("allowPortalEditing", true);
    configuration.set("largeDataMinColumnNaturalWidth", 80);
    this.view.setConfiguration(configuration);
  }

  /**
   * Assigns missing ids if required
   *
   * @return a completed view component
   */
  @NotNull
  public View getView()
  {
    // Ids are assigned when the view is requested, after the panels have edited the columns.
    PortletUtils.assignMissingIds(configuration);
    return view;
  }

  public void restart()
  {
    // nothing to do
  }

  public String finish(@NotNull ActionContext actionContext, @NotNull WizardPanel current) throws IOException
  {
    return null;
  }


  @NotNull
  protected Module getModule()
  {
    return module;
  }

  @NotNull
  protected ContextKeyMetaDataProvider createProvider()
  {
    // Each call returns a new provider over the same view.
    return new ProviderFromComponentEntity(view);
  }
}

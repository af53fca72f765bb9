/*
 * Base for a two-step wizard that configures a row-table component. The first panel selects
 * properties and the second edits the table columns. Both panels work on one configuration object,
 * created here from the "wcf.table.row-table" component config. getFirstPanel must run before
 * getSecondPanel, because the second panel takes its paths from the first. Subclasses supply the
 * module and a context-key metadata provider, and set rv and type.
 */
package com.raldaro.wcf.components.portal.wizards.directors;

import com.raldaro.wcf.components.portal.components.TableColumnsEditor;
import com.raldaro.wcf.components.portal.wizards.panels.PropertiesSelectionPanel;
import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.config.ConfigDataUtils;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.ContextRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.portal.components.WizardDirector;
import com.raldaro.wcf.portal.components.WizardPanel;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public abstract class RowTableConfigWizardDirector implements WizardDirector
{
  protected final ConfigDataObject configuration;
  private static final String ID = "wcf.selectPropertiesForListPanel";
  private PropertiesSelectionPanel firstPanel;
  private TableColumnsEditor secondPanel;
  /**
   * When null, type is resolved from rv's metadata on the first call to getFirstPanel.
   */
  protected Type type;
  protected RuntimeValue rv;

  protected RowTableConfigWizardDirector()
  {
    configuration = ConfigDataUtils.createComponentConfig("wcf.table.row-table");
    assert configuration != null;
  }

  public boolean isFirstPanel(@NotNull WizardPanel current)
  {
    return (current == firstPanel);
  }

  public boolean isSecondPanel(@NotNull WizardPanel current)
  {
    return (current == secondPanel);
  }

  @NotNull
  public PropertiesSelectionPanel getFirstPanel(@NotNull ComponentContext componentContext, @NotNull String path)
  {
    // Metadata is looked up only when no type is known yet and a runtime value exists.
    if (type == null && rv != null)
    {
      ValueMetaData metaData = rv.getMetaData(componentContext, createProvider(), false);
      type = metaData.getDataObjectType();
    }

    // A LinkedHashSet keeps the column order and drops repeats. Columns bound to currentRow paths
    // "name", "size" and "name" give {name, size}.
    Set<String> paths = new LinkedHashSet<String>();
    for (Object o : configuration.getList("columns"))
    {
      // This local rv shadows the field; the constructor call below uses the field.
      RuntimeValue rv = (RuntimeValue) ((ConfigDataObject) o).get("value");
      if (rv != null && rv instanceof ContextRuntimeValue)
      {
        ContextRuntimeValue crv = (ContextRuntimeValue) rv;
        String cPath = crv.getPath();
        // Only columns read from the currentRow input with a non-empty path count as already
        // selected properties.
        if ("currentRow".equals(crv.getInputKey()) && StringUtils.isNotEmpty(cPath))
        {
          paths.add(cPath);
        }
      }
    }

    // Each call builds a new first panel and replaces the one kept for the identity checks.
    firstPanel = new PropertiesSelectionPanel(ID, path, rv, type, configuration, createProvider(), paths);
    return firstPanel;
  }

  @NotNull
  public WizardPanel getSecondPanel(@NotNull ActionContext actionContext, @NotNull String path)
  {
    if (secondPanel == null)
    {
      // The columns editor is created once and reused, but its paths are refreshed on every visit
      // from the first panel's current selection.
      secondPanel = new TableColumnsEditor(path, configuration, false, false, createProvider(), getModule());
    }
    secondPanel.setPaths(actionContext, firstPanel.getPaths());
    return secondPanel;
  }


  @NotNull
  public WizardPanel getNextPanel(@NotNull ActionContext actionContext, @NotNull WizardPanel current, @NotNull String path)
  {
    if (current == firstPanel)
    {
      return getSecondPanel(actionContext, path);
    }
    // Only the first panel has a following panel.
    assert false;
    return null;
  }

  public boolean enableNext(@NotNull WizardPanel current)
  {
    if (current == firstPanel)
    {
      return firstPanel.enableNext();
    }
    // The second panel is last, so Next is disabled there.
    return false;
  }

  public boolean enableFinish(@NotNull WizardPanel current)
  {
    if (current == firstPanel)
    {
      return firstPanel.enableFinish();
    }
    else
    {
      return true;
    }
  }

  public RuntimeValue getRv()
  {
    return rv;
  }

  @NotNull
  protected abstract Module getModule();

  @NotNull
  protected abstract ContextKeyMetaDataProvider createProvider();
}

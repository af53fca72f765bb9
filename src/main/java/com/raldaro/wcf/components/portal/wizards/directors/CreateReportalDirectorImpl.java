/*
 * Drives the report-creation wizard. The option panel's choice decides the path: OPTIONS[0]
 * finishes at once, OPTIONS[1] goes on to the application-object panel, and OPTIONS[2] goes on to
 * the input-selection panel, but only when an input view exists. Navigation and the enable checks
 * compare the current panel by identity against the panels held by the superclass. finish builds
 * generatedView from a copy of the input view or from the select-objects panel, or leaves it to
 * the superclass, and sets done when a view results. filterContext trims the shared context map
 * before the superclass filtering runs.
 */
package com.raldaro.wcf.components.portal.wizards.directors;

import com.raldaro.wcf.components.portal.wizards.panels.ReportOptionPanel;
import com.raldaro.wcf.components.portal.wizards.panels.SelectObjectsPanel;
import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.CompositeView;
import com.raldaro.wcf.core.module.ContextSet;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.base.ContextInputImpl;
import com.raldaro.wcf.core.module.config.impl.ConfigDataObjectImpl;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.core.module.references.impl.ViewReferenceImpl;
import com.raldaro.wcf.portal.components.WizardPanel;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CreateReportalDirectorImpl extends AbstractPortalDirectorImpl
{
  private static final Log LOG = LogFactory.getLog(CreateReportalDirectorImpl.class);

  public CreateReportalDirectorImpl(@NotNull String wizardPath, @NotNull CompositeView reportalView, @Nullable ViewComponent viewComponent)
  {
    super(wizardPath, reportalView, viewComponent);
  }

  @NotNull
  public WizardPanel getNextPanel(@NotNull ActionContext actionContext, @NotNull WizardPanel current, @NotNull String path)
  {
    if (current == optionPanel)
    {
      // Clears the context and inputs left from an earlier pass, so moving on from the option
      // panel again starts with an empty generated view.
      generatedView.getContext().clear();
      generatedView.getContextInputs().clear();
      String option = optionPanel.getOption();
      // With OPTIONS[2] but no input view, control falls through to the exception below.
      if (option.equals(ReportOptionPanel.OPTIONS[2]) && inputView != null)
      {
        return getSelectInputsPanel(actionContext.getLocale());
      }
      if (option.equals(ReportOptionPanel.OPTIONS[1]))
      {
        return getSelectAppObjectPanel();
      }
    }
    // Reached for any panel other than the option panel, for OPTIONS[0], and for OPTIONS[2]
    // without an input view.
    throw new IllegalStateException("Unknown current panel: " + current.getId());
  }

  public boolean enableNext(@NotNull WizardPanel current)
  {
    // equals is called on the constant, so a null option still enables Next; OPTIONS[0] is the
    // finish-at-once choice.
    return current == optionPanel && !ReportOptionPanel.OPTIONS[0].equals(optionPanel.getOption());
  }

  public boolean enableFinish(@NotNull WizardPanel current)
  {
    if (current == selectAppObject)
    {
      return selectAppObject.enableFinish();
    }
    else
    {
      // Any panel other than the option panel and the application-object panel may always finish;
      // the option panel may finish only under OPTIONS[0].
      return current != optionPanel || ReportOptionPanel.OPTIONS[0].equals(optionPanel.getOption());
    }
  }

  public String finish(@NotNull ActionContext actionContext, @NotNull WizardPanel current) throws IOException
  {
    if (current == optionPanel && ReportOptionPanel.OPTIONS[2].equals(optionPanel.getOption()))
    {
      // The copy is not the select-objects panel, so the else branch below still calls
      // super.finish with this copy already in place.
      generatedView = SelectObjectsPanel.createCopy(actionContext, inputView);
    }
    if (current == selectObjects)
    {
      generatedView = selectObjects.getReportalView();
      generatedView.addContextInput(ContextInputImpl.createDefaultTimeRangeInput());
    }
    else
    {
      super.finish(actionContext, current);
    }

    // The association is made only on the select-objects path, and only when the new view has a
    // primary context input.
    if (generatedView != null && generatedView.getPrimaryContextInput() != null && current == selectObjects)
    {
      // Link the input view to the new report as its associated page
      addAssociatedPage(generatedView, inputView.getFullyQualifiedId());
    }

    // The return value is always null; success is signalled only through done.
    done = generatedView != null;
    return null;
  }

  @Override
  protected void filterContext()
  {
    if (inputView != null)
    {
      // context must contain only data object entries mentioned in reportContextSet.
      ConfigDataObject config = inputView.getConfiguration();
      if (config != null && config.getType().hasProperty("pageOptions"))
      {
        ConfigDataObject pageOptions = (ConfigDataObject) config.get("pageOptions");
        ContextSet set = (pageOptions == null) ? null : (ContextSet) pageOptions.get("reportContextSet");
        if (set != null)
        {
          // Keeps an entry only when its key is listed in the set and its value is a data object.
          // For example, with set {a} and context {a: data object, b: text}, b is removed. If a
          // held text instead, a warning is logged and a is removed too. Without an input view,
          // configuration, pageOptions or set, the context is passed on untouched.
          Iterator<Map.Entry<String, Object>> iterator = context.entrySet().iterator();
          while (iterator.hasNext())
          {
            Map.Entry<String, Object> entry = iterator.next();
            String key = entry.getKey();
            if (set.contains(key))
            {
              Object value = entry.getValue();
              if (!isDataObject(value))
              {
                String valueString;
                if (null == value)
                {
                  valueString = "null";
                }
                else
                {
                  valueString = value.getClass().toString();
                }
                LOG.warn("not including context entry: \"" + key + "\" " +
                        "even though it is specified in Report Context " +
                        "Entries property of view \"" + inputView.getDisplayName() + "\" " +
                        "(id=" + inputView.getFullyQualifiedId() + ") because the entry is not a dataObject. " +
                        "It is: " + valueString);
              }
              else
              {
                continue;
              }
            }
            // Removing through the iterator allows deletion while iterating the map.
            iterator.remove();
          }
        }
      }
    }
    super.filterContext();
  }

  /**
   * Replaces the view's reportOptions value with a new object of that property's type that holds
   * only one associated page. It does nothing when the view has no configuration or its type lacks
   * reportOptions.
   */
  private static void addAssociatedPage(@NotNull View reportView, @NotNull String viewId)
  {
    ConfigDataObject config = reportView.getConfiguration();
    if (config != null)
    {
      ConfigProperty reportOptions = config.getType().findProperty("reportOptions");
      if (reportOptions != null)
      {
        @SuppressWarnings({"ConstantConditions"})
        ConfigDataObject cdo = new ConfigDataObjectImpl(reportOptions.getValueType());
        cdo.set("associatedPages", Collections.singletonList(new ViewReferenceImpl(viewId)));
        config.set(reportOptions, cdo);
      }
    }
  }
}

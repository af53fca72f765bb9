/*
 * Maps each wizard kind to its director. There are four kinds: plain portal, reportal, question
 * reportal and portlet-reaction configuration. Each method builds a new director on every call and
 * passes its arguments through unchanged, so all state lives in the returned director.
 */
package com.raldaro.wcf.components.portal.wizards.directors;

import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.association.DomainAssociation;
import com.raldaro.wcf.core.module.flow.Action;
import com.raldaro.wcf.core.module.view.impl.CompositeViewImpl;
import com.raldaro.wcf.portal.frames.ConfigPortletReactionDirector;
import com.raldaro.wcf.portal.frames.CreatePortalDirector;
import com.raldaro.wcf.portal.frames.WizardDirectorFactory;

import java.util.Calendar;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WizardDirectorFactoryImpl implements WizardDirectorFactory
{
  @NotNull
  public CreatePortalDirector createPortalDirector(@NotNull String path, @NotNull CompositeViewImpl newView, @Nullable ViewComponent viewComponent )
  {
    return new CreatePortalDirectorImpl(path, newView, viewComponent);
  }

  @NotNull
  public CreatePortalDirector createReportalDirector(@NotNull String path, @NotNull CompositeViewImpl newView, @Nullable ViewComponent viewComponent)
  {
    // The reportal director restricts the wizard context and can link the input page to the
    // created report.
    return new CreateReportalDirectorImpl(path, newView, viewComponent);
  }

  @NotNull
  public CreatePortalDirector createQuestionReportalDirector(@NotNull String path, @NotNull CompositeViewImpl newView, @Nullable ViewComponent viewComponent,
                                                             @NotNull Collection<DomainAssociation> domains, @NotNull Calendar timeStamp)
  {
    // The question variant also receives the domain associations and the timestamp given by the
    // caller.
    return new CreateQuestionReportalDirectorImpl(path, newView, viewComponent, domains, timeStamp);
  }

  @NotNull
  public ConfigPortletReactionDirector createConfigPortletReactionDirector(@NotNull String wizardPath, @NotNull ViewComponent viewComponent,
                                                                           @NotNull Action action, @NotNull Module userModule)
  {
    // Unlike the other methods, this one needs an action and the user's module rather than a new
    // composite view.
    return new ConfigPortletReactionDirectorImpl(wizardPath, viewComponent, action, userModule);
  }
}

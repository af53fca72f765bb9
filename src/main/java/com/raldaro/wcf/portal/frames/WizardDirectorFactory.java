package com.raldaro.wcf.portal.frames;

import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.association.DomainAssociation;
import com.raldaro.wcf.core.module.flow.Action;
import com.raldaro.wcf.core.module.view.impl.CompositeViewImpl;

import java.util.Calendar;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates the directors of the wizards that make portals and reports and configure portlet reactions; the implementation is
 * registered as an extension.
 */
public interface WizardDirectorFactory {
    /**
     * Creates the director of the wizard that makes a portal.
     */
    @NotNull
    CreatePortalDirector createPortalDirector(@NotNull String path, @NotNull CompositeViewImpl newView, @Nullable ViewComponent viewComponent);

    /**
     * Creates the director of the wizard that makes a report.
     */
    @NotNull
    CreatePortalDirector createReportalDirector(@NotNull String path, @NotNull CompositeViewImpl newView, @Nullable ViewComponent viewComponent);

    /**
     * Creates the director of the wizard that makes a report from a question's answers.
     */
    @NotNull
    CreatePortalDirector createQuestionReportalDirector(@NotNull String path, @NotNull CompositeViewImpl newView, @Nullable ViewComponent viewComponent,
            @NotNull Collection<DomainAssociation> domains, @NotNull Calendar timeStamp);

    /**
     * Creates the director of the wizard that configures a portlet's reaction to an action.
     */
    @NotNull
    ConfigPortletReactionDirector createConfigPortletReactionDirector(@NotNull String wizardPath, @NotNull ViewComponent viewComponent,
            @NotNull Action action, @NotNull Module userModule);
}

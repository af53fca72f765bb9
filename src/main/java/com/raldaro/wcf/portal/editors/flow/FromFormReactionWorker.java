/*
 * Visitor that copies request parameters from a submitted reaction form into an existing reaction,
 * with one visit per reaction type. Each visit reads the parameters named for its own type, and
 * flag parameters count as true only when present. Context keys chosen for choose and
 * activity-manager reactions are replaced by their generated context mapping when one exists and
 * are otherwise stored as entered. Enum-valued parameters go through valueOf, so a missing or
 * unknown value throws.
 */
package com.raldaro.wcf.portal.editors.flow;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.flow.ActivityManagerReaction;
import com.raldaro.wcf.core.module.flow.ChooseReaction;
import com.raldaro.wcf.core.module.flow.ChooseTypeReaction;
import com.raldaro.wcf.core.module.flow.ChooseValueReaction;
import com.raldaro.wcf.core.module.flow.CreateViewReaction;
import com.raldaro.wcf.core.module.flow.DwellReaction;
import com.raldaro.wcf.core.module.flow.ExternalUrlReaction;
import com.raldaro.wcf.core.module.flow.InvokeTaskReaction;
import com.raldaro.wcf.core.module.flow.NOPReaction;
import com.raldaro.wcf.core.module.flow.NewWindowReaction;
import com.raldaro.wcf.core.module.flow.NextPageReaction;
import com.raldaro.wcf.core.module.flow.PopupReaction;
import com.raldaro.wcf.core.module.flow.PopupType;
import com.raldaro.wcf.core.module.flow.PreviousReaction;
import com.raldaro.wcf.core.module.flow.PreviousUpdateType;
import com.raldaro.wcf.core.module.flow.ReactionVisitor;
import com.raldaro.wcf.core.module.flow.ScopeAction;
import com.raldaro.wcf.core.module.flow.SelectTaggedViewReaction;
import com.raldaro.wcf.core.module.flow.SelectTypeFlowReaction;
import com.raldaro.wcf.core.module.flow.SequenceReaction;
import com.raldaro.wcf.core.module.flow.ShowHelpReaction;
import com.raldaro.wcf.core.module.flow.UpdateReaction;
import com.raldaro.wcf.core.module.flow.ViewType;
import com.raldaro.wcf.core.module.flow.impl.NOPReactionImpl;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class FromFormReactionWorker implements ReactionVisitor {
  private final ComponentContext componentContext;
  /**
   * Never null: a null constructor argument is replaced with an empty map, so lookups simply miss.
   */
  private final Map<String, String> generatedContextMappings;

  public FromFormReactionWorker(ComponentContext componentContext) {
    // Without mappings, every chosen key is stored exactly as posted.
    this(null, componentContext);
  }

  public FromFormReactionWorker(Map<String, String> generatedContextMappings, ComponentContext componentContext) {
    this.componentContext = componentContext;
    if (generatedContextMappings == null) {
      this.generatedContextMappings = Collections.emptyMap();
    }
    else {
      this.generatedContextMappings = generatedContextMappings;
    }
  }

  public void visit(ChooseValueReaction reaction) throws IOException {
    visitChooseReaction(reaction, "chooseValueKey");
  }

  public void visit(ChooseTypeReaction reaction) throws IOException {
    visitChooseReaction(reaction, "chooseTypeKey");
  }

  public void visit(CreateViewReaction reaction) throws IOException {
    // valueOf throws NullPointerException when the parameter is missing and
    // IllegalArgumentException when it names no ViewType constant.
    reaction.setViewType(ViewType.valueOf(componentContext.getParameter("createViewType")));
  }

  public void visit(DwellReaction reaction) throws IOException {
    reaction.setViewId(componentContext.getParameter(ReactionEditor.DWELL));
  }

  private void visitChooseReaction(ChooseReaction reaction, String keyName) throws IOException {
    String chooseKey = componentContext.getParameter(keyName);
    // With the mapping "a" to "b", a posted key "a" is stored as "b", while an unmapped key "c" is
    // stored as "c".
    String gcMapping = generatedContextMappings.get(chooseKey);
    if (gcMapping == null) {
      reaction.setContextKey(chooseKey);
    }
    else {
      reaction.setContextKey(gcMapping);
    }
    // The default reaction is reset to a no-op on every save, replacing any default set earlier.
    reaction.setDefaultReaction(new NOPReactionImpl());
  }

  public void visit(InvokeTaskReaction reaction) throws IOException {
    String taskId = componentContext.getParameter("taskId");
    // The check only runs when assertions are enabled; otherwise a null id is stored.
    assert taskId != null : "The taskId parameter can't be null";
    reaction.setId(taskId);
  }

  public void visit(UpdateReaction reaction) throws IOException {
    reaction.setKeepTimestamp(componentContext.getParameter("updateKeepTimestamp") != null);
  }

  public void visit(NextPageReaction reaction) throws IOException {
    reaction.setViewId(componentContext.getParameter(ReactionEditor.NEXT_PAGE));
    // A blank restart id such as "  " becomes null, while surrounding spaces are removed from a
    // real id.
    reaction.setRestartId(StringUtils.stripToNull(componentContext.getParameter(ReactionEditor.NEXT_PAGE_START_FROM)));
    reaction.setResetHistory(componentContext.getParameter("nextPageResetHistory") != null);
    reaction.setDiagnostic(componentContext.getParameter("nextPageDiagnostic") != null);
  }

  public void visit(NewWindowReaction reaction) throws IOException {
    reaction.setViewId(componentContext.getParameter(ReactionEditor.NEW_WINDOW));
    // Diagnostic is always cleared for a new-window reaction, whatever the form posts.
    reaction.setDiagnostic(false);
  }

  public void visit(@NotNull ActivityManagerReaction reaction) throws IOException {
    String chooseKey = componentContext.getParameter("scopePath");
    String keyMapping = generatedContextMappings.get(chooseKey);
    if (keyMapping != null) {
      reaction.setScopePathKey(keyMapping);
    }
    else {
      reaction.setScopePathKey(chooseKey);
    }
    // Hints are trimmed before the lookup, so " h " is looked up as "h" and an empty value becomes
    // null.
    final String hintsKey = StringUtils.trimToNull(componentContext.getParameter("hints"));
    String hintsMapping = this.generatedContextMappings.get(hintsKey);
    if (hintsMapping != null) {
      reaction.setHintsKey(hintsMapping);
    }
    else {
      reaction.setHintsKey(hintsKey);
    }

    String activity = componentContext.getParameter("activity");
    // The literal "NULL" from the form means no activity and is stored as null.
    if ("NULL".equals(activity)) activity = null;
    reaction.setActivity(activity);

    String scopeAction = componentContext.getParameter("scopeAction");
    // The scopeAction parameter must name a ScopeAction constant, or valueOf throws.
    reaction.setScopeAction(ScopeAction.valueOf(scopeAction));
  }

  /**
   * A no-op reaction has no form fields to read.
   */
  public void visit(NOPReaction reaction) throws IOException {
  }

  public void visit(PopupReaction reaction) throws IOException {
    reaction.setViewId(componentContext.getParameter(ReactionEditor.POPUP));
    reaction.setPopupType(PopupType.valueOf(componentContext.getParameter("popupType")));
    reaction.setKeepTimestamp(componentContext.getParameter("popupKeepTimestamp") != null);
    reaction.setDiagnostic(componentContext.getParameter("popupDiagnostic") != null);
  }

  public void visit(PreviousReaction reaction) {
    // The "update" parameter must name a PreviousUpdateType constant, or valueOf throws.
    reaction.setUpdateType(PreviousUpdateType.valueOf(componentContext.getParameter("update")));
  }

  /**
   * No parameters are read for a sequence reaction, so it is left unchanged.
   */
  public void visit(SequenceReaction reaction) throws IOException {
  }

  public void visit(ExternalUrlReaction reaction) throws IOException {
    String externalHref = componentContext.getParameter("externalHref");
    reaction.setHref(externalHref);
    // The new-window flag is true only when its parameter is present; the href is stored as
    // posted.
    reaction.setNewWindow(componentContext.getParameter("externalNewWindow") != null);
  }

  public void visit(SelectTaggedViewReaction reaction) throws IOException {
    reaction.setTagKey(componentContext.getParameter("selectTaggedViewTagKey"));
    reaction.setDataKey(componentContext.getParameter("selectTaggedViewDataKey"));
    reaction.setDiagnostic(componentContext.getParameter("selectTaggedViewDiagnostic") != null);
  }

  public void visit(SelectTypeFlowReaction reaction) throws IOException {
    reaction.setTag(componentContext.getParameter("selectTypeFlowTag"));
    reaction.setKey(componentContext.getParameter("selectTypeFlowKey"));
    reaction.setDiagnostic(componentContext.getParameter("selectTypeFlowDiagnostic") != null);
  }

  public void visit(ShowHelpReaction reaction) throws IOException {
    reaction.setTopicKey(componentContext.getParameter("showHelpKey"));
  }
}

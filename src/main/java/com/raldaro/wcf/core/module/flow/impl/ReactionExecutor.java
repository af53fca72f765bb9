/*
 * Runs flow reactions by double dispatch: a reaction's accept calls back one visit overload here,
 * which reads values from a combined context and turns them into calls on the ExecutionHelper,
 * such as showing a view or popup, redirecting, redrawing, changing scope or recording an i18n
 * error. Most visits first evaluate the reaction's own context entries into the map returned by
 * the action context's getContext, via combineContext. Branching reactions pick a nested reaction
 * and call accept(this) on it, so execution recurses through this same visitor. Problems are
 * mostly reported through helper.addError followed by an early return rather than by throwing.
 */
package com.raldaro.wcf.core.module.flow.impl;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.TaskComponent;
import com.raldaro.wcf.core.context.ContextUtils;
import com.raldaro.wcf.core.data.TypeSpec;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.Task;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.flow.Action;
import com.raldaro.wcf.core.module.flow.ActivityManagerReaction;
import com.raldaro.wcf.core.module.flow.ChooseTypeReaction;
import com.raldaro.wcf.core.module.flow.ChooseValueReaction;
import com.raldaro.wcf.core.module.flow.CreateViewReaction;
import com.raldaro.wcf.core.module.flow.DwellReaction;
import com.raldaro.wcf.core.module.flow.ExternalUrlReaction;
import com.raldaro.wcf.core.module.flow.Flow;
import com.raldaro.wcf.core.module.flow.InvokeTaskReaction;
import com.raldaro.wcf.core.module.flow.NOPReaction;
import com.raldaro.wcf.core.module.flow.NewWindowReaction;
import com.raldaro.wcf.core.module.flow.NextPageReaction;
import com.raldaro.wcf.core.module.flow.PopupReaction;
import com.raldaro.wcf.core.module.flow.PopupType;
import com.raldaro.wcf.core.module.flow.PreviousReaction;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.core.module.flow.ReactionVisitor;
import com.raldaro.wcf.core.module.flow.ScopeAction;
import com.raldaro.wcf.core.module.flow.SelectTaggedViewReaction;
import com.raldaro.wcf.core.module.flow.SelectTypeFlowReaction;
import com.raldaro.wcf.core.module.flow.SequenceReaction;
import com.raldaro.wcf.core.module.flow.ShowHelpReaction;
import com.raldaro.wcf.core.module.flow.UpdateReaction;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;
import com.raldaro.wcf.services.Registry;
import com.raldaro.wcf.services.TaggedViewService;
import com.raldaro.wcf.services.flow.ViewFlow;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Executor for reaction objects and their {@link com.raldaro.wcf.core.module.flow.ReactionVisitor
 * ReactionVisitor} implementation that adapts the reaction execution functionality of the {@link
 * ExecutionHelper}.
 */
public class ReactionExecutor implements ReactionVisitor {

  private static final Log LOG = LogFactory.getLog(ReactionExecutor.class);
  /**
   * Looked up once from the Registry when the class is loaded and shared by every executor
   * instance.
   */
  private static final TaggedViewService TAGGED_VIEW_SERVICE =
      Registry.getInstance(TaggedViewService.class);
  /**
   * Receives all output of the visits: views, popups, redraws, scope changes and errors.
   */
  private final ExecutionHelper helper;

  /**
   * Constructor.
   *
   * @param helper The execution helper.
   */
  public ReactionExecutor(@NotNull ExecutionHelper helper) {
    this.helper = helper;
  }
  
  /**
   * Picks a case by the runtime type of the context value. A DataObject uses its own type; a List
   * uses TypeSupport.getCommonType of its elements with the list flag set. getChooseTypeCase then
   * walks up the supertypes until a case matches. A key absent from the context is an error, while
   * a key mapped to null skips the case lookup and goes to the default reaction.
   */
  @Override
  public void visit(@NotNull ChooseTypeReaction reaction) throws IOException {
    Map<String, Object> combinedContext = combineContext(reaction, helper);
    String contextKey = reaction.getContextKey();
    Object value = combinedContext.get(contextKey);
    // containsKey separates a key present with a null value, which is allowed and leads to the
    // default, from a key that is absent.
    if ((value == null) && (!combinedContext.containsKey(contextKey))) {
      helper.addError(Constants.I18N, "keyNotFoundInContext", contextKey);
      return;
    }
    // combineContext evaluates runtime values before returning, so entries are expected to be
    // plain values; with assertions disabled this check does nothing.
    assert !(value instanceof RuntimeValue)
           : "Invalid assumption that a combined context doesn't have RVs";

    // A List passes this check whatever its elements are; getCommonType decides its type.
    if ((value != null) && !(value instanceof DataObject) && !(value instanceof List)) {
      helper.addError(Constants.I18N, "contextEntryValueIsNotDataObject", contextKey,
                      value.getClass().getName());
      return;
    }
    Reaction caseReaction;
    if (value == null) {
      caseReaction = null;
    }
    else {
      if (value instanceof List) {
         Type type = TypeSupport.getCommonType((List<?>) value);
         caseReaction = getChooseTypeCase(reaction, type, true);
      } else {
       Type type = ((DataObject) value).getType();
       caseReaction = getChooseTypeCase(reaction, type, false);
      }
    }

    // A matching case wins and otherwise the default runs; with neither, the reaction does
    // nothing.
    if (caseReaction != null) {
      caseReaction.accept(this);
    }
    else if (reaction.getDefaultReaction() != null) {
      reaction.getDefaultReaction().accept(this);
    }
  } 

  /**
   * getStringFromContext reports absent, null and DataObject values and returns null for them, so
   * no case or default runs then. Any other value is matched by its string form, so an Integer 3
   * selects the case registered under "3".
   */
  @Override
  public void visit(@NotNull ChooseValueReaction reaction) throws IOException {
    Map<String, Object> combinedContext = combineContext(reaction, helper);
    String stringValue = getStringFromContext(reaction.getContextKey(), combinedContext, helper);
    if (stringValue != null) {
      Reaction caseReaction = reaction.getCase(stringValue);
      if (caseReaction != null) {
        caseReaction.accept(this);
      } else {
        reaction.getDefaultReaction().accept(this);
      }
    }
  }

  @Override
  public void visit(@NotNull CreateViewReaction reaction) throws IOException {
    helper.showCreateViewDialog(reaction.getViewType());
  }

  @Override
  public void visit(@NotNull DwellReaction reaction) throws IOException {
    // The dwell popup gets the reaction's own context and view-not-found reaction, not the
    // combined context.
    helper.showPopup(reaction.getViewId(), PopupType.dwell, reaction.getOnViewNotFound(), reaction.getContext());
  }

  /**
   * Redirects by adding a Location header to the action context rather than writing a response.
   * The href "{url}", in any letter case, means the URL is read from the "url" entry of the
   * combined context. A path starting with "/" gets the context path prefixed, so "/help" under
   * context path "/app" becomes "/app/help"; other URLs pass through unchanged.
   */
  @Override
  public void visit(@NotNull ExternalUrlReaction reaction) {
    ActionContext actionContext = helper.getActionContext();
    String url = reaction.getHref();
    // a "{url}" href takes the URL from the context
    if ("{url}".equalsIgnoreCase(url)) {
      Object value = combineContext(reaction, helper).get("url");
      assert !(value instanceof RuntimeValue)
           : "Invalid assumption that a combined context doesn't have RVs";
      url = (String) value;
      if (LOG.isTraceEnabled()) {
        LOG.trace("External URL Reaction redirecting to constructed URL = \"" + url + "\"");
      }
    }

    // A null href, or a "{url}" href with no or a null "url" entry, only logs a warning and sets
    // no header.
    if (url == null) {
      LOG.warn("The external URL is null, ignoring action");
    } else {
      if (reaction.isNewWindow()) {
        // The redirect mode header is added alongside Location, not instead of it.
        actionContext.addHeader("X-WCF-Redirect-Mode", "new-window");
      }
      if (url.startsWith("/")) {
        url = actionContext.getContextPath() + url;
      }
      actionContext.addHeader("Location", url);
    }
  }

  /**
   * Runs a task component and follows the action string it returns. Before handleAction the action
   * context is filled in a fixed order: defaults for task inputs absent from it, then the
   * reaction's context entries, then the task's own context entries. "*redraw*" redraws,
   * "*breakFlow*" stops, and any other name is looked up in the task's flow and its reaction runs
   * through this visitor; an unknown name, or a task with no flow, is reported as not handled.
   */
  @Override
  public void visit(@NotNull InvokeTaskReaction reaction) throws IOException {
    TaskComponent component = helper.getTaskComponent(reaction.getId());
    // An ID with no task component ends the reaction without any error.
    if (component == null) {
      // no task component to invoke
      return;
    }
    Task task = component.getTask();
    ActionContext actionContext = helper.getActionContext();
    Context targetContext = actionContext.getContext();
    evaluateDefaultInputValues(actionContext, task.getContextInputs(), targetContext);
    // push setContextValue entries into the runtime action context before invoking the task
    ContextUtils.evaluateRuntimeValues(actionContext, reaction.getContext(), targetContext);
    // this pushes the task context into the runtime action context before invoking the task
    ContextUtils.evaluateRuntimeValues(actionContext, task.getContext(), targetContext);
    String action = component.handleAction(actionContext);
    // A null action is the only outcome in this method that throws rather than adding an error.
    if (action == null) {
      throw new IllegalStateException("Task component for task ID: " + reaction.getId()
                                      + " returned null");
    } else {
      if ("*redraw*".equals(action)) {
        helper.redraw();
      } else if ("*breakFlow*".equals(action)) {
        // don't do anything
      } else {
        Action flowAction = null;
        Flow flow = task.getFlow();
        if (flow != null) {
          flowAction = flow.getAction(action);
        }
        Reaction r;
        // r is assigned inside the condition, so it is only used when the flow action exists and
        // has a reaction.
        if (flowAction != null && (r = flowAction.getReaction()) != null) {
          r.accept(this);
        } else {
          helper.addError(Constants.I18N, "actionNotHandled", action, task.getDisplayName());
        }
      }
    }
  }

  @Override
  public void visit(@NotNull NOPReaction reaction) {
    combineContext(reaction, helper);
    // nothing to do
  }

  @Override
  public void visit(@NotNull NextPageReaction reaction) throws IOException {
    if (reaction.isDiagnostic()) {
      helper.startDiagnosticWorkflow();
    }
    // History reset, restart ID, missing-inputs reaction and view-not-found reaction all come from
    // the reaction and are passed through to showView unchanged.
    helper.showView(reaction.getViewId(), reaction.isResetHistory(), reaction.getRestartId(),
                    reaction.getOnMissingInputs(), reaction.getOnViewNotFound(), reaction.getContext(), reaction.getType());
  }

  @Override
  public void visit(NewWindowReaction reaction) throws IOException {
    // Unlike a next-page reaction, history is never reset and no restart ID or missing-inputs
    // reaction is passed.
    helper.showView(reaction.getViewId(), false, null, null, reaction.getOnViewNotFound(), reaction.getContext(), reaction.getType());
  }

  @Override
  public void visit(@NotNull PopupReaction reaction) throws IOException {
    // Both flags are applied to the helper before showPopup, matching the order used by the update
    // reaction.
    if (reaction.isKeepTimestamp()) {
      helper.keepTimestamp();
    }
    if (reaction.isDiagnostic()) {
      helper.startDiagnosticWorkflow();
    }
    helper.showPopup(reaction.getViewId(), reaction.getPopupType(), reaction.getOnViewNotFound(),
                     reaction.getContext());
  }

  @Override
  public void visit(@NotNull PreviousReaction reaction) throws IOException {
    helper.showPrevious(reaction.getUpdateType(), reaction.getContext());
  }

  /**
   * Finds a view flow by the string form of a tag value and shows its view with the combined
   * context, putting the data value under the name of the view's primary context input. Absent tag
   * or data keys are errors. A null tag, or a tag with no registered view flow, runs the fallback
   * reaction, or reports an error when there is none. The flow type chooses the display: nextPage
   * shows a page with the fallback as its missing-inputs reaction, popupTransient a temporary
   * popup and popupDialog a permanent one.
   */
  @Override
  public void visit(@NotNull SelectTaggedViewReaction reaction) throws IOException {
    Map<String, Object> context = combineContext(reaction, helper);
    String tagKey = reaction.getTagKey();
    Object tag = context.get(tagKey);
    if (tag == null && !context.containsKey(tagKey)) {
      helper.addError(Constants.I18N, "keyNotFoundInContext", tagKey);
      return;
    }
    assert !(tag instanceof RuntimeValue)
           : "Invalid assumption that a combined context doesn't have RVs";

    if (tag == null) {
      Reaction fallback = reaction.getFallback();
      if (fallback != null) {
        if (LOG.isInfoEnabled()) {
          LOG.info("Null tag found in context, executing fallback reaction. The tag key is: " + tagKey);
        }
        fallback.accept(this);
      } else {
        helper.addError(Constants.I18N, "missingContextKeyNoFallback", tagKey);
      }
      return;
    }
    String dataKey = reaction.getDataKey();
    Object data = context.get(dataKey);
    // data is allowed to be null
    if (data == null && !context.containsKey(dataKey)) {
      helper.addError(Constants.I18N, "keyNotFoundInContext", dataKey);
      return;
    }
    assert !(data instanceof RuntimeValue)
           : "Invalid assumption that a combined context doesn't have RVs";

    // Tags of any class are matched by toString, so a tag stored as the number 7 looks up "7".
    ViewFlow vf = TAGGED_VIEW_SERVICE.getViewFlow(tag.toString());
    if (vf == null) {
      Reaction fallback = reaction.getFallback();
      if (fallback != null) {
        if (LOG.isInfoEnabled()) {
          LOG.info("No tagged view for tag '" + tag + "', executing fallback reaction");
        }
        fallback.accept(this);
      } else {
        helper.addError(Constants.I18N, "missingTaggedViewNoFallback", tag);
      }
    } else {
      String viewId = vf.getViewId();
      // check if this view has a primary context input
      try {
        // The data goes into the combined map that is then passed to showView or showPopup below.
        View view = ModuleManager.getResolvedView(viewId);
        ContextInput input = view.getPrimaryContextInput();
        if (input != null) {
          context.put(input.getName(), data);
        }
      } catch (DefinitionNotFoundException e) {
        // will catch later in processing
      }
      if (reaction.isDiagnostic()) {
        helper.startDiagnosticWorkflow();
      }
      // A flow type not matched by these cases shows nothing.
      switch (vf.getFlowType()) {
        case nextPage:
          helper.showView(viewId, false, null, reaction.getFallback(), null, context, reaction.getType());
          break;
        case popupTransient:
          helper.showPopup(viewId, PopupType.temporary, null, context);
          break;
        case popupDialog:
          helper.showPopup(viewId, PopupType.permanent, null, context);
          break;
      }
    }
  }
  
   @Override
   public void visit(@NotNull SelectTypeFlowReaction reaction) throws IOException {
    Map<String, Object> context = combineContext(reaction, helper);
    String key = reaction.getKey();
    Object value = context.get(key);
    if (value == null && !context.containsKey(key)) {
      helper.addError(Constants.I18N, "keyNotFoundInContext", key);
      return;
    }
    assert !(value instanceof RuntimeValue)
           : "Invalid assumption that a combined context doesn't have RVs";

    boolean isList = false;
    boolean isDataObject = false;
    Type type = null;
    if (value instanceof List) {
      isList = true;
      List<?> valueList = (List) value;
      type = TypeSupport.getCommonTypeFromObjectList(valueList);
      isDataObject = true;
      for (Object listValue : valueList) {
        if (listValue != null) {
          if (!(listValue instanceof DataObject)) {
            isDataObject = false;
            break;
          }
        }
      }
    } else if (value instanceof DataObject) {
      isDataObject = true;
      DataObject dobj = (DataObject) value;
      type = dobj.getType();
    }

    // A value that is neither a List nor a DataObject leaves type null, so it takes this branch
    // too instead of the not-a-DataObject error.
    if (value == null || type == null) {
      Reaction onNull = reaction.getDefaultReaction();
      if (onNull != null) {
        onNull.accept(this);
      } else {
        helper.addError(Constants.I18N, "missingContextKeyNoFallback", key);
      }
    } else if (!isDataObject) {
      helper.addError(Constants.I18N, "contextEntryValueIsNotDataObject", key);
    } else {
      String tag = reaction.getTag();

      Type origType = type;
      Reaction typeFlowReaction = null;
      // Walks up the supertype chain until a flow is registered: with no flow for type B but one
      // for its supertype A, A's reaction is used and typeName below becomes A's name. Reaching
      // the root without a match reports the original qualified name, described as a list of that
      // type for lists.
      while (typeFlowReaction == null) {
        typeFlowReaction = ModuleManager.getTypeFlowReaction(type.getNamespace(),
                                                             type.getName(),
                                                             isList,
                                                             tag);
        if (typeFlowReaction == null) {
          type = type.getSuperType();
          if (type == null) {
            String typeName = origType.getQualifiedName();
            helper.addError(Constants.I18N, "typeFlowNotFound", isList ? Constants.I18N.getString(helper.getActionContext().getLocale(), "listOfSomething", typeName) : typeName, tag);
            return;
          }
        }
      }

      // Use type in context
      String typeName = type.getName();
      // The value is stored under the matched type's simple name, or that name plus "List", so a
      // list matched to type A is stored as "AList" for the type flow's reaction to read.
      if (isList) {
        context.put(typeName + "List", value);
      } else {
        context.put(typeName, value);
      }

      if (reaction.isDiagnostic()) {
        helper.startDiagnosticWorkflow();
      }

      typeFlowReaction.accept(this);
      
    }
     
   }


   @Override
   public void visit(@NotNull SequenceReaction reaction) throws IOException {
    combineContext(reaction, helper);
    for (Reaction r : reaction.getReactions()) {
      r.accept(this);
    }
  }

  @Override
  public void visit(@NotNull ShowHelpReaction reaction) throws IOException {
    Map<String, Object> combinedContext = combineContext(reaction, helper);
    String topicId = getStringFromContext(reaction.getTopicKey(), combinedContext, helper);
    if (topicId != null) {
      helper.displayHelpTopic(topicId);
    }
  }

  @Override
  public void visit(@NotNull UpdateReaction reaction) {
    Context combinedContext = combineContext(reaction, helper);

    // set keepTimestamp first so that it applies to this update
    if (reaction.isKeepTimestamp()) {
      helper.keepTimestamp();
    }

    // carry forward the new context values to the current view
    if (!combinedContext.isEmpty()) {
      // combinedContext is the whole action context, not just this reaction's entries, so this runs
      // whenever the action context has any entry.
      helper.updateCurrentViewComponent();
    }

    helper.redraw();
  }
  
  @Override
  public void visit(@NotNull ActivityManagerReaction reaction) throws IOException {
    Map<String, Object> combinedContext = combineContext(reaction, helper);

    String contextKey = reaction.getScopePathKey();
    Object value = combinedContext.get(contextKey);

    ScopeAction action = reaction.getScopeAction();

    // skip if key is empty string
    if (!StringUtils.isBlank(contextKey)) {
      assert !(value instanceof RuntimeValue)
             : "Invalid assumption that a combined context doesn't have RVs";

      // value is allowed to be null
      if (value != null && action == ScopeAction.replaceScopePath) {
        if (!(value instanceof List)) {
          helper.addError(Constants.I18N, "contextEntryValueIsNotList", contextKey, value.getClass().getName());
          return;
        }
      }
    }

    Object hints = null;
    String hintsKey = reaction.getHintsKey();
    // skip if key is empty string
    if (!StringUtils.isBlank(hintsKey)) {
      hints = combinedContext.get(hintsKey);
      // hints is allowed to be null
      if (hints == null && !combinedContext.containsKey(hintsKey)) {
        helper.addError(Constants.I18N, "keyNotFoundInContext", hintsKey);
        return;
      }
      assert !(hints instanceof RuntimeValue)
             : "Invalid assumption that a combined context doesn't have RVs";

      if (hints != null) {
        if (!(hints instanceof Map)) {
          helper.addError(Constants.I18N, "contextEntryValueIsNotList", hintsKey, hints.getClass().getName());
          return;
        }
      }
    }

    String act = reaction.getActivity();
    // The unchecked cast holds because any non-null hints value was checked to be a Map above.
    Map<String, Object> hintsMap = (Map<String, Object>) hints;

    if (action == ScopeAction.replaceScopePath) {
      if (value == null || !(value instanceof List) || ((List) value).isEmpty()) {
        helper.addError(Constants.I18N, "scopeActionScopePathIsNullOrEmpty", "replaceScopePath");
      } else {
        helper.replaceScopePath((List) value, act, hintsMap);
      }
    }
    else if (action == ScopeAction.pushScope) {
      if (value == null) {
        helper.addError(Constants.I18N, "scopeActionScopeIsNull", "pushScope");
      }
      else {
        helper.pushScope(value, act, hintsMap);
      }
    }
    else if (action == ScopeAction.switchScope) {
      if (value == null) {
        helper.addError(Constants.I18N, "scopeActionScopeIsNull", "switchScope");
      }
      else {
        helper.switchScope(value, act, hintsMap);
      }
    }
    else {
      helper.setActivityManagerProperties(value, act, hintsMap);
    }
  }

  @NotNull
  private static Context combineContext(@NotNull Reaction reaction, @NotNull ExecutionHelper helper) {
    ActionContext actionContext = helper.getActionContext();
    Context combinedContext = actionContext.getContext();
    ContextUtils.evaluateRuntimeValues(actionContext, reaction.getContext(), combinedContext);
    return combinedContext;
  }

  /**
   * Builds the type spec string from namespace, name and list flag and looks up a case; on a miss
   * it recurses to the supertype, so the nearest ancestor with a case wins and null comes back
   * once the root has none. The list flag is kept through the recursion, so a list only matches
   * list cases.
   */
  private static Reaction getChooseTypeCase(@NotNull ChooseTypeReaction chooseTypeReaction,
                                            @NotNull Type type,
                                            boolean list) {
    String typeString = TypeSpec.toString(type.getNamespace(), type.getName(), list);
    Reaction returnCaseReaction = chooseTypeReaction.getCase(typeString);
    Type superType = type.getSuperType();
    if (returnCaseReaction == null && superType != null) {
      return getChooseTypeCase(chooseTypeReaction, superType, list);
    } else {
      return returnCaseReaction;
    }
  }

  /**
   * Fills each input absent from the context with its default, evaluating runtime-value defaults
   * against the component context. Keys already present, even with null values, are left alone,
   * and a null default is stored as a null entry. A default whose evaluation throws is logged and
   * skipped, leaving the key absent.
   */
  private static void evaluateDefaultInputValues(ComponentContext componentContext, Map<String, ContextInput> inputs, Map<String, Object> context) {
    for (ContextInput input : inputs.values()) {
      String key = input.getName();
      if (!context.containsKey(key)) {
        Object value = input.getDefaultValue();
        // run time value (if set)?
        if (value instanceof RuntimeValue) {
          try {
            value = ((RuntimeValue) value).getValue(componentContext);
          } catch (RuntimeValueException e) {
            LOG.error("Error getting value of context entry with key: " + key, e);
            continue;
          }
        }
        context.put(key, value);
      }
    }
  }

  /**
   * Returns the entry as a string, or null after adding an error for an absent key, a null value
   * or a DataObject. A String is returned as it is and any other object through toString, so an
   * Integer 5 becomes "5".
   */
  @Nullable
  private static String getStringFromContext(
      @NotNull String key, @NotNull Map<String, Object> context, @NotNull ExecutionHelper helper) {
    Object value = context.get(key);
    assert !(value instanceof RuntimeValue)
           : "Invalid assumption that a combined context doesn't have RVs";

    if (value == null && !context.containsKey(key)) {
      helper.addError(Constants.I18N, "keyNotFoundInContext", key);
      return null;
    }
    if (value == null) {
      helper.addError(Constants.I18N, "contextEntryValueIsNull", key);
      return null;
    }

    if (value instanceof DataObject) {
      DataObject dataObj = (DataObject) value;
      helper.addError(Constants.I18N, "contextEntryValueIsNotString", key, dataObj.getType().getQualifiedName());
      return null;
    } else {
      String string;
      if (value instanceof String) {
        string = (String) value;
      } else {
        string = value.toString();
        if (LOG.isDebugEnabled()) {
          LOG.debug("Converting value in contex entry " + key + " to string");
        }
      }
      return string;
    }
  }

}

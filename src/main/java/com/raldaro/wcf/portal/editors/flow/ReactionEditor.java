/*
 * Renders an HTML form for editing the flow reaction held by one ReactionNode, and rebuilds a
 * Reaction from that form's submitted parameters. setNode picks the node and builds the
 * context-key provider chain. The chain layers the node's own context editor over the contexts of
 * its ancestor reaction nodes, and those over the provider given to the constructor. render loads
 * the reaction's context into the context editor first. It then writes hidden parent data, one
 * table with a type menu, one tbody per offered reaction type (only the current type's tbody is
 * visible), and the nested context editor. createReaction reads the chosen "type", reuses or
 * replaces the old reaction, fills it from the form and attaches the edited context. Child
 * components live in a map keyed by id, so Container lookups can reach them.
 */
package com.raldaro.wcf.portal.editors.flow;

import com.raldaro.forge.data.NameRegistry;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.Type;
import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.component.providers.ProviderFromContext;
import com.raldaro.wcf.core.context.ContextUtils;
import com.raldaro.wcf.core.data.support.DataSupport;
import com.raldaro.wcf.core.datasource.TypeUtils;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.PredefinedTag;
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
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.core.module.flow.ReactionType;
import com.raldaro.wcf.core.module.flow.ScopeAction;
import com.raldaro.wcf.core.module.flow.SelectTaggedViewReaction;
import com.raldaro.wcf.core.module.flow.SelectTypeFlowReaction;
import com.raldaro.wcf.core.module.flow.SequenceReaction;
import com.raldaro.wcf.core.module.flow.ShowHelpReaction;
import com.raldaro.wcf.core.module.flow.UpdateReaction;
import com.raldaro.wcf.core.module.flow.ViewType;
import com.raldaro.wcf.core.module.flow.impl.ActivityManagerReactionImpl;
import com.raldaro.wcf.core.module.flow.impl.ChooseTypeReactionImpl;
import com.raldaro.wcf.core.module.flow.impl.ChooseValueReactionImpl;
import com.raldaro.wcf.core.module.flow.impl.CreateViewReactionImpl;
import com.raldaro.wcf.core.module.flow.impl.DwellReactionImpl;
import com.raldaro.wcf.core.module.flow.impl.ExternalUrlReactionImpl;
import com.raldaro.wcf.core.module.flow.impl.InvokeTaskReactionImpl;
import com.raldaro.wcf.core.module.flow.impl.NOPReactionImpl;
import com.raldaro.wcf.core.module.flow.impl.NewWindowReactionImpl;
import com.raldaro.wcf.core.module.flow.impl.NextPageReactionImpl;
import com.raldaro.wcf.core.module.flow.impl.PopupReactionImpl;
import com.raldaro.wcf.core.module.flow.impl.PreviousReactionImpl;
import com.raldaro.wcf.core.module.flow.impl.SelectTaggedViewReactionImpl;
import com.raldaro.wcf.core.module.flow.impl.SelectTypeFlowReactionImpl;
import com.raldaro.wcf.core.module.flow.impl.SequenceReactionImpl;
import com.raldaro.wcf.core.module.flow.impl.ShowHelpReactionImpl;
import com.raldaro.wcf.core.module.flow.impl.UpdateReactionImpl;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.core.util.StringOptionsModel;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.components.AbstractComponent;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.components.listview.ListView;
import com.raldaro.wcf.portal.components.table.treetable.SimpleTreeTableNode;
import com.raldaro.wcf.portal.components.tree.SimpleTreeNode;
import com.raldaro.wcf.portal.components.tree.Tree;
import com.raldaro.wcf.portal.dialogs.TreeTableSelector;
import com.raldaro.wcf.portal.editors.ContextKeyProvider;
import com.raldaro.wcf.portal.editors.context.ContextEditor;
import com.raldaro.wcf.portal.editors.models.ContextKeysListModel;
import com.raldaro.wcf.portal.editors.models.flow.CaseTypeNode;
import com.raldaro.wcf.portal.editors.models.flow.CaseValueNode;
import com.raldaro.wcf.portal.editors.models.flow.ReactionNode;
import com.raldaro.wcf.portal.editors.util.DataObjectTypeSelector;
import com.raldaro.wcf.portal.models.AllTasksModel;
import com.raldaro.wcf.portal.models.AllViewsModel;
import com.raldaro.wcf.portal.validators.AbstractTaskFlowFilter;
import com.raldaro.wcf.portal.validators.AbstractViewFlowFilter;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.ArrayStack;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Both render and createReaction read the node field, so setNode is expected to run before either
 * of them.
 */
public class ReactionEditor extends AbstractComponent implements Container {
  /**
   * Used as this component's id and as the last segment of its path, so the path is parentPath
   * plus "/reactionEditor".
   */
  public static final String ID = "reactionEditor";
  /**
   * The constants below are form field names and ids written by the render methods. Some of them
   * are also used as I18N label ids.
   */
  static final String UPDATE_KEEP_TIMESTAMP = "updateKeepTimestamp";
  /**
   * The value is the enum constant's name, so this field name is also a value that
   * ViewsModel.refresh accepts through FilterType.valueOf. NEXT_PAGE, NEW_WINDOW,
   * NEXT_PAGE_START_FROM and POPUP follow the same pattern.
   */
  static final String DWELL = AbstractViewFlowFilter.FilterType.dwell.name();
  static final String EXTERNAL_HREF = "externalHref";
  static final String EXTERNAL_NEW_WINDOW = "externalNewWindow";
  static final String SELECT_TAGGED_VIEW_TAG_KEY = "selectTaggedViewTagKey";
  static final String SELECT_TAGGED_VIEW_DATA_KEY = "selectTaggedViewDataKey";
  static final String SELECT_TAGGED_VIEW_DIAGNOSTIC = "selectTaggedViewDiagnostic";
  static final String SELECT_TYPE_FLOW_TAG = "selectTypeFlowTag";
  static final String SELECT_TYPE_FLOW_KEY = "selectTypeFlowKey";
  static final String SELECT_TYPE_FLOW_DIAGNOSTIC = "selectTypeFlowDiagnostic";
  static final String NEXT_PAGE = AbstractViewFlowFilter.FilterType.nextPage.name();
  static final String NEW_WINDOW = AbstractViewFlowFilter.FilterType.newWindow.name();
  static final String NEXT_PAGE_START_FROM = AbstractViewFlowFilter.FilterType.nextPageStartFrom.name();
  static final String NEXT_PAGE_RESET_HISTORY = "nextPageResetHistory";
  static final String NEXT_PAGE_DIAGNOSTIC = "nextPageDiagnostic";
  static final String POPUP = AbstractViewFlowFilter.FilterType.popup.name();
  static final String POPUP_TYPE = "popupType";
  static final String POPUP_KEEP_TIMESTAMP = "popupKeepTimestamp";
  static final String POPUP_DIAGNOSTIC = "popupDiagnostic";
  /**
   * This one name is shared by the label key and by all three radio buttons of the
   * previous-reaction group.
   */
  static final String PREVIOUS_UPDATE = "update";
  static final String CHOOSE_VALUE_KEY = "chooseValueKey";
  static final String CHOOSE_TYPE_KEY = "chooseTypeKey";
  static final String DATA_TYPE_NAME = "dataType";
  static final String DATA_TYPE_LIST_NAME = "dataTypeList";
  static final String TASK_ID = "taskId";
  static final String SHOW_HELP_KEY = "showHelpKey";
  static final String CREATE_VIEW_TYPE = "createViewType";
  static final String SCOPE_PATH = "scopePath";
  static final String SCOPE_ACTION = "scopeAction";
  static final String HINTS = "hints";
  static final String ACTIVITY = "activity";

  /**
   * Id of the list view of context keys, registered with the other children in the constructor.
   */
  private static final String CONTEXT_KEYS_LIST_ID = "contextKeysList";
  private static final String TYPE_DISPLAY_NAME = "typeDisplayName";

  /**
   * Child components keyed by their id. addComponent replaces any earlier child that has the same
   * id.
   */
  private final Map<String, Component> components = new HashMap<String, Component>();
  private final String path;
  /**
   * Base provider at the bottom of every provider chain that getContextKeyProvider builds.
   */
  private final ContextKeyProvider provider;
  /**
   * Decides which reaction types appear in the type menu, and which of them get a tbody of fields.
   */
  private final ReactionOptions options;
  private final ContextEditor contextEditor;
  /**
   * Starts out reading keys from the context editor. setNode may switch it to a layered provider.
   */
  private final ContextKeysListModel contextKeysListModel;
  /**
   * Kept as a field because renderInvokeTaskFields clears its selection when the edited reaction
   * is not an invoke-task reaction.
   */
  private final Tree tasksTree;
  private final DataObjectTypeSelector typeSelector;

  /**
   * Null until setNode is called. Most render helpers treat a null node as "no reaction".
   */
  protected ReactionNode node;
  /**
   * When true, a "leave unspecified" checkbox is rendered. A missing reaction then leaves the type
   * menu and the context div hidden, instead of defaulting to nop.
   */
  private boolean allowNull;


  /**
   * Convenience constructor that offers the ReactionOptions.normal set of reaction types.
   */
  public ReactionEditor(final @NotNull String parentPath,
                                 final @NotNull AbstractViewFlowFilter viewFilter,
                                 final @NotNull AbstractTaskFlowFilter taskFilter,
                                 final @NotNull ContextKeyProvider provider,
                                 final @NotNull Module module) {
    this(parentPath, viewFilter, taskFilter, provider, module, ReactionOptions.normal);
  }

  @SuppressWarnings({"deprecation"})
  public ReactionEditor(final @NotNull String parentPath,
                                 final @NotNull AbstractViewFlowFilter viewFilter,
                                 final @NotNull AbstractTaskFlowFilter taskFilter,
                                 final @NotNull ContextKeyProvider provider,
                                 final @NotNull Module module,
                                 final @NotNull ReactionOptions options) {
    super(ID);
    // Children below are created with this path, so their own paths nest under this editor.
    this.path = parentPath + '/' + ID;
    this.provider = provider;
    this.options = options;

    // The context editor edits the reaction's own context map. render loads that map into it, and
    // createReaction reads it back.
    contextEditor = new ContextEditor(path, provider, module, ContextEditor.ContextType.flowContext);
    // The list model starts out reading keys from the context editor itself. Nodes without
    // reaction ancestors keep that arrangement, and setNode re-establishes it for them.
    contextKeysListModel = new ContextKeysListModel(contextEditor);
    final ListView<String> contextKeysList = new ListView<String>(path, CONTEXT_KEYS_LIST_ID, contextKeysListModel);
    tasksTree = new Tree(path, "tasksTree", new AllTasksModel(taskFilter));
    final ViewsModel viewsModel = new ViewsModel(viewFilter);
    // The view selector is not kept in a field. It is reachable only through the components map.
    final TreeTableSelector viewSelector = new TreeTableSelector("flowViewSelector", path, viewsModel, "availableViews",
                                                                 "selectView", true);
    typeSelector = new DataObjectTypeSelector(path);

    // These registrations make the children findable by getComponent. Because the map is keyed by
    // id, the order of the calls does not matter.
    addComponent(contextKeysList);
    addComponent(contextEditor);
    addComponent(tasksTree);
    addComponent(viewSelector);
    addComponent(typeSelector);
  }

  public ContextEditor getContextEditor() {
    return contextEditor;
  }

  /**
   * Returns the type currently held by the type selector. renderCaseTypeBody seeds it from a
   * case-type node, and the setType action changes it.
   */
  @Nullable
  public com.raldaro.wcf.data.wcfdo.Type getSelectedType() {
    return typeSelector.getType();
  }

  /**
   * A null node is stored, but the providers set by the previous call are left unchanged.
   */
  public void setNode(ReactionNode node) {
    this.node = node;

    if (node != null) {
      // Null means the node has no ReactionNode ancestor. The else branch then clears the
      // meta-data provider and points the key list back at the context editor alone.
      final ContextKeyProvider provider = getContextKeyProvider(node);
      if (provider != null) {
        contextEditor.setRVEditMetaDataProvider(provider);
        contextKeysListModel.setProvider(provider);
      } else {
        contextEditor.setRVEditMetaDataProvider(null);
        contextKeysListModel.setProvider(contextEditor);
      }
    }
  }

  @NotNull
  public ContextKeyMetaDataProvider getProvider() {
    return contextEditor.getRVEditMetaDataProvider();
  }

  /**
   * Builds the provider chain from the outermost reaction ancestor inward. Example: for a tree A >
   * B > node, where A and B are ReactionNodes, the walk pushes B and then A. A is popped first and
   * wraps the base provider, then B wraps A's provider. The lookup order becomes: context editor,
   * then B's context, then A's context, then the base provider. Returns null when no ancestor is a
   * ReactionNode.
   */
  private ContextKeyProvider getContextKeyProvider(final ReactionNode reactionNode) {
    ArrayStack stack = new ArrayStack();
    SimpleTreeTableNode currentNode = reactionNode.getParent();
    // Ancestors that are not ReactionNodes are skipped. The walk still passes through them to
    // reach higher reaction nodes.
    while (currentNode != null) {
      if (currentNode instanceof ReactionNode)
        stack.push(currentNode);
      currentNode = currentNode.getParent();
    }

    if (stack.isEmpty())
      return null;
    // The stack is known to be non-empty here, so the first pop yields the outermost reaction
    // node. It is wrapped around the constructor's provider.
    ReactionProvider reactionProvider = getReactionProvider((ReactionNode)stack.pop(), provider);
    while (!stack.empty()) {
      ReactionNode top = (ReactionNode)stack.pop();
      reactionProvider = getReactionProvider(top, reactionProvider);
    }

    // The context editor's own keys come in front of every ancestor context.
    return new ContextEditorProvider(contextEditor, reactionProvider);
  }

  /**
   * Each ancestor reaction node is expected to hold a reaction. Its context map becomes one layer
   * in front of the given parent provider.
   */
  private static ReactionProvider getReactionProvider(final ReactionNode reactionNode, final ContextKeyProvider parent) {
    final Reaction reaction = reactionNode.getReaction();
    assert reaction != null;

    return new ReactionProvider(reaction.getContext(), parent);
  }

  /**
   * Call this before render, since renderSetToNull, renderReactionTBodies and renderContext all
   * read the flag.
   */
  public void setAllowNull(boolean allowNull) {
    this.allowNull = allowNull;
  }

  /**
   * Reuses the node's current reaction when it already implements the interface of the submitted
   * type, so fields the worker leaves alone keep their values. Example: an existing PopupReaction
   * with type=popup is updated in place, while type=dwell discards it for a new DwellReactionImpl.
   * An empty or unknown "type" makes ReactionType.valueOf throw IllegalArgumentException, because
   * a missing parameter is trimmed to "".
   */
  public Reaction createReaction(final ComponentContext fragmentContext) throws IOException {
    final Reaction oldReaction = node == null ? null : node.getReaction();

    final ReactionType flowType = ReactionType.valueOf(StringUtils.trimToEmpty(fragmentContext.getParameter("type")));
    Reaction result = null;
    // Each case applies the same rule: keep the old reaction if it implements the matching
    // interface, otherwise create that type's implementation.
    switch (flowType) {
      case chooseValue:
        result = oldReaction instanceof ChooseValueReaction ?
                 oldReaction : new ChooseValueReactionImpl();
        break;
      case chooseType:
        result = oldReaction instanceof ChooseTypeReaction ?
                 oldReaction : new ChooseTypeReactionImpl();
        break;
      case dwell:
        result = oldReaction instanceof DwellReaction ?
                 oldReaction : new DwellReactionImpl();
        break;
      case update:
        result = oldReaction instanceof UpdateReaction ?
                 oldReaction : new UpdateReactionImpl();
        break;
      case nextPage:
        result = oldReaction instanceof NextPageReaction ?
                 oldReaction : new NextPageReactionImpl();
        break;
      case nop:
        result = oldReaction instanceof NOPReaction ?
                 oldReaction : new NOPReactionImpl();
        break;
      case popup:
        result = oldReaction instanceof PopupReaction ?
                 oldReaction : new PopupReactionImpl();
        break;
      case previous:
        result = oldReaction instanceof PreviousReaction ?
                 oldReaction : new PreviousReactionImpl();
        break;
      case externalUrl:
        result = oldReaction instanceof ExternalUrlReaction ?
                 oldReaction : new ExternalUrlReactionImpl();
        break;
      case selectTaggedView:
        result = oldReaction instanceof SelectTaggedViewReaction ?
                 oldReaction : new SelectTaggedViewReactionImpl();
        break;
      case selectTypeFlow:
        result = oldReaction instanceof SelectTypeFlowReaction ?
                 oldReaction : new SelectTypeFlowReactionImpl();
        break;
      case sequence:
        result = oldReaction instanceof SequenceReaction ?
                 oldReaction : new SequenceReactionImpl();
        break;
      case invokeTask:
        result = oldReaction instanceof InvokeTaskReaction ?
                 oldReaction : new InvokeTaskReactionImpl();
        break;
      case showHelp:
        result = oldReaction instanceof ShowHelpReaction ?
                 oldReaction : new ShowHelpReactionImpl();
        break;
      case createView:
        result = oldReaction instanceof CreateViewReaction ?
                 oldReaction : new CreateViewReactionImpl();
        break;
      case newWindow:
        result = oldReaction instanceof NewWindowReaction ?
                 oldReaction : new NewWindowReactionImpl();
        break;
      case activityManager:
        result = oldReaction instanceof ActivityManagerReaction ?
                 oldReaction : new ActivityManagerReactionImpl();
        break;
    }

    // A ReactionType constant without a case here would leave result null.
    assert result != null;

    // Visitor dispatch: the worker picks the fields that fit this reaction's concrete type and
    // reads them from the submitted form.
    result.accept(getFromFormReactionWorker(fragmentContext));
    // Attaches the context map that render loaded into the editor, together with the user's edits
    // to it.
    result.setContext(contextEditor.getContext());
    return result;
  }

  @Override
  @NotNull
  public String getPath() {
    return path;
  }

  /**
   * Returns null for an id that was never registered.
   */
  @Override
  public Component getComponent(@NotNull String componentId) {
    return components.get(componentId);
  }

  protected void addComponent(final Component component) {
    components.put(component.getId(), component);
  }

  /**
   * Removes by id, so it also removes a different component registered under the same id.
   */
  protected void removeComponent(final Component component) {
    components.remove(component.getId());
  }

  /**
   * Writes the form in a fixed order: reaction fields, subclass extras, then the context editor,
   * then an error box.
   */
  @Override
  public void render(@NotNull RenderContext renderContext) throws IOException {
    final Map<String, Object> context;
    // With no reaction, the context editor gets a null context.
    if (isReactionSet()) {
      final Reaction reaction = node.getReaction();
      assert reaction != null;
      context = reaction.getContext();
    } else {
      context = null;
    }
    // This must run before any output. The context key selectors and the nested context editor
    // read the editor's context while they render.
    contextEditor.setContext(context);

    renderReactionTBodies(renderContext);
    renderAdditionalReactionData(renderContext);
    renderContext(renderContext);

    // Written empty and hidden, as a target for error text shown on the client.
    renderContext.getOut().write("<div id=\"reactionErrorBox\" class=\"error\" style=\"display: none\"></div>");
  }

  /**
   * A non-null path from validateType is returned as is. Otherwise only the TYPE_DISPLAY_NAME part
   * of this editor is requested for re-rendering.
   */
  @ProcessAction("setType")
  public String processSetType(final ActionContext actionContext) {
    final String resultPath = typeSelector.validateType(actionContext);
    if (resultPath != null) {
      return resultPath;
    }
    actionContext.setPart(TYPE_DISPLAY_NAME);
    return path;
  }

  /**
   * Writes plain text in the form "qualifiedName<TAB>displayName". With no type, the name before
   * the tab is empty and TypeUtils is asked for the display name of null.
   */
  @RenderPart(TYPE_DISPLAY_NAME)
  public void renderTypeDisplayName(@NotNull FragmentContext fragmentContext) throws IOException {
    final com.raldaro.wcf.data.wcfdo.Type type = typeSelector.getType();
    fragmentContext.setContentType("text/plain; charset=UTF-8");
    fragmentContext.getOut().
            append(type == null ? "" : type.getQualifiedName()).
            append('\t').
            append(TypeUtils.getTypeDisplayName(type, fragmentContext.getLocale()));
  }

  /**
   * True only when a node is set and that node holds a reaction.
   */
  private boolean isReactionSet() {
    final Reaction reaction = node == null ? null : node.getReaction();

    return reaction != null;
  }

  /**
   * Subclasses can override this to return a worker that also reads the form fields added by
   * renderAdditionalReactionData.
   */
  protected FromFormReactionWorker getFromFormReactionWorker(final ComponentContext componentContext) {
    return new FromFormReactionWorker(componentContext);
  }

  /**
   * Override this in a subclass to render additional values that it adds to a reaction.
   *
   * @param renderContext  the context for the rendering
   */
  protected void renderAdditionalReactionData(RenderContext renderContext) throws IOException { }

  @SuppressWarnings({"deprecation"})
  private void renderReactionTBodies(final RenderContext renderContext) throws IOException {
    final Writer out = renderContext.getOut();
    final Locale locale = renderContext.getLocale();
    final Reaction reaction = node == null ? null : node.getReaction();
    // Chooses the visible tbody: the reaction's own type, or nop when there is no reaction and
    // null is not allowed. With allowNull and no reaction, flowType stays null, which hides the
    // type menu and every type tbody.
    ReactionType flowType = null;
    if (reaction != null) flowType = reaction.getType();
    else if (!allowNull) flowType = ReactionType.nop;

    // Hidden inputs describing parent choose-type and case nodes are written before the table
    // opens.
    renderParentChooseTypeKey(out);

    // Three tbodies come first: the set-to-null checkbox, the case value and the case type. Each
    // is written even when it is empty.
    out.append("<table>");
    // <tbody> with option to set reaction to NULL
    renderSetToNull(out, locale);
    // <tbody> for case value spec. - if editing parent
    renderCaseValueBody(out, locale);
    // <tbody> for case type spec. - if editing parent
    renderCaseTypeBody(renderContext);
    // <tbody> with flow type menu
    out.append("<tbody");
    if (flowType == null)
      out.append(" style=\"display: none\"");
    out.append("><tr><td>");
    RenderUtils.renderLabel(out, Constants.I18N, locale, "flowType", "type");
    out.append("</td><td>");
    final ReactionType[] reactions = options.getReactionTypes();
    // A null flowType leaves no option preselected.
    RenderUtils.renderSelect(out, com.raldaro.wcf.core.Constants.I18N, locale, "type", null,
                             flowType, reactions, false, (String[][])null);
    out.append("</td></tr></tbody>");
    // A tbody is written for every offered type, not just the current one, so the form always
    // contains the fields of all offered types. Only the tbody whose type equals flowType lacks
    // display:none.
    for (ReactionType t : reactions) {
      switch (t) {
        case chooseValue:
          renderChooseValueFields(reaction, flowType, renderContext);
          break;
        case chooseType:
          renderChooseTypeFields(reaction, flowType, renderContext);
          break;
        case dwell:
          renderDwellFields(out, locale, reaction, flowType);
          break;
        case update:
          renderUpdateFields(out, locale, reaction, flowType);
          break;
        case nextPage:
          renderNextPageFields(out, locale, reaction, flowType);
          break;
        case nop:
          renderNOPFields(out, flowType);
          break;
        case popup:
          renderPopupFields(out, locale, reaction, flowType);
          break;
        case previous:
          renderPreviousFields(out, locale, reaction, flowType);
          break;
        case externalUrl:
          renderExternalUrlFields(out, locale, reaction, flowType);
          break;
        case selectTaggedView:
          renderSelectTaggedViewFields(reaction, flowType, renderContext);
          break;
        case selectTypeFlow:
          renderSelectTypeFlowFields(reaction, flowType, renderContext);
          break;
        case sequence:
          renderSequenceFields(out, flowType);
          break;
        case invokeTask:
          renderInvokeTaskFields(out, locale, reaction, flowType);
          break;
        case showHelp:
          renderShowHelpFields(reaction, flowType, renderContext);
          break;
        case createView:
          renderCreateViewFields(out, locale, reaction, flowType);
          break;
        case newWindow:
          renderNewWindowFields(out, locale, reaction, flowType);
          break;
        case activityManager:
          // Activity-manager fields are rendered inline. If the reaction is of another type, the
          // defaults are a null scope path key, the setProperties action, a null ("no change")
          // activity and a null hints key.
          String key = null;
          if (reaction instanceof ActivityManagerReaction) {
            key = ((ActivityManagerReaction)reaction).getScopePathKey();
          }
          String activity = null;
          if (reaction instanceof ActivityManagerReaction) {
            activity = ((ActivityManagerReaction)reaction).getActivity();
          }
          ScopeAction scopeAction = ScopeAction.setProperties;
          if (reaction instanceof ActivityManagerReaction) {
            scopeAction = ((ActivityManagerReaction)reaction).getScopeAction();
          }
          String hintsKey = null;
          if (reaction instanceof ActivityManagerReaction) {
            hintsKey = ((ActivityManagerReaction)reaction).getHintsKey();
          }

          out.append("<tbody");
          if (flowType != ReactionType.activityManager)
            out.write(" style=\"display: none\"");
          out.append(">");

          out.append("<tr><td>");
          RenderUtils.renderLabel(out, Constants.I18N, locale, ReactionEditor.SCOPE_ACTION, ReactionEditor.SCOPE_ACTION);
          out.append("</td><td>");
          RenderUtils.renderSelectOpen(out, ReactionEditor.SCOPE_ACTION, false, false, 1, (String[][])null);
          // Option values and texts are both the raw enum names; no I18N lookup is done for them.
          for (final ScopeAction option : ScopeAction.values()) {
            final String value = option.name();
            final String text = value;
            RenderUtils.renderOption(out, value, text, null, option.equals(scopeAction));
          }
          out.append("</select>");
          out.append("</td></tr>");

          // The scope path is chosen from the context keys of the current provider chain.
          renderContextKeySelector(renderContext, "scopePathKey", ReactionEditor.SCOPE_PATH, "scopePathText", key);

          out.append("<tr><td>");
          RenderUtils.renderLabel(out, Constants.I18N, locale, ReactionEditor.ACTIVITY, ReactionEditor.ACTIVITY);
          out.append("</td><td>");
          RenderUtils.renderSelectOpen(out, ReactionEditor.ACTIVITY, false, false, 1, (String[][])null);
          // The "NULL" option stands for no activity change. It is preselected whenever the
          // reaction has no activity.
          RenderUtils.renderOption(out, "NULL", "{no change}", null, activity == null);
          // The remaining options come from the static instances of the Activity data type: each
          // instance's "value" field becomes the option value and its "name" field the option
          // text.
          for (final Structure option : ACTIVITY_TYPE.getStaticInstances()) {
            final String value = (String)option.get("value");
            assert value != null;
            final String text = (String)option.get("name");
            assert text != null;
            RenderUtils.renderOption(out, value, text, null, value.equals(activity));
          }
          out.append("</select>");
          out.append("</td></tr>");

          renderContextKeySelector(renderContext, "hintsKey", ReactionEditor.HINTS, "hintsText", hintsKey);

          out.append("</tbody>");

          break;
        // Types with no case render nothing, so they have no fields in the form.
        default:
          break;
      }
    }

    out.append("</table>");
  }

  /**
   * nop has no fields. Its empty tbody is still written, like the tbodies of every other offered
   * type.
   */
  private static void renderNOPFields(final Writer out, final ReactionType flowType) throws IOException {
    out.append("<tbody");
    if (flowType != ReactionType.nop)
      out.write(" style=\"display: none\"");
    out.write("></tbody>");
  }

  /**
   * The checkbox starts unchecked unless the reaction is an UpdateReaction with keepTimestamp set.
   */
  private static void renderUpdateFields(final Writer out, final Locale locale, final Reaction reaction, final ReactionType flowType) throws IOException {
    boolean keepTimestamp = false;
    if (reaction instanceof UpdateReaction) {
      keepTimestamp = ((UpdateReaction)reaction).isKeepTimestamp();
    }

    out.append("<tbody");
    if (flowType != ReactionType.update)
      out.write(" style=\"display: none\"");
    out.write("><tr><td colspan=\"2\">");

    RenderUtils.renderCheckboxField(out, Constants.I18N, locale, "keepTimestamp",
                                    UPDATE_KEEP_TIMESTAMP, "true", null, keepTimestamp, false, (String[][])null);
    out.write("</td></tr></tbody>");
  }

  /**
   * Renders the view picker for dwell. The view's display name is looked up only when the reaction
   * is a DwellReaction; otherwise both the id and the name stay null.
   */
  @SuppressWarnings({"deprecation"})
  private void renderDwellFields(final Writer out, final Locale locale, final Reaction reaction, final ReactionType flowType) throws IOException {
    String viewId = null, viewDisplayName = null;
    if (reaction instanceof DwellReaction) {
      final DwellReaction dwellReaction = (DwellReaction)reaction;
      viewId = dwellReaction.getViewId();
      viewDisplayName = ModuleManager.getViewDisplayName(viewId, locale);
    }

    out.append("<tbody");
    if (flowType != ReactionType.dwell)
      out.write(" style=\"display: none\"");
    out.append(">");

    // The field name is DWELL ("dwell") and the text field is named "dwellName" by
    // renderViewSelector.
    renderViewSelector(out, locale, "view", DWELL, viewId, viewDisplayName);

    out.append("</tbody>");
  }

  /**
   * Renders a URL text input and a new-window checkbox. Both start empty or unchecked unless the
   * reaction is an ExternalUrlReaction.
   */
  private static void renderExternalUrlFields(final Writer out, final Locale locale, final Reaction reaction, final ReactionType flowType) throws IOException {
    String href = null;
    boolean newWindow = false;
    if (reaction instanceof ExternalUrlReaction) {
      final ExternalUrlReaction externalUrl = (ExternalUrlReaction)reaction;
      href = externalUrl.getHref();
      newWindow = externalUrl.isNewWindow();
    }

    out.append("<tbody");
    if (flowType != ReactionType.externalUrl)
      out.write(" style=\"display: none\"");
    out.write("><tr><td>");
    RenderUtils.renderLabel(out, Constants.I18N, locale, "href", EXTERNAL_HREF);
    out.write("</td><td>");
    RenderUtils.renderTextInput(out, EXTERNAL_HREF, "30", href, false, (String[][])null);
    out.write("</td></tr><tr><td colspan=\"2\">");

    RenderUtils.renderCheckboxField(out, Constants.I18N, locale, "openInNewWindow",
                                    EXTERNAL_NEW_WINDOW, "true", null, newWindow, false, (String[][])null);
    out.write("</td></tr></tbody>");
  }

  /**
   * Renders two context-key pickers (tag key and data key) and a diagnostic checkbox. All three
   * are prefilled only from a SelectTaggedViewReaction.
   */
  @SuppressWarnings({"deprecation"})
  private void renderSelectTaggedViewFields(final Reaction reaction, final ReactionType flowType, final RenderContext renderContext) throws IOException {
    final Writer out = renderContext.getOut();
    final Locale locale = renderContext.getLocale();
    String tagKey = null;
    String dataKey = null;
    boolean diagnostic = false;
    if (reaction instanceof SelectTaggedViewReaction) {
      final SelectTaggedViewReaction selectTaggedViewReaction = (SelectTaggedViewReaction)reaction;
      tagKey = selectTaggedViewReaction.getTagKey();
      dataKey = selectTaggedViewReaction.getDataKey();
      diagnostic = selectTaggedViewReaction.isDiagnostic();
    }

    out.append("<tbody");
    if (flowType != ReactionType.selectTaggedView)
      out.write(" style=\"display: none\"");
    out.append(">");

    // tag
    renderContextKeySelector(renderContext, "tagKey", ReactionEditor.SELECT_TAGGED_VIEW_TAG_KEY,
                             "selectTaggedViewTagText", tagKey);

    // data
    renderContextKeySelector(renderContext, "dataKey", ReactionEditor.SELECT_TAGGED_VIEW_DATA_KEY,
                             "selectTaggedViewDataText", dataKey);

    // diagnostic
    out.append("<tr><td colspan=\"2\">");
    RenderUtils.renderCheckboxField(out, Constants.I18N, locale, "startDiagnostic",
                                    ReactionEditor.SELECT_TAGGED_VIEW_DIAGNOSTIC, "true", null, diagnostic, false,
                                    (String[][])null);
    out.append("</td></tr></tbody>");
  }

  /**
   * Unlike the other forms, the tag is a combo box offering the PredefinedTag values, with its
   * script written to the separate script writer. The key is a context-key picker.
   */
  @SuppressWarnings({"deprecation"})
  private void renderSelectTypeFlowFields(final Reaction reaction, final ReactionType flowType, final RenderContext renderContext) throws IOException {
    final Writer out = renderContext.getOut();
    final Writer scriptOut = renderContext.getScriptOut();
    final Locale locale = renderContext.getLocale();
    String tag = null;
    String key = null;
    boolean diagnostic = false;
    if (reaction instanceof SelectTypeFlowReaction) {
      final SelectTypeFlowReaction selectTypeFlowReaction = (SelectTypeFlowReaction)reaction;
      tag = selectTypeFlowReaction.getTag();
      key = selectTypeFlowReaction.getKey();
      diagnostic = selectTypeFlowReaction.isDiagnostic();
    }

    out.append("<tbody");
    if (flowType != ReactionType.selectTypeFlow)
      out.write(" style=\"display: none\"");

    // tag
    out.write("><tr><td>");
    RenderUtils.renderLabel(out, Constants.I18N, locale, "tag", ReactionEditor.SELECT_TYPE_FLOW_TAG);
    out.write("</td><td>");
    RenderUtils.renderStaticComboBox(out, scriptOut, ReactionEditor.SELECT_TYPE_FLOW_TAG, "15", tag,
                                     PredefinedTag.asList());
    out.append("</td></tr>");

    // key
    renderContextKeySelector(renderContext, "contextKey", ReactionEditor.SELECT_TYPE_FLOW_KEY, "selectTypeFlowText",
                             key);

    // diagnostic
    out.append("<tr><td colspan=\"2\">");
    RenderUtils.renderCheckboxField(out, Constants.I18N, locale, "startDiagnostic",
                                    ReactionEditor.SELECT_TYPE_FLOW_DIAGNOSTIC, "true", null, diagnostic, false,
                                    (String[][])null);
    out.append("</td></tr></tbody>");
  }

  /**
   * Same layout as the dwell fields, but it reads from a NewWindowReaction and uses the NEW_WINDOW
   * field name.
   */
  @SuppressWarnings({"deprecation"})
  private void renderNewWindowFields(final Writer out, final Locale locale, final Reaction reaction, final ReactionType flowType) throws IOException {
    String viewId = null, viewDisplayName = null;
    if (reaction instanceof NewWindowReaction) {
      final NewWindowReaction newWindowReaction = (NewWindowReaction)reaction;
      viewId = newWindowReaction.getViewId();
      viewDisplayName = ModuleManager.getViewDisplayName(viewId, locale);
    }

    out.append("<tbody");
    if (flowType != ReactionType.newWindow)
      out.write(" style=\"display: none\"");
    out.append(">");

    renderViewSelector(out, locale, "view", NEW_WINDOW, viewId, viewDisplayName);

    out.append("</tbody>");
  }
  
  /**
   * Renders two view pickers, the target view and the restart view, plus reset-history and
   * diagnostic checkboxes.
   */
  @SuppressWarnings({"deprecation"})
  private void renderNextPageFields(final Writer out, final Locale locale, final Reaction reaction, final ReactionType flowType) throws IOException {
    String viewId = null, viewDisplayName = null;
    String restartId = null, restartDisplayName = null;
    boolean resetHistory = false;
    boolean diagnostic = false;
    if (reaction instanceof NextPageReaction) {
      final NextPageReaction nextPageReaction = (NextPageReaction)reaction;
      viewId = nextPageReaction.getViewId();
      viewDisplayName = ModuleManager.getViewDisplayName(viewId, locale);
      restartId = nextPageReaction.getRestartId();
      // The restart view is optional, so a display name is looked up only when a restart id is
      // set.
      if (restartId != null)
        restartDisplayName = ModuleManager.getViewDisplayName(restartId, locale);
      resetHistory = nextPageReaction.isResetHistory();
      diagnostic = nextPageReaction.isDiagnostic();
    }

    out.append("<tbody");
    if (flowType != ReactionType.nextPage)
      out.write(" style=\"display: none\"");
    out.append(">");

    renderViewSelector(out, locale, "view", NEXT_PAGE, viewId, viewDisplayName);
    // NEXT_PAGE_START_FROM matches FilterType.nextPageStartFrom, the only filter type for which
    // ViewsModel allows an empty selection.
    renderViewSelector(out, locale, "restartView", NEXT_PAGE_START_FROM, restartId, restartDisplayName);

    out.append("<tr><td colspan=\"2\">");
    RenderUtils.renderCheckboxField(out, Constants.I18N, locale, "resetHistory", NEXT_PAGE_RESET_HISTORY,
                                    "true", null, resetHistory, false, (String[][])null);
    out.append("</td></tr>");
    
    out.append("<tr><td colspan=\"2\">");
    RenderUtils.renderCheckboxField(out, Constants.I18N, locale, "startDiagnostic", NEXT_PAGE_DIAGNOSTIC,
                                    "true", null, diagnostic, false, (String[][])null);
    out.append("</td></tr></tbody>");
  }

  /**
   * The three popup kinds offered in the popup type select. Their option keys are the enum names,
   * labelled through Constants.I18N.
   */
  private static final StringOptionsModel POPUP_TYPES =
          new StringOptionsModel(Constants.I18N, PopupType.permanent.name(), PopupType.modal.name(),
                                 PopupType.temporary.name());

  /**
   * Renders a view picker, the popup kind, and keep-timestamp and diagnostic checkboxes. A
   * reaction without a popup type leaves the select without a preselected value.
   */
  @SuppressWarnings({"deprecation"})
  private void renderPopupFields(final Writer out, final Locale locale, final Reaction reaction, final ReactionType flowType) throws IOException {
    String viewId = null, viewDisplayName = null;
    PopupType popupType = null;
    boolean keepTimestamp = false;
    boolean diagnostic = false;
    if (reaction instanceof PopupReaction) {
      final PopupReaction popupReaction = (PopupReaction)reaction;
      viewId = popupReaction.getViewId();
      viewDisplayName = ModuleManager.getViewDisplayName(viewId, locale);
      popupType = popupReaction.getPopupType();
      keepTimestamp = popupReaction.isKeepTimestamp();
      diagnostic = popupReaction.isDiagnostic();
    }

    out.append("<tbody");
    if (flowType != ReactionType.popup)
      out.write(" style=\"display: none\"");
    out.append(">");

    renderViewSelector(out, locale, "view", POPUP, viewId, viewDisplayName);

    // type
    out.append("<tr><td>");
    RenderUtils.renderLabel(out, Constants.I18N, locale, "type", ReactionEditor.POPUP_TYPE);
    out.write("</td><td>");
    RenderUtils.renderSelect(out, locale, ReactionEditor.POPUP_TYPE,
                             popupType == null ? null : popupType.name(), POPUP_TYPES, false, (String[][])null);
    out.write("</td></tr>");


    // keep timestamp
    out.write("<tr><td colspan=\"2\">");
    RenderUtils.renderCheckboxField(out, Constants.I18N, locale, "keepTimestamp",
                                    ReactionEditor.POPUP_KEEP_TIMESTAMP, "true", null, keepTimestamp, false,
                                    (String[][])null);
    out.write("</td></tr>");

    // diagnostic
    out.write("<tr><td colspan=\"2\">");
    RenderUtils.renderCheckboxField(out, Constants.I18N, locale, "startDiagnostic",
                                    POPUP_DIAGNOSTIC, "true", null, diagnostic, false, (String[][])null);
    out.append("</td></tr></tbody>");
  }

  /**
   * Renders one radio group named "update" with the values nothing, ui and context. The group
   * defaults to nothing unless the reaction is a PreviousReaction.
   */
  @SuppressWarnings({"deprecation"})
  private static void renderPreviousFields(final Writer out, final Locale locale, final Reaction reaction, final ReactionType flowType) throws IOException {
    PreviousUpdateType updateType = PreviousUpdateType.nothing;
    if (reaction instanceof PreviousReaction) {
      updateType = ((PreviousReaction)reaction).getUpdateType();
    }

    out.append("<tbody");
    if (flowType != ReactionType.previous)
      out.write(" style=\"display: none\"");
    // The label text comes from the core I18N bundle, while the note after the first radio comes
    // from the portal bundle.
    out.append("><tr><td valign=\"top\"><label>").
            append(com.raldaro.wcf.core.Constants.I18N.getHtmlString(locale, ReactionEditor.PREVIOUS_UPDATE)).
            append("</label></td><td><div>");
    RenderUtils.renderRadioField(out, com.raldaro.wcf.core.Constants.I18N, locale, "previousUpdateType.nothing",
                                 PREVIOUS_UPDATE, "nothing", updateType == PreviousUpdateType.nothing, false,
                                 (String[][])null);
    out.append("<span class=\"dim\" style=\"vertical-align: middle\">&nbsp;").
            append(Constants.I18N.getHtmlString(locale, "notSupportedInSequence")).
            append("</span></div><div>");

    RenderUtils.renderRadioField(out, com.raldaro.wcf.core.Constants.I18N, locale, "previousUpdateType.ui",
                                 PREVIOUS_UPDATE, "ui", updateType == PreviousUpdateType.ui, false,
                                 (String[][])null);
    out.append("</div><div>");

    RenderUtils.renderRadioField(out, com.raldaro.wcf.core.Constants.I18N, locale, "previousUpdateType.context",
                                 PREVIOUS_UPDATE, "context", updateType == PreviousUpdateType.context, false,
                                 (String[][])null);
    out.write("</td></tr></tbody>");
  } 

  /**
   * The key is read through ChooseReaction, the type that declares getContextKey, once the
   * reaction is known to be a ChooseValueReaction.
   */
  @SuppressWarnings({"deprecation"})
  private void renderChooseValueFields(final Reaction reaction, final ReactionType flowType, final RenderContext renderContext) throws IOException {
    final Writer out = renderContext.getOut();
    String key = null;
    if (reaction instanceof ChooseValueReaction) {
      key = ((ChooseReaction)reaction).getContextKey();
    }

    out.append("<tbody");
    if (flowType != ReactionType.chooseValue)
      out.write(" style=\"display: none\"");
    out.append(">");

    renderContextKeySelector(renderContext, "contextKey", ReactionEditor.CHOOSE_VALUE_KEY, "chooseValueText", key);

    out.append("</tbody>");
  }

  /**
   * Same as the choose-value fields, but it reads from a ChooseTypeReaction and writes the
   * CHOOSE_TYPE_KEY field.
   */
  @SuppressWarnings({"deprecation"})
  private void renderChooseTypeFields(final Reaction reaction, final ReactionType flowType, final RenderContext renderContext) throws IOException {
    final Writer out = renderContext.getOut();
    String key = null;
    if (reaction instanceof ChooseTypeReaction) {
      key = ((ChooseReaction)reaction).getContextKey();
    }

    out.append("<tbody");
    if (flowType != ReactionType.chooseType)
      out.write(" style=\"display: none\"");
    out.append(">");

    renderContextKeySelector(renderContext, "contextKey", ReactionEditor.CHOOSE_TYPE_KEY, "chooseTypeText", key);

    out.append("</tbody>");
  }

  /**
   * Renders a hidden task id and a read-only text field showing the task's display name. The text
   * field's id is based on guid, so it stays unique per component instance.
   */
  @SuppressWarnings({"deprecation"})
  private void renderInvokeTaskFields(final Writer out, final Locale locale, final Reaction reaction, final ReactionType flowType) throws IOException {
    String taskId = null;
    String taskDisplayName = null;
    if (reaction instanceof InvokeTaskReaction) {
      final InvokeTaskReaction invokeTaskReaction = (InvokeTaskReaction)reaction;
      taskId = invokeTaskReaction.getId();
      taskDisplayName = ModuleManager.getTaskDisplayName(taskId, locale);
    } else {
      // Clearing the tree's selection prevents a task chosen for an earlier node from appearing
      // preselected for a reaction that is not an invoke-task reaction.
      tasksTree.setSelectedNodeId(null);
    }

    out.append("<tbody");
    if (flowType != ReactionType.invokeTask)
      out.write(" style=\"display: none\"");
    out.append("><tr><td><label for=\"").append(guid).
            append("_task\">").append(Constants.I18N.getHtmlString(locale, "task")).
            append("</label></td>").
            append("<td><input type=\"hidden\" name=\"").append(ReactionEditor.TASK_ID);
    // Without a task the value attribute is left out, so the hidden field is submitted empty.
    if (taskId != null) {
      out.append("\" value=\"").append(StringEscapeUtils.escapeHtml(taskId));
    }
    out.append("\"/><input type=\"text\" name=\"taskName\" id=\"").append(guid).append("_task\" class=\"dropDownField\" size=\"30");
    if (taskDisplayName != null) {
      out.append("\" value=\"").append(StringEscapeUtils.escapeHtml(taskDisplayName));
    }
    out.append("\" readonly=\"readonly\" autocomplete=\"off\"/></td></tr></tbody>");
  }

  /**
   * sequence has no fields here; only the empty, possibly hidden tbody is written.
   */
  private static void renderSequenceFields(final Writer out, final ReactionType flowType) throws IOException {
    out.append("<tbody");
    if (flowType != ReactionType.sequence)
      out.write(" style=\"display: none\"");
    out.write("></tbody>");
  }

  /**
   * Renders one context-key picker for the help topic key, prefilled only from a ShowHelpReaction.
   */
  @SuppressWarnings({"deprecation"})
  private void renderShowHelpFields(final Reaction reaction, final ReactionType flowType, final RenderContext renderContext) throws IOException {
    final Writer out = renderContext.getOut();
    String key = null;
    if (reaction instanceof ShowHelpReaction) {
      key = ((ShowHelpReaction)reaction).getTopicKey();
    }

    out.append("<tbody");
    if (flowType != ReactionType.showHelp)
      out.write(" style=\"display: none\"");
    out.append(">");

    renderContextKeySelector(renderContext, "contextKey", ReactionEditor.SHOW_HELP_KEY, "showHelpText", key);

    out.append("</tbody>");
  }

  /**
   * Renders a select over all ViewType values, preselecting the reaction's view type when it is a
   * CreateViewReaction.
   */
  @SuppressWarnings({"deprecation"})
  private static void renderCreateViewFields(final Writer out, final Locale locale, final Reaction reaction, final ReactionType flowType) throws IOException {
    ViewType viewType = null;
    if (reaction instanceof CreateViewReaction) {
      viewType = ((CreateViewReaction)reaction).getViewType();
    }

    out.append("<tbody");
    if (flowType != ReactionType.createView)
      out.write(" style=\"display: none\"");
    out.write("><tr><td>");
    RenderUtils.renderLabel(out, Constants.I18N, locale, "type", ReactionEditor.CREATE_VIEW_TYPE);
    out.write("</td><td>");
    RenderUtils.renderSelect(out, com.raldaro.wcf.core.Constants.I18N, locale, ReactionEditor.CREATE_VIEW_TYPE, "viewType.",
                             viewType, ViewType.values(), false, (String[][])null);
    out.write("</td></tr></tbody>");
  }
  
  /**
   * The tbody is always written, but it holds the checkbox only when null is allowed. The checkbox
   * is checked when the node has no reaction, so this path expects a node to be set.
   */
  private void renderSetToNull(final Writer out, final Locale locale) throws IOException {
    out.append("<tbody>");

    if (allowNull) {
      out.append("<tr><td colspan=\"2\">");
      final String id = "setToNull";
      RenderUtils.renderCheckbox(out, id, null, node.getReaction() == null, false, (String[][])null);
      RenderUtils.renderLabel(out, Constants.I18N, locale, "leaveUnspecified", id);
      out.append("</td></tr>");
    }

    out.append("</tbody>");
  }
  
  /**
   * Walks up from the node to the nearest ancestor whose reaction is a ChooseTypeReaction, and
   * writes that reaction's context key as "parentChooseTypeKey". On the way, it records the first
   * CaseTypeNode ancestor's data type and list flag. Example: for ChooseType node > non-default
   * CaseTypeNode(T) > plain node, it writes the choose key plus parentCaseDataType=T. For a node
   * that is itself a non-default CaseTypeNode, ancestor cases are ignored and no case data is
   * written, because renderCaseTypeBody edits its own type.
   */
  private void renderParentChooseTypeKey(final Writer out) throws IOException {
    // A default-case node does not count, so its ancestors' case types are still looked for.
    final boolean isNonDefaultCaseNode = (node instanceof CaseTypeNode && !((CaseTypeNode)node).isDefaultCase());
    boolean caseTypeNodeFound = isNonDefaultCaseNode;
    String caseDataType = null;
    boolean caseIsList = false;
    // With no node, the loop does not run and nothing is written.
    SimpleTreeNode parent = node == null ? null : node.getParent();
    while (parent != null) {
      if (parent instanceof ReactionNode) {
        // A CaseTypeNode that also holds the ChooseTypeReaction is both recorded here and ends the
        // walk below. Case nodes above the nearest choose-type ancestor are never seen.
        if (parent instanceof CaseTypeNode && !caseTypeNodeFound) {
          caseTypeNodeFound = true;
          final CaseTypeNode caseTypeNode = (CaseTypeNode) parent;
          caseDataType = caseTypeNode.getQualifiedDataType();
          caseIsList = caseTypeNode.isList();
        }
        final ReactionNode parentNode = (ReactionNode)parent;
        final Reaction parentReaction = parentNode.getReaction();
        if (parentReaction instanceof ChooseTypeReaction) {
          RenderUtils.renderHidden(out, "parentChooseTypeKey",
                                   ((ChooseTypeReaction)parentReaction).getContextKey());
          break;
        }
      }
      parent = parent.getParent();
    }
    // caseDataType can still be null here if the recorded case node has no qualified data type; it
    // is passed on as is.
    if (!isNonDefaultCaseNode && caseTypeNodeFound) {
      RenderUtils.renderHidden(out, "parentCaseDataType", caseDataType);
      RenderUtils.renderHidden(out, "parentCaseIsList", String.valueOf(caseIsList));
    }
  }

  /**
   * The tbody is always written. It holds a case value input only when the node is a non-default
   * CaseValueNode.
   */
  private void renderCaseValueBody(final Writer out, final Locale locale) throws IOException {
    out.append("<tbody>");

    if (node instanceof CaseValueNode) {
      final CaseValueNode caseNode = (CaseValueNode) node;
      if (!caseNode.isDefaultCase()) {
        final String caseValue = caseNode.getCaseValue();
        out.append("<tr><td>");
        RenderUtils.renderLabel(out, Constants.I18N, locale, "caseValue", "caseValue");
        out.append("</td>").
                append("<td>");
        RenderUtils.renderTextInput(out, "caseValue", "15", caseValue, false, (String[][])null);
        out.append("</td></tr>");
      }
    }

    out.append("</tbody>");
  }

  /**
   * The tbody is always written. It holds the data type picker and list checkbox only when the
   * node is a non-default CaseTypeNode.
   */
  private void renderCaseTypeBody(final RenderContext renderContext) throws IOException {
    final Writer out = renderContext.getOut();
    final Locale locale = renderContext.getLocale();
    out.append("<tbody>");

    if (node instanceof CaseTypeNode) {
      final CaseTypeNode caseTypeNode = (CaseTypeNode) node;
      if (!caseTypeNode.isDefaultCase()) {
        final com.raldaro.wcf.data.wcfdo.Type type = caseTypeNode.getDataType();
        final boolean isList = caseTypeNode.isList();
        // Seeds the type selector with the node's type, so getSelectedType and the setType action
        // start from it.
        typeSelector.setType(type, renderContext);
        final String idValue = type == null ? null : type.getQualifiedName();
        final String textValue = type == null ? null : TypeUtils.getTypeDisplayName(type, locale);
        // The hidden "dataType" field carries the qualified name, and the read-only "dataTypeText"
        // field shows the localized display name. A null type leaves both value attributes out.
        out.append("<tr><td><label for=\"").append(guid).append("_dataType\">").
                append(Constants.I18N.getHtmlString(locale, DATA_TYPE_NAME)).
                append("</label></td>").
                append("<td><input type=\"hidden\" name=\"").append(ReactionEditor.DATA_TYPE_NAME);
        if (idValue != null) {
          out.append("\" value=\"").append(StringEscapeUtils.escapeHtml(idValue));
        }
        out.append("\"/><input type=\"text\" name=\"").append(DATA_TYPE_NAME).append("Text\" id=\"").append(guid).append("_dataType\" class=\"popupField\" size=\"30");
        if (textValue != null) {
          out.append("\" value=\"").append(StringEscapeUtils.escapeHtml(textValue));
        }
        out.append("\" readonly=\"readonly\" autocomplete=\"off\"/></td></tr>").
                append("<tr><td colspan=\"2\">");
        RenderUtils.renderCheckboxField(out, Constants.I18N, locale, "list", DATA_TYPE_LIST_NAME, "true", null,
                                        isList, false, (String[][])null);
        out.append("</td></tr>");
      }
    }

    out.append("</tbody>");
  }

  /**
   * Renders a view picker row. The text field is named idName + "Name": for DWELL, the hidden
   * field is "dwell", the text field "dwellName", and the element id guid + "_dwell".
   */
  private void renderViewSelector(@NotNull final Writer out, @NotNull final Locale locale,
                                  @NotNull final String labelKey, @NotNull final String idName,
                                  @Nullable final String viewId, @Nullable final String viewDisplayName)
          throws IOException {
    renderSelector(out, locale, "popupField", labelKey, idName, idName + "Name", viewId, viewDisplayName);
  }

  /**
   * Renders a context-key picker row. Its display text is the key with its type appended by the
   * list model, or no text when the key is null.
   */
  private void renderContextKeySelector(@NotNull final RenderContext renderContext, @NotNull final String labelKey,
                                        @NotNull final String idName, @NotNull final String textName,
                                        @Nullable final String key)
          throws IOException {
    final Writer out = renderContext.getOut();
    final Locale locale = renderContext.getLocale();
    renderSelector(out, locale, "dropDownField", labelKey, idName, textName, key,
                   key == null ? null : contextKeysListModel.appendTypeToKey(key, renderContext));
  }

  /**
   * Writes one table row: a label bound to guid_idName, a hidden input named idName holding the
   * value, and a read-only text input with the CSS class given in type. Values are HTML-escaped,
   * and a null value drops the value attribute entirely.
   */
  private void renderSelector(@NotNull final Writer out, @NotNull final Locale locale,
                              @NotNull final String type, @NotNull final String labelKey,
                              @NotNull final String idName, @NotNull final String textName,
                              @Nullable final String idValue, @Nullable final String text)
          throws IOException {
    out.append("<tr><td><label for=\"").append(guid).append('_').append(idName).
            append("\">").append(Constants.I18N.getHtmlString(locale, labelKey)).
            append("</label></td>").
            append("<td><input type=\"hidden\" name=\"").append(idName);
    if (idValue != null) {
      out.append("\" value=\"").append(StringEscapeUtils.escapeHtml(idValue));
    }
    out.append("\"/><input type=\"text\" name=\"").append(textName).append("\" id=\"").append(guid).append('_').
            append(idName).append("\" class=\"").append(type).append("\" size=\"35");
    if (text != null) {
      out.append("\" value=\"").append(StringEscapeUtils.escapeHtml(text));
    }
    out.append("\" readonly=\"readonly\" autocomplete=\"off\"/></td></tr>");
  }  
 
  /**
   * Wraps the nested context editor in a labelled div.
   */
  private void renderContext(RenderContext renderContext) throws IOException {
    final Writer out = renderContext.getOut();
    out.write("<div id=\"flowContextDiv\" style=\"width: 32em;");

    // Hidden only in the allowNull case without a reaction, matching the hidden type menu.
    if (!isReactionSet() && allowNull) {
      out.write(" display: none");
    }
    out.write("\"><label>");
    out.write(Constants.I18N.getString(renderContext.getLocale(), "context"));
    out.write("</label><div class=\"nested\">");
    contextEditor.render(renderContext);
    out.write("</div></div>");
  }

  /**
   * Looked up once, when the class is initialized, by its registered name. The activity select
   * takes its options from this type's static instances.
   */
  private static final Type ACTIVITY_TYPE = (Type)NameRegistry.getObject("forge.ui.main.Activity");

  /**
   * A view list whose filter follows the "filterType" request parameter.
   */
  private static class ViewsModel extends AllViewsModel {
    public ViewsModel(final AbstractViewFlowFilter filter) {
      super(filter);
    }

    @Override
    public void refresh(@NotNull final ComponentContext componentContext) {
      // Without the parameter, the previous filter type and no-selection setting are kept. An
      // unknown name makes valueOf throw IllegalArgumentException.
      final String filterTypeName = componentContext.getParameter("filterType"); //$NON-NLS-1$
      if (filterTypeName != null) {
        final AbstractViewFlowFilter.FilterType filterType = AbstractViewFlowFilter.FilterType.valueOf(filterTypeName);
        ((AbstractViewFlowFilter)(filter)).setFilterType(filterType);
        // only the restart view may be left unselected
        if (filterType == AbstractViewFlowFilter.FilterType.nextPageStartFrom) {
          // Only the restart view of a next-page reaction may be left empty, so every other filter
          // type turns the no-selection option off again.
          setAllowNoSelection(true);
        } else {
          setAllowNoSelection(false);
        }
      }
      // The filter is updated before the base refresh, so the refreshed view list already uses the
      // new filter type.
      super.refresh(componentContext);
    }
  }

  /**
   * Puts the context editor's live context in front of a parent provider. Keys and meta data come
   * from the editor first and fall back to the parent.
   */
  private static class ContextEditorProvider implements ContextKeyProvider {
    private final ContextEditor contextEditor;
    private final ContextKeyProvider parent;

    private ContextEditorProvider(final ContextEditor contextEditor, final @NotNull ContextKeyProvider parent) {
      this.contextEditor = contextEditor;
      this.parent = parent;
    }

    @Override
    @NotNull
    public Set<String> getContextKeys(@NotNull ComponentContext componentContext, boolean canUseCurrentParameter) {
      // The editor's keys are added to the set the parent returns. A key found in both appears
      // once.
      final Set<String> keys = parent.getContextKeys(componentContext, canUseCurrentParameter);
      keys.addAll(contextEditor.getContextKeys(componentContext, canUseCurrentParameter));

      return keys;
    }

    @Override
    @NotNull
    public Set<String> getTimeRangeKeys(@NotNull ComponentContext componentContext) {
      final Set<String> keys = parent.getTimeRangeKeys(componentContext);
      // Only keys whose resolved data object type is assignable to the time range type are added
      // to the parent's time range keys.
      for (final String key : contextEditor.getContext().keySet()) {
        final ValueMetaData metaData = getMetaData(key, componentContext);
        if (!TypeSupport.isAssignableFrom(TypeRegistry.WCF_TIME_RANGE, metaData.getDataObjectType())) {
          continue;
        }
        keys.add(key);
      }
      return keys;
    }

    @Override
    @NotNull
    public ValueMetaData getMetaData(final String contextKey, final @NotNull ComponentContext componentContext) {
      // Keys set in the edited context are resolved by DataSupport against this provider, so they
      // can refer to other keys of the same layer.
      final Object value = contextEditor.getContext().get(contextKey);
      if (value != null) {
        // A value that refers to its own key is resolved against the parent instead, so the lookup
        // reads the outer definition rather than asking this layer for the same key again.
        final ContextKeyProvider provider = ContextUtils.isSelfReferencingContextRV(value, contextKey) ? parent : this;
        return DataSupport.getMetaData(value, provider, componentContext);
      }
      // Keys absent from the editor's context are delegated unchanged to the parent.
      return parent.getMetaData(contextKey, componentContext);
    }

    @Override
    @Nullable
    public ContextKeyMetaDataProvider getParent() {
      return parent;
    }
  }

  /**
   * One layer of the provider chain, built from an ancestor reaction's context map with the next
   * outer provider as its parent. getMetaData is inherited from ProviderFromContext.
   */
  private static class ReactionProvider extends ProviderFromContext implements ContextKeyProvider {
    private final ContextKeyProvider parentProvider;

    /**
     * The parent is stored here and also passed to the superclass, so key and time range lookups
     * can reach it directly.
     */
    public ReactionProvider(final Map<String, Object> context, final @NotNull ContextKeyProvider parentProvider) {
      super(context, parentProvider);
      this.parentProvider = parentProvider;
    }

    @Override
    @NotNull
    public Set<String> getContextKeys(@NotNull ComponentContext componentContext, boolean canUseCurrentParameter) {
      final Set<String> keys = parentProvider.getContextKeys(componentContext, canUseCurrentParameter);
      // This reaction's context keys are added on top of the keys of every outer layer.
      keys.addAll(context.keySet());

      return keys;
    }

    @Override
    @NotNull
    public Set<String> getTimeRangeKeys(@NotNull ComponentContext componentContext) {
      final Set<String> keys = parentProvider.getTimeRangeKeys(componentContext);
      // Same filtering as in ContextEditorProvider, applied to this ancestor reaction's context
      // map.
      for (final String key : context.keySet()) {
        final ValueMetaData metaData = getMetaData(key, componentContext);
        if (!TypeSupport.isAssignableFrom(TypeRegistry.WCF_TIME_RANGE, metaData.getDataObjectType())) {
          continue;
        }
        keys.add(key);
      }

      return keys;
    }
  }
}

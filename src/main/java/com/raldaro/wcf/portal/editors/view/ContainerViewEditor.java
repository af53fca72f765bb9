/*
 * Hosts the editor tab for a composite view, letting the user edit either the top-level view or
 * one view nested inside its windows. A main CompositeViewEditor is built from the view's
 * component info and owns the working copy. A second editor exists only while a nested view is
 * selected, and render, save, test and script calls go to that editor when present, otherwise to
 * the main one. A tree table backed by ContainedViewsModel lists the nested views; its model is
 * rebuilt from the working or original definition whenever either changes, and the selection is
 * kept as a node id where "/" is the root. Switching views first saves the active editor; if that
 * yields errors, warnings or infos, a confirmation dialog is shown, the target pair is held in
 * pairToSwitchTo, and the messagesConfirmed action then either completes the switch or restores
 * the previous selection.
 */
package com.raldaro.wcf.portal.editors.view;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ComponentInfo;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.info.ComponentManager;
import com.raldaro.wcf.core.module.CompositeView;
import com.raldaro.wcf.core.module.ContextManagingEntity;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.module.ModuleOperationException;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.Window;
import com.raldaro.wcf.core.util.LogBuffer;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.core.util.collections.Pair;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.ContainerViewComponent;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.components.table.Table;
import com.raldaro.wcf.portal.components.table.treetable.SimpleTreeTableNode;
import com.raldaro.wcf.portal.components.table.treetable.TreeColumnCellRenderer;
import com.raldaro.wcf.portal.components.table.treetable.TreeForTreeTable;
import com.raldaro.wcf.portal.components.table.treetable.TreeTable;
import com.raldaro.wcf.portal.components.table.treetable.TreeTableState;
import com.raldaro.wcf.portal.editors.ContextKeyProvider;
import com.raldaro.wcf.portal.editors.KeyProviderFromContext;
import com.raldaro.wcf.portal.editors.contextentity.ContextEntityEditor;
import com.raldaro.wcf.portal.editors.dialogs.ConfirmMessages;
import com.raldaro.wcf.portal.editors.moduleitem.EntityEditor;
import com.raldaro.wcf.portal.editors.moduleitem.ModuleItemEditorContainer;
import com.raldaro.wcf.portal.editors.moduleitem.ModuleItemModalEditor;
import com.raldaro.wcf.portal.editors.util.EditorUtils;
import com.raldaro.wcf.portal.validators.DefinitionValidator;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Several base-class hooks are overridden only to throw IllegalStateException, because definition
 * access, permission checks and test rendering go through the delegate editors instead.
 */
public class ContainerViewEditor extends EntityEditor<CompositeView> {
   private static final Log LOG = LogFactory.getLog(ContainerViewEditor.class);
   /**
    * Constructor signature looked up reflectively on a component's editor class; its order (id,
    * path, container, module) must match the arguments passed to newInstance in getEditor.
    */
   private static final Class<?>[] CONSTRUCTOR_PARAMS = {String.class, String.class, ModuleItemEditorContainer.class, Module.class};
   private static final String VIEWS_TREE_ID = "containedViewsTree";
   /**
    * Editor for the top-level view; getWorkingCopy, checkDelete and getDefinitionValidator of this
    * class all read from it.
    */
   private final CompositeViewEditor mainViewEditor;
   /**
    * Tree model of contained views, rebuilt through setContainerView and queried by node id for
    * the selected pair.
    */
   private final ContainedViewsModel model;
   private final TreeTable viewsTree;
   /**
    * Null while the root is shown; set by updateCurrentViewEditor and dropped by
    * clearCurrentContainedView or reset.
    */
   private ViewEditor<?> currentViewEditor;
   /**
    * Created lazily by initConfirmOnViewSelect and added as a child only once, then reused for
    * every confirmation.
    */
   private ConfirmMessages confirmOnViewSelect;
   /**
    * Target of a view switch that is waiting on the confirmation dialog; processMessagesConfirmed
    * reads it when the user answers.
    */
   private ViewPair pairToSwitchTo;
   /**
    * "/" is the root node id and means no nested view is selected.
    */
   private String selectedContainedViewNodeId = "/";
   /**
    * Restored by resetToPreviousSelectedView when the user declines a confirmation, so the tree
    * selection goes back to where it was.
    */
   private String previousSelectedContainedViewNodeId = "/";


   /**
    * Builds the main editor, then the contained-views tree; the tree starts with an empty model
    * until setCurrentDefinition, handleAddDefinition or another setter fills it.
    */
   public ContainerViewEditor(String id, ModuleItemEditorContainer container, Module module, String componentId) {
      super(id, container.getPath(), container, module, ModuleItemType.view);
      // Passing null info makes getEditor look the component up by id, so an unknown componentId
      // fails here with IllegalArgumentException.
      mainViewEditor = getEditor(componentId, null, "mainViewEditor", module);
      // Back-reference lets the main editor reach this container's package-level methods such as
      // editNewContainedView.
      mainViewEditor.setContainerViewEditor(this);
      addComponent(mainViewEditor);

      model = new ContainedViewsModel();
      viewsTree = new TreeTable(path, VIEWS_TREE_ID, model);

      // NameRenderer gives the root row a localized label instead of the default node text.
      viewsTree.setTreeColumnCellRenderer(new NameRenderer(viewsTree));
      final TreeTableState tableState = viewsTree.getTableState();
      // Sorting is off so rows stay in the model's order.
      tableState.setSortable(false);
      // The root row is rendered so the user can select "/" to go back to the main view.
      tableState.getTreeState().setRenderRoot(true);

      addComponent(viewsTree);
   }

   /**
    * Walks a slash-separated window path one token at a time and selects the deepest nested view
    * it can reach. A null path drops any nested editor and resets the selection.
    */
   public void setCurrentNestedView(@Nullable String windowPath, ActionContext actionContext) {
      if (windowPath == null) {
         clearCurrentContainedView();
         return;
      }
      CompositeView containerView = null;
      View containedView = null;

      CompositeView currentContainer = mainViewEditor.getOriginalDefinition();
      // StringUtils.split drops empty tokens, so "/w1//w2" yields w1 and w2; an empty or "/" path
      // yields no tokens and leaves the current editor unchanged.
      final String[] windowIds = StringUtils.split(windowPath, '/');
      for (int i = 0; i < windowIds.length; i++) {
         // Descends into the view found for the previous token when it is composite. Example
         // "w1/w2": w1 in the main view gives V1 (composite); on w2 the container becomes V1 and
         // w2 gives V2, ending with the pair (V2, V1).
         if (containedView instanceof CompositeView) {
            currentContainer = (CompositeView) containedView;
         }
         Window window = currentContainer.getWindow(windowIds[i]);
         // A missing or non-nested window stops the walk but keeps the last pair found, so with
         // "w1/missing" the pair stays (V1, main view).
         if (window == null) {
            break;
         }
         if (!window.isViewNested()) {
            break;
         }
         try {
            containedView = window.getView();
            containerView = currentContainer;
         } catch (DefinitionNotFoundException e) {
            LOG.error("error getting nested view from window. Main viewId=" + currentContainer.getFullyQualifiedId() +
                  " windowPath=" + windowPath + " pathTokenIndex=" + i, e);
            break;
         }
      }

      // Nothing changes unless at least one token resolved to a nested view.
      if (containerView != null && containedView != null) {
         setSelectedView(containedView, containerView);
         changeToSelectedNestedView(new ViewPair(containedView, containerView), actionContext);
      }
   }


   /**
    * Null means the root is selected; the model lookup can also return null when the stored id has
    * no node in the rebuilt tree, which editDefinition checks for.
    */
   @Nullable ViewPair getSelectedViewPair() {
      if ("/".equals(selectedContainedViewNodeId)) {
         return null;
      }
      return model.getViewPair(selectedContainedViewNodeId);
   }

   @Override
   protected void addConfirmDeleteDialog() {
      // nothing to do here
   }

   @NotNull
   private CompositeViewEditor getEditor(@NotNull String componentId, @Nullable ComponentInfo info, String editorId, Module editorModule) {
      if (info == null) {
         info = ComponentManager.getViewComponentInfo(componentId);
         if (info == null) {
            throw new IllegalArgumentException("Unknown view component: " + componentId);
         }
      }

      CompositeViewEditor newEditor = null;
      try {
         Class<?> editorClass = info.getEditorClass();
         if (editorClass != null) {
            newEditor = (CompositeViewEditor) editorClass.getConstructor(CONSTRUCTOR_PARAMS).newInstance(editorId, path, container, editorModule);
         }
      } catch (Exception e) {
         throw new IllegalStateException("Error creating editor: " + info.getId(), e);
      } catch (LinkageError e) {
         throw new IllegalStateException("Error loading editor class: " + info.getId(), e);
      }

      if (newEditor == null) {
         newEditor = new DefaultCompositeViewEditor(editorId, path, container, module, componentId);
      }
      return newEditor;
   }

   @Override
   protected void cleanup() {
      super.cleanup();

      mainViewEditor.cleanup();

      if (currentViewEditor != null) {
         currentViewEditor.cleanup();
      }
   }

   @Override
   public void setCurrentDefinition(CompositeView view) {
      super.setCurrentDefinition(view);
      mainViewEditor.setCurrentDefinition(view);
      setContainerView(getOriginalDefinition());
   }

   @Override
   @NotNull public CompositeView getWorkingCopy() {
      return mainViewEditor.getWorkingCopy();
   }

   @Override
   protected void setWorkingCopy(CompositeView view) {
      // nop - never call this
   }

   @Override
   @NotNull public CompositeView getCurrentDefinition() {
      throw new IllegalStateException("getCurrentDefinition not expected to be called");
   }

   @Override
   public void setDefinitionAuth(boolean auth) {
      super.setDefinitionAuth(auth);
      mainViewEditor.setDefinitionAuth(auth);
   }

   @Override
   public CompositeView getUpdatedDefinition() {
      throw new IllegalStateException("getUpdatedDefinition() not expected to be called on ContainerViewEditor");
   }

   @Override
   @NotNull protected CompositeView handleAddDefinition(@NotNull ActionContext actionContext) {
      mainViewEditor.addDefinition(actionContext);
      final CompositeView wc = mainViewEditor.getWorkingCopy();
      setContainerView(wc);
      return wc;
   }

   @Override
   public boolean copyEntity(ActionContext actionContext, CompositeView view) {
      mode = ModuleItemModalEditor.Mode.copy;
      boolean rc = mainViewEditor.copyEntity(actionContext, view);
      setContainerView(getWorkingCopy());
      return rc;
   }

   @Override
   protected void convertDefinition(String targetId, ComponentContext componentContext) {
      final ContainerViewEditor containerViewEditor = new ContainerViewEditor(container.getNextTabId(), container, module, targetId);
      final CompositeView src = getOriginalDefinition();
      try {
         containerViewEditor.convertView(src, targetId, componentContext);
         container.removeTab(this);
         container.addTab(containerViewEditor, true);
      } catch (ModuleOperationException e) {
         final Locale locale = componentContext.getLocale();
         LOG.error("Error converting view, id=" + src.getFullyQualifiedId(), e);
         componentContext.getErrors().add(Constants.I18N.getString(locale, "errorConvertingView", src.getDisplayName(locale)));
      }
   }

   private void convertView(CompositeView compositeView, String targetComponentId, ComponentContext componentContext) throws ModuleOperationException {
      // Definition and auth are set before the main editor converts, and the tree is rebuilt only
      // afterwards from the converted working copy.
      mode = ModuleItemModalEditor.Mode.convert;
      setCurrentDefinition(compositeView);
      setDefinitionAuth(true);
      mainViewEditor.convertView(compositeView, targetComponentId, componentContext);
      setContainerView(getWorkingCopy());
   }

   @Override
   protected @NotNull CompositeView getConvertedDefinition(String targetId, ComponentContext componentContext) throws ModuleOperationException {
      throw new IllegalStateException("getConvertedDefinition unexpectedly called");
   }


   @Override
   public boolean checkCopy(CompositeView view, ComponentContext componentContext) {
      return ((ContextEntityEditor) mainViewEditor).checkCopy((ContextManagingEntity) view, componentContext);
   }

   @Override
   protected String checkDelete(ActionContext actionContext) {
      return mainViewEditor.checkDelete(actionContext);
   }


   void refreshOnWindowDelete() {
      // Applies the nested editor's pending changes before rebuilding the tree from the working
      // copy, so the rebuilt tree reflects them along with the deleted window.
      if (currentViewEditor != null) {
         currentViewEditor.applyChanges();
      }
      setContainerView(getWorkingCopy());
   }

   /**
    * Opens a view just added inside a container. The tree is rebuilt first so the new view has a
    * node, since setSelectedView ignores views without one; unlike editExistingContainedView there
    * is no save or confirmation step.
    */
   String editNewContainedView(View containedView, CompositeView containerView, ActionContext actionContext) {
      if (currentViewEditor == null) {
         setContainerView(getWorkingCopy());
      } else {
         applyCurrentViewEditorChanges();
      }
      setSelectedView(containedView, containerView);
      changeToSelectedNestedView(new ViewPair(containedView, containerView), actionContext);
      return container.getPath();
   }

   private void applyCurrentViewEditorChanges() {
      // Precondition: a nested editor is active. Its changes go into the shared working copy, the
      // editor is reset, and the tree is rebuilt to match.
      assert currentViewEditor != null;
      currentViewEditor.applyChanges();
      currentViewEditor.reset();
      setContainerView(getWorkingCopy());
   }

   String editExistingContainedView(View containedView, CompositeView containerView, ActionContext actionContext) {
      final ViewPair viewPair = new ViewPair(containedView, containerView);
      // Saving the active editor may need confirmation; in that case the pair is parked and the
      // selection stays put until processMessagesConfirmed runs with the "inspect" parameter.
      String result = saveCurrentEditor(actionContext);
      if (result != null) {
         pairToSwitchTo = viewPair;
         return result;
      }

      setSelectedView(containedView, containerView);
      changeToSelectedNestedView(viewPair, actionContext);
      return container.getPath();
   }

   @ProcessAction(value = "inspectNestedView")
   public String processInspectNestedView(ActionContext actionContext) {
      CompositeView containerView;
      if (currentViewEditor == null) {
         containerView = mainViewEditor.getOriginalDefinition();
      } else {
         containerView = (CompositeView) currentViewEditor.getOriginalDefinition();
      }
      Window window = containerView.getWindow(actionContext.getParameter("id"));
      try {
         View containedView = window.getView();
         setSelectedView(containedView, containerView);
         changeToSelectedNestedView(new ViewPair(containedView, containerView), actionContext);
      } catch (DefinitionNotFoundException e) {
         final Locale locale = actionContext.getLocale();
         final List<String> errors = actionContext.getErrors();
         errors.add(Constants.I18N.getString(locale, "viewNotFound", window.getViewId()));
      }
      return container.getPath();
   }

   @ProcessAction(value = "selectContainedView")
   public String processSelectContainedView(ActionContext actionContext) {
      // The new tree selection is read before saving, so the parked pair is the newly chosen one
      // and the old node id stays available for a decline.
      updateSelectedView();
      String result = saveCurrentEditor(actionContext);
      if (result != null) {
         pairToSwitchTo = getSelectedViewPair();
         return result;
      }
      changeToSelectedNestedView(getSelectedViewPair(), actionContext);
      return container.getPath();
   }

   /**
    * Returns null when the switch may go ahead, otherwise the confirmation dialog's path. With
    * mode null (display mode) there is nothing to save. Otherwise the active editor's save runs
    * and its log decides: errors beat warnings, which beat infos, so a buffer with one warning and
    * one info shows the warnings dialog. Only errors copy the buffer into this editor's log. A
    * nested editor with a clean log has its changes applied at once; the main editor needs no
    * apply step since its working copy is this editor's.
    */
   private String saveCurrentEditor(ActionContext actionContext) {
      if (mode == null) {
         return null;
      }

      final Locale locale = actionContext.getLocale();
      if (currentViewEditor == null) {
         mainViewEditor.clearMessages();
         mainViewEditor.handleSaveAction(actionContext);
         LogBuffer buffer = mainViewEditor.getLog();
         EditorUtils.generatedIgnoredMessage(buffer, locale);
         if (buffer.hasErrors()) {
            initConfirmOnViewSelect();
            confirmOnViewSelect.setTitleKey("errorsFoundTitle");
            confirmOnViewSelect.setConfirmMessageKey("onViewSelectConfirmMainErrors", getWorkingCopy().getDisplayName(locale));
            confirmOnViewSelect.setLog(buffer);
            // The X-WCF-State header tells the client which kind of confirmation is being shown.
            actionContext.addHeader("X-WCF-State", "confirmErrors");
            log.clear();
            log.add(buffer);
            return confirmOnViewSelect.getPath();
         } else if (buffer.hasWarnings()) {
            return setupConfirmMessageForWarnings(actionContext, buffer, getWorkingCopy().getDisplayName(locale));
         } else if (buffer.hasInfos()) {
            return setupConfirmMessageForInfos(actionContext, buffer, getWorkingCopy().getDisplayName(locale));
         }
      } else {
         currentViewEditor.clearMessages();
         currentViewEditor.handleSaveAction(actionContext);
         LogBuffer buffer = currentViewEditor.getLog();
         EditorUtils.generatedIgnoredMessage(buffer, locale);
         if (buffer.hasErrors()) {
            initConfirmOnViewSelect();
            confirmOnViewSelect.setTitleKey("errorsFoundTitle");
            confirmOnViewSelect.setConfirmMessageKey("onViewSelectConfirmErrors", ((View) currentViewEditor.getWorkingCopy()).getDisplayName(locale));
            confirmOnViewSelect.setLog(buffer);
            actionContext.addHeader("X-WCF-State", "confirmErrors");

            log.clear();
            log.add(buffer);

            return confirmOnViewSelect.getPath();
         } else if (buffer.hasWarnings()) {
            return setupConfirmMessageForWarnings(actionContext, buffer, ((View) currentViewEditor.getWorkingCopy()).getDisplayName(locale));
         } else if (buffer.hasInfos()) {
            return setupConfirmMessageForInfos(actionContext, buffer, ((View) currentViewEditor.getWorkingCopy()).getDisplayName(locale));
         }
         log.clear();
         applyCurrentViewEditorChanges();
      }
      return null;
   }

   private void initConfirmOnViewSelect() {
      // Lazy creation keeps one dialog component as a child no matter how many switches need
      // confirmation.
      if (confirmOnViewSelect == null) {
         confirmOnViewSelect = new ConfirmMessages("confirmMessages", path);
         addComponent(confirmOnViewSelect);
      }
   }

   /**
    * Same dialog as the error case with warning keys; unlike errors, the buffer is not copied into
    * this editor's log.
    */
   private String setupConfirmMessageForWarnings(ActionContext actionContext, LogBuffer buffer, String viewDisplayName) {
      initConfirmOnViewSelect();
      confirmOnViewSelect.setTitleKey("warningsFoundTitle");
      confirmOnViewSelect.setConfirmMessageKey("onViewSelectConfirmWarnings", viewDisplayName);
      confirmOnViewSelect.setLog(buffer);
      actionContext.addHeader("X-WCF-State", "confirmWarnings");
      return confirmOnViewSelect.getPath();
   }

   /**
    * Info variant; processMessagesConfirmed treats "infos" like "warnings" when the user accepts.
    */
   private String setupConfirmMessageForInfos(ActionContext actionContext, LogBuffer buffer, String viewDisplayName) {
      initConfirmOnViewSelect();
      confirmOnViewSelect.setTitleKey("informationMessagesFound");
      confirmOnViewSelect.setConfirmMessageKey("onViewSelectConfirmInfos", viewDisplayName);
      confirmOnViewSelect.setLog(buffer);
      actionContext.addHeader("X-WCF-State", "confirmInfos");
      return confirmOnViewSelect.getPath();
   }

   /**
    * A null pair means the root was chosen, so the nested editor is dropped instead of replaced.
    */
   private void changeToSelectedNestedView(@Nullable ViewPair viewPair, ActionContext actionContext) {
      if (viewPair == null) {
         clearCurrentContainedView();
      } else {
         updateCurrentViewEditor(viewPair, actionContext);
      }
   }

   /**
    * Builds the editor for the chosen nested view. If the component id is unknown or its class
    * cannot be loaded, a localized error is added and the current editor is left as it was.
    * Components of a ContainerViewComponent type get a composite editor linked back to this one;
    * others get a DefaultAtomicViewEditor. Both receive the container view's key provider.
    */
   private void updateCurrentViewEditor(@NotNull ViewPair viewPair, ActionContext actionContext) {
      final View view = viewPair.getContainedView();
      final String componentId = view.getComponentId();
      final ComponentInfo info = ComponentManager.getViewComponentInfo(componentId);
      if (info == null) {
         final Locale locale = actionContext.getLocale();
         actionContext.getErrors().add(Constants.I18N.getString(locale, "errorSelectingContainedView", view.getDisplayName(locale), componentId));
         return;
      }
      final Class<?> componentClass;
      try {
         componentClass = info.getComponentClass();
      } catch (ClassNotFoundException e) {
         final Locale locale = actionContext.getLocale();
         LOG.error("Error finding component class, id=" + componentId, e);
         actionContext.getErrors().add(Constants.I18N.getString(locale, "errorSelectingContainedView2", view.getDisplayName(locale), componentId));
         return;
      }
      final ContextKeyProvider containerContextKeyProvider = KeyProviderFromContext.getKeyProvider(viewPair.getContainerView());

      if (ContainerViewComponent.class.isAssignableFrom(componentClass)) {
         currentViewEditor = getEditor(componentId, info, "currentViewEditor", module);
         final CompositeViewEditor compositeViewEditor = (CompositeViewEditor) currentViewEditor;
         compositeViewEditor.setContainerViewEditor(this);
         compositeViewEditor.setCurrentDefinition((CompositeView) view);
         compositeViewEditor.setContainerKeyProvider(containerContextKeyProvider);
      } else {
         final DefaultAtomicViewEditor viewEditor = new DefaultAtomicViewEditor("currentViewEditor", path, container, module, componentId);
         viewEditor.setCurrentDefinition(view);
         viewEditor.setContainerKeyProvider(containerContextKeyProvider);
         currentViewEditor = viewEditor;
      }

      final String mainViewComponentId;
      // In add, copy, edit or convert mode the new editor starts in edit mode, and the main
      // component id comes from the working copy.
      if (mode != null) {
         currentViewEditor.editDefinition(actionContext); // switch subeditor to edit mode
         mainViewComponentId = getWorkingCopy().getComponentId();
      } else {
         mainViewComponentId = getOriginalDefinition().getComponentId();
      }

      // the nested view editor takes over this editor's auth, unless the main view is a portal component
      final boolean definitionAuth = !ViewEditor.PORTAL_COMPONENT_IDS.contains(mainViewComponentId) && auth;
      currentViewEditor.setDefinitionAuth(definitionAuth);

      // Registered as a child so rendering and actions reach the new editor.
      addComponent(currentViewEditor);
   }

   @ProcessAction(value = "messagesConfirmed")
   public String processMessagesConfirmed(ActionContext actionContext) {
      String messageType = actionContext.getParameter("type");
      String option = actionContext.getParameter("option");
      if ("yes".equals(option)) {
         if (("warnings".equals(messageType) || "infos".equals(messageType)) && (currentViewEditor != null)) {
            applyCurrentViewEditorChanges();
         }
         log.clear();
         if (actionContext.getParameter("inspect") != null) {
            setSelectedView(pairToSwitchTo.getFirst(), pairToSwitchTo.getSecond());
         }
         changeToSelectedNestedView(pairToSwitchTo, actionContext);
      } else {
         resetToPreviousSelectedView();
      }
      return container.getPath();
   }

   @Override
   public void renderToolbar(RenderContext renderContext) throws IOException {
      if (currentViewEditor == null) {
         mainViewEditor.renderToolbar(renderContext);
      } else {
         currentViewEditor.renderToolbar(renderContext);
      }
   }

   @Override
   public boolean editDefinition(ActionContext actionContext) {
      boolean rc = mainViewEditor.editDefinition(actionContext);
      if (!rc) {
         return false;
      }
      mode = ModuleItemModalEditor.Mode.edit;
      setContainerView(getWorkingCopy());
      if (currentViewEditor != null) {
         final ViewPair pair = getSelectedViewPair();
         if (pair == null) {
            // this should never happen.
            LOG.warn("failed to find working copy of currently selected nested view. User will have to navigate manually to it");
            clearCurrentContainedView();
            return true;
         }
         final View containedView = pair.getContainedView();
         if (currentViewEditor instanceof CompositeViewEditor) {
            if (!(containedView instanceof CompositeView)) {
               // this should never happen
               LOG.warn("working copy of currently selected nested view is nota composite view as expected. User will have to navigate manually to it.");
               clearCurrentContainedView();
               return true;
            }
            ((CompositeViewEditor)currentViewEditor).setCurrentDefinition((CompositeView) containedView);
         } else {
            assert currentViewEditor instanceof DefaultAtomicViewEditor;
            ((DefaultAtomicViewEditor) currentViewEditor).setCurrentDefinition(containedView);
         }
         final ContextKeyProvider provider = KeyProviderFromContext.getKeyProvider(pair.getContainerView());
         currentViewEditor.setContainerKeyProvider(provider);
         // The nested editor's result replaces the main editor's, so a refusal there makes the
         // whole call return false.
         rc = currentViewEditor.editDefinition(actionContext);
      }
      return rc;
   }

   @Override
   protected boolean allowsEdit() {
      throw new IllegalStateException("allowsEdit unexpectedly called");
   }

   @Override
   protected boolean allowsRemove() {
      throw new IllegalStateException("allowsRemove unexpectedly called");
   }

   @Override
   protected boolean allowsMove() {
      throw new IllegalStateException("allowsMove unexpectedly called");
   }

   @Override
   protected boolean allowsTest(RenderContext renderContext) {
      throw new IllegalStateException("allowsTest unexpectedly called");
   }

   @Override
   protected void renderDisplayModeTestButtons(Writer out, Locale locale, String contextPath, String themePath, String imageExt) throws IOException {
      throw new IllegalStateException("renderDisplayModeTestButtons unexpectedly called");
   }

   @Override
   protected DefinitionValidator<CompositeView> getDefinitionValidator(@NotNull LogBuffer logBuffer) {
      return mainViewEditor.getDefinitionValidator(logBuffer);
   }

   @Override
   protected String getTestDialogPath(ActionContext actionContext) throws IOException {
      throw new IllegalStateException("getTestDialogPath unexpectedly called");
   }

   @Override
   public void renderDisplayScript(@NotNull Writer scriptOut, @NotNull Map<String, String> otherArgs) throws IOException {
      otherArgs.put("containerPath", '\'' + path + '\'');
      if (currentViewEditor == null) {
         mainViewEditor.renderDisplayScript(scriptOut, otherArgs);
      } else {
         currentViewEditor.renderDisplayScript(scriptOut, otherArgs);
      }
   }

   @Override
   public void renderEditScript(RenderContext renderContext) throws IOException {
      if (currentViewEditor == null) {
         mainViewEditor.renderEditScript(renderContext);
      } else {
         currentViewEditor.renderEditScript(renderContext);
      }
      Writer scriptOut = renderContext.getScriptOut();
      // Runs after the delegate's script so the client-side 'currentEditor' component exists and
      // learns this container's path.
      scriptOut.append("Component.forElement('currentEditor').containerEditorPath = '").append(path).append("';\n");
   }

   @Override
   protected String getScriptObjectName() {
      throw new IllegalStateException("getScriptObjectName unexpectedly called");
   }

   @Override
   protected void renderHeader(RenderContext renderContext) throws IOException {
      if (!(mainViewEditor instanceof ComplexLayoutEditor) || !containsNestedView()) {
         // do not render a header for any main view that is not a complex layout view that contains
         //  a subview OR for any complex layout view that does not contain a subview
         return;
      }
      Writer out = renderContext.getOut();
      Locale locale = renderContext.getLocale();

      String label;
      if (mode == null) {
         label = Constants.I18N.getHtmlString(locale, "displayingSubview");
      } else {
         label = Constants.I18N.getHtmlString(locale, "editingSubview");
      }

      String viewName;
      if (currentViewEditor == null) {
         // "(root)" is shown while no nested editor is active, otherwise the nested view's display
         // name, which is HTML-escaped because it comes from getString rather than getHtmlString.
         viewName = Constants.I18N.getString(locale, "(root)");
      } else {
         viewName = ((View) currentViewEditor.getCurrentDefinition()).getDisplayName(locale);
      }
      out.append("<div style=\"margin: 4px 7px; white-space: nowrap;\"><label>").append(label).append("</label><input type=\"text\" id=\"").append(guid).append("_viewSelector\" class=\"dropDownField\" value=\"").append(StringEscapeUtils.escapeHtml(viewName))
            .append("\" size=\"50\" readonly=\"readonly\" style=\"margin-left: 1em\"/></div>");

      // Client script turns the read-only field into a drop-down that loads the viewSelector
      // fragment from this path.
      renderContext.getScriptOut().append("CompositeViewEditor.setupViewSelector('").append(guid).append("_viewSelector', '").append(path).append("');\n");
   }

   /**
    * Returns true at the first window holding a nested view; a view with no windows gives false.
    */
   private boolean containsNestedView() {
      CompositeView view = mainViewEditor.getCurrentDefinition();
      Collection<Window> windows = view.getWindows();
      for(Window window : windows) {
         if (window.isViewNested()) {
            return true;
         }
      }
      return false;
   }

   @RenderPart("viewSelector")
   public void renderViewSelector(FragmentContext fragmentContext) throws IOException {
      final TreeForTreeTable tree = viewsTree.getTree();
      tree.setSelectedNodeId(selectedContainedViewNodeId);
      tree.expandSelectedNodes(fragmentContext);
      viewsTree.render(fragmentContext);
      Writer out = fragmentContext.getOut();
      // The fragment carries its own script and styles because they are not merged into a full
      // page render.
      RenderUtils.renderScript(out, fragmentContext.getScriptOut(), false);
      RenderUtils.renderStyle(out, fragmentContext.getStylesOut());
   }

   @Override
   protected void renderDisplayMode(RenderContext renderContext) throws IOException {
      if (currentViewEditor == null) {
         mainViewEditor.renderDisplayMode(renderContext);
      } else {
         currentViewEditor.renderDisplayMode(renderContext);
      }
   }

   @Override
   protected void renderEditMode(RenderContext renderContext) throws IOException {
      if (currentViewEditor == null) {
         mainViewEditor.renderEditMode(renderContext);
      } else {
         currentViewEditor.renderEditMode(renderContext);
      }
   }

   @Override
   protected void handleSaveAction(ActionContext actionContext) {
      if (currentViewEditor == null) {
         mainViewEditor.clearMessages();
         mainViewEditor.handleSaveAction(actionContext);
         log.add(mainViewEditor.getConversionLog());
         log.add(mainViewEditor.getLog());
      } else {
         currentViewEditor.clearMessages();
         currentViewEditor.handleSaveAction(actionContext);
         LogBuffer buffer = currentViewEditor.getLog();
         if (buffer.hasErrors()) {
            log.add(buffer);
         } else {
            applyCurrentViewEditorChanges();
            clearCurrentContainedView();
            super.handleSaveAction(actionContext);
         }
      }
   }


   private void clearCurrentContainedView() {
      // Unregisters the nested editor before dropping it, then moves the selection back to root.
      if (currentViewEditor != null) {
         removeComponent(currentViewEditor);
         currentViewEditor = null;
      }
      resetSelectedView();
   }

   @ProcessAction(value = "heedWarnings")
   public String processHeedWarnings(ActionContext actionContext) {
      // Only re-renders the container; the assertion records that this action comes while the main
      // editor is shown.
      assert currentViewEditor == null;
      return container.getPath();
   }

   @Override
   public void reset() {
      super.reset();
      mainViewEditor.reset();
      if (currentViewEditor != null) {
         currentViewEditor = null;
      }
      setContainerView(getOriginalDefinition());
      resetSelectedView();
   }

   @Override
   protected void definitionSaved() {
      // Outside edit mode the main editor is pointed at the newly saved original before being told
      // the save happened.
      if (mainViewEditor.getMode() != ModuleItemModalEditor.Mode.edit) {
         mainViewEditor.setCurrentDefinition(getOriginalDefinition());
      }
      mainViewEditor.definitionSaved();
   }

   @Override
   @ProcessAction(value = "cancel")
   public String processCancel(ActionContext actionContext) throws IOException {
      if (mode != ModuleItemModalEditor.Mode.convert) {
         return super.processCancel(actionContext);
      }
      CompositeView view = getOriginalDefinition();
      container.removeTab(this);

      String editorId = container.getNextTabId();
      String componentId = view.getComponentId();

      ContainerViewEditor editor = new ContainerViewEditor(editorId, container, module, componentId);
      editor.setCurrentDefinition(view);
      editor.setDefinitionAuth(true);
      container.addTab(editor, true);

      return container.getPath();
   }

   @Override
   @ProcessAction(value = "test")
   public String processTest(ActionContext actionContext) throws IOException {
      String pathToRender;
      LogBuffer containedLog;
      if (currentViewEditor == null) {
         pathToRender = mainViewEditor.processTest(actionContext);
         containedLog = mainViewEditor.getLog();
      } else {
         pathToRender = currentViewEditor.processTest(actionContext);
         containedLog = currentViewEditor.getLog();
      }

      if (containedLog.hasErrors()) {
         log.add(containedLog);
      }

      return pathToRender;
   }

   /**
    * Rebuilds the tree model; callers pass the original in display situations and the working copy
    * while editing.
    */
   private void setContainerView(@NotNull View view) {
      model.setContainerView(view);
   }

   private void updateSelectedView() {
      previousSelectedContainedViewNodeId = selectedContainedViewNodeId;
      // Null from the tree, i.e. no row selected, is stored as the root id.
      selectedContainedViewNodeId = viewsTree.getTree().getSelectedNodeId(null);
      if (selectedContainedViewNodeId == null) {
         selectedContainedViewNodeId = "/";
      }
   }

   /**
    * Both ids go back to root so a later decline cannot restore a stale node.
    */
   private void resetSelectedView() {
      selectedContainedViewNodeId = "/";
      previousSelectedContainedViewNodeId = "/";
   }

   /**
    * Used when the user declines a confirmation; the previous id is then cleared to root.
    */
   private void resetToPreviousSelectedView() {
      selectedContainedViewNodeId = previousSelectedContainedViewNodeId;
      previousSelectedContainedViewNodeId = "/";
   }

   /**
    * Views with no node in the current model leave both ids untouched.
    */
   private void setSelectedView(View containedView, CompositeView containerView) {
      String nodeId = model.getContainedViewNodeId(containedView, containerView);
      if (nodeId != null) {
         previousSelectedContainedViewNodeId = selectedContainedViewNodeId;
         selectedContainedViewNodeId = nodeId;
      }
   }

   /**
    * First element is the contained view, second the composite view that holds it.
    */
   static class ViewPair extends Pair<View, CompositeView> {
      ViewPair(View containedView, CompositeView containerView) {
         super(containedView, containerView);
      }

      View getContainedView() {
         return getFirst();
      }

      CompositeView getContainerView() {
         return getSecond();
      }
   }



   /**
    * Root row shows the localized "root" label followed by the main view's escaped display name in
    * a dimmed span; other rows use the default tree cell rendering.
    */
   private class NameRenderer extends TreeColumnCellRenderer {
      private NameRenderer(TreeTable treeTable) {
         super(treeTable);
      }

      @Override
      protected void renderTreeColumnCellContent(Table table, Object object, Appendable out, RenderContext renderContext, int row, int column, RenderConfig renderConfig) throws IOException {
         final TreeForTreeTable tree = ((TreeTable)table).getTree();
         SimpleTreeTableNode  node = (SimpleTreeTableNode) tree.getTreeState().getNodeFromRow(row, renderContext);
         assert node != null;
         if ("/".equals(node.getUniqueId())) {
            // render special name for root node
            final Locale locale = renderContext.getLocale();
            out.append(Constants.I18N.getHtmlString(locale, "root")).append("<span class=\"dim\"> ").append(StringEscapeUtils.escapeHtml(mainViewEditor.getCurrentDefinition().getDisplayName(locale))).append("</span>");
         } else {
            super.renderTreeColumnCellContent(table, object, out, renderContext, row, column, renderConfig);
         }
      }
   }
}

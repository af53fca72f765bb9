/*
 * Keeps the state of the definitions page: one handler per item type, the open editors keyed by
 * tab id, the chosen module, the item type being listed and the current tab. Each action changes
 * that state and returns the frame's path. setModule picks the module and type; inspect and
 * displayDefinition reuse or open an editor; selectTab switches tabs; the filter callbacks start
 * or stop a search in the handler for the current type. Rendering then writes the filter, that
 * handler's list, the tab strip and the current editor.
 */
package com.raldaro.wcf.portal.editors.frame;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleItem;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.ModuleOperationException;
import com.raldaro.wcf.core.module.SearchResult;
import com.raldaro.wcf.core.module.summary.InspectUtils;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.FrameContainer;
import com.raldaro.wcf.portal.PortalSession;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.components.filter2.FilterActionHandler;
import com.raldaro.wcf.portal.components.filter2.FilterForm;
import com.raldaro.wcf.portal.editors.handlers.AbstractModuleItemHandler;
import com.raldaro.wcf.portal.editors.handlers.AssociationHandler;
import com.raldaro.wcf.portal.editors.handlers.FunctionHandler;
import com.raldaro.wcf.portal.editors.handlers.ModuleItemHandlerContainer;
import com.raldaro.wcf.portal.editors.handlers.ModuleItemsFilterModel;
import com.raldaro.wcf.portal.editors.handlers.QueryHandler;
import com.raldaro.wcf.portal.editors.handlers.RendererHandler;
import com.raldaro.wcf.portal.editors.handlers.TaskHandler;
import com.raldaro.wcf.portal.editors.handlers.TypeHandler;
import com.raldaro.wcf.portal.editors.handlers.TypeMappingHandler;
import com.raldaro.wcf.portal.editors.handlers.UnitMappingHandler;
import com.raldaro.wcf.portal.editors.handlers.ViewHandler;
import com.raldaro.wcf.portal.editors.moduleitem.ModuleItemEditor;
import com.raldaro.wcf.portal.frames.NonViewFrame;

import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The frame of the definition editors (the book's "wcf.definitions" component): the items of the chosen module, one
 * handler an item type, and the open editors, one tab each.
 */
public class DefinitionsFrame extends NonViewFrame implements ModuleItemHandlerContainer, FilterActionHandler {
    /**
     * Keyed by the type each handler reports. A second handler with the same type would replace
     * the first here, while both stay added as components.
     */
    private final Map<ModuleItemType, AbstractModuleItemHandler<?>> handlers =
            new EnumMap<ModuleItemType, AbstractModuleItemHandler<?>>(ModuleItemType.class);
    /**
     * Insertion order is the order of the tab strip, and it also decides which tab becomes current
     * after the current one is removed.
     */
    private final Map<String, ModuleItemEditor> tabs = new LinkedHashMap<String, ModuleItemEditor>();
    /**
     * Removing a tab also unpins it.
     */
    private final Set<ModuleItemEditor> pinnedTabs = new HashSet<ModuleItemEditor>();
    private final FilterForm filterForm;
    private final Object lockObject = new Object();
    /**
     * Starts at 0 and is never reset, so an id is not handed out again after its tab is removed.
     */
    private int nextTabId;
    @Nullable
    private ModuleItemEditor currentTab;
    @Nullable
    private Module module;
    /**
     * render and both filter callbacks call the handler for this type without a null check, so it
     * must be one of the types registered in the constructor.
     */
    private ModuleItemType currentType = ModuleItemType.view;

    public DefinitionsFrame(FrameContainer container, String id, PortalSession portalSession) {
        super(container, id, portalSession);
        // All nine handlers share the frame's path and report back to this frame as their
        // container.
        addHandler(new ViewHandler(path, this));
        addHandler(new TaskHandler(path, this));
        addHandler(new TypeHandler(path, this));
        addHandler(new TypeMappingHandler(path, this));
        addHandler(new UnitMappingHandler(path, this));
        addHandler(new QueryHandler(path, this));
        addHandler(new FunctionHandler(path, this));
        addHandler(new AssociationHandler(path, this));
        addHandler(new RendererHandler(path, this));
        // The frame is the filter's action handler, so applying or clearing the filter comes back
        // to postHandleApplyFilter and postHandleClearFilter.
        filterForm = new FilterForm(path, new ModuleItemsFilterModel(), this);
        addComponent(filterForm);
    }

    private void addHandler(AbstractModuleItemHandler<?> handler) {
        // The handler is also added as a child component so that it can be reached as part of the
        // frame.
        handlers.put(handler.getItemType(), handler);
        addComponent(handler);
    }

    @Override
    @NotNull
    public String getTitle(@NotNull Locale locale) {
        return com.raldaro.wcf.portal.Constants.I18N.getString(locale, "definitions");
    }

    @Nullable
    public Module getModule() {
        return module;
    }

    /**
     * Shows the items of the module in every handler.
     */
    public void setModule(@Nullable Module module) {
        this.module = module;
        // Every handler gets the same module; null clears it in each.
        for (AbstractModuleItemHandler<?> handler : handlers.values()) {
            handler.setModule(module);
        }
    }

    @Nullable
    public AbstractModuleItemHandler<?> getHandler(@NotNull ModuleItemType itemType) {
        return handlers.get(itemType);
    }

    @Override
    public Component getComponent(@NotNull String id) {
        ModuleItemEditor editor = tabs.get(id);
        // Editor tab ids are looked up before the inherited children, so an editor shadows a child
        // component that has the same id.
        return editor != null ? editor : super.getComponent(id);
    }

    /**
     * Chooses the module (parameter "module", its fully qualified id) and the item type (parameter "type") to list.
     */
    @ProcessAction("setModule")
    public String processSetModule(@NotNull ActionContext actionContext) throws ModuleOperationException {
        String moduleId = actionContext.getParameter("module");
        // A missing parameter clears the module, and a failure in ModuleManager.getModule
        // propagates as ModuleOperationException.
        setModule(moduleId == null ? null : ModuleManager.getModule(moduleId));
        String type = actionContext.getParameter("type");
        // Without a "type" parameter the listed type stays as it was; a name that is not a
        // ModuleItemType constant makes valueOf throw IllegalArgumentException.
        if (type != null) {
            currentType = ModuleItemType.valueOf(type);
        }
        return path;
    }

    /**
     * Opens an editor on the definition that an inspect link names (parameters "type", the item type, and "id", the
     * fully qualified id), or selects the one already open.
     */
    @ProcessAction(InspectUtils.INSPECT_ACTION)
    public String processInspect(@NotNull ActionContext actionContext) throws DefinitionNotFoundException {
        ModuleItemType type = ModuleItemType.valueOf(actionContext.getParameter("type"));
        return displayDefinition(actionContext, ModuleManager.getDefinition(type, actionContext.getParameter("id")));
    }

    /**
     * Opens an editor on the item a search found.
     */
    public String inspect(@NotNull ActionContext actionContext, @NotNull SearchResult result) {
        Module itemModule = result.getItemModule();
        Object item = result.getItem();
        // A result without a module opens nothing, and the path is still returned.
        ModuleItemEditor editor = itemModule == null ? null : getEditorForItem(itemModule, item);
        if (editor != null) {
            setCurrentTab(editor);
        } else if (itemModule != null) {
            // createEditorTab adds the new tab with select set to true, so it becomes current.
            createEditorTab(item, itemModule, actionContext);
        }
        return path;
    }

    // ModuleItemHandlerContainer

    @NotNull
    public FilterForm getFilterForm() {
        return filterForm;
    }

    @Nullable
    public ModuleItemEditor getEditorForItem(@NotNull Module module, @NotNull Object item) {
        // A linear scan in tab order; the first editor that claims the item is returned.
        for (ModuleItemEditor editor : tabs.values()) {
            if (editor.isForItem(module, item)) {
                return editor;
            }
        }
        return null;
    }

    public void createEditorTab(@NotNull Object item, @NotNull Module module, @NotNull ActionContext actionContext) {
        addTab(createEditor(actionContext, item, module), true);
    }

    private ModuleItemEditor createEditor(@NotNull ActionContext actionContext, @NotNull Object item, @NotNull Module itemModule) {
        // Items that are not ModuleItems are edited as types.
        ModuleItemType itemType = item instanceof ModuleItem ? ((ModuleItem) item).getItemType() : ModuleItemType.type;
        AbstractModuleItemHandler<?> handler = handlers.get(itemType);
        if (handler == null) {
            throw new IllegalArgumentException("No editor for " + itemType.name());
        }
        // The handler builds the editor for its current module, so it is set to the item's module meanwhile.
        Module shown = handler.getModule();
        handler.setModule(itemModule);
        try {
            return handler.createEditor(actionContext, getNextTabId(), item);
        } finally {
            // Restoring in finally keeps the handler showing its earlier module even when
            // createEditor throws.
            handler.setModule(shown);
        }
    }

    public boolean canChangeModule(@NotNull Module module) {
        // The module can be changed only when canStore gives null for the session's locale; any
        // other result means it cannot.
        return module.canStore(portalSession.getLocale()) == null;
    }

    // ModuleItemEditorContainer

    @NotNull
    public String getNextTabId() {
        // Post-increment: the first call gives "editor0" and the next "editor1".
        return "editor" + nextTabId++;
    }

    public void addTab(@NotNull ModuleItemEditor editor, boolean select) {
        tabs.put(editor.getId(), editor);
        // The first tab opened becomes current even when select is false.
        if (select || currentTab == null) {
            currentTab = editor;
        }
    }

    public void removeTab(@NotNull ModuleItemEditor editor) {
        tabs.remove(editor.getId());
        pinnedTabs.remove(editor);
        if (editor == currentTab) {
            // For example, with tabs editor0, editor1 and editor2 open and editor1 current,
            // removing editor1 makes editor0 current; if no tabs are left, there is no current
            // tab.
            currentTab = tabs.isEmpty() ? null : tabs.values().iterator().next();
        }
    }

    public void pinTab(@NotNull ModuleItemEditor editor) {
        pinnedTabs.add(editor);
    }

    public void setCurrentTab(@NotNull ModuleItemEditor editor) {
        currentTab = editor;
    }

    /**
     * Shows the editor of a tab (parameter "tab", its id), such as the one that a clicked row of the list opened.
     */
    @ProcessAction("selectTab")
    public String processSelectTab(@NotNull ActionContext actionContext) {
        // A missing or unknown tab id leaves the current tab unchanged.
        ModuleItemEditor editor = tabs.get(actionContext.getParameter("tab"));
        if (editor != null) {
            setCurrentTab(editor);
        }
        return path;
    }

    @Nullable
    public ModuleItemEditor getCurrentTab() {
        return currentTab;
    }

    public String displayDefinition(@NotNull ActionContext actionContext, @NotNull Object item) {
        // getOrCreateEditor adds a new editor without selecting it, so this line selects it, and
        // it also selects an editor that was already open.
        setCurrentTab(getOrCreateEditor(actionContext, item));
        return path;
    }

    @NotNull
    public ModuleItemEditor getOrCreateEditor(@NotNull ActionContext actionContext, @NotNull Object item) {
        // An item that is not a ModuleItem is taken to belong to the module chosen in the frame.
        Module itemModule = item instanceof ModuleItem ? ((ModuleItem) item).getModule() : module;
        ModuleItemEditor editor = getEditorForItem(itemModule, item);
        if (editor == null) {
            editor = createEditor(actionContext, item, itemModule);
            addTab(editor, false);
        }
        return editor;
    }

    // FilterActionHandler: a set filter searches the chosen module, or all modules when none is chosen.

    public void preFilterHandling() {
    }

    @NotNull
    public Object getLockObject() {
        return lockObject;
    }

    public String postHandleApplyFilter(@NotNull ActionContext actionContext) {
        // The search gets the chosen module as a one-element list, or an empty list when no module
        // is chosen.
        handlers.get(currentType).search(module == null ? Collections.<Module>emptyList() : Collections.singletonList(module), actionContext);
        return path;
    }

    public String postHandleClearFilter(@NotNull ActionContext actionContext) {
        handlers.get(currentType).stopSearch();
        return path;
    }

    /**
     * The filter, the list of the chosen item type (or the results of a search in all modules), the tabs of the open
     * editors and the current editor, one below the other.
     */
    @Override
    public void render(@NotNull RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();
        // The script builds the page-side DefinitionsTab on the element id "portalContents", which
        // must match the id of the div written next.
        renderContext.getScriptOut().append("new DefinitionsTab('portalContents', '").append(path).append("');\n");
        out.write("<div id=\"portalContents\" class=\"center definitions\">");
        filterForm.render(renderContext);
        // The item list appears only when a module is chosen or a filter is set; otherwise only
        // the filter and the tabs are shown.
        if (module != null || filterForm.getModel().isSet()) {
            handlers.get(currentType).render(renderContext);
        }
        out.write("<ul class=\"definitionTabs\">");
        for (ModuleItemEditor tab : tabs.values()) {
            // The tab-id attribute holds the id that the selectTab action expects in its "tab"
            // parameter.
            out.append("<li tab-id=\"").append(tab.getId()).append(tab == currentTab ? "\" class=\"selected\">" : "\">")
               .append(StringEscapeUtils.escapeHtml(tab.getTitle(renderContext.getLocale()))).append("</li>");
        }
        out.write("</ul>");
        if (currentTab != null) {
            currentTab.render(renderContext);
        }
        out.write("</div>");
    }

    /**
     * The frame again after one of its actions (an inspect link, a module chosen), with its script.
     */
    @RenderPart("default")
    public void renderDefaultPart(@NotNull RenderContext renderContext) throws IOException {
        render(renderContext);
        // Renders first, so that the DefinitionsTab script line collected during rendering is
        // included when the script is written out.
        RenderUtils.renderScript(renderContext.getOut(), renderContext.getScriptOut(), false);
    }
}

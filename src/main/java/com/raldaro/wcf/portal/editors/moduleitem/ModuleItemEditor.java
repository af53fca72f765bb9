package com.raldaro.wcf.portal.editors.moduleitem;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.components.AbstractComponent;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.editors.dialogs.ConfirmDelete;
import com.raldaro.wcf.portal.util.ComponentUtils;
import com.raldaro.wcf.services.AuditService;
import com.raldaro.wcf.services.Registry;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An editor tab of the definitions frame: it shows one item of a module, below the path of its
 * container, and removes the item from the module after confirmation.
 */
public abstract class ModuleItemEditor extends AbstractComponent implements Container {
    protected static final AuditService AUDIT_SERVICE = Registry.getInstance(AuditService.class);

    protected final String path;
    protected final ModuleItemEditorContainer container;
    protected final Module module;
    protected final ModuleItemType itemType;
    protected final ConfirmDelete confirmDelete;
    private final Map<String, Component> components = new HashMap<String, Component>();

    protected ModuleItemEditor(@NotNull String id, @NotNull String parentPath, @NotNull ModuleItemEditorContainer container,
                               @NotNull Module module, @NotNull ModuleItemType itemType) {
        super(id);
        this.path = parentPath + '/' + id;
        this.container = container;
        this.module = module;
        this.itemType = itemType;
        confirmDelete = new ConfirmDelete(path);
        addConfirmDeleteDialog();
    }

    /**
     * Registers the dialog that confirms a delete. Called from the constructor, so an editor with
     * a delete dialog of its own overrides it to do nothing.
     */
    protected void addConfirmDeleteDialog() {
        addComponent(confirmDelete);
    }

    @Override
    @NotNull
    public String getPath() {
        return path;
    }

    @NotNull
    public Module getModule() {
        return module;
    }

    protected void addComponent(@NotNull Component component) {
        components.put(component.getId(), component);
    }

    protected void removeComponent(@NotNull Component component) {
        components.remove(component.getId());
    }

    @Override
    @Nullable
    public Component getComponent(@NotNull String id) {
        return components.get(id);
    }

    /** The tab's title. */
    public abstract String getTitle(@NotNull Locale locale);

    /** Whether this editor shows the given item of the given module. */
    public abstract boolean isForItem(Module itemModule, Object item);

    /** Returns the path of the dialog that confirms, or refuses, the removal. */
    protected abstract String checkDelete(ActionContext actionContext);

    protected abstract void deleteItem(ActionContext actionContext);

    @ProcessAction("remove")
    public String processRemove(ActionContext actionContext) throws IOException {
        return checkDelete(actionContext);
    }

    /**
     * Removes the item and closes its tab, the current one: this editor, or the container view editor whose main editor
     * this is.
     */
    @ProcessAction("deleteItem")
    public String processDeleteItem(ActionContext actionContext) throws IOException {
        deleteItem(actionContext);
        container.removeTab(container.getCurrentTab());
        return container.getPath();
    }

    protected void renderModuleName(Writer out, Locale locale) throws IOException {
        ComponentUtils.renderRow(out, locale, "module", module.getDisplayName(locale));
    }
}

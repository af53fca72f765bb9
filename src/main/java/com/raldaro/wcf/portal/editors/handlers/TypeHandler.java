/*
 * Lists the data types registered under the current module's namespace, showing each type's name
 * and its supertype, and creates new types as subtypes of one picked in a dialog. setModule must
 * run before listing, adding or editing, since each reads the module field; it also passes the
 * module on to the dialog. Editors for existing and for new types both get their namespace object
 * from getNamespace, which registers one in TypeRegistry the first time it is needed.
 */
package com.raldaro.wcf.portal.editors.handlers;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.datasource.TypeUtils;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.module.types.ModuleNamespace;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.StdType;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.editors.dialogs.NewType;
import com.raldaro.wcf.portal.editors.moduleitem.ModuleItemEditor;
import com.raldaro.wcf.portal.editors.moduletype.TypeEditor;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeHandler extends AbstractModuleItemHandler<Type> {
    private static final String[] COLUMN_NAMES = { "name", "superType" };
    private final NewType newTypeDialog;

    public TypeHandler(final @NotNull String parentPath, final @NotNull ModuleItemHandlerContainer editorContainer) {
        // Where the other handlers pass the index of their lastModified column, -1 is passed here,
        // matching that COLUMN_NAMES has no such column.
        super(ModuleItemType.type, parentPath, editorContainer, COLUMN_NAMES, -1);
        newTypeDialog = new NewType(path);
        addComponent(newTypeDialog);
    }

    @Override
    public void setModule(final @Nullable Module module) {
        super.setModule(module);
        newTypeDialog.setModule(module);
    }

    @Override
    public @NotNull Collection<Type> getItems(final @NotNull ComponentContext componentContext)
    {
        final String namespace = ModuleNamespace.fromResourceGroup(module.getFullyQualifiedId());
        final Collection<Type> types = TypeRegistry.getTypes(namespace);
        // A namespace with no registered types yields an empty list rather than null, so callers
        // can iterate without a check.
        return types == null ? Collections.<Type>emptyList() : types;
    }


    @Override
    public Object getColumnValue(final @NotNull ComponentContext componentContext, final @NotNull Type type, final int column) {
        switch (column) {
            case 0:
                return type.getName(componentContext.getLocale());
            case 1:
                final Type superType = type.getSuperType();
                final String info[] = TypeUtils.getDisplayTypeInfo(componentContext.getLocale(), superType, TriState.FALSE);
                // The two display parts are joined with a colon, so an array {"a", "b"} gives
                // "a:b"; any column other than 0 or 1 throws.
                return info[0] + ":" + info[1];
            default:
                throw new IllegalArgumentException("Invalid column number: " + column);
        }

    }

    @Override
    protected @NotNull ModuleItemEditor createEditorForItem(final ActionContext actionContext, final @NotNull String editorId, final @NotNull Type type) {
        // The sixth argument comes from canChangeModule for this module and the last one is false,
        // whereas processAdd passes true for both when opening a type it has just created.
        return new TypeEditor(editorId, editorContainer, module, getNamespace(), (StdType)type, editorContainer.canChangeModule(module), false);
    }

    @Override
    public String canAdd(final Locale locale) {
        return module.canStoreNamespace(locale);
    }

    @ProcessAction("add")
    public String processAdd(final @NotNull ActionContext actionContext) throws IOException {
        final String editorId = editorContainer.getNextTabId();
        // StringUtils.trim returns null for a missing parameter, and the assert below catches that
        // only when assertions are enabled.
        final String name = StringUtils.trim(actionContext.getParameter("name"));
        assert name != null : "The name parameter is missing";
        final StdType superType = (StdType)newTypeDialog.getSelectedType();
        assert superType != null;

        // The new type is derived from the supertype chosen in the dialog, placed in the module's
        // namespace, tied to the module's resource bundle and given the current thread's context
        // class loader.
        final StdType newType = superType.subtype(name, ModuleNamespace.fromResourceGroup(module.getFullyQualifiedId()), null, module.getResourceBundle(), Thread.currentThread().getContextClassLoader());
        final TypeEditor editor = new TypeEditor(editorId, editorContainer, module, getNamespace(), newType, true, true);
        editorContainer.addTab(editor, true);
        return editorContainer.getPath();
    }

    private @NotNull ModuleNamespace getNamespace() {
        final String moduleId = module.getFullyQualifiedId();
        final String namespaceName = ModuleNamespace.fromResourceGroup(moduleId);
        // Looks up the namespace by the name derived from the module id; when none is registered,
        // one is created and added, so later calls get that registered instance.
        ModuleNamespace ns = (ModuleNamespace)TypeRegistry.getNamespace(namespaceName);
        if (ns == null) {
            ns = new ModuleNamespace(namespaceName, moduleId);
            TypeRegistry.addNamespace(ns);
        }
        return ns;
    }
}

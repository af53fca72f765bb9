package com.raldaro.wcf.portal.editors.context;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.providers.ProviderFromContextInputs;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.TypedInput;
import com.raldaro.wcf.core.module.base.ContextInputImpl;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;
import com.raldaro.wcf.portal.components.table.treetable.SimpleTreeTableNode;
import com.raldaro.wcf.portal.editors.ContextKeyProvider;
import com.raldaro.wcf.portal.editors.models.TypedInputNode;
import com.raldaro.wcf.portal.editors.models.TypedInputsModel;

import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Model of the context inputs editor: one row a context input, with its name, display name,
 * usage, list flag, type and default value; the inputs also resolve the meta data of their keys.
 */
public class ContextInputsModel extends TypedInputsModel<ContextInput> {
    public static final String DISPLAY_NAME = "displayName";
    public static final String USAGE = "usage";
    public static final String DEFAULT_VALUE = "defaultValue";
    private static final String[] COLUMN_NAMES = {"", KEY, DISPLAY_NAME, USAGE, LIST, DATA_TYPE, DEFAULT_VALUE};

    private ContextKeyProvider containerKeyProvider;

    public ContextInputsModel(String id) {
        super(id, new SimpleTreeTableNode("/" + id, "ROOT", false), COLUMN_NAMES);
    }

    @Override
    protected ContextInput createTypedInput() {
        return new ContextInputImpl("", TypeRegistry.WCF_OBJECT, TriState.FALSE, TypedInput.Usage.required, false);
    }

    @Override
    @Nullable
    public TypedInputNode<ContextInput> addNode(@NotNull String parentId, @NotNull ComponentContext componentContext) {
        ContextInputNode newNode = new ContextInputNode(generateUniqueId(), true);
        removeAddNode();
        root.addChild(newNode);
        newNode.setInput(createTypedInput());
        addAddNode(componentContext);
        return newNode;
    }

    @Override
    protected void addAddNode(@NotNull ComponentContext componentContext) {
        root.addChild(new ContextInputNode(getAddNodeId(), false));
    }

    @Override
    public Object getValueAt(@NotNull ComponentContext componentContext, @NotNull Object node, int column) {
        if (isAddNode(node)) {
            return "";
        }
        ContextInput input = ((ContextInputNode) node).getInput();
        switch (column) {
            case 0:
                return "";
            case 1:
                return input.getName();
            case 2:
                return input.getDisplayName();
            case 3:
                return input.getUsage();
            case 4:
                return input.getList();
            case 5:
                return input.getValueType();
            case 6:
                return input.getDefaultValue();
            default:
                throw new IllegalArgumentException("unexpected column index");
        }
    }

    /** Inputs of a view in a container take their keys from the container. */
    public void setContainerKeyProvider(ContextKeyProvider containerKeyProvider) {
        this.containerKeyProvider = containerKeyProvider;
    }

    /** Resolves the keys of the inputs, then those of the container, or else the default keys. */
    @NotNull
    public ContextKeyMetaDataProvider getProvider() {
        if (containerKeyProvider != null) {
            return new InputsProvider(containerKeyProvider);
        }
        return new ProviderFromContextInputs(getTypedInputs());
    }

    /**
     * Adds the names of the inputs to the keys, all but the excluded one, and only those of the
     * given type when one is given.
     */
    public void addKeysToSet(@NotNull Set<String> keys, @Nullable String keyToExclude, @Nullable Type type) {
        for (ContextInput input : getTypedInputs().values()) {
            String name = input.getName();
            if (StringUtils.isBlank(name) || name.equalsIgnoreCase(keyToExclude)) {
                continue;
            }
            if (type != null && !TypeSupport.isAssignableFrom(type, input.getValueType())) {
                continue;
            }
            keys.add(name);
        }
    }

    private class InputsProvider extends ProviderFromContextInputs {
        private InputsProvider(ContextKeyMetaDataProvider parent) {
            super(getTypedInputs(), parent);
        }
    }
}

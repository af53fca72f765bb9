package com.raldaro.forge.ui.tooling.editors;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.NameRegistry;
import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Resolvable;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.data.Writable;
import com.raldaro.forge.ui.core.context.ContextManager;
import com.raldaro.forge.ui.core.data.ArrayDataList;
import com.raldaro.forge.ui.core.data.DataListUtils;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.data.editable.EditableType;
import com.raldaro.forge.ui.core.module.associations.Association;
import com.raldaro.forge.ui.core.module.entitydefinitions.EntityDefinition;
import com.raldaro.forge.ui.core.module.functions.CodeFunction;
import com.raldaro.forge.ui.core.module.viewdefinitions.ChildRef;
import com.raldaro.forge.ui.core.module.viewdefinitions.ChildSpec;
import com.raldaro.forge.ui.core.module.viewdefinitions.CustomViewDefinition;
import com.raldaro.forge.ui.core.module.viewdefinitions.Layout;
import com.raldaro.forge.ui.core.module.viewdefinitions.LayoutChild;
import com.raldaro.forge.ui.tooling.validators.AssociationValidator;
import com.raldaro.forge.ui.tooling.validators.CustomViewDefinitionValidator;
import com.raldaro.forge.ui.tooling.validators.Validator;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class consists purely of functions used by the Entity editor.
 */
public class EntityEditorFunctions {
    /**
     * Holds only static functions, so it is never instantiated.
     */
    private EntityEditorFunctions() {
    }

    /**
     * Converts a string to a {@code long}.
     *
     * @param value the string to parse
     * @return a {@code long}
     */
    public static Long stringToLong(@NotNull String value) {
        // Long.valueOf neither trims nor accepts a sign-less overflow: "12a", " 5" and
        // "9223372036854775808" all throw NumberFormatException.
        return Long.valueOf(value);
    }

    /**
     * Converts a {@code long} to a string.
     *
     * @param value the long to convert
     * @return a string representation of the number
     */
    public static String longToString(@NotNull Long value) {
        return value.toString();
    }

    /**
     * Invokes the {@code CustomViewDefinitionValidator} to validate a view definition.
     *
     * @param viewDefinition        the view definition to validate
     * @param showAggregatedMessage whether to show the summary or not
     * @return the validation log
     */
    @Nullable
    public static Object validateView(@NotNull Type viewDefinition,
                                      @NotNull Boolean showAggregatedMessage) {
        // The cast is unchecked: a Type that is not a CustomViewDefinition throws
        // ClassCastException here. Messages use the current context locale.
        Validator validator = new CustomViewDefinitionValidator(
                (CustomViewDefinition) viewDefinition, ContextManager.getContext().getLocale(),
                showAggregatedMessage);
        validator.validate();
        return validator.getLog();
    }

    /**
     * This function returns a data list used to provide the children of a layout container.
     *
     * @param layoutNode the current layout node
     * @return a data list contains the children
     */
    public static DataList<?> getChildrenForLayoutContainer(@NotNull Object layoutNode) {
        // The node must be a CustomViewDefinition, or the cast throws ClassCastException.
        CustomViewDefinition viewDefinition = (CustomViewDefinition) layoutNode;
        LayoutChild layout = viewDefinition.getLayout();
        // Without a layout the child specs are the children. With a layout, that single layout is
        // the only child and the child specs are not listed.
        if (layout == null) {
            return new ArrayDataList<Object>(StandardType.OBJECT_LIST, viewDefinition.getChildSpecs());
        } else {
            return new ArrayDataList<Object>(StandardType.OBJECT_LIST, Collections.singletonList(layout));
        }
    }

    /**
     * This function returns the tabs which should be present for the Layout editor.
     *
     * @param node the node for which the editor is used
     * @return the list of tab datatypes
     */
    @NotNull
    public static DataList<Type> getTabsForLayoutNode(@NotNull Structure node) {
        // first get necessary types from namespace
        Namespace module = (Namespace) NameRegistry.getObject("forge.ide.editor.entity");
        // Asserts only run with -ea. Without it, a missing module fails later with a
        // NullPointerException at module.getObject.
        assert module != null : "Module forge.ide.editor.entity not found";

        // infoModel type
        Type infoModel = (Type) NameRegistry.getObject("forge.ide.core.EntityInfoModel");
        assert infoModel != null : "The InfoModel must exist";

        // TabPane type
        Type tabPane = (Type) NameRegistry.getObject("forge.ui.core.TabPane");
        assert tabPane != null : "The TabPane must exist";

        // convert to an editor type
        Type metaTabPane = tabPane.getType();
        EditableType editableType = (EditableType) metaTabPane;
        Type mType = editableType.construct(new TypeArgument[]{new TypeArgument(infoModel)});

        DataList<Type> list = new ArrayDataList<Type>(
                StandardType.LIST.construct(new TypeArgument[]{new TypeArgument(mType)}));
        // Order matters: any layout tab comes first, then the property, event and other tabs
        // appended below.
        if (node instanceof CustomViewDefinition) {
            CustomViewDefinition root = (CustomViewDefinition) node;
            LayoutChild layout = root.getLayout();
            // root view definition is a special case. It may either be a LibraryWidget (if no layout is set), or
            // a layout that is represented as ChildRef if it is child name set.
            if (layout == null) {
                // A root without a layout is shown as a library widget. A root whose layout is
                // neither null nor a ChildRef gets no layout tab at all.
                list.add((Type) module.getObject("LibraryWidgetLayout"));
            } else if (layout instanceof ChildRef) {
                list.add((Type) module.getObject("LibraryLayout"));
            }
        } else if (node instanceof Layout) {
            // if it is not a root node, the default value (which is not saved, but represented in the UI),
            // is a LibraryWidget
            list.add((Type) module.getObject("LibraryWidgetLayout"));
        }

        // A node matching none of these kinds still falls into the else branch and gets
        // LayoutProperties. Example: a root view without a layout yields LibraryWidgetLayout,
        // ViewProperties, ViewEvents, ViewTrackers, ViewMethods.
        boolean isWidget = node instanceof ChildRef;
        boolean isAssociation = node instanceof Association;
        boolean isRootView = node instanceof CustomViewDefinition;

        // Roots and associations share properties and events. Only roots also get trackers and
        // methods.
        if (isRootView || isAssociation) {
            list.add((Type) module.getObject("ViewProperties"));
            list.add((Type) module.getObject("ViewEvents"));
            if (!isAssociation) {
                list.add((Type) module.getObject("ViewTrackers"));
                list.add((Type) module.getObject("ViewMethods"));
            }
        } else {
            // Widgets get their own properties and events ahead of the layout properties.
            if (isWidget) {
                list.add((Type) module.getObject("WidgetProperties"));
                list.add((Type) module.getObject("WidgetEvents"));
            }
            list.add((Type) module.getObject("LayoutProperties"));
        }

        return list;
    }

    /**
     * This function returns the properties model for the view editor.
     *
     * @param infoModel the current info model
     * @return the properties model
     */
    @Nullable
    public static EntityPropertyModel createEntityPropertyModel(@NotNull EntityInfoModel<?> infoModel,
                                                                @NotNull Boolean declared) {
        // Only entity definitions, child specs and child refs get a property model. Any other
        // input returns null, which callers must handle.
        Object inputObject = infoModel.getInputObject();
        if (inputObject instanceof EntityDefinition ||
                inputObject instanceof ChildSpec ||
                inputObject instanceof ChildRef) {
            return new EntityPropertyModel(infoModel, declared);
        }
        return null;
    }

    /**
     * This function returns the events model for the view editor.
     *
     * @param infoModel the current info model
     * @return the events model
     */
    @Nullable
    public static EntityEventModel createEntityEventModel(@NotNull EntityInfoModel<?> infoModel,
                                                          @NotNull Boolean declared) {
        // Same input rule as the property model: any other input returns null.
        Object inputObject = infoModel.getInputObject();
        if (inputObject instanceof EntityDefinition ||
                inputObject instanceof ChildSpec ||
                inputObject instanceof ChildRef) {
            return new EntityEventModel(infoModel, declared);
        }
        return null;
    }

    /**
     * This function returns the tracker model for the view editor.
     *
     * @param infoModel    the current info model
     * @return the tracker model
     */
    @NotNull
    public static ViewTrackerModel createViewTrackerModel(@NotNull EntityInfoModel<?> infoModel) {
        return new ViewTrackerModel(infoModel);
    }

    /**
     * This function returns the parameters model for the parameters editor.
     *
     * @param parentObject  the parent object to edit
     * @param module        the module that contains the object
     * @param resolvedImports      the resolved imports
     * @param editorModel        the editor model object
     * @return the parameters model
     */
    @Nullable
    public static Object createParamsModel(@NotNull Object parentObject,
                                           @NotNull Namespace module,
                                           @Nullable Map<String, Resolvable> resolvedImports,
                                           @Nullable EditorModel editorModel) {
        Locale locale = ContextManager.getContext().getLocale();

        // CodeFunction is tested before Writable, so a function always gets the function model.
        // That model does not receive resolvedImports. Any other object returns null.
        if (parentObject instanceof CodeFunction) {
            return new FunctionParametersModel((CodeFunction) parentObject, module, locale, editorModel);
        } else if (parentObject instanceof Writable) {
            return new ParametersModel((Writable) parentObject, module, resolvedImports, locale, editorModel);
        }
        return null;
    }

    /**
     * This function returns the model for the keyed object.
     *
     * @param parentObject  the parent object to edit
     * @param module        the module that contains the object
     * @param resolvedImports      the resolved imports
     * @param editorModel        the editor model object
     * @return the keyed object model
     */
    @Nullable
    public static Object createKeyedObjectModel(@NotNull Object parentObject,
                                                @NotNull Namespace module,
                                                @Nullable Map<String, Resolvable> resolvedImports,
                                                @Nullable EditorModel editorModel) {
        Locale locale = ContextManager.getContext().getLocale();

        // The cast is unchecked: a non-Writable parentObject throws ClassCastException.
        return new KeyedObjectModel((Writable) parentObject, module, resolvedImports, locale, editorModel);
    }

    /**
     * This function returns the imports model for the object editor.
     *
     * @param editorModel        the editor model object
     * @return the imports model
     */
    @Nullable
    public static Object createImportsModel(@NotNull EditorModel editorModel) {
        return new ImportsModel<EditableType>(editorModel, ContextManager.getContext().getLocale());
    }

    /**
     * This function returns the imports model for a given list.
     *
     * @param importsList the list of imports to show
     * @return the imports model
     */
    @Nullable
    public static Object createImportsModelFromList(@Nullable DataList<String> importsList,
                                                    @NotNull Namespace module) {
        return new ImportsModel<EditableType>(importsList, module);
    }

    /**
     * Returns the correct actions to use for the given BaseTableNode.
     *
     * @param currentNode the node for which to return the list of actions
     * @param actions   the list of actions to be translated
     * @return the new action list
     */
    @Nullable
    public static DataList<Writable> getBaseTableNodeActions(@NotNull BaseTableNode<?> currentNode,
                                                @NotNull DataList<Writable> actions) {
        // get the tool bar item type
        Type toolbarItemType = (Type) NameRegistry.getObject("forge.definitions.ToolbarItem");
        assert toolbarItemType != null : "The toolbar item type must exist";

        // prepare the new actions
        DataList<Writable> newList = new ArrayDataList<Writable>(
                StandardType.LIST.construct(new TypeArgument[]{new TypeArgument(toolbarItemType)}));

        // The actions are positional: index 0 is for existing rows and index 1 for the new-item
        // row. The list must hold at least two entries.
        if (currentNode instanceof NewItemNode) {
            newList.add(actions.get(1));
        } else {
            newList.add(actions.get(0));
        }
        return newList;
    }

    /**
     * Returns the correct actions to use for the given entity event node.
     *
     * @param currentNode the node for which to return the list of actions
     * @param actions   the list of actions to be translated
     * @return the new action list
     */
    @Nullable
    public static DataList<Writable> getEventNodeActions(@NotNull BaseTableNode<?> currentNode,
                                                @NotNull DataList<Writable> actions) {
        // get the tool bar item type
        Type toolbarItemType = (Type) NameRegistry.getObject("forge.definitions.ToolbarItem");
        assert toolbarItemType != null : "The toolbar item type must exist";

        // prepare the new actions
        DataList<Writable> newList = new ArrayDataList<Writable>(
                StandardType.LIST.construct(new TypeArgument[]{new TypeArgument(toolbarItemType)}));

        // The actions are positional: 0 for existing rows, 1 for rows with a type editor, 2 for
        // the new-item row. The list must hold at least three entries.
        if (currentNode instanceof NewItemNode) {
            newList.add(actions.get(2));
        } else {
            newList.add(actions.get(0));

            // EntityEventNode resolves its type editor from the registry, so event rows get this
            // action whenever that name resolves.
            if (currentNode.getTypeEditor() != null) {
                // show the action only for nodes that have an individual type editor
                newList.add(actions.get(1));
            }
        }

        return newList;
    }

    /**
     * Converts the list of path elements to a string, using '.' as delimiter.
     *
     * @param pathList the list of path elements
     * @return the resulting path string
     */
    @NotNull
    public static String getPathString(@Nullable DataList<String> pathList) {
        // Null yields "". Example: ["a", "b", "c"] becomes "a.b.c".
        return pathList == null ? "" : StringUtils.join(pathList, '.');
    }

    /**
     * Splits the path to separate list elements.
     *
     * @param path the path to split
     * @return the list of split elements
     */
    @Nullable
    public static DataList<String> getPathList(@Nullable String path) {
        // This splits on the '.' that getPathString joins with, so "a.b" gives [a, b].
        // StringUtils.split drops empty tokens: "a..b." gives [a, b], and "" gives an empty list.
        return path == null ? null : DataListUtils.fromArray(StandardType.STRING_LIST,
                StringUtils.split(path, "."));
    }

    /**
     * Invokes the {@code AssociationValidator} to validate an association.
     *
     * @param obj        the association to validate
     * @param showAggregatedMessage whether to show the summary or not
     * @return the validation log
     */
    @Nullable
    public static Object validateAssociation(@NotNull Type obj,
                                             @NotNull Boolean showAggregatedMessage) {
        // The cast is unchecked. Like validateView, messages use the current context locale.
        Association association = (Association) obj;
        AssociationValidator validator =
                new AssociationValidator(association, ContextManager.getContext().getLocale(),
                        showAggregatedMessage);
        validator.validate();
        return validator.getLog();
    }

    /**
     * Creates either a {@code ViewInfoModel} or an {@code AssociationInfoModel}.
     *
     * @param editorModel the inspected editor model
     * @param isView      whether the model should be for a view or an association
     * @return an entity info model whose exact type depends on the value passed into {@code isView}
     */
    @NotNull
    public static EntityInfoModel<?> createEntityInfoModel(@NotNull EditorModel editorModel,
                                                           @NotNull Boolean isView) {
        Locale locale = ContextManager.getContext().getLocale();
        // Unboxing a null isView throws NullPointerException.
        return isView ? new ViewInfoModel(editorModel, locale) :
                new AssociationInfoModel(editorModel, locale);
    }
}

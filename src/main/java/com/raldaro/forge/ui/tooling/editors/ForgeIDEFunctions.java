/*
 * Static helpers that the IDE editors call. They list and sort cartridges, namespaces, types and
 * widgets, and create definitions, subtypes and code functions inside an editable namespace. They
 * store dropped image and icon files as namespace resources and record property edits on an undo
 * manager. They also validate whole namespaces into per-namespace summary nodes. The only shared
 * state is static final constants resolved when the class loads, and a static check stops loading
 * when the EditorModel type is missing. Upload helpers gather per-file failures into one
 * separator-joined string instead of throwing.
 */
package com.raldaro.forge.ui.tooling.editors;

import com.raldaro.forge.data.BlockRichText;
import com.raldaro.forge.data.BrowsableNamespace;
import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.Function;
import com.raldaro.forge.data.InvocationException;
import com.raldaro.forge.data.NameRegistry;
import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Resolvable;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.data.Writable;
import com.raldaro.forge.datasupport.util.SearchProvider;
import com.raldaro.forge.ui.core.context.ContextManager;
import com.raldaro.forge.ui.core.data.ArrayDataList;
import com.raldaro.forge.ui.core.data.ConstructedType;
import com.raldaro.forge.ui.core.data.KeyedObject;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.data.TypeParser;
import com.raldaro.forge.ui.core.data.TypeUtils;
import com.raldaro.forge.ui.core.data.editable.PersistentStringBundle.BlockRichTextImpl;
import com.raldaro.forge.ui.core.data.editable.Editable;
import com.raldaro.forge.ui.core.data.editable.EditableNamespace;
import com.raldaro.forge.ui.core.data.editable.EditableType;
import com.raldaro.forge.ui.core.data.editable.ObjectState;
import com.raldaro.forge.ui.core.data.index.Index;
import com.raldaro.forge.ui.core.data.serializers.TypeReader;
import com.raldaro.forge.ui.core.dragdrop.UploadedFile;
import com.raldaro.forge.ui.core.lang.compiler.ExpressionCompiler;
import com.raldaro.forge.ui.core.module.associations.Association;
import com.raldaro.forge.ui.core.module.base.Definition;
import com.raldaro.forge.ui.core.module.base.Image;
import com.raldaro.forge.ui.core.module.base.Size;
import com.raldaro.forge.ui.core.module.configurations.Configuration;
import com.raldaro.forge.ui.core.module.entitydefinitions.EntityDefinition;
import com.raldaro.forge.ui.core.module.functions.AnvilFunction;
import com.raldaro.forge.ui.core.module.functions.CodeFunction;
import com.raldaro.forge.ui.core.module.functions.GroovyFunction;
import com.raldaro.forge.ui.core.module.functions.InlineFunction;
import com.raldaro.forge.ui.core.module.functions.JavaFunction;
import com.raldaro.forge.ui.core.module.icons.Icon;
import com.raldaro.forge.ui.core.module.marshaller.NamespaceLoader;
import com.raldaro.forge.ui.core.module.viewdefinitions.CustomViewDefinition;
import com.raldaro.forge.ui.core.serializers.ObjectReader;
import com.raldaro.forge.ui.core.services.CartridgeService;
import com.raldaro.forge.ui.core.services.Registry;
import com.raldaro.forge.ui.core.services.cartridge.CartridgeException;
import com.raldaro.forge.ui.tooling.Constants;
import com.raldaro.forge.ui.tooling.undo.UndoManager;
import com.raldaro.forge.ui.tooling.undo.UndoablePropertyChange;
import com.raldaro.forge.ui.tooling.validators.Message;
import com.raldaro.forge.ui.tooling.validators.MessageLevel;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helper class with static functions used by the IDE editors.
 */
@SuppressWarnings("UnusedDeclaration")
public class ForgeIDEFunctions {

    /**
     * Resolved once at class load; every cartridge and namespace listing and creation below goes
     * through this one service instance.
     */
    private static final CartridgeService CARTRIDGE_SERVICE = Registry.getInstance(CartridgeService.class);
    private static final Log LOG = LogFactory.getLog(ForgeIDEFunctions.class);

    private static final Index<Configuration> EDITABLE_CONFIGURATION = EditableType.INDEX_MANAGER
            .getIndex("forge.ide.common.:EditableConfiguration");

    /**
     * Element-typed list type, so the list returned by getNamespaces is typed as a list of
     * namespaces rather than a list of objects.
     */
    private static final Type NAMESPACE_LIST = StandardType.LIST.construct(new TypeArgument(StandardType.NAMESPACE));
    private static final Type UNIT_TYPE = (Type) NameRegistry.getObject("forge.data.Unit");

    /**
     * Used by addSubtypes: when the requested super type is assignable to this, concrete subtypes
     * must also pass acceptDefinitionTypeOnly to be collected.
     */
    private static final Type DEFINITION_TYPE = NamespaceLoader.getType("Definition");
    /**
     * addFunction tests the requested type against these three in the order Java, Groovy, Anvil
     * and builds the first kind that matches.
     */
    private static final Type JAVA_FUNCTION_TYPE = NamespaceLoader.getType("JavaFunction");
    private static final Type GROOVY_FUNCTION_TYPE = NamespaceLoader.getType("GroovyFunction");
    /**
     * acceptTrackerFunctionOnly checks a function's second type argument, its return type, against
     * this.
     */
    private static final StandardType TRACKER_TYPE = NamespaceLoader.getType("Tracker");
    private static final Type ANVIL_FUNCTION_TYPE = NamespaceLoader.getType("AnvilFunction");
    private static final Type TOP_LEVEL_CONSTRAINT = NamespaceLoader.getType("TopLevelConstraint");
    private static final Type TOOLBAR_TYPE = (Type) NameRegistry.getObject("forge.definitions.Toolbar");

    /**
     * Passed to getObjects when recursing so that only child namespaces come back, not the other
     * objects in a namespace.
     */
    private static final Function NAMESPACE_FILTER = new NamespaceFilter();
    /**
     * Root of the widget hierarchy walked by getWidgets, and the type acceptViewOnly tests entity
     * definitions against.
     */
    private static final StandardType VIEW_TYPE = NamespaceLoader.getType("View");

    /**
     * Removed from the getSubtypes result after the recursive collection. Removal matches by
     * equality, so these must be the same type objects the hierarchy returns.
     */
    private static final List<StandardType> EXCLUDED_TYPES = Arrays.asList(
            NamespaceLoader.getType("CollapsibleWidget"),
            NamespaceLoader.getType("CustomWidget"),
            NamespaceLoader.getType("Toolbar"),
            NamespaceLoader.getType("Dialog"),
            (StandardType) NameRegistry.getObject("forge.ui.core.ChooserTile"));

    /**
     * Appended after every collected upload error. The trailing separator is cut off by length
     * before the message is returned.
     */
    private static final String MESSAGE_SEPARATOR = " / ";

    static {
        // Fails class initialisation at once if the EditorModel type is missing, rather than
        // letting individual helpers fail later.
        if (Constants.NAMESPACE.getObject("EditorModel") == null) {
            throw new IllegalStateException("The EditorModel type was not found");
        }
    }

    /**
     * Not instantiable; all members are static.
     */
    private ForgeIDEFunctions() {
    }

    /**
     * Gathers the static instances of the given type and of each type in its getSubtypes list.
     * Nothing deeper is visited, because the loop does not recurse into the subtypes' own
     * subtypes. The result list is constructed with unitType as its element type argument.
     */
    public static DataList<Structure> getUnitObjectInstances(@NotNull final Type unitType) {
        final DataList<Structure> list = new ArrayDataList(StandardType.LIST.construct(new TypeArgument(unitType)));

        list.addAll(unitType.getStaticInstances());

        DataList<? extends Type> subTypes = unitType.getSubtypes();
        for (final Type subType : subTypes) {
            list.addAll(subType.getStaticInstances());
        }

        return list;
    }

    @NotNull
    public static DataList<String> getCartridges() {
        // A fresh list on every call. It is sorted case-insensitively, so "alpha", "Beta" and
        // "gamma" stay in that order instead of putting "Beta" first.
        final DataList<String> cartridges = new ArrayDataList(StandardType.STRING_LIST,
                CARTRIDGE_SERVICE.getCartridgeNames());
        Collections.sort(cartridges, CartridgeComparator.INSTANCE);
        return cartridges;
    }

    /**
     * Picks the preselected cartridge when the list contains it, otherwise the first entry, or
     * null for an empty list. Example: preselected "b" with list ["a", "c"] yields "a".
     */
    @Nullable
    public static String getInitCartridge(@Nullable final String preselectedCartridge,
                                          @NotNull final DataList<String> cartridges) {
        if (cartridges.contains(preselectedCartridge)) {
            return preselectedCartridge;
        }

        return cartridges.isEmpty() ? null : cartridges.get(0);
    }

    @NotNull
    public static Boolean cartridgeExists(@NotNull final String cartridgeId) {
        // Rebuilds and sorts the whole cartridge list on each call. The membership test is exact
        // and case-sensitive, even though the list is sorted ignoring case.
        return getCartridges().contains(cartridgeId);
    }

    /**
     * Creation failures are logged and swallowed, so the caller gets no signal. cartridgeExists
     * can be used afterwards to see whether the cartridge was created.
     */
    public static void createCartridge(@NotNull final String cartridgeId) {
        try {
            CARTRIDGE_SERVICE.createCartridge(cartridgeId);
        } catch (final CartridgeException e) {
            LOG.error("Failed to create cartridge: " + cartridgeId, e);
        }
    }

    @NotNull
    public static DataList<Namespace> getNamespaces(final String cartridgeId) {
        // A null id is rejected up front with IllegalArgumentException rather than being passed to
        // the cartridge service.
        if (cartridgeId == null) {
            throw new IllegalArgumentException("The cartridgeId is required");
        }
        final DataList<Namespace> list = new ArrayDataList(NAMESPACE_LIST, CARTRIDGE_SERVICE.getNamespaces(cartridgeId));
        // Sorted by resolvable path with a case-sensitive comparison, so upper-case paths sort
        // before lower-case ones.
        Collections.sort(list, NamespaceComparator.INSTANCE);
        return list;
    }

    /**
     * Walks upward from the unit. A KeyedObject steps to its type; anything else is cast to Type
     * and steps to its super type. The walk stops at the first object found in rootObjects or at
     * null. Example: unit u of type T, whose super type S is a root, collects u and T, stops at S,
     * appends it, then reverses to [S, T, u]. An object that is neither KeyedObject nor Type
     * throws ClassCastException.
     */
    @NotNull
    public static DataList<Object> getTreePathForUnit(@Nullable final Object unit,
                                                      @NotNull DataList<Object> rootObjects) {
        DataList<Object> list = new ArrayDataList(StandardType.OBJECT_LIST);

        if (unit != null) {
            Object obj = unit;
            while (obj != null && !rootObjects.contains(obj)) {
                list.add(obj);
                if (obj instanceof KeyedObject) {
                    obj = ((KeyedObject) obj).getType();
                } else {
                    obj = ((Type) obj).getSuperType();
                }
            }

            // Non-null only when the loop stopped on a member of rootObjects. If the chain ran
            // out, no root is added and the path starts at the highest object reached.
            if (obj != null) {
                list.add(obj);
            }

            // reverse the order so you go from big to small
            Collections.reverse(list);
        }

        return list;
    }

    /**
     * Returns null when the cartridge service reports a failure. The cause is logged only, so
     * callers must handle the null.
     */
    @Nullable
    public static EditableNamespace createNamespace(@NotNull String name, @NotNull String cartridgeId) {
        try {
            return (EditableNamespace) CARTRIDGE_SERVICE.createEditableNamespace(name, cartridgeId);
        } catch (CartridgeException e) {
            LOG.error("Failed to create namespace: " + name + " in cartridge: " + cartridgeId, e);
        }
        return null;
    }

    @NotNull
    public static Boolean namespaceExists(@NotNull String name, @NotNull String cartridgeId) {
        // The answer comes from the global NameRegistry by name alone. A registered object of that
        // name in any cartridge makes this return true.
        return NameRegistry.getObject(name) != null;
    }

    /**
     * For each dropped file: checks the lower-cased extension against the definition's extension,
     * reads the image size, and derives the resource path from that size. An existing resource at
     * that path is reported and skipped; otherwise the bytes are copied into a new resource and
     * the name is registered with the size string. Returns null when every file succeeded, else
     * all errors joined by the separator.
     */
    @Nullable
    public static String updateImageFromDropData(@NotNull Image definition,
                                                 @NotNull final DataList<UploadedFile> files) {

        final StringBuilder errors = new StringBuilder(80);
        for (final UploadedFile file : files) {
            // Lower-casing means "PHOTO.PNG" yields "png". The comparison with the definition's
            // extension is still exact, so that extension must be lower case to match.
            final String extension = FilenameUtils.getExtension(file.getName()).toLowerCase();
            if (!extension.equals(definition.getExtension())) {
                errors.append(Constants.I18N.getString(ContextManager.getContext().getLocale(),
                        "extensionNotSupported", file.getName(), extension, definition.getExtension()));
                errors.append(MESSAGE_SEPARATOR);
            } else {
                InputStream inputStream = null;
                OutputStream outputStream = null;
                try {
                    // getImageSize opens and closes its own stream. The copy below calls
                    // getInputStream a second time, so the upload must be readable twice.
                    Size size = getImageSize(file);
                    String imagePath = definition.getImagePath(size);
                    if (!resourceExists(definition, imagePath, errors)) {
                        inputStream = file.getInputStream();
                        outputStream = definition.getNamespace().storeResource(imagePath);
                        IOUtils.copy(inputStream, outputStream);

                        // Registered only after the bytes are written, so a failed copy leaves no
                        // resource name behind.
                        definition.processResourceName(definition.getName(), size.toString());
                    }
                } catch (final IOException e) {
                    LOG.error("Error uploading '" + file.getName() + '\'', e);
                    errors.append("Error uploading '").append(file.getName()).append("': ").append(e.getMessage());
                    errors.append(MESSAGE_SEPARATOR);
                } finally {
                    // closeQuietly accepts null and swallows close errors. Both streams can be
                    // closed here even when the failure came before they were opened.
                    IOUtils.closeQuietly(inputStream);
                    IOUtils.closeQuietly(outputStream);
                }
            }
        }

        // Drops the final separator. Example: "A / B / " has length 8; cutting 3 leaves "A / B".
        // With no errors the method returns null rather than an empty string.
        return (errors.length() > 0) ? errors.substring(0, errors.length() - MESSAGE_SEPARATOR.length()) : null;
    }

    /**
     * Same flow as updateImageFromDropData, but an icon must be square. Its path is keyed by
     * locale, theme, state and width rather than by the full size.
     */
    @SuppressWarnings("MagicNumber")
    @Nullable
    public static String updateIconFromDropData(@NotNull final Icon definition,
                                                @NotNull final DataList<UploadedFile> files,
                                                @Nullable String locale, @Nullable String theme,
                                                @Nullable String state) {

        final StringBuilder errors = new StringBuilder(80);
        for (final UploadedFile file : files) {
            final String extension = FilenameUtils.getExtension(file.getName()).toLowerCase();
            if (!extension.equals(definition.getExtension())) {
                errors.append(Constants.I18N.getString(ContextManager.getContext().getLocale(),
                        "extensionNotSupported", file.getName(), extension, definition.getExtension()));
                errors.append(MESSAGE_SEPARATOR);
            } else {
                InputStream inputStream = null;
                OutputStream outputStream = null;
                try {
                    Size size = getImageSize(file);
                    int width = size.getWidth();
                    int height = size.getHeight();
                    // Non-square images are rejected per file. Example: 32x16 adds an
                    // "iconSameSize" error, while 32x32 continues with width 32.
                    if (width != height) {
                        errors.append(Constants.I18N.getString(ContextManager.getContext().getLocale(),
                                "iconSameSize", file.getName()));
                        errors.append(MESSAGE_SEPARATOR);
                    } else {
                        // Defaults are written back into the parameters. After the first square
                        // file they are no longer null, so later files reuse the same resolved
                        // values.
                        locale = (locale == null) ? "root" : locale;
                        theme = (theme == null) ? "base" : theme;
                        state = (state == null) ? "NORMAL" : state;
                        String iconPath = definition.getIconPath(locale, theme, state, width);

                        if (!resourceExists(definition, iconPath, errors)) {
                            inputStream = file.getInputStream();
                            outputStream = definition.getNamespace().storeResource(iconPath);
                            IOUtils.copy(inputStream, outputStream);

                            // The width is passed as a decimal string, e.g. "32", alongside the
                            // locale, theme and state actually used for the path.
                            definition.processResourceName(definition.getName(), locale, theme, state,
                                    Integer.toString(width));
                        }
                    }
                } catch (final IOException e) {
                    LOG.error("Error uploading '" + file.getName() + '\'', e);
                    errors.append("Error uploading '").append(file.getName()).append("': ").append(e.getMessage());
                    errors.append(MESSAGE_SEPARATOR);
                } finally {
                    IOUtils.closeQuietly(inputStream);
                    IOUtils.closeQuietly(outputStream);
                }
            }
        }

        return (errors.length() > 0) ? errors.substring(0, errors.length() - MESSAGE_SEPARATOR.length()) : null;
    }

    /**
     * Checks the namespace's current resource names for an exact match. On a hit it appends a
     * localized "fileAlreadyExists" error with the separator and returns true, so the caller skips
     * writing. An IOException propagates to the caller's per-file catch.
     */
    private static boolean resourceExists(final Definition definition, final String resourceName,
                                          final StringBuilder errors) throws IOException {
        Collection<String> resources = definition.getNamespace().getResources();
        if (resources.contains(resourceName)) {
            errors.append(Constants.I18N.getString(ContextManager.getContext().getLocale(),
                    "fileAlreadyExists", resourceName));
            errors.append(MESSAGE_SEPARATOR);
            return true;
        }
        return false;
    }

    @Nullable
    public static DataList<? extends Resolvable> getEditableObjects(@Nullable final Namespace namespace,
                                                                    @NotNull final Configuration editable) {
        if (namespace != null) {
            // The namespace must be a BrowsableNamespace or the cast throws. The filter is
            // whatever Function the configuration holds under "filterClosure"; a null namespace
            // returns null instead of an empty list.
            return new ArrayDataList(StandardType.STRUCTURE_LIST,
                    ((BrowsableNamespace) namespace).getObjects((Function) editable.get("filterClosure")));
        }
        return null;
    }

    /**
     * Sorts the given list in place and returns that same list, with "VIEW" first and the rest by
     * name.
     */
    public static DataList<Configuration> sortEditableObjectsByName(@NotNull final DataList<Configuration> indexes) {
        Collections.sort(indexes, ConfigurationComparator.INSTANCE);
        return indexes;
    }

    @Nullable
    public static String getEditableObjectName(@NotNull final Object object) {
        // Editables are tested first, so an object that is both Editable and a Structure reports
        // its own path, not its type's path.
        if (object instanceof Editable) {
            return ((Editable) object).getResolvablePath();
        } else if (object instanceof Structure) {
            return ((Structure) object).getType().getResolvablePath();
        }
        return null;
    }

    /**
     * Collects every concrete widget type under View, descending through abstract levels, with a
     * LinkedHashSet dropping duplicates. With a custom view type given, it keeps only widgets for
     * which customViewType.isAssignableFrom(widgetType.getType()) is false. The result is sorted
     * by namespace path, then name, ignoring case.
     */
    @NotNull
    public static DataList<Type> getWidgets(@Nullable final Type customViewType) {
        final Set<Type> widgets = new LinkedHashSet<>();
        addSubWidgets(VIEW_TYPE, widgets);

        final DataList<Type> types = new ArrayDataList(StandardType.TYPE_LIST);

        if (customViewType == null) {
            types.addAll(widgets);
        } else {
            for (final Type widgetType : widgets) {
                if (!customViewType.isAssignableFrom(widgetType.getType())) {
                    types.add(widgetType);
                }
            }
        }

        Collections.sort(types, TypeComparator.NAMESPACE_NAME_INSTANCE);

        return types;
    }

    @NotNull
    public static ContainerModel createContainerModel() {
        return new ContainerModel();
    }

    /**
     * Records an undoable change only when the property exists on the object's type and the editor
     * model holds both "undoManager" and "copy". The new value must also differ from the current
     * one.
     */
    public static void checkPropertyForChange(@NotNull final EditorModel editorModel, @NotNull final Object object,
                                              @NotNull final String propertyName, @Nullable final Object propertyValue) {
        // The object must be Writable; anything else throws ClassCastException before any check
        // runs.
        final Writable obj = (Writable) object;
        final Property property = obj.getType().getProperty(propertyName);
        if (property != null) {
            final UndoManager undoManager = (UndoManager) editorModel.get("undoManager");
            final Editable definition = (Editable) editorModel.get("copy");
            final Type valueType = property.getValueType();

            if (definition != null && undoManager != null) {
                final Object currentValue = obj.get(propertyName);
                boolean update = false;

                // A non-null value counts only if it is an instance of the property's value class
                // and not equal to the current value. A value of the wrong class is ignored
                // silently. Examples: "a" to "a" records nothing; "a" to null records a change;
                // null to null records nothing.
                if (propertyValue != null) {
                    update = valueType.getInstanceClass().isInstance(propertyValue) &&
                            !propertyValue.equals(currentValue);
                } else if (currentValue != null) {
                    update = true;
                }

                if (update) {
                    final UndoablePropertyChange change = new UndoablePropertyChange(definition, obj, propertyName,
                            propertyValue);
                    undoManager.add(change);
                }
            }
        }
    }

    @NotNull
    public static GenericEditorModel createGenericEditorModel(@NotNull final EditorModel editorModel,
                                                              @NotNull final Structure inputObj) {
        // The input structure must be Writable. The locale is taken from the current context at
        // creation time.
        return new GenericEditorModel((Writable) inputObj, editorModel, ContextManager.getContext().getLocale());
    }

    @NotNull
    public static Boolean isCellEditable(@NotNull final BaseTableNode<?> objectNode) {
        // Every node is editable except NewItemNode instances.
        return !(objectNode instanceof NewItemNode);
    }

    /**
     * Chooses the state by precedence. Any editor message forces ERROR. Otherwise an EditableType
     * reports its own state, and any other copy reports its "state" property. The name is read
     * from the state object's "value" property. The asserts only run with assertions enabled;
     * without them a missing state throws NullPointerException.
     */
    @NotNull
    public static String getStateName(@NotNull final EditorModel editorModel) {
        Structure definition = (Structure) editorModel.get("copy");
        assert definition != null : "The editing item should not be null.";

        List<?> editorMessages = editorModel.getEditorMessageList();
        Structure state;
        if (!editorMessages.isEmpty()) {
            state = ObjectState.ERROR.getDataObject();
        } else if (definition instanceof EditableType) {
            state = ((EditableType) definition).getState().getDataObject();
        } else {
            state = (Structure) definition.get("state");
        }

        assert state != null : "The object state data object should not be null";

        String name = (String) state.get("value");
        assert name != null : "The object state name should not be null";
        return name;
    }

    @Nullable
    public static String getRichTextString(@Nullable final BlockRichText block) {
        // Null-safe: a null block yields null rather than the text "null".
        if (block == null) {
            return null;
        }

        return block.toString();
    }

    /**
     * For each browsable namespace, validates every Editable whose type has a configuration and
     * tallies message levels per object and per namespace. A detail node is created only for
     * objects with at least one message. Namespaces that are not browsable produce no node at all.
     */
    @Nullable
    public static DataList<ValidationNode> getValidatedNamespaceList(@NotNull final DataList<Namespace> namespaces) {

        final DataList<ValidationNode> nodes = new ArrayDataList(StandardType.LIST.construct(new TypeArgument(ValidationNode.TYPE)));

        //Iterate over namespaces and pull out the definitions/customViews that are being validated
        for (Namespace namespace : namespaces) {
            if (namespace instanceof BrowsableNamespace) {
                BrowsableNamespace bn = (BrowsableNamespace) namespace;
                //These total will be for the sum of problems within the namespace
                int totalErrors = 0;
                int totalWarnings = 0;
                int totalInfos = 0;
                final DataList<ValidationDetailNode> detailNodes = new ArrayDataList(StandardType.LIST.construct(new TypeArgument(ValidationDetailNode.TYPE)));

                // What was found by searching for resolvables in the current namespace?
                DataList<? extends Resolvable> objects = bn.getObjects(null);

                //Lets check that we have objects and go over them
                if (!objects.isEmpty()) {
                    for (Resolvable resolved : objects) {

                        // Thread.interrupted clears the interrupt flag. The partial list is
                        // returned, and it omits the namespace being processed at that moment.
                        if (Thread.interrupted()) {
                            return nodes;
                        }

                        //If the object is Editable we need to then lets see if it can be validated
                        if (resolved instanceof Editable) {
                            Editable def = (Editable) resolved;

                            //Get the configuration for the specific type and validate
                            Configuration config = BaseTableModel.getTypeConfiguration(def.getType());

                            // Types without a table configuration are not validated, so their
                            // objects never appear in the detail nodes.
                            if (config == null) continue;

                            final Collection<Message> results = EditorModel.validate(def, config, true);
                            //If there are problems let's process them
                            if (results != null && !results.isEmpty()) {

                                // When the super type is a meta type, the label is the super
                                // type's name with its first four characters removed. Otherwise it
                                // is the definition type's own name.
                                Type superType = def.getType().getSuperType();
                                assert superType != null : "Definition type should not be null";
                                //Is this a MetaType (Type of Type)
                                String tName = (TypeUtils.isMetaType(superType)) ? superType.getName().substring(4) : def.getType().getName();

                                //The item node needs to be created to hold the problems.
                                ValidationDetailNode detailNode = new ValidationDetailNode(tName, def.getResolvableName());

                                //Iterate over the detail messages an tally the problem numbers
                                for (Message msg : results) {
                                    // Levels are compared by identity. Any level other than ERROR
                                    // or WARNING, including ones added later, is counted as an
                                    // info.
                                    if (MessageLevel.ERROR == msg.getLevel()) {
                                        totalErrors++;
                                        detailNode.setErrors(detailNode.getErrors() + 1);
                                    } else if (MessageLevel.WARNING == msg.getLevel()) {
                                        totalWarnings++;
                                        detailNode.setWarnings(detailNode.getWarnings() + 1);
                                    } else {
                                        totalInfos++;
                                        detailNode.setInfos(detailNode.getInfos() + 1);
                                    }

                                }
                                //Add the item to the itemlist
                                detailNodes.add(detailNode);
                            }
                        }
                    }
                }

                //Add the namespace to the list of namespaces

                nodes.add(new ValidationNode(namespace, totalErrors, totalWarnings, totalInfos, detailNodes));
            }
        }
        return nodes;
    }

    public static Boolean acceptFunctionOnly(@NotNull final Object object) {
        // Accepts only CodeFunction objects whose type is assignable to the standard function
        // type.
        return object instanceof CodeFunction &&
                StandardType.FUNCTION.isAssignableFrom(((CodeFunction) object).getType());
    }

    /**
     * Reads the second type argument as the function's return type, the same convention
     * getFunctionReturnType uses. A CodeFunction type with fewer than two arguments throws
     * IndexOutOfBoundsException.
     */
    public static Boolean acceptTrackerFunctionOnly(@NotNull final Object object) {
        if (object instanceof CodeFunction) {
            List<TypeArgument> tArgs = ((CodeFunction) object).getType().getTypeArguments();
            Type returnType = tArgs.get(1).getType();
            if (TRACKER_TYPE.isAssignableFrom(returnType)) {
                return true;
            }
        }
        return false;
    }

    public static Boolean acceptViewOnly(@NotNull final Object object) {
        // The EntityDefinition is itself passed as the type to test, so it is accepted only when
        // it is a View subtype.
        return object instanceof EntityDefinition && VIEW_TYPE.isAssignableFrom((EntityDefinition) object);
    }

    public static Boolean acceptTypesOnly(@NotNull final Object object) {
        return object instanceof Type;
    }

    public static Boolean acceptCustomViewOnly(@NotNull final Object object) {
        return object instanceof CustomViewDefinition;
    }

    public static Boolean acceptAssociationOnly(@NotNull final Object object) {
        return object instanceof Association;
    }

    public static Boolean acceptEditableTypeOnly(@NotNull final Object object) {
        // Editable types are accepted unless they are entity definitions.
        return object instanceof EditableType && !(object instanceof EntityDefinition);
    }

    /**
     * Accepts a StandardType whose instance class extends Definition. Any failure while resolving
     * the instance class is logged and treated as not a definition type.
     */
    public static Boolean acceptDefinitionTypeOnly(@NotNull final Object object) {
        if (object instanceof StandardType) {
            try {
                Class<?> instanceClass = ((Type) object).getInstanceClass();
                return Definition.class.isAssignableFrom(instanceClass);
            } catch (Exception e) {
                LOG.error("Can't tell if object of type '" + ((Type) object).getName() + "' is a definition type", e);
            }
        }

        return false;
    }

    public static Boolean acceptNonEntityTypeOnly(@NotNull final Object object) {
        // addSubtypes uses this to decide which subtypes to descend into: standard types that are
        // not entity definitions.
        return object instanceof StandardType && !(object instanceof EntityDefinition);
    }

    /**
     * Creates an empty instance of the type through ObjectReader, then names, attaches, optionally
     * copies and stores it via the private overload. Any exception, including a failed Definition
     * cast, is logged and null is returned.
     */
    @Nullable
    public static Writable addDefinition(@NotNull final Namespace namespace, @NotNull final String definitionName,
                                         @NotNull final Type instanceType, @Nullable Writable itemForCopy) {
        try {
            final Definition definition = (Definition) ObjectReader.createObject(instanceType);
            addDefinition(definition, namespace, definitionName, itemForCopy);
            return definition;
        } catch (final Exception e) {
            LOG.error("Error creating object of type " + instanceType.getResolvablePath(), e);
        }
        return null;
    }

    /**
     * Creates the subtype through TypeReader. When copying from an Editable, a deep clone is
     * renamed, the new type is made read-only, and the clone's properties are loaded into it.
     * Otherwise it starts with UNKNOWN state and the current time. Either way it is stored before
     * being returned; failures are logged and return null.
     */
    @Nullable
    public static Writable addType(@NotNull final Namespace namespace, @NotNull final String typeName,
                                   @NotNull final Type superType, @Nullable Writable itemToCopy) {
        try {
            EditableType editableType = TypeReader.createSubtype(superType, typeName, namespace);
            if (itemToCopy instanceof Editable) {
                EditableType clonedCopy = (EditableType) ((Editable) itemToCopy).deepClone();
                // The clone is renamed before loading, so loading its properties keeps typeName
                // instead of bringing over the source's name.
                clonedCopy.set("name", typeName);

                editableType.makeReadOnly();
                editableType.loadProperties(clonedCopy);
            } else {
                editableType.setState(ObjectState.UNKNOWN);
                editableType.setTimestamp(new Date());
            }
            editableType.store();

            return editableType;
        } catch (final Exception e) {
            LOG.error("Error creating editable type from super-type " + superType.getResolvablePath(), e);
        }
        return null;
    }

    @Nullable
    public static Writable addFunction(@NotNull final Namespace namespace, @NotNull final String definitionName,
                                       @NotNull final Type instanceType, @Nullable Writable itemForCopy) {

        // the function type is only constructed when not copying
        final Type constructType = (itemForCopy != null) ?
                instanceType :
                ((StandardType) instanceType).construct(new TypeArgument(StandardType.TUPLE),
                        new TypeArgument(StandardType.OBJECT));
        // A fresh function type has a Tuple first argument and an Object second argument, the
        // return type that getFunctionReturnType reads. The StandardType cast sits outside the
        // try, so an unsuitable type throws to the caller instead of being logged.
        try {
            Object o = null;
            // The first matching kind wins. If none matches, o stays null; with assertions off,
            // the private addDefinition then fails on null, and that is logged and returns null.
            if (JAVA_FUNCTION_TYPE.isAssignableFrom(instanceType)) {
                o = new JavaFunction(constructType, definitionName);
            } else if (GROOVY_FUNCTION_TYPE.isAssignableFrom(instanceType)) {
                // A copied Groovy function keeps the source's "script". Without one, the initial
                // script is the package name derived from the namespace.
                String script = (itemForCopy != null) ? (String) itemForCopy.get("script") : null;

                if (script == null) {
                    script = GroovyFunction.getPackageName(namespace);
                }

                o = new GroovyFunction(constructType, definitionName, null, script);
            } else if (ANVIL_FUNCTION_TYPE.isAssignableFrom(instanceType)) {
                o = new AnvilFunction(constructType, definitionName, null, null, "");
            }

            assert o != null : "Invalid function type " + instanceType.getResolvablePath();

            addDefinition((Definition) o, namespace, definitionName, itemForCopy);

            return (Writable) o;

        } catch (final Exception e) {
            LOG.error("Error creating object of type " + instanceType.getResolvablePath(), e);
        }
        return null;
    }

    public static Boolean removeDefinition(@NotNull final Structure definition) {
        // Delegates to Editable.delete and returns its result. A definition that is not Editable
        // throws ClassCastException.
        return ((Editable) definition).delete();
    }

    /**
     * The namespace must be an EditableNamespace; the lookup is by name within that namespace
     * only.
     */
    public static Boolean isDefinitionExist(@NotNull final Namespace namespace, @NotNull final String name) {
        //noinspection RedundantCast
        return ((EditableNamespace) namespace).containsName(name);
    }

    /**
     * Looks up the name among the children of the first entry in the layout model's "root" list. A
     * match equal to currentName does not count, so keeping a widget's own name is not a clash.
     * Example: current "ok", name "ok" gives false.
     */
    public static Boolean isWidgetNameExist(@NotNull final LayoutModel layoutModel, @NotNull final String name,
                                            @Nullable final String currentName) {
        @SuppressWarnings("unchecked") final List<CustomViewDefinition> rootList =
                (List<CustomViewDefinition>) layoutModel.get("root");
        assert rootList != null && !rootList.isEmpty() : "The root list should not be null";
        return rootList.get(0).getChildSpec(name) != null && !name.equals(currentName);
    }

    @NotNull
    public static Type getFunctionReturnType(@NotNull final Structure structure) {
        // The second type argument is the return type, as in a function type built by addFunction
        // with Tuple and Object.
        List<TypeArgument> typeArguments = structure.getType().getTypeArguments();
        assert typeArguments.size() > 1 : "Function type should have more than one type arguments";
        return typeArguments.get(1).getType();
    }

    @NotNull
    public static Boolean getFunctionReturnNullable(@NotNull final Structure structure) {
        // Reads nullability from the same second type argument used for the return type.
        List<TypeArgument> typeArguments = structure.getType().getTypeArguments();
        assert typeArguments.size() > 1 : "Function type should have more than one type arguments";
        return typeArguments.get(1).isNullable();
    }

    @NotNull
    public static String getRelativeTypeName(@Nullable final Type type, @Nullable final Namespace ref,
                                             @Nullable final Map<String, ?> imports) {
        // A null type gives an empty string, and a null reference namespace falls back to the root
        // namespace.
        return (type == null) ? "" : type.getRelativeName((ref != null) ? ref : StandardType.ROOT, imports);
    }

    /**
     * Returns the parsed result on success, or an error message String on a ParseException.
     * Callers must check for a String before treating the result as a type.
     */
    @Nullable
    public static Object parseType(@NotNull String typeExpression, @NotNull Namespace namespace,
                                   @Nullable Map<String, Resolvable> imports) {

        try {
            return TypeParser.parse(typeExpression, namespace, null, imports);
        } catch (final ParseException e) {
            return "Error parsing type string '" + typeExpression + "': " + e.getMessage();
        }
    }

    /**
     * Collects matching subtypes, removes the excluded widget types, and sorts by name only,
     * ignoring case. The HashSet gives no order of its own, so equal names from different
     * namespaces keep whatever order the set produced.
     */
    @NotNull
    public static DataList<? extends Type> getSubtypes(@NotNull final Type superType,
                                                       @NotNull final Boolean checkViewTypes) {
        final Set<Type> subTypes = new HashSet<>();
        addSubtypes(superType, checkViewTypes, subTypes);

        // drop the excluded widget types
        subTypes.removeAll(EXCLUDED_TYPES);

        final DataList<Type> types = new ArrayDataList(StandardType.TYPE_LIST, subTypes);
        Collections.sort(types, TypeComparator.NAME_ONLY_INSTANCE);

        return types;
    }

    /**
     * Two modes, chosen from the superType of the current call, which during recursion is the
     * child type. For a custom view or association in view mode, only abstract subtypes are
     * collected and recursed into. Otherwise concrete subtypes are added, also filtered to
     * definition types when superType is one. Recursion then descends into every non-entity
     * standard type, abstract or not.
     */
    private static void addSubtypes(@NotNull final Type superType, @NotNull final Boolean checkViewTypes,
                                    @NotNull final Set<Type> subTypes) {
        // If this is a constructed type then it's sub types are the sub types of the associated super type

        Type t = (superType instanceof ConstructedType) ? superType.getSuperType() : superType;
        assert t != null : "The super type should not be null";

        // Computed from the type as passed, constructed or not, rather than from the unwrapped
        // type whose subtypes are iterated.
        boolean isDefinitionType = TypeUtils.isAssignableFrom(DEFINITION_TYPE, superType);
        for (final Type type : t.getSubtypes()) {
            if (checkViewTypes && (acceptCustomViewOnly(superType) || acceptAssociationOnly(superType))) {
                if (Boolean.TRUE == type.get("abstract")) {
                    subTypes.add(type);
                    addSubtypes(type, checkViewTypes, subTypes);
                }
            } else {
                if (Boolean.TRUE != type.get("abstract") &&
                        (!isDefinitionType || acceptDefinitionTypeOnly(type))) {
                    subTypes.add(type);
                }

                if (acceptNonEntityTypeOnly(type)) {
                    addSubtypes(type, checkViewTypes, subTypes);
                }
            }
        }
    }

    @NotNull
    public static Type constructType(@NotNull final Type value, @Nullable final DataList<Object> args) {
        // With no arguments the type is returned unchanged. Each argument must already be a
        // TypeArgument or the cast throws.
        if (args == null || args.isEmpty()) {
            return value;
        }

        final TypeArgument[] arguments = new TypeArgument[args.size()];
        for (int i = 0; i < args.size(); ++i) {
            arguments[i] = (TypeArgument) args.get(i);
        }

        StandardType st;
        // A constructed type is rebuilt from its super type, so the new arguments replace its
        // existing ones rather than adding to them.
        if (value instanceof ConstructedType) {
            //noinspection RedundantCast
            st = (StandardType) value.getSuperType();
        } else {
            //noinspection RedundantCast
            st = (StandardType) value;
        }

        if (st != null) {
            return st.construct(arguments);
        }

        // Falls back to the UNKNOWN type after logging, instead of throwing.
        LOG.error("A type '" + value.getResolvablePath() + "' cannot be constructed");
        return StandardType.UNKNOWN;
    }

    @Nullable
    public static TypePropertyModel createTypePropertyModel(@NotNull final EditorModel editorModel,
                                                            @NotNull final Object inputObject,
                                                            @NotNull final Boolean metaType) {
        // Only editable types get a model; any other input gives null. The locale comes from the
        // current context.
        if (inputObject instanceof EditableType) {
            return new TypePropertyModel(editorModel, metaType, ContextManager.getContext().getLocale());
        }
        return null;
    }

    @Nullable
    public static TypePropertyModel createViewTypePropertyModel(@NotNull final EntityInfoModel<?> infoModel,
                                                                @NotNull final Boolean metaType) {
        return new TypePropertyModel(infoModel, metaType);
    }

    @Nullable
    public static TypeMethodModel createTypeMethodModel(@NotNull final EditorModel editorModel,
                                                        @NotNull final Object inputObject,
                                                        @NotNull final Boolean metaType) {
        // Same rule as createTypePropertyModel: a method model only for EditableType input,
        // otherwise null.
        if (inputObject instanceof EditableType) {
            return new TypeMethodModel(editorModel, metaType, ContextManager.getContext().getLocale());
        }
        return null;
    }

    @Nullable
    public static TypeMethodModel createViewMethodModel(@NotNull final EntityInfoModel<?> infoModel,
                                                        @NotNull final Boolean metaType) {
        return new TypeMethodModel(infoModel, metaType);
    }

    @Nullable
    public static TypeArgumentModel createTypeArgsModel(@NotNull final Type superType,
                                                        @NotNull final Namespace namespace,
                                                        @Nullable final Map<String, Resolvable> resolvedImports) {
        return new TypeArgumentModel(superType, ContextManager.getContext().getLocale(), namespace, resolvedImports);
    }

    @Nullable
    public static StringBundleModel createStringBundleModel(@NotNull final Namespace namespace) {
        // Only editable namespaces get a string bundle model; any other namespace returns null.
        if (namespace instanceof EditableNamespace) {
            return new StringBundleModel((EditableNamespace) namespace, ContextManager.getContext().getLocale());
        }
        return null;
    }

    @NotNull
    public static ExpressionCompilerModel createExpressionCompilerModel(@Nullable final ExpressionCompiler expression,
                                                                        @NotNull final Type expressionType,
                                                                        @NotNull final Namespace namespace) {
        return new ExpressionCompilerModel(expression, expressionType, namespace,
                ContextManager.getContext().getLocale());
    }

    @NotNull
    public static InlineFunctionModel createInlineFunctionModel(@NotNull final Type functionType,
                                                                @NotNull final String containerName, @Nullable InlineFunction function,
                                                                @NotNull final Namespace namespace) {
        return new InlineFunctionModel(functionType, containerName, function, namespace);
    }

    @Nullable
    public static BlockRichText createBlockRichText(@Nullable final String inputString) {
        // A null input gives null rather than an empty rich-text block.
        if (inputString != null) {
            return new BlockRichTextImpl(inputString);
        }
        return null;
    }

    @NotNull
    public static Boolean isItemContainer(@Nullable final Namespace namespace) {
        // True only for editable namespaces; null and other namespace kinds give false.
        return namespace instanceof EditableNamespace;
    }

    @NotNull
    public static SearchProvider getCartridgeSearchProvider(@NotNull final DataList<String> cartridges) {
        return new CartridgeSearchProvider(cartridges);
    }

    @NotNull
    public static SearchProvider getResolvableSearchProvider(@NotNull final DataList<Resolvable> values) {
        return new SimpleResolvableObjectsSearchProvider(values);
    }

    /**
     * The element type only labels the list. The filter alone decides membership, so it must admit
     * objects of that type. Duplicates across namespaces are dropped and first-seen order is kept.
     */
    @NotNull
    public static DataList<Resolvable> getAllObjects(@NotNull final Type type, @NotNull final Function filter) {
        // get all the Resolvable objects from the root namespace and all its child namespaces
        return new ArrayDataList(StandardType.LIST.construct(new TypeArgument(type)),
                getAllObjectsFromNamespace(StandardType.ROOT, filter));
    }

    @Nullable
    public static Type getType(@Nullable final Object object) {
        // A meta type is first unwrapped to its own type. A constructed result is then reduced to
        // its super type, so a constructed type resolves to its base type.
        Type type = TypeUtils.getType(object);
        if (StandardType.METATYPE == type) {
            type = type.getType();
        }
        if (type instanceof ConstructedType) {
            type = type.getSuperType();
        }
        return type;
    }

    /**
     * ImageIO.read returns null when no installed reader recognizes the data. That case becomes an
     * IOException, so the upload loops record it as a per-file error.
     */
    @NotNull
    private static Size getImageSize(@NotNull final UploadedFile file) throws IOException {
        InputStream inputStream = null;
        try {
            inputStream = file.getInputStream();
            BufferedImage image = ImageIO.read(inputStream);
            if (image == null) {
                throw new IOException("Not a readable image: " + file.getName());
            }
            return new Size(image.getWidth(), image.getHeight());
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Depth-first walk of the namespace tree: objects passing the filter in this namespace come
     * first, then those of each child namespace. Namespaces that are not browsable contribute
     * nothing. The LinkedHashSet keeps first-seen order and removes duplicates reached through
     * several paths.
     */
    @NotNull
    private static Set<Resolvable> getAllObjectsFromNamespace(@NotNull final Namespace namespace,
                                                              @NotNull final Function filter) {
        final Set<Resolvable> result = new LinkedHashSet<>();

        if (namespace instanceof BrowsableNamespace) {
            final Collection<? extends Resolvable> objects = ((BrowsableNamespace) namespace).getObjects(filter);
            result.addAll(objects);

            // browse the list of objects collected in the current namespace and add any metatypes that match the filter
            for (final Resolvable object : objects) {
                final Type type = object.getType();
                if (TypeUtils.isMetaType(type)) {
                    try {
                        // Each collected object's type, when a meta type, is run through the same
                        // filter and added only on exactly Boolean.TRUE. The raw Set cast lets the
                        // type be added to the Resolvable set. A failing filter call is logged and
                        // skipped, not propagated.
                        if (filter.invoke(type) == Boolean.TRUE) {
                            ((Set) result).add(type);
                        }
                    } catch (InvocationException e) {
                        LOG.warn("Error executing filter function", e);
                    }
                }
            }

            // find sub-namespaces and get all objects in them
            final DataList<? extends Resolvable> subNamespaces = ((BrowsableNamespace) namespace).getObjects(NAMESPACE_FILTER);
            // Each child is cast to Namespace; NAMESPACE_FILTER guarantees only namespaces are
            // returned by that query.
            for (final Resolvable subNamespace : subNamespaces) {
                result.addAll(getAllObjectsFromNamespace((Namespace) subNamespace, filter));
            }
        }

        return result;
    }

    /**
     * Abstract types are descended into but never added. Concrete types are added without looking
     * at their own subtypes.
     */
    private static void addSubWidgets(@NotNull final Type widgetType, @NotNull final Set<Type> widgets) {
        for (final Type type : widgetType.getSubtypes()) {
            if (Boolean.TRUE == type.get("abstract")) {
                addSubWidgets(type, widgets);
            } else {
                widgets.add(type);
            }
        }
    }

    /**
     * The name and namespace are set before anything else, so a copied clone and the final store
     * both see the new identity. The namespace must be an EditableNamespace or the cast throws.
     */
    private static void addDefinition(@NotNull final Definition definition, @NotNull final Namespace namespace,
                                      @NotNull final String definitionName,
                                      @Nullable Writable itemToCopy) throws Exception {
        definition.set("name", definitionName);

        assert namespace instanceof EditableNamespace : "The namespace should not be an EditableNamespace";
        //noinspection RedundantCast
        definition.setNamespace((EditableNamespace) namespace);

        // copy existing properties, but leave specific identity properties
        if (itemToCopy instanceof Definition) {
            // The clone is renamed so loading its properties keeps definitionName. setup(null)
            // runs on the new definition before those properties are loaded.
            Definition clonedCopy = (Definition) ((Definition) itemToCopy).deepClone();
            clonedCopy.set("name", definitionName);

            definition.setup(null);
            definition.loadProperties(clonedCopy);
        } else {
            // complete state and metadata
            definition.setState(ObjectState.UNKNOWN);
            definition.setTimestamp(new Date());
        }

        // Persisted last, after identity, copied properties or fresh state are in place; any
        // exception reaches the public caller's catch.
        definition.store();
    }


    /**
     * Two shared instances: name only, or namespace path then name, each compared ignoring case.
     */
    private static class TypeComparator implements Comparator<Type> {
        private static final TypeComparator NAME_ONLY_INSTANCE = new TypeComparator(true);
        private static final TypeComparator NAMESPACE_NAME_INSTANCE = new TypeComparator(false);
        private final boolean nameOnly;

        private TypeComparator(boolean nameOnly) {
            this.nameOnly = nameOnly;
        }

        @Override
        public int compare(Type t1, Type t2) {
            int result = 0;

            if (!nameOnly) {
                String nsPath1 = t1.getNamespace().getResolvablePath();
                String nsPath2 = t2.getNamespace().getResolvablePath();

                // The namespace path decides first. Example: "a.x:Zeta" sorts before "b.y:Alpha"
                // even though "Alpha" comes first by name.
                result = nsPath1.compareToIgnoreCase(nsPath2);
            }

            // Names are compared only to break a tie on namespace path, or always in name-only
            // mode.
            if (result == 0) {
                result = t1.getName().compareToIgnoreCase(t2.getName());
            }

            return result;
        }
    }

    /**
     * Puts the configuration named "VIEW" ahead of the rest. Others are ordered by name
     * case-sensitively, and a null name on either side compares as equal.
     */
    private static class ConfigurationComparator implements Comparator<Configuration> {
        public static final ConfigurationComparator INSTANCE = new ConfigurationComparator();

        @Override
        public int compare(Configuration t1, Configuration t2) {

            String name1 = (String) t1.get("name");
            String name2 = (String) t2.get("name");
            if ("VIEW".equals(name1)) {
                return -1;
            } else if ("VIEW".equals(name2)) {
                return 1;
            }

            if (name1 != null && name2 != null) {
                return name1.compareTo(name2);
            }
            return 0;
        }
    }

    private static class NamespaceFilter implements Function {

        @Override
        public Object invoke(final Object... arguments) throws InvocationException {
            // True when the first argument is a Namespace; used to pick child namespaces out of a
            // namespace's objects.
            return arguments[0] instanceof Namespace;
        }
    }

    private static class NamespaceComparator implements Comparator<Namespace> {
        public static final NamespaceComparator INSTANCE = new NamespaceComparator();

        @Override
        public int compare(final Namespace o1, final Namespace o2) {
            // Case-sensitive path order, unlike the case-insensitive cartridge ordering.
            return o1.getResolvablePath().compareTo(o2.getResolvablePath());
        }
    }

    private static class CartridgeComparator implements Comparator<String> {
        public static final CartridgeComparator INSTANCE = new CartridgeComparator();

        @Override
        public int compare(final String o1, final String o2) {
            // Ignores case, so "core" and "Core" compare as equal and keep their relative order in
            // a sort.
            return o1.compareToIgnoreCase(o2);
        }
    }

    /**
     * Case-insensitive match against every cartridge name. An exact match is reported with 0, a
     * prefix with 1 and a substring with 3; names with no match are not reported. Example: "co"
     * against "Core" is a prefix and reports 1.
     */
    private static class CartridgeSearchProvider extends SearchProvider {
        private final DataList<String> cartridges;

        private CartridgeSearchProvider(@NotNull final DataList<String> cartridges) {
            this.cartridges = cartridges;
        }

        @Override
        public void search(@NotNull final String value) {
            final String v = value.toUpperCase();

            for (final String cartridge : cartridges) {
                // Checks the flag without clearing it, so the interrupt stays visible to the
                // caller after the search stops early.
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }

                final String cart = cartridge.toUpperCase();

                if (cart.equals(v)) {
                    found(value, cartridge, 0);
                } else if (cart.startsWith(v)) {
                    found(value, cartridge, 1);
                } else if (cart.contains(v)) {
                    found(value, cartridge, 3);
                }
            }
        }
    }

    @NotNull
    public static SearchProvider getUnitsSearchProvider(@NotNull final DataList<KeyedObject> values) {
        return new UnitsSearchProvider(values);
    }

    /**
     * Matches units by the full "typePath|NAME" form or by name alone. The full form reports 0, an
     * exact name 1, a name prefix 2 and a name substring 3. Example: "kg" against a unit named
     * "Kg" reports 1.
     */
    private static class UnitsSearchProvider extends SearchProvider {
        private final List<KeyedObject> objects;

        public UnitsSearchProvider(@NotNull final List<KeyedObject> objects) {
            this.objects = objects;
        }

        @Override
        public void search(@NotNull final String value) {
            final String v = value.toUpperCase();

            for (final KeyedObject unit : objects) {
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }

                // Every unit must have a non-null "name"; only the assert guards this, so without
                // assertions a missing name throws NullPointerException.
                String name = (String) unit.get("name");
                assert name != null;
                name = name.toUpperCase();
                // Builds the full form from the unit type's "resolvablePath" property, a '|' and
                // the name, all upper-cased. A query naming the type and unit together therefore
                // matches exactly.
                String formattedName = (((String) unit.getType().get("resolvablePath")) +
                        '|' + name).toUpperCase();

                if (formattedName.equals(v)) {
                    found(value, unit, 0);
                } else if (name.equals(v)) {
                    found(value, unit, 1);
                } else if (name.startsWith(v)) {
                    found(value, unit, 2);
                } else if (name.contains(v)) {
                    found(value, unit, 3);
                }
            }
        }
    }
}

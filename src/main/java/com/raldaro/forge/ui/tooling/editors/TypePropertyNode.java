/*
 * Wraps a Property and the Type that contains it as a table node, answering "name", "valueType"
 * and "containerType" itself and passing every other property name to the base node. Static
 * helpers move between a property's getter or setter and its script text. Reading a script works
 * only when the accessor is an AccessorImpl. Creating an accessor works only for a
 * StandardProperty with a non-blank script. Accessor validation runs TypeValidator against the
 * stored container type and returns the logged messages as a data list.
 */
package com.raldaro.forge.ui.tooling.editors;

import com.raldaro.forge.data.Accessor;
import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.NameRegistry;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Resolvable;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.data.ArrayDataList;
import com.raldaro.forge.ui.core.data.StandardProperty;
import com.raldaro.forge.ui.core.data.editable.AccessorImpl;
import com.raldaro.forge.ui.tooling.Constants;
import com.raldaro.forge.ui.tooling.validators.Message;
import com.raldaro.forge.ui.tooling.validators.TypeValidator;
import com.raldaro.forge.ui.tooling.validators.ValidationLog;

import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections.ArrayStack;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Node class for {@link Property} objects.
 */
public class TypePropertyNode extends BaseTableNode<Property> {
    /**
     * Looked up once from the tooling namespace and used as the node type by the two-argument
     * constructor.
     */
    private static final Type TYPE = (Type) Constants.NAMESPACE.getObject("TypePropertyNode");

    /**
     * Can be null through the three-argument constructor; validateAccessor hands it to the
     * validator as it is.
     */
    protected Type containerType;

    public TypePropertyNode(@NotNull final Property property, @NotNull final Type containerType) {
        this(TYPE, property, containerType);
    }

    public TypePropertyNode(@NotNull final Type type, @Nullable final Property property, @Nullable final Type containerType) {
        super(type, property);
        this.containerType = containerType;
    }

    /**
     * Passes the same Property reference and container type to the two-argument constructor, so
     * the clone always gets the default TYPE even if this node was built with another type.
     */
    public TypePropertyNode deepClone() {
        return new TypePropertyNode(object, containerType);
    }

    @Override
    public Type getTypeEditor() {
        // Looked up by name on the first call and cached in the inherited typeEditor field for
        // later calls.
        if (typeEditor == null) {
            typeEditor = (Type) NameRegistry.getObject("forge.ide.editor.entity.DeclaredPropertyEditor");
        }
        return typeEditor;
    }

    @Override
    @Nullable
    protected Object getPropertyValue(@NotNull final String property, @NotNull final Locale locale) {
        if ("name".equals(property)) {
            return object.getName();
        } else if ("valueType".equals(property)) {
            return object.getValueType();
        } else if ("containerType".equals(property)) {
            return containerType;
        }
        return super.getPropertyValue(property, locale);
    }

    @Nullable
    public static String getAccessorScript(@NotNull final Property property, @NotNull final Boolean setter) {
        // The Boolean is unboxed here, so a null flag throws NullPointerException; true reads the
        // setter and false reads the getter.
        final Accessor obj = setter ? property.getSetter() : property.getGetter();
        if (obj instanceof AccessorImpl) {
            return ((AccessorImpl) obj).getScript();
        }
        return null;
    }

    @Nullable
    public static Accessor createAccessor(@NotNull final Property property, @Nullable final String script, @NotNull final Boolean setter) {
        // Returns null for a null, empty or whitespace-only script, so "   " yields no accessor;
        // it also returns null when the property is not a StandardProperty.
        if ((script != null) && (!StringUtils.isBlank(script)) && (property instanceof StandardProperty)) {
            return new AccessorImpl((StandardProperty) property, script, setter);
        }
        return null;
    }

    @NotNull
    public DataList<Message> validateAccessor(@NotNull final Property property, @Nullable final Boolean setter, @Nullable final Map<String, Resolvable> imports) {
        final ValidationLog vLog = new ValidationLog(Constants.I18N);
        // A fresh ArrayStack is used on each call. A null setter flag is passed as it is, and the
        // last argument separately tells the validator whether a flag was given.
        TypeValidator.validatePropertyGetterAndSetter(containerType, property, new ArrayStack(), vLog, imports, setter, setter != null);
        return new ArrayDataList(Message.LIST_TYPE, vLog.getMessages());
    }
}

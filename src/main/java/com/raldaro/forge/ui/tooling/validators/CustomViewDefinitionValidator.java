/*
 * Checks a custom view definition after the inherited entity checks, logging errors and warnings
 * by message key at an ArrayStack path. validate rejects any definition that is not a
 * CustomViewDefinition. It flags a view with no child specs and no layout unless its type is a
 * toolbar or abstract. It then checks child specs, listeners, the layout tree and trackers, in
 * that order. The layout walk alternates between validateLayoutChild and validateLayout and shares
 * one set of referenced child names across the whole tree. Constraint checks first flatten the
 * constraint structure into a name-to-value map with getConstraintSpec.
 */
package com.raldaro.forge.ui.tooling.validators;

import com.raldaro.forge.data.NameRegistry;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.data.Writable;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.data.TypeUtils;
import com.raldaro.forge.ui.core.module.entitydefinitions.EntityDefinition;
import com.raldaro.forge.ui.core.module.functions.CodeFunction;
import com.raldaro.forge.ui.core.module.marshaller.NamespaceLoader;
import com.raldaro.forge.ui.core.module.trackers.CustomTrackerDefinition;
import com.raldaro.forge.ui.core.module.trackers.FunctionTrackerDefinition;
import com.raldaro.forge.ui.core.module.trackers.TrackerDefinition;
import com.raldaro.forge.ui.core.module.viewdefinitions.ChildRef;
import com.raldaro.forge.ui.core.module.viewdefinitions.ChildSpec;
import com.raldaro.forge.ui.core.module.viewdefinitions.CustomViewDefinition;
import com.raldaro.forge.ui.core.module.viewdefinitions.Layout;
import com.raldaro.forge.ui.core.module.viewdefinitions.LayoutChild;
import com.raldaro.forge.ui.tooling.Constants;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.ArrayStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helper for definition compilation: this class validates a custom view definition, i.e. its child specs,
 * listeners, layout and trackers.
 */
public class CustomViewDefinitionValidator extends EntityDefinitionValidator<EntityDefinition>
{
    /**
     * Supertype that a custom tracker function's return type must be assignable to.
     */
    private static final StandardType TRACKER_TYPE = NamespaceLoader.getType("Tracker");
    /**
     * Constraint type expected on the top-level layout child, which has no parent layout to supply
     * a constraintType.
     */
    private static final Type TOP_LEVEL_CONSTRAINT = NamespaceLoader.getType("TopLevelConstraint");

    /**
     * Inside a box constraint, this layout pairs weight with fixedWidth; any other layout pairs it
     * with fixedHeight.
     */
    public static final Type ROW_LAYOUT = NamespaceLoader.getType("RowLayout");
    /**
     * Only constraints of exactly this type get the numeric size and range checks.
     */
    public static final Type BOX_LAYOUT_CONSTRAINT = NamespaceLoader.getType("BoxLayoutConstraint");

    /**
     * Kind of named member handed to checkForDuplicateName; each kind yields a localized label
     * from its i18n key.
     */
    enum ViewPropertyLike implements BaseDefinitionValidator.PropertyLike
    {
        CHILD("child"),TRACKER("tracker");

        private final String i18nKey;

        ViewPropertyLike(final String i18nKey)
        {
            this.i18nKey = i18nKey;
        }

        @Override
        public String getLocalizedName(final Locale loc)
        {
            return Constants.I18N.getString(loc, i18nKey);
        }
    }

    /**
     * Views assignable to this type may have child specs without a layout, or neither.
     */
    private static final Type TOOLBAR_TYPE = (Type) NameRegistry.getObject("forge.definitions.Toolbar");

    @SuppressWarnings({"JavaDoc"})
    CustomViewDefinitionValidator(@NotNull final EntityDefinition definition, @NotNull final Locale locale)
    {
        // Aggregated messages default to off.
        this(definition, locale, false);
    }

    public CustomViewDefinitionValidator(@NotNull final EntityDefinition definition, @NotNull final Locale locale,
                                         @NotNull final Boolean showAggregatedMessage)
    {
        super(definition, locale, showAggregatedMessage);
    }

    @Override
    public void validate()
    {
        super.validate();

        // Root message path; nested checks extend it with item names and indices.
        final ArrayStack path = new ArrayStack();

        // Child specs, layout and trackers exist only on CustomViewDefinition, so any other
        // definition gets a warning and nothing further.
        if (!(definition instanceof CustomViewDefinition))
        {
            this.log.warn(path, "onlyCustomViewDefinitionsSupported", definition.getResolvablePath());
            return;
        }

        final CustomViewDefinition customViewDefinition = (CustomViewDefinition) definition;
        final Collection<? extends ChildSpec> childSpecs = customViewDefinition.getChildSpecs();
        final int childSpecCount = childSpecs.size();

        // A view with neither children nor a layout is accepted only when its type is a toolbar or
        // is marked abstract.
        if (childSpecCount == 0 && customViewDefinition.getLayout() == null)
        {
            StandardType type = customViewDefinition.getType();
            // For a meta type, the toolbar and abstract tests apply to its instanceType instead,
            // when that is a StandardType.
            if (TypeUtils.isMetaType(type))
            {
                final Type instanceType = (Type) type.get("instanceType");
                if (instanceType instanceof StandardType)
                {
                    type = (StandardType) instanceType;
                }
            }
            // The abstract flag is compared by reference to Boolean.TRUE.
            if (!TypeUtils.isAssignableFrom(TOOLBAR_TYPE, type) && Boolean.TRUE != type.get("abstract"))
            {
                this.log.error(path, "invalidCustomView");
            }
        }

        validateChildSpecs(path, customViewDefinition, childSpecs);
        validateListeners(path, customViewDefinition.getListenerDefinitions(),
                new ViewListenerDefinitionValidationVisitor(customViewDefinition, this.locale, this.log,
                        this.showAggregatedMessage, true, this.resolvedImports));
        // The child spec count is passed on so that a missing layout can be rejected when children
        // exist.
        validateLayoutProperty(path, customViewDefinition, childSpecCount);
        validateTrackers(path, customViewDefinition);
    }

    private void validateChildSpecs(@NotNull final ArrayStack path, @NotNull final CustomViewDefinition customViewDefinition, @NotNull final Collection<? extends ChildSpec> childSpecs)
    {
        // Each child spec is reported under childSpecs followed by its position, counted from 0.
        final ArrayStack localPath = Message.pushPathItem("childSpecs", path);
        int i = 0;

        for (final ChildSpec childSpec : childSpecs)
        {
            validateChildSpec(Message.pushPathItem(i, localPath), childSpec, customViewDefinition);

            i++;
        }
    }

    /**
     * Checks the child name and its uniqueness, then the view type, then the initial and
     * registered expressions against that view type.
     */
    private void validateChildSpec(@NotNull final ArrayStack path, @NotNull final ChildSpec childSpec, @NotNull final CustomViewDefinition customViewDefinition)
    {
        final Type childSpecView = childSpec.getValueType();
        final String childSpecName = childSpec.getName();

        if (!validateStringIsPropertyLike(childSpecName))
        {
            this.log.error(Message.pushPathItem("name", path), "childNameInvalidProperty", childSpecName);
        }

        // Children use the CHILD kind, and trackers make the same call with TRACKER.
        checkForDuplicateName(childSpecName, ViewPropertyLike.CHILD, "PTC");

        // The filter type is looked up in the registry on every call.
        final Type filterType = (Type) NameRegistry.getObject("forge.ui.core.Filter");

        // Types are compared by identity, so only the registered filter type itself triggers the
        // deprecation warning.
        if (childSpecView == filterType)
        {
            this.log.warn(Message.pushPathItem("view", path), "childSpecFilterViewDeprecated", childSpecName);
        }

        // With an unresolved view there is nothing to look properties up on, so the expression
        // checks are skipped.
        if (childSpecView == StandardType.UNKNOWN)
        {
            this.log.warn(Message.pushPathItem("view", path), "childSpecViewNotFound", childSpecName);
            return;
        }

        // Property names are looked up on the child's view type, while scripts compile with the
        // custom view definition as the root entity.
        validateExpressions(Constants.I18N.getString(this.locale, "initialExpression"),
            childSpecName,
            childSpecView,
            customViewDefinition,
            path,
            childSpec.getInitialExpressions());

        validateExpressions(Constants.I18N.getString(this.locale, "registeredExpression"),
            childSpecName,
            childSpecView,
            customViewDefinition,
            path,
            childSpec.getRegisteredExpressions());
    }

    /**
     * Requires a layout when children exist, unless the supertype is a toolbar; otherwise it walks
     * the layout tree from its root.
     */
    private void validateLayoutProperty(@NotNull final ArrayStack path, @NotNull final CustomViewDefinition customViewDefinition, final int childSpecCount)
    {
        final LayoutChild layout = customViewDefinition.getLayout();
        if (layout == null)
        {
            if (childSpecCount > 0)
            {
                if (!TOOLBAR_TYPE.isAssignableFrom(customViewDefinition.getSuperType()))
                {
                    this.log.error(path, "invalidDefinition");
                }
            }
            return;
        }
        // One set for the whole tree, so a child referenced twice anywhere in the layout is
        // caught.
        final Set<String> childRefs = new HashSet<String>();
        // Passing a null parent makes the root's constraint be checked against
        // TOP_LEVEL_CONSTRAINT.
        validateLayoutChild(Message.pushPathItem("layout", path), customViewDefinition, null, layout, childRefs);
    }

    private void validateLayout(@NotNull final ArrayStack path, @NotNull final CustomViewDefinition customViewDefinition,
                                @NotNull final Layout layout, @NotNull final Set<String> childRefs)
    {
        final List<? extends LayoutChild> kids = layout.getChildren();
        // Pushes onto the stack received rather than onto a new one from pushPathItem.
        path.push("children");
        // An empty layout is an error, and there is nothing below it to walk.
        if (kids.isEmpty())
        {
            this.log.error(path, "layoutMissingChildren");
            return;
        }
        for (int i = 0; i < kids.size(); i++)
        {
            LayoutChild kid = kids.get(i);
            validateLayoutChild(Message.pushPathItem(i, path), customViewDefinition, layout, kid, childRefs);
        }
    }

    /**
     * Checks this child's constraint against its parent layout, then either recurses into a nested
     * layout or checks a reference to a child.
     */
    private void validateLayoutChild(@NotNull final ArrayStack path, @NotNull final CustomViewDefinition customViewDefinition, @Nullable final Layout parentLayout,
                                     @NotNull final LayoutChild layoutChild, @NotNull final Set<String> childRefs)
    {
        validateLayoutConstraint(path, layoutChild, parentLayout);
        if (layoutChild instanceof Layout)
        {
            validateLayout(path, customViewDefinition, (Layout) layoutChild, childRefs);
        }
        else if (layoutChild instanceof ChildRef)
        {
            final ChildRef childRef = (ChildRef) layoutChild;
            // The reference name is read through the generic "name" property.
            String childId = (String) childRef.get("name");

            final ArrayStack localPath = Message.pushPathItem("name", path);

            if (childId == null)
            {
                this.log.error(localPath, "layoutChildMissingName");
            }
            else
            {
                // The name must be a property of the view. Set.add returns false on a repeat, so
                // with two references to "list" the second logs a duplicate.
                if (customViewDefinition.getProperty(childId) == null)
                {
                    this.log.error(localPath, "layoutChildNameUnknown", childId);
                }
                else if (!childRefs.add(childId))
                {
                    this.log.error(localPath, "layoutChildRefDuplicate", childId);
                }
            }
        }
    }

    /**
     * For each tracker, checks the name and its uniqueness, then whether a function is set, and
     * for custom trackers the function's return type.
     */
    private void validateTrackers(@NotNull final ArrayStack path, @NotNull final CustomViewDefinition customViewDefinition)
    {
        final ArrayStack localPath = Message.pushPathItem("trackers", path);
        final Collection<? extends TrackerDefinition> trackers = customViewDefinition.getTrackerDefinitions();
        int i = 0;
        for (final TrackerDefinition tracker : trackers)
        {
            final String name = tracker.getName();

            // Trackers are reported under trackers followed by their position.
            final ArrayStack trackerPath = Message.pushPathItem(i, localPath);

            if (!validateStringIsPropertyLike(name))
            {
                this.log.error(Message.pushPathItem("name", trackerPath), "trackerNameInvalidProperty", name);
            }

            checkForDuplicateName(name, ViewPropertyLike.TRACKER, "PTC");

            if (tracker instanceof CustomTrackerDefinition)
            {
                final CustomTrackerDefinition trackerDefinition = (CustomTrackerDefinition) tracker;
                final CodeFunction function = trackerDefinition.getFunction();

                if (function == null)
                {
                    this.log.error(Message.pushPathItem("function", trackerPath), "trackerFunctionNotSet", name);
                }
                else
                {
                    // Type argument 1 of the function type is taken as the return type, so the
                    // type needs at least two arguments.
                    final List<TypeArgument> typeArguments = function.getType().getTypeArguments();
                    final Type returnType = typeArguments.get(1).getType();

                    // A return type that is not Tracker or one of its subtypes is an error naming
                    // the function, the tracker and the actual type.
                    if (!TRACKER_TYPE.isAssignableFrom(returnType))
                    {
                        this.log.error(Message.pushPathItem("function", trackerPath), "customTrackerFunctionInvalidReturnType", function.getResolvablePath(), name, returnType.getResolvablePath());
                    }
                }
            }
            else if (tracker instanceof FunctionTrackerDefinition)
            {
                // For function trackers, only the presence of the function is checked.
                final FunctionTrackerDefinition trackerDefinition = (FunctionTrackerDefinition) tracker;
                final CodeFunction function = trackerDefinition.getFunction();
                if (function == null)
                {
                    this.log.error(Message.pushPathItem("function", trackerPath), "trackerFunctionNotSet", name);
                }
            }

            i++;
        }
    }

    /**
     * The expected constraint type comes from the parent layout's constraintType property, or is
     * TOP_LEVEL_CONSTRAINT at the root.
     */
    private void validateLayoutConstraint(@NotNull final ArrayStack path, @NotNull final LayoutChild layoutChild, @Nullable final Layout parentLayout)
    {
        final Type layoutType = parentLayout == null ? null : parentLayout.getType();
        final Writable constraint = layoutChild.getConstraint();
        final ArrayStack localPath = Message.pushPathItem("constraint", path);
        // A missing constraint is an error only inside a layout whose type is named FixedLayout.
        if (constraint == null)
        {
            if (layoutType != null && "FixedLayout".equals(layoutType.getName()))
            {
                this.log.error(localPath, "layoutConstraintFixedRequired");
            }
        }
        else
        {
            final Type constraintType = constraint.getType();
            final Type expectedConstraintType = parentLayout == null ? TOP_LEVEL_CONSTRAINT : (Type) layoutType.get("constraintType");

            // The assertion runs only when assertions are enabled.
            assert (expectedConstraintType != null) : "Missing constraintType in " + layoutType;

            // Identity comparison, so a subtype of the expected constraint type is also reported.
            if (constraintType != expectedConstraintType)
            {
                this.log.error(localPath, "layoutConstraintInvalid", expectedConstraintType.getName(), constraintType.getName());
            }

            final Map<String, ?> constraintSpec = getConstraintSpec(constraint);

            // Label used in messages: the referenced name for a child reference, or the layout
            // type name for a nested layout.
            final String childName = layoutChild instanceof ChildRef
                    ? ((ChildRef) layoutChild).getName() : layoutChild.getType().getName();

            // Inset values are checked on any constraint type that has these properties, not only
            // box constraints.
            checkInsetsProperties(localPath, constraintSpec, "borderInsets", childName);
            checkInsetsProperties(localPath, constraintSpec, "margins", childName);

            // Size checks run only for box constraints under a parent layout, never at the root.
            if (constraintType == BOX_LAYOUT_CONSTRAINT && layoutType != null)
            {
                // Each value is null when it is absent, not an Integer, or negative (negative also
                // logs an error), so later comparisons skip it.
                final Integer fixedWidth = validateNumberProperty(localPath, constraintSpec.get("fixedWidth"), childName, "fixedWidth");
                final Integer fixedHeight = validateNumberProperty(localPath, constraintSpec.get("fixedHeight"), childName, "fixedHeight");
                final Integer weight = validateNumberProperty(localPath, constraintSpec.get("weight"), childName, "weight");

                final Integer minimumWidth = validateNumberProperty(localPath, constraintSpec.get("minimumWidth"), childName, "minimumWidth");
                final Integer maximumWidth = validateNumberProperty(localPath, constraintSpec.get("maximumWidth"), childName, "maximumWidth");
                final Integer minimumHeight = validateNumberProperty(localPath, constraintSpec.get("minimumHeight"), childName, "minimumHeight");
                final Integer maximumHeight = validateNumberProperty(localPath, constraintSpec.get("maximumHeight"), childName, "maximumHeight");


                // For example, weight 1 with fixedWidth 100 in a RowLayout warns, while the same
                // pair in another layout does not.
                final String attrName = (layoutType == ROW_LAYOUT) ? "fixedWidth" : "fixedHeight";

                // This test reads the raw map value, so even a rejected negative fixed size counts
                // as set.
                if (weight != null && constraintSpec.get(attrName) != null)
                {
                    this.log.warn(localPath, "layoutConstraintAttributesInvalid", layoutType.getName(), "weight", attrName);
                }

                // For example, minimumHeight 50 with maximumHeight 30 warns.
                if (minimumHeight != null && maximumHeight != null && minimumHeight.compareTo(maximumHeight) > 0)
                {
                    this.log.warn(localPath, "layoutConstraintInvalidRange", childName, "minimumHeight", "maximumHeight");
                }

                // A fixed size must lie within its limits: fixedHeight 20 with minimumHeight 40
                // warns on the minimum, and with maximumHeight 10 warns on the maximum.
                if (fixedHeight != null)
                {
                    if (minimumHeight != null && minimumHeight.compareTo(fixedHeight) > 0)
                    {
                        this.log.warn(localPath, "layoutConstraintInvalidRange", childName, "minimumHeight", "fixedHeight");
                    }
                    if (maximumHeight != null && maximumHeight.compareTo(fixedHeight) < 0)
                    {
                        this.log.warn(localPath, "layoutConstraintInvalidRange", childName, "fixedHeight", "maximumHeight");
                    }
                }

                // The width checks mirror the height checks above.
                if (minimumWidth != null && maximumWidth != null && minimumWidth.compareTo(maximumWidth) > 0)
                {
                    this.log.warn(localPath, "layoutConstraintInvalidRange", childName, "minimumWidth", "maximumWidth");
                }

                if (fixedWidth != null)
                {
                    if (minimumWidth != null && minimumWidth.compareTo(fixedWidth) > 0)
                    {
                        this.log.warn(localPath, "layoutConstraintInvalidRange", childName, "minimumWidth", "fixedWidth");
                    }
                    if (maximumWidth != null && maximumWidth.compareTo(fixedWidth) < 0)
                    {
                        this.log.warn(localPath, "layoutConstraintInvalidRange", childName, "fixedWidth", "maximumWidth");
                    }
                }
            }
        }
    }

    /**
     * Checks that each of the four sides of a nested insets map is a non-negative integer.
     */
    private void checkInsetsProperties(@NotNull final ArrayStack localPath, @NotNull final Map<String, ?> constraintSpec,
                                       @NotNull final String propertyName, @NotNull final String childName)
    {
        final Object insetsObject = constraintSpec.get(propertyName);
        // The value is a map built by getNestedSpec, and any value that is not a Map would fail
        // this cast.
        @SuppressWarnings({"unchecked"}) final Map<String, ?> insets = (Map<String, ?>) insetsObject;
        if (insets != null)
        {
            validateNumberProperty(Message.pushPathItem(propertyName, localPath), insets.get("left"), childName, "left");
            validateNumberProperty(Message.pushPathItem(propertyName, localPath), insets.get("right"), childName, "right");
            validateNumberProperty(Message.pushPathItem(propertyName, localPath), insets.get("top"), childName, "top");
            validateNumberProperty(Message.pushPathItem(propertyName, localPath), insets.get("bottom"), childName, "bottom");
        }
    }

    /**
     * Returns the value only when it is an Integer of at least 0. For example, 0 returns 0, and -5
     * logs an error and returns null. Null and values of other types return null with no message.
     */
    private Integer validateNumberProperty(@NotNull final ArrayStack path, @Nullable final Object attrValue,
                                           @NotNull final String childName, @NotNull final String attrName)
    {
        final ArrayStack localPath = Message.pushPathItem(attrName, path);
        if (attrValue instanceof Integer)
        {
            if (((Integer) attrValue).intValue() >= 0)
            {
                return (Integer) attrValue;
            }
            else
            {
                this.log.error(localPath, "layoutConstraintInvalidInteger", childName, attrName);
            }
        }
        return null;
    }

    /**
     * Maps each property name to an enum's "value" entry, to a recursively built map for a
     * structure, or to the raw value otherwise; null values are left out, so unset properties read
     * as null.
     */
    @NotNull
    private static Map<String, ?> getConstraintSpec(@NotNull final Structure constraint)
    {
        final Map<String, Object> map = new HashMap<String, Object>();
        for (final Property p : constraint.getType().getProperties())
        {
            final Type valueType = p.getValueType();
            Object value;
            // The enum case is tested before the structure case.
            if (StandardType.ENUM.isAssignableFrom(valueType))
            {
                value = getEnumValue((Structure) constraint.get(p));
            }
            else if (StandardType.STRUCTURE.isAssignableFrom(valueType))
            {
                value = getNestedSpec((Structure) constraint.get(p));
            }
            else
            {
                value = constraint.get(p);
            }

            if (value != null)
            {
                map.put(p.getName(), value);
            }
        }
        return map;
    }

    @Nullable
    private static Map<String, ?> getNestedSpec(@Nullable final Structure structure)
    {
        // A null nested structure yields no map entry.
        return structure == null ? null : getConstraintSpec(structure);
    }

    @Nullable
    private static Object getEnumValue(@Nullable final Structure structure)
    {
        return structure == null ? null : structure.get("value");
    }
}

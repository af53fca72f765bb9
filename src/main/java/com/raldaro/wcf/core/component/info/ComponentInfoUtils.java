/*
 * Derives value meta data for context keys of a component from its configuration data objects. A
 * context type either names a static type, looked up in the type registry, or lists property path
 * patterns; the values at those paths are collected and folded into one common type. Paths
 * starting with ".." are resolved from the parent object of the property node being edited, which
 * getParentDO finds from a property node id or a parent object stored in the component context.
 * applicableToProperty matches a slash-separated pattern against such a node id.
 */
package com.raldaro.wcf.core.component.info;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.ContextType;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.data.support.DataSupport;
import com.raldaro.wcf.core.data.support.ValueMetaDataImpl;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.util.component.ComponentContextUtils;
import com.raldaro.wcf.data.wcfdo.SimpleType;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.util.PathUtils;
import com.raldaro.wcf.datasupport.util.XPathElement;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComponentInfoUtils
{
    /**
     * Private so that the class is used only through its static methods.
     */
    private ComponentInfoUtils()
    {
    }

    private static final Log LOG = LogFactory.getLog(ComponentInfoUtils.class);

    /**
     * Sentinel compared by identity: it marks "no type folded yet" in getMetaDataFromProperties
     * and getCommonType.
     */
    private static final ValueMetaData EMPTY_META_DATA = new ValueMetaDataImpl("INTERNAL: empty meta data");

    /**
     * This returns meta data for the set of propertyNamePatterns.
     * Note that the common type for the values for the *set* of properties is used.
     *
     * @param propertyNamePatterns    property patterns (config-input elements)
     *
     * @param configuration  configuration data object
     *
     * @param componentContext
     *
     * @return Value meta data
     */
    @NotNull
    public static ValueMetaData getMetaDataFromProperties(@NotNull Set<String> propertyNamePatterns,
            @Nullable ConfigDataObject configuration, @NotNull ContextKeyMetaDataProvider contextKeyMetaDataProvider,
            @NotNull ComponentContext componentContext)
    {
        // Values from every pattern go into one list, so the common type covers the whole set of
        // properties, not each one alone.
        List<Object> allPropertyValues = new ArrayList<Object>();
        for (String propertyPattern: propertyNamePatterns)
        {
            List<?> propertyValues = ComponentInfoUtils.getPropertyValues(propertyPattern, configuration, componentContext);
            allPropertyValues.addAll(propertyValues);
        }

        if (allPropertyValues.isEmpty())
        {
            // No values at all, including a null configuration or paths that resolve to nothing,
            // yield meta data carrying a localized message instead of a type.
            return new ValueMetaDataImpl(Constants.I18N.getString(componentContext.getLocale(), "noFromPropertiesDefined"));
        }

        ValueMetaData commonType = EMPTY_META_DATA;
        for (Object value : allPropertyValues)
        {
            if (value instanceof Type)
            {
                // Type values are wrapped directly; runtime values get their meta data from
                // DataSupport; anything else is logged and left out of the fold.
                commonType = getCommonType(value, commonType, new ValueMetaDataImpl((Type) value));
            }
            else if (value instanceof RuntimeValue)
            {
                ValueMetaData metaData = DataSupport.getMetaData(value, contextKeyMetaDataProvider, componentContext);
                commonType = getCommonType(value, commonType, metaData);
            }
            else
            {
                LOG.warn("unknown type of property value, unable to determine meta data, value: " + value);
            }
        }
        if (commonType.getErrorMessage() != null)
        {
            // Any error from the fold, such as two types with no common type, is replaced by one
            // localized message, so callers never see the internal texts.
            commonType = new ValueMetaDataImpl(Constants.I18N.getString(componentContext.getLocale(), "noCommonPropertyValueType"));
        }
        return commonType;
    }

    /**
     * Context attribute holding a parent config data object, used when no property node id is
     * given.
     */
    public static final String PARENT_CDO = "parentCDO";
    /**
     * Context attribute with an index into list-valued properties; IS_MANY_LAST_INDEX asks for the
     * last item.
     */
    public static final String IS_MANY_INDEX = "isManyIndex";
    public static final int IS_MANY_LAST_INDEX = Integer.MAX_VALUE;
    /**
     * Name looked up as parameter or attribute; its value is a node path whose parts are joined by
     * the separator "@|^".
     */
    public static final String PROPERTY_NODE_ID_PARAM = "propertyNodeId";

    /**
     * Looks up the parent config data object of the property node.
     *
     * @param configuration config data object . This is usually the root CDO of an action parameter.
     *
     * @param componentContext
     *
     * @return the direct parent of the propertyNodeId. returns null if propertyNodeId was evaluated to null.
     *
     * @throws IllegalStateException if none of the parameters ("propertyNodeId" and "parentCDO") are set.
     */
    @Nullable
    public static ConfigDataObject getParentDO(@NotNull ConfigDataObject configuration, @NotNull ComponentContext componentContext)
            throws IllegalStateException
    {
        String propertyNodeId = ComponentContextUtils.getParameterOrAttribute(PROPERTY_NODE_ID_PARAM, componentContext);

        if (propertyNodeId == null)
        {
            // Fallback only: a missing attribute or one of another type is an error, so callers
            // must set one of the two.
            Object parentCDO = componentContext.getAttribute(PARENT_CDO);
            if (parentCDO == null || !(parentCDO instanceof ConfigDataObject))
            {
                throw new IllegalStateException("Neither of the expected parameters are set: "+ PROPERTY_NODE_ID_PARAM +'/'+ PARENT_CDO);
            }
            return (ConfigDataObject) parentCDO;
        }
        
        //TODO this won't work if we allow "@|^" in names
        String[] pTokens = propertyNodeId.split("@\\|\\^");

        //The last token is the property name, hence skip the first token and the last token
        ConfigDataObject dObj = configuration;
        // The first token names the root and the last the property itself, so only tokens from
        // index 1 up to but not including the last are walked. For example
        // "root@|^rows@|^rows2@|^width" gives four tokens: index 1 "rows" is a list property,
        // index 2 "rows2" supplies index 2, and that list item is returned as the parent.
        int lastTokenIdx = pTokens.length - 1;
        int i = 1;
        while (i < lastTokenIdx) {
            String token = pTokens[i];
            Object o = dObj.get(token);
            if (o == null) {
                // A missing value on the way means the parent does not exist yet, reported as null
                // rather than an error.
                return null;
            }

            ConfigProperty configProperty = dObj.getType().getProperty(token);
            if (configProperty.isMany()) {
                @SuppressWarnings({"unchecked"}) List<Object> propertyListValue = (List<Object>) o;

                //Wanted parent is on next token, with isMany index at the end

                //fast forward i and extract index
                Integer isManyIndex = null;
                // For a list property the next token is the item token, so i moves onto it here
                // and again at the end of the loop, consuming two tokens in one pass.
                i++;
                // An index attribute, when set, overrides the index in the item token and is
                // applied to every list property on the path.
                if ((isManyIndex = (Integer) componentContext.getAttribute(IS_MANY_INDEX)) != null) {
                    //IS_MANY_LAST_INDEX symbolises the last item
                    if (isManyIndex == IS_MANY_LAST_INDEX) {
                        // An empty list has no last item, so there is no parent.
                        if (propertyListValue.isEmpty()) {
                            return null;
                        }
                        // Example: a list of three items with the last-index marker resolves to
                        // index 2.
                        isManyIndex = propertyListValue.size() - 1;
                    }
                } else {
                    String nextToken = pTokens[i];
                    assert nextToken.startsWith(token);
                    String indexStr = nextToken.substring(token.length());
                    // The item token is the property name followed by the index, e.g. "rows2"
                    // after "rows" gives 2; a suffix that is not a number throws
                    // NumberFormatException.
                    isManyIndex = Integer.valueOf(indexStr);
                    // An index at or past the end means the item does not exist yet, so there is
                    // no parent.
                    if (propertyListValue.size() <= isManyIndex.intValue()) {
                        return null;
                    }
                }

                Object item = propertyListValue.get(isManyIndex);
                // Only config data objects become the new current object; other values leave it
                // unchanged and the walk continues from it.
                if (item instanceof ConfigDataObject) {
                    dObj = (ConfigDataObject) item;
                }
            } else {
                if (o instanceof ConfigDataObject) {
                    dObj = (ConfigDataObject) o;
                }
            }
            i++;
        }
        return dObj;
    }

    /**
     * Get context key meta data from type only.
     * This should be the common case where the type is defined in config.
     *
     * @param contextType   context type
     *
     * @param configuration config dto
     *
     * @param componentContext
     *
     * @return value meta data
     */
    @NotNull
    public static ValueMetaData getContextKeyMetaDataFromType(@NotNull ContextType contextType,
            @Nullable ConfigDataObject configuration, @NotNull ContextKeyMetaDataProvider contextKeyMetaDataProvider,
            @NotNull ComponentContext componentContext)
    {
        String staticType = contextType.getStaticType();
        if (staticType != null)
        {
            // A static type takes priority, and the property patterns are not consulted at all
            // when one is set.
            final Type dataObjectType = TypeRegistry.getType(staticType);
            if (dataObjectType != null)
            {
                return new ValueMetaDataImpl(dataObjectType);
            }
            else
            {
                // An unknown type name gives meta data carrying a localized message that includes
                // the name.
                return new ValueMetaDataImpl(Constants.I18N.getString(componentContext.getLocale(), "wcfTypeNotFound", staticType));
            }
        }
        return getMetaDataFromProperties(contextType.getFromProperties(), configuration, contextKeyMetaDataProvider, componentContext);
    }

    /**
     * Get value meta data for dynamic context.
     */
    @NotNull
    static ValueMetaData getDynamicContextKeyMetaData(@NotNull DynamicContext dynamicContext,
            @Nullable ConfigDataObject configuration, @NotNull ContextKeyMetaDataProvider contextKeyMetaDataProvider,
            @NotNull ComponentContext componentContext)
    {
        ContextType contextType = dynamicContext.getType();
        ValueMetaData valueMetaData = getContextKeyMetaDataFromType(contextType, configuration, contextKeyMetaDataProvider, componentContext);
        // The list flag comes from the dynamic context, so it is always TRUE or FALSE here
        // whatever the derived meta data said.
        valueMetaData.setList(dynamicContext.isList() ? TriState.TRUE : TriState.FALSE);
        return valueMetaData;
    }

    /**
     * Returns the property values for propertyNamePattern.
     * <p/>
     * If propertyNamePattern starts with "..", the property path is evaluated on the parent CDO,
     * else, it is evaluated at the configuration root element
     *
     * @param propertyNamePattern eg. /gridInfo/gridRows/gridColumns
     *
     * @param configuration       configuration data object
     *
     * @param componentContext
     *
     * @return property value list
     */
    @NotNull
    static List<?> getPropertyValues(@NotNull String propertyNamePattern,
            @Nullable ConfigDataObject configuration, @NotNull ComponentContext componentContext)
    {
        if (configuration == null)
        {
            LOG.warn("unable to get property values since configuration is null");
            // A null configuration is logged and treated as having no values, which the caller
            // turns into its "no properties" message.
            return Collections.emptyList();
        }
        XPathElement[] tokens = PathUtils.tokenizeXPath(propertyNamePattern);
        if (tokens.length <= 1)
        {
            // At least two tokens are required because the first is never evaluated as a property:
            // it is either the root or "..".
            throw new IllegalArgumentException("Property path should contain at least two tokens");
        }

        // A leading ".." makes the path relative to the parent of the node being edited; a lookup
        // failure is logged at debug level and gives an empty list.
        if ("..".equals(tokens[0].getPropertyName()))
        {
            ConfigDataObject theParent = null;
            try
            {
                theParent = getParentDO(configuration, componentContext);
            }
            catch (IllegalStateException e)
            {
                if (LOG.isDebugEnabled())
                {
                    LOG.debug("Failed to look up config Parent DataObject for: " + propertyNamePattern, e);
                }
            }
            return (theParent != null) ? checkLevels(tokens, theParent, propertyNamePattern) : Collections.<Object>emptyList();
        }
        else
        {
            //skip the root token
            return evaluatePath(tokens, 1, configuration);
        }
    }

    /**
     * checks whether applicablePropertyPath is applicable to propertyPath.
     *
     * @param applicablePropertyPath
     *
     * @param propertyPath
     *
     * @return applicable
     */
    static boolean applicableToProperty(@NotNull String applicablePropertyPath, @NotNull String propertyPath)
    {
        // Both paths skip their first token: the pattern splits on "/" and the node id on the
        // "@|^" separator. Example: "/rows/width" against "root@|^rows@|^row0@|^width" matches
        // "rows", skips "row0" as its item, then matches "width", giving true.
        String[] applicPropToks = applicablePropertyPath.split("/");
        if (applicPropToks.length <= 1)
        {
            throw new IllegalArgumentException("Property path should contain at least two tokens");
        }
        String[] propPathToks = propertyPath.split("@\\|\\^");

        int i = 1;
        int j = 1;
        while (i < applicPropToks.length)
        {
            String token = applicPropToks[i];
            // A wildcard accepts everything that follows, whatever remains of the node id.
            if ("*".equals(token))
            {
                //wildcard...
                return true;
            }

            if (j >= propPathToks.length)
            {
                // The node id ran out before the pattern did, so it cannot match.
                return false;
            }

            if (!token.equals(propPathToks[j]))
            {
                return false;
            }

            //skip the following token if it is an item of this isMany property
            if (j + 1 < propPathToks.length)
            {
                // For a name ending in "s" any next token starting with the singular form is taken
                // as an item and skipped, whatever follows the stem.
                if (token.endsWith("s"))
                {
                    String propertyName = token.substring(0, token.length() - 1);
                    if (propPathToks[j + 1].startsWith(propertyName))
                    {
                        j = j + 1;
                    }
                }
                //Case when Property is isMany, then it can be foo followed by foo[0-9]+
                else if (propPathToks[j + 1].startsWith(token))
                {
                    // Otherwise the next token counts as an item only if it is the name followed
                    // by digits, e.g. "row" then "row3".
                    String postfix = propPathToks[j + 1].substring(token.length());
                    if (postfix != null && postfix.length() > 0)
                    {
                        boolean isInteger = true;
                        try
                        {
                            Integer.parseInt(postfix);
                        }
                        catch (NumberFormatException nfe)
                        {
                            isInteger = false;
                        }
                        if (isInteger)
                        {
                            j = j + 1;
                        }
                    }
                }
            }

            //continue to next token
            i++;
            j++;
        }
        // Reaching the end of the pattern means a match even when the node id has more tokens, so
        // the pattern acts as a prefix.
        return true;
    }

    @NotNull
    private static List<?> checkLevels(@NotNull XPathElement[] tokens, @NotNull ConfigDataObject startConfigDO,
            @NotNull String applyingPropertyNamePattern)
    {
        // The start object already stands for the first ".." token, so the loop begins at index 1
        // and each further ".." climbs one container. For tokens "..", "..", "cols" the loop
        // climbs once and then evaluates "cols" on that object.
        ConfigDataObject configDataObject = startConfigDO;
        int currentLevel = 1;
        while (currentLevel < tokens.length)
        {
            if ("..".equals(tokens[currentLevel].getPropertyName()))
            {
                configDataObject = configDataObject.getContainer();
                if (configDataObject == null)
                {
                    // Climbing above the top object yields no values.
                    return Collections.emptyList();
                }
            }
            else
            {
                return evaluatePath(tokens, currentLevel, configDataObject);
            }
            currentLevel++;
        }
        //should not get here
        LOG.error("invalid relative path: " + applyingPropertyNamePattern);
        // Reached only when every token is "..", since no property is named to evaluate.
        return Collections.emptyList();
    }

    @NotNull
    private static List<?> evaluatePath(@NotNull XPathElement[] tokens, int currentLevel, @NotNull ConfigDataObject rootElement)
    {
        // The current value fans out over lists: once it is a list, the token is read from each
        // item and the results are flattened. For items holding lists [a, b] and [c] the next
        // value is [a, b, c], with null results dropped.
        Object o = rootElement;
        for (int i = currentLevel; i < tokens.length; i++)
        {
            String token = tokens[i].getPropertyName();
            if (o instanceof List)
            {
                List<Object> list = new ArrayList<Object>();
                for (Object item : ((List<?>) o))
                {
                    assert item instanceof ConfigDataObject : "Invalid assumption that item is a ConfigDataObject";
                    Object tmp = ((ConfigDataObject) item).get(token);
                    if (tmp instanceof List)
                    {
                        list.addAll((List<?>) tmp);
                    }
                    else if (tmp != null)
                    {
                        list.add(tmp);
                    }
                }
                o = list;
            }
            else
            {
                assert o instanceof ConfigDataObject : "Invalid assumption that o is a ConfigDataObject";
                o = ((ConfigDataObject) o).get(token);
            }
            // A null or empty result at any step ends the walk with an empty list, so later tokens
            // are never read on missing data.
            if (o == null || (o instanceof List && ((List<?>) o).isEmpty()))
            {
                return Collections.emptyList();
            }
        }

        // A single final value is wrapped, so callers always get a list.
        return o instanceof List ? (List<?>) o : Collections.singletonList(o);
    }

    private static ValueMetaData getCommonType(Object value, ValueMetaData currentCommonType, ValueMetaData newType)
    {
        // Skips meta data that is the sentinel, keeping the type folded so far.
        if (newType == EMPTY_META_DATA)
        {
            LOG.warn("skipping property value since unable to determine meta data, value: " + value);
            return currentCommonType;
        }

        if (currentCommonType == EMPTY_META_DATA)
        {
            // The first real type seeds the fold, so a single value yields its own type unchanged.
            return newType;
        }

        // Both sides are treated as simple types and TypeSupport picks the type that covers both.
        final Type commonType = (Type) TypeSupport.getCommonType((SimpleType)currentCommonType.getDataObjectType(), (SimpleType)newType.getDataObjectType());

        if (commonType == null)
        {
            // No common type gives meta data built only from a message, which the caller's
            // error-message check then replaces with a localized one.
            return new ValueMetaDataImpl("INTERNAL: no common type");
        }
        return new ValueMetaDataImpl(commonType);
    }
}

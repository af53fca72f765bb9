package com.raldaro.wcf.core.module.util;

import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.Entity;
import com.raldaro.wcf.core.module.EntityForwardReference;
import com.raldaro.wcf.core.module.EntityWithRoles;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.RoleDataObject;
import com.raldaro.wcf.core.module.ScriptHelperType;
import com.raldaro.wcf.core.module.TypedInput;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.ViewInfo;
import com.raldaro.wcf.core.module.ViewInfoComparator;
import com.raldaro.wcf.core.module.Window;
import com.raldaro.wcf.core.settings.CustomSettings;
import com.raldaro.wcf.core.util.IdUtils;
import com.raldaro.wcf.core.util.Metadata2NamespaceLoader;
import com.raldaro.wcf.core.util.QName;
import com.raldaro.wcf.core.util.ViewPriority;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.util.Filter;
import com.raldaro.wcf.datasupport.wcfdo.StdDataObject;
import com.raldaro.wcf.services.Registry;
import com.raldaro.wcf.services.RoleService;
import com.raldaro.wcf.services.role.Role;
import com.raldaro.wcf.services.role.RoleNotFoundException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides utilities for accessing modules.
 * @see com.raldaro.wcf.core.module.ModuleManager
 */
public class ModuleUtils {

    //
    // public static members
    //

    /**
     * Required InputUsage DataObject
     */
    public static final DataObject IU_REQUIRED;

    /**
     * Optional InputUsage DataObject
     */
    public static final DataObject IU_OPTIONAL;

    /**
     * Internal InputUsage DataObject
     */
    public static final DataObject IU_INTERNAL;

    //
    // private static members
    //

    /**
     * A logging channel specifically for ModuleUtils.
     */
    private static final Log LOG = LogFactory.getLog(ModuleUtils.class);

    /**
     * The RoleService instance.
     */
    protected static final RoleService ROLE_SERVICE = Registry.getInstance(RoleService.class);

    /*
     * Initialize static constants.
     */
    static {
        // These constants are resolved once when the class loads. If this lookup throws, the class
        // fails to initialize and every later use of ModuleUtils fails as well.
        Type inputUsageType = Metadata2NamespaceLoader.getType("InputUsage");
        IU_REQUIRED = inputUsageType.getInstance("required");
        IU_OPTIONAL = inputUsageType.getInstance("optional");
        IU_INTERNAL = inputUsageType.getInstance("internal");
    }

    /**
     * Static initializers run in textual order, so these types load after the InputUsage block
     * above. They back every entry built by the two context translation methods.
     */
    private static final Type CONTEXT_ENTRY_TYPE = Metadata2NamespaceLoader.getType("ContextEntry");
    private static final Type GENERATED_CONTEXT_TYPE = Metadata2NamespaceLoader.getType("GeneratedContext");
    private static final String INVOKE_METHOD = ".invoke(";
    private static final String INVOKE_FUNCTION_METHOD = ".invokeFunction(";
    private static final String INVOKE_QUERY_METHOD = ".invokeQuery(";
    private static final String INVOKE_FUNCTION_BG_METHOD = ".invokeFunctionInBackground(";
    private static final String INVOKE_QUERY_BG_METHOD = ".invokeQueryInBackground(";
    private static final String SEND_MESSAGE = ".sendMessage(";
    private static final char SINGLE_QUOTE = '\'';
    private static final char QUOTE = '"';


    /**
     * Private constructor -- all methods on this class are static.
     */
    private ModuleUtils() {
        // no-op
    }

    /**
     * Translates a TypedInput.Usage object into the corresponding data object.
     *
     * @param usage The TypedInput.Usage object.
     * @return A data object representing the TypedInput.Usage object.
     * @assume usage is not null
     * @ensure $return is not null
     */
    @NotNull
    public static DataObject getInputUsageDataObject(@NotNull TypedInput.Usage usage) {
        // Anything that is neither required nor optional maps to IU_INTERNAL, so a null usage also
        // yields internal rather than an exception.
        return
                (usage == TypedInput.Usage.required)
                        ? IU_REQUIRED
                        : (usage == TypedInput.Usage.optional)
                        ? IU_OPTIONAL
                        : IU_INTERNAL;
    }

    /**
     * Translates an execution context to a list of {@link DataObject}s
     *
     * @param context The map of an execution context to translate
     * @return The list of context entries.
     */
    public static Object getContextDataObjects(Map<String, Object> context) {
        // The declared return type is Object, but the value is always a List of DataObject, one
        // per map entry in the map's iteration order. A null map fails here with a
        // NullPointerException.
        List<DataObject> objects = new ArrayList<>();

        for (Map.Entry<String, Object> e : context.entrySet()) {
            String key = e.getKey();
            StdDataObject object = new StdDataObject(CONTEXT_ENTRY_TYPE);
            // The key is prefixed to form the id, e.g. key "user" gives "contextEntry|user". Map
            // keys are unique, so ids are unique within one result.
            object.set("uniqueId", "contextEntry|" + key);
            object.set("key", key);
            object.set("value", e.getValue());
            objects.add(object);
        }
        return objects;
    }

    /**
     * Returns a list of <code>DataObject</code>s for the contextMappings entry
     *
     * @param contextMappings The map of mappings to translate
     * @return The list of Map entries as DataObjects.
     * @throws NullPointerException if the supplied <code>Map</code> is <code>null</code>.
     */
    public static List<DataObject> getContextMappingsDataObjects(@NotNull Map<String, String> contextMappings) {
        List<DataObject> objects = new ArrayList<>();

        for (Map.Entry<String, String> entry : contextMappings.entrySet()) {
            String key = entry.getKey();
            StdDataObject object = new StdDataObject(GENERATED_CONTEXT_TYPE);
            // Same scheme as context entries with its own prefix: key "out" gives
            // "generatedContext|out", and the map value becomes customKey.
            object.set("uniqueId", "generatedContext|" + key);
            object.set("outputKey", key);
            object.set("customKey", entry.getValue());
            objects.add(object);
        }
        return objects;
    }

    /**
     * Based on the {@link Window} in question, resolve any {@link EntityForwardReference}
     * for the <code>viewId</code> field and replace it with a resolved reference.
     *
     * @param window The main window to resolve the <code>viewId</code>
     * @throws NullPointerException if <code>window</code> is null
     */
    public static void resolveViewForwardReference(@NotNull Window window) {
        // Windows whose view is nested keep their viewId unchanged; only a top-level viewId is
        // rewritten.
        if (!window.isViewNested()) {
            String viewId = window.getViewId();
            // If either lookup fails with DefinitionNotFoundException, the window keeps its
            // original viewId and nothing is rethrown.
            try {
                View windowView = ModuleManager.getView(viewId);
                // Only a forward reference is replaced, by the fully qualified id of the view it
                // resolves to; an already resolved view keeps its id.
                if (windowView instanceof EntityForwardReference) {
                    View resolvedView = ModuleManager.getResolvedView(viewId);
                    window.setViewId(resolvedView.getFullyQualifiedId());
                }
            } catch (DefinitionNotFoundException e) {
                // window is of no use anyway
            }
        }
    }


    /**
     * Decides if the given entity is preferred for the given user
     *
     * @param user The name of the user in whose context the checker has decides
     * @param userModuleName The name of the module of the user
     * @param entityWithRoles The entity to check for preference.  Generally, this will be
     *                        an instance of <CODE>View</CODE> or <CODE>Associaton</CODE>
     * @return true iff <CODE>entity</code> is preferred for <CODE>user</CODE>
     */
    public static boolean isPreferred(@NotNull String user, @NotNull String userModuleName, @NotNull EntityWithRoles entityWithRoles) {
        // The module may be null. In that case neither the user module shortcut nor role
        // inheritance applies, and only the entity's own roles count.
        final Module module = entityWithRoles.getModule();

        // if this is the default view for the user's user module, then it is preferred to avoid
        // annoying the user since they will likely be taken back to their user module anyway
        final String userModuleId = IdUtils.getUserModuleId(userModuleName);
        if (module != null && userModuleId.equals(module.getFullyQualifiedId())) {
            return true;
        }

        // retrieve the roles for the entity
        final Set<String> relevantRoles = entityWithRoles.getRelevantRoles();
        final Set<String> allowedRoles = entityWithRoles.getAllowedRoles();

        // if no relevant roles provided, inherit them from the parent module
        final Set<String> effectiveRelevantRoles = (relevantRoles.isEmpty() && module != null) ?
                module.getRelevantRoles() :
                relevantRoles;

        // if no allowed roles provided, inherit them from the parent module
        final Set<String> effectiveAllowedRoles = (allowedRoles.isEmpty() && module != null) ?
                module.getAllowedRoles() :
                allowedRoles;

        // if an item doesn't have any allowed roles, then all of its relevant roles should be
        // preferred (otherwise it can't be preferred)
        final Set<String> rolesToCompare;
        // Example: relevant {a, b} and allowed {b, c} leave {b} to compare; with allowed empty,
        // all of {a, b} is compared.
        if (effectiveAllowedRoles.isEmpty()) {
            rolesToCompare = effectiveRelevantRoles;
        } else {
            // Copied before retainAll so that the entity's or module's role sets are not changed.
            rolesToCompare = new HashSet<>(effectiveRelevantRoles);
            rolesToCompare.retainAll(effectiveAllowedRoles);
        }

        // With no candidate roles the entity can never be preferred, so the user's roles are not
        // looked up at all.
        if (rolesToCompare.isEmpty()) {
            return false;
        }

        // Only the names of the user's preferred roles take part. Continuing the example,
        // preferred roles {b} give a non-empty intersection and true, while {a} alone gives false.
        final Collection<Role> userRoles = CustomSettings.getPreferredRoles(user, userModuleName);

        final Set<String> userRoleNames = new HashSet<>();
        for (Role role : userRoles) {
            userRoleNames.add(role.getName());
        }

        // copy so that the original role sets are not modified
        final Set<String> intersection = new HashSet<>(rolesToCompare);
        intersection.retainAll(userRoleNames);

        return !intersection.isEmpty();
    }

    /**
     * Converts the given roles into <code>RoleDataObjects</code>.
     *
     * @param roleNames        The names of the roles to convert.
     * @param container        The composite data object to bind the <i>role</i> property.
     * @param containmentProperty If non-<code>null</code>, this property is marked containment.
     * @return The converted roles.
     */
    @NotNull
    public static List<DataObject> getRoleDataObjects(@NotNull Collection<String> roleNames, @Nullable DataObject container, @Nullable Property containmentProperty) {
        // Unknown role names are logged and skipped, so the result can be shorter than roleNames.
        // The remaining roles keep the collection's iteration order.
        List<DataObject> roles = new ArrayList<>(roleNames.size());
        for (String roleName : roleNames) {
            try {
                roles.add(new RoleDataObject(ROLE_SERVICE.getRole(roleName), container, containmentProperty));
            } catch (RoleNotFoundException e) {
                LOG.warn("Role not found: " + roleName);
            }
        }
        return roles;
    }

    /**
     * find and replace any occurrences of the entity ids of the given moduleItemType in the text of the given script.
     * The script is searched for invocations the the entity ids using the methodname provided in <code>scriptHelperType</code>.
     *
     * @param scriptText the text of the script
     * @param moduleItemType the type of the entity id to replace
     * @param idToFind the entity id to find and replace
     * @param replacementId the entity id to replace the id with (if null then no replacement will occur but instead the unchanged script text will be returned on a match)
     * @param helperType the type of script helper
     * @return null if no match occurred, the new scriptText if replacement occurred or the unchanged script text if no replacement occurred but there was a match
     */
    public static String findAndReplaceInvokeId(@NotNull String scriptText, @NotNull ModuleItemType moduleItemType, @NotNull String idToFind, @Nullable String replacementId, @NotNull ScriptHelperType helperType) {
        final String scriptHelperVariableName = helperType.getHelperVariableName();

        final String method1;
        final String method2;
        final String method3;

        // Chooses which invocation forms to search per item type: functions match invokeFunction(
        // and invoke(, queries invokeQuery(, associations sendMessage(. Background forms become
        // method3 only for the function helper. Any other item type is rejected.
        switch (moduleItemType) {
            case function:
                method1 = scriptHelperVariableName + INVOKE_FUNCTION_METHOD;
                method2 = scriptHelperVariableName + INVOKE_METHOD;

                // background invocations are only searched for the function helper
                if (helperType == ScriptHelperType.FUNCTION_HELPER) {
                    method3 = scriptHelperVariableName + INVOKE_FUNCTION_BG_METHOD;
                } else {
                    method3 = null;
                }

                break;
            case query:
                method1 = scriptHelperVariableName + INVOKE_QUERY_METHOD;
                method2 = null;

                // background invocations are only searched for the function helper
                if (helperType == ScriptHelperType.FUNCTION_HELPER) {
                    method3 = scriptHelperVariableName + INVOKE_QUERY_BG_METHOD;
                } else {
                    method3 = null;
                }

                break;
            case association:
                method1 = scriptHelperVariableName + SEND_MESSAGE;
                method2 = null;
                method3 = null;

                break;
            default:
                throw new IllegalArgumentException("unsupported ModuleItemType: " + moduleItemType);
        }

        String searchString = scriptText;
        // The first pass covers method1 and method2; null means neither matched.
        String replacedText = findAndReplaceInvokeId(searchString, idToFind, replacementId, method1, method2);

        String scriptTextToSearch;

        // search the original text again if nothing matched
        if (replacedText == null) {
            scriptTextToSearch = scriptText;
        } else {
            scriptTextToSearch = replacedText; // use the first results to search again
        }

        // Without a background form, the first pass alone decides the result, including null for
        // no match.
        if (method3 == null) {
            return replacedText;
        }

        searchString = scriptTextToSearch;

        // The second pass runs on the first pass's output, so both kinds of replacement
        // accumulate. The first pass only writes method1 forms, which cannot match a background
        // form, so the passes do not interfere.
        final String newSearchString = findAndReplaceInvokeId(searchString, idToFind, replacementId, method3, null);

        // If only the first pass matched, its text is returned; if neither matched, this is null.
        // With a null replacementId and only a background call matching, the unchanged script is
        // returned.
        if (newSearchString == null) {
            return replacedText;
        } else {
            return newSearchString;
        }
    }


    /**
     * find and replace any occurrences of the entity ids of the given moduleItemType in the text of the given script.
     * The script is searched for invocations the the entity ids using the methodname provided in <code>scriptHelperType</code>.
     *
     * @param src the text to search through
     * @param idToFind the entity id to find and replace
     * @param replacementId the entity id to replace the id with (if null then no replacement will occur but instead the unchanged <code>src</code> will be returned on a match)
     * @param method1 the first method to preceed the id to find
     * @param method2 the second method option to preceed the id to find
     * @return null if no match occurred, the new text if replacement occurred or the unchanged <code>src</code> if no replacement occurred but there was a match
     */
    private static String findAndReplaceInvokeId(@NotNull String src, @NotNull String idToFind, @Nullable String replacementId, @NotNull String method1, @Nullable String method2) {
        String regExPattern;
        String regExReplacement;

        if (replacementId == null) {
            regExReplacement = null;
        } else {
            // Every match, whichever method and quote style it used, is rewritten to method1
            // followed by the double-quoted replacement id. The closing parenthesis lies outside
            // the match and stays as it was.
            regExReplacement = method1 + QUOTE + replacementId + QUOTE;
        }

        final StringBuilder sb = new StringBuilder(256);

        // \Q and \E make the method name, quotes and id literal, so dots and parentheses are not
        // treated as regex syntax. Example: method1 h.invokeQuery( with id m:q matches
        // h.invokeQuery('m:q' or h.invokeQuery("m:q", but not mixed quotes or a space before the
        // quote.
        sb.append("\\Q").append(method1).append(SINGLE_QUOTE).append(idToFind).append(SINGLE_QUOTE).append("\\E").
                append("|").
                append("\\Q").append(method1).append(QUOTE).append(idToFind).append(QUOTE).append("\\E");

        if (method2 != null) {
            sb.append("|").
                    append("\\Q").append(method2).append(SINGLE_QUOTE).append(idToFind).append(SINGLE_QUOTE).append("\\E").
                    append("|").
                    append("\\Q").append(method2).append(QUOTE).append(idToFind).append(QUOTE).append("\\E");
        }

        regExPattern = sb.toString();

        // Compiled on every call because the pattern depends on both the id and the methods.
        final Pattern pattern = Pattern.compile(regExPattern);
        final Matcher matcher = pattern.matcher(src);

        // we found a match
        if (matcher.find()) {
            // A match with a null replacement returns src itself, so callers can tell a match from
            // no match without any text being changed.
            if (regExReplacement != null) {
                return matcher.replaceAll(regExReplacement);
            } else {
                return src;
            }
        }

        // we did not find a match, return null
        return null;
    }

    /**
     * Populates <code>entities</code> with {@link Entity}s found within the given
     * <code>scriptText</code>.  <code>scriptHelperType</code> is used to lookup the
     * <code>invoke</code> method calls on the script helper that was provided and pull
     * out the entity ids as string values in order to resolve the ids within the {@link ModuleManager}.
     * 
     * <p>Note: The ids have NOT been verified that they have the form of static ids (that is,
     * variables or segments on the path are NOT supported).
     *
     * @param scriptText      The text of the script to parse for ids
     * @param entities        Output parameter that is populated with {@link Entity}s
     * @param scriptHelperType The type of script helper being used
     */
    public static void findEntityReferencesInScriptText(@NotNull String scriptText, Set<Entity> entities, @NotNull ScriptHelperType scriptHelperType) {
        final String scriptHelperVariableName;
        final String invokeFunctionBgMethod;
        final String invokeQueryBgMethod;
        final String sendMessageMethod;
        final String invokeFunctionMethod;
        final String invokeQueryMethod;
        final String invokeMethod;

        // resolve method names based on script helper type
        final int invokeFunctionBgStartIndex;
        final int invokeQueryBgStartIndex;
        final int sendMessageStartIndex;
        final int invokeStartIndex;

        // helper bodies that are not the FunctionHelper don't support background operations or send message
        switch (scriptHelperType) {
            case FUNCTION_HELPER:
                scriptHelperVariableName = ScriptHelperType.FUNCTION_HELPER.getHelperVariableName();
                invokeMethod = scriptHelperVariableName + INVOKE_METHOD;
                invokeStartIndex = scriptText.indexOf(invokeMethod);
                invokeFunctionBgMethod = scriptHelperVariableName + INVOKE_FUNCTION_BG_METHOD;
                invokeFunctionBgStartIndex = scriptText.indexOf(invokeFunctionBgMethod);
                invokeQueryBgMethod = scriptHelperVariableName + INVOKE_QUERY_BG_METHOD;
                invokeQueryBgStartIndex = scriptText.indexOf(invokeQueryBgMethod);
                sendMessageMethod = scriptHelperVariableName + SEND_MESSAGE;
                sendMessageStartIndex = scriptText.indexOf(sendMessageMethod);
                break;
            // The task script helper looks only for invokeFunction( and invokeQuery(. A start
            // index of -1 keeps the other forms out of the minimum computed below.
            case TASK_SCRIPT_HELPER:
                scriptHelperVariableName = ScriptHelperType.TASK_SCRIPT_HELPER.getHelperVariableName();
                invokeMethod = null;
                invokeStartIndex = -1;
                invokeFunctionBgMethod = null;
                invokeFunctionBgStartIndex = -1;
                invokeQueryBgMethod = null;
                invokeQueryBgStartIndex = -1;
                sendMessageMethod = null;
                sendMessageStartIndex = -1;
                break;
            default:
                throw new IllegalStateException("unexpected helper type: " + scriptHelperType);
        }

        // these mthods are supported by all helpers
        invokeFunctionMethod = scriptHelperVariableName + INVOKE_FUNCTION_METHOD;
        final int invokeFunctionStartIndex = scriptText.indexOf(invokeFunctionMethod);
        invokeQueryMethod = scriptHelperVariableName + INVOKE_QUERY_METHOD;
        final int invokeQueryStartIndex = scriptText.indexOf(invokeQueryMethod);

        // array list that will be used to help retrieve the smallest index of the above start indexes
        List<Integer> indexList = new ArrayList<>(5);

        if (invokeStartIndex != -1) {
            indexList.add(invokeStartIndex);
        }
        if (invokeFunctionStartIndex != -1) {
            indexList.add(invokeFunctionStartIndex);
        }
        if (invokeQueryStartIndex != -1) {
            indexList.add(invokeQueryStartIndex);
        }
        if (invokeFunctionBgStartIndex != -1) {
            indexList.add(invokeFunctionBgStartIndex);
        }
        if (invokeQueryBgStartIndex != -1) {
            indexList.add(invokeQueryBgStartIndex);
        }
        if (sendMessageStartIndex != -1) {
            indexList.add(sendMessageStartIndex);
        }

        // no more invoke calls, we are finished
        if (indexList.isEmpty()) {
            return;
        }

        // lookup the smallest value in the index list
        int smallestIndex = NumberUtils.min(ArrayUtils.toPrimitive(indexList.toArray(new Integer[indexList.size()])));

        // based on that smallest index, process the id in the correct manner and update the
        // {@code scriptTextStartIndex} in order to limit how much text we have to search through each pass
        int scriptTextStartIndex;
        // The start index lands on the method's opening parenthesis. With a helper variable h,
        // "h.invoke(" found at 10 has length 9, giving 10 + 9 - 1 = 18.
        if (smallestIndex == invokeStartIndex) {
            scriptTextStartIndex = invokeStartIndex + invokeMethod.length() - 1;
            processMethodString(scriptText, scriptTextStartIndex, entities, ModuleItemType.function);
        } else if (smallestIndex == invokeFunctionStartIndex) {
            scriptTextStartIndex = invokeFunctionStartIndex + invokeFunctionMethod.length() - 1;
            processMethodString(scriptText, scriptTextStartIndex, entities, ModuleItemType.function);
        } else if (smallestIndex == invokeQueryStartIndex) {
            scriptTextStartIndex = invokeQueryStartIndex + invokeQueryMethod.length() - 1;
            processMethodString(scriptText, scriptTextStartIndex, entities, ModuleItemType.query);
        } else if (smallestIndex == invokeFunctionBgStartIndex) {
            scriptTextStartIndex = invokeFunctionBgStartIndex + invokeFunctionBgMethod.length() - 1;
            processMethodString(scriptText, scriptTextStartIndex, entities, ModuleItemType.function);
        } else if (smallestIndex == invokeQueryBgStartIndex) {
            scriptTextStartIndex = invokeQueryBgStartIndex + invokeQueryBgMethod.length() - 1;
            processMethodString(scriptText, scriptTextStartIndex, entities, ModuleItemType.query);
        } else {
            // by process of elimination we land to the send message with the smallest index
            scriptTextStartIndex = sendMessageStartIndex + sendMessageMethod.length() - 1;
            processMethodString(scriptText, scriptTextStartIndex, entities, ModuleItemType.association);
        }

        // recursively call this method again with the new substring
        findEntityReferencesInScriptText(scriptText.substring(scriptTextStartIndex), entities, scriptHelperType);
    }

    /**
     * Uses whichever quote character, single or double, appears first after the parenthesis. The
     * quote need not directly follow the parenthesis, so the first quoted string after the call is
     * taken as its id. If no quote of either kind follows, nothing is added.
     */
    private static void processMethodString(String scriptText, int scriptTextStartIndex, Set<Entity> entities, ModuleItemType moduleItemType) {
        int firstQuoteIndex = scriptText.indexOf(SINGLE_QUOTE, scriptTextStartIndex);

        Boolean isDoubleQuote = null;

        int firstDoubleQuoteIndex = scriptText.indexOf(QUOTE, scriptTextStartIndex);

        if (firstQuoteIndex == -1) {
            isDoubleQuote = true;
            firstQuoteIndex = firstDoubleQuoteIndex;
        } else if (firstDoubleQuoteIndex == -1) {
            isDoubleQuote = false;
        } else {
            if (firstQuoteIndex < firstDoubleQuoteIndex) {
                isDoubleQuote = false;
            } else {
                isDoubleQuote = true;
                firstQuoteIndex = firstDoubleQuoteIndex;
            }
        }

        // ensure some valid quote was found
        if (firstQuoteIndex == -1) {
            return;
        }

        findMatchingQuote(scriptText, firstQuoteIndex, isDoubleQuote ? QUOTE : SINGLE_QUOTE, entities, moduleItemType);
    }

    /**
     * The id is the text up to the next quote of the same kind, and backslashes get no special
     * treatment. An unclosed quote ends processing for this call without adding anything.
     */
    private static void findMatchingQuote(String scriptText, int firstQuoteIndex, char quoteChar, Set<Entity> entities, ModuleItemType moduleItemType) {
        int nextQuoteIndex = scriptText.indexOf(quoteChar, firstQuoteIndex + 1);

        // a closing quote was not found, return and stop this exercise
        if (nextQuoteIndex == -1) {
            return;
        }

        String id = scriptText.substring(firstQuoteIndex + 1, nextQuoteIndex);

        // further process the id
        processFqId(id, entities, moduleItemType);
    }

    /**
     * Ids that QName rejects with IllegalArgumentException are skipped before any lookup, as are
     * ids ModuleManager cannot resolve. Neither case reaches the caller.
     */
    private static void processFqId(String id, Set<Entity> entities, ModuleItemType moduleItemType) {
        try {
            // just used to test that an exception is not thrown
            new QName(id);
        } catch (IllegalArgumentException iae) {
            // just continue, it isn't a valid id so we don't want to add it to the list
            return;
        }

        try {
            if (moduleItemType == ModuleItemType.function) {
                entities.add(ModuleManager.getFunction(id));
            } else if (moduleItemType == ModuleItemType.query) {
                entities.add(ModuleManager.getQuery(id));
            } else {
                // Callers pass only function, query or association. With assertions disabled, any
                // other type would be looked up as an association.
                assert moduleItemType == ModuleItemType.association;
                entities.add(ModuleManager.getAssociation(id));
            }
        } catch (DefinitionNotFoundException dnfe) {
            // just eat this exception, we don't need to know if the resolution didn't
            // work
        }
    }

    /**
     * Returns the views for this type with associated view info.
     *
     * TODO: This is a heavy-weight call if done on the thread of a user request.  Extra measures for caching or minimizing would be a good idea.
     *
     * @param type           The type to find the views for.
     * @param user           The name of the user.
     * @param userModuleName The name of the user's user module.
     * @param locale         The locale of the user.
     * @param filter         An optional <code>View</code> filter; may be <code>null</code>.
     * @return The applicable views.
     */
    @NotNull
    public static List<ViewInfo> getViewsForType(@NotNull Type type, @NotNull String user, @NotNull String userModuleName, @NotNull Locale locale, @Nullable Filter<View> filter) {
        // Views come from ModuleManager.getViewsForType(Type) without the list distinction, and no
        // ViewInfo filter is applied.
        return getViewsForType(type, user, userModuleName, locale, filter, null);
    }

    /**
     * Returns the views for this type and given <code>DataObject</code> instance status with associated view info.
     *
     * TODO: This is a heavy-weight call if done on the thread of a user request.  Extra measures for caching or minimizing would be a good idea.
     *
     * @param type           The type to find the views for.
     * @param isList           Whether or not the view data will be as a "list".
     * @param user           The name of the user.
     * @param userModuleName The name of the user's user module.
     * @param locale         The locale of the user.
     * @return The applicable views.
     */
    @NotNull
    public static List<ViewInfo> getViewsForTypeAndList(@NotNull Type type, boolean isList, @NotNull String user, @NotNull String userModuleName,@NotNull Locale locale) {
        return getViewsForTypeAndList(type, isList, user, userModuleName, locale, null, null);
    }

    /**
     * Returns the views for this type and given <code>DataObject</code> instance status with associated view info.
     *
     * TODO: This is a heavy-weight call if done on the thread of a user request.  Extra measures for caching or minimizing would be a good idea.
     *
     * @param type           The type to find the views for.
     * @param isList        Whether or not the view data will be as a "list".
     * @param user           The name of the user.
     * @param userModuleName The name of the user's user module.
     * @param locale         The locale of the user.
     * @param filter         An optional <code>View</code> filter; may be <code>null</code>.
     * @return The applicable views.
     */
    @NotNull
    public static List<ViewInfo> getViewsForTypeAndList(@NotNull Type type, boolean isList, @NotNull String user, @NotNull String userModuleName, @NotNull Locale locale, @Nullable Filter<View> filter) {
        return getViewsForTypeAndList(type, isList, user, userModuleName, locale, filter, null);
    }

    /**
     * Returns the views for this type and given <code>DataObject</code> instance status with associated view info, where each of the
     * views has an associated <code>ViewInfo</code> object that can be filtered with the <code>ViewInfo</code> filter.
     *
     * TODO: This is a heavy-weight call if done on the thread of a user request.  Extra measures for caching or minimizing would be a good idea.
     *
     * @param type           The type to find the views for.
     * @param isList        Whether or not the view data will be as a "list".
     * @param user           The name of the user.
     * @param userModuleName The name of the user's user module.
     * @param locale         The locale of the user.
     * @param filter         An optional <code>ViewInfo</code> filter; may be <code>null</code>.
     * @return The applicable views.
     */
    @NotNull
    public static List<ViewInfo> getViewsForTypeFilteredByViewInfo(
            @NotNull Type type, boolean isList, @NotNull String user, @NotNull String userModuleName, @NotNull Locale locale, @Nullable Filter<ViewInfo> filter) {
        return getViewsForTypeAndList(type, isList, user, userModuleName, locale, null, filter);
    }

    /**
     * Returns the views for this type with associated view info.
     *
     * TODO: This is a heavy-weight call if done on the thread of a user request.  Extra measures for caching or minimizing would be a good idea.
     *
     * @param type           The type to find the views for.
     * @param user           The name of the user.
     * @param userModuleName The name of the user's user module.
     * @param locale         The locale of the user.
     * @param filter         An optional <code>View</code> filter; may be <code>null</code>.
     * @param viewInfoFilter An optional <code>ViewInfo</code> filter; may be <code>null</code>.
     * @return The applicable views.
     */
    @NotNull
    private static List<ViewInfo> getViewsForType(@NotNull Type type, @NotNull String user, @NotNull String userModuleName, @NotNull Locale locale, @Nullable Filter<View> filter,
                                                  @Nullable Filter<ViewInfo> viewInfoFilter) {
        // Ensures modules are loaded before views are looked up by type.
        ModuleManager.loadModules();
        List<ViewInfo> infoList = new ArrayList<>();
        Type currentType = type;
        int typeLevel = 0;
        // Walks from the type up through its supertypes, ending when getSuperType returns null.
        // Views of the type itself get typeLevel 0, those of its direct supertype 1, and so on,
        // and the level is recorded in each ViewInfo.
        while (currentType != null) {
            Set<View> views = ModuleManager.getViewsForType(currentType);
            for (View view : views) {
                addViewInfoForType(view, infoList, user, userModuleName, typeLevel, filter, viewInfoFilter);
            }
            currentType = currentType.getSuperType();
            ++typeLevel;
        }
        // Sorted with the locale-specific ViewInfoComparator; a list of zero or one entries is
        // returned as built.
        if (infoList.size() > 1) {
            Collections.sort(infoList, ViewInfoComparator.getInstance(locale));
        }
        return infoList;
    }

    /**
     * Returns the views for this type with associated view info.
     *
     * TODO: This is a heavy-weight call if done on the thread of a user request.  Extra measures for caching or minimizing would be a good idea.
     *
     * @param type           The type to find the views for.
     * @param isList        Whether or not the view data will be as a "list".
     * @param user           The name of the user.
     * @param userModuleName The name of the user's user module.
     * @param locale         The locale of the user.
     * @param filter         An optional <code>View</code> filter; may be <code>null</code>.
     * @param viewInfoFilter An optional <code>ViewInfo</code> filter; may be <code>null</code>.
     * @return The applicable views.
     */
    @NotNull
    private static List<ViewInfo> getViewsForTypeAndList(@NotNull Type type, boolean isList, @NotNull String user, @NotNull String userModuleName, @NotNull Locale locale,
                                                   @Nullable Filter<View> filter, @Nullable Filter<ViewInfo> viewInfoFilter) {
        ModuleManager.loadModules();
        List<ViewInfo> infoList = new ArrayList<>();
        Type currentType = type;
        int typeLevel = 0;
        while (currentType != null) {
            // This differs from getViewsForType only in asking for views with the isList flag.
            Set<View> views = ModuleManager.getViewsForType(currentType, isList);
            for (View view : views) {
                addViewInfoForType(view, infoList, user, userModuleName, typeLevel, filter, viewInfoFilter);
            }
            currentType = currentType.getSuperType();
            ++typeLevel;
        }
        if (infoList.size() > 1) {
            Collections.sort(infoList, ViewInfoComparator.getInstance(locale));
        }
        return infoList;
    }

    /**
     * Creates a ViewInfo from view and adds it to infoList.
     * @param view The view for which to create the ViewInfo.
     * @param infoList The list of ViewInfos to which the new ViewInfo is to be added.
     * @param user           The name of the user.
     * @param userModuleName The name of the user's user module.
     * @param typeLevel      An integer indicating the number of type levels up the type hierarchy this view was found.
     * @param filter         An optional <code>View</code> filter; may be <code>null</code>.
     * @param viewInfoFilter An optional <code>ViewInfo</code> filter; may be <code>null</code>.
     */
    public static void addViewInfoForType(
            @NotNull View view, @NotNull List<ViewInfo> infoList, @NotNull String user, @NotNull String userModuleName, int typeLevel, @Nullable Filter<View> filter, @Nullable Filter<ViewInfo> viewInfoFilter) {
        // Views the user may not see, or that the View filter rejects, are dropped before any
        // priority lookup. The ViewInfo filter runs last, on the built info.
        if (view.isAllowed(user, userModuleName) && (filter == null || filter.accept(view))) {
            ViewPriority priority = null;
            Module module = view.getModule();
            assert module != null;
            // source: 0 = user settings, 1 = site settings, 2 = view definition, 3 = default view without relevant roles
            int source;
            // Source 3 applies only when no role marks the view anywhere: not preferred for the
            // user, and no relevant roles on either the view or its module. Such a view keeps a
            // null priority and so gets p9.
            if (!view.isPreferred(user, userModuleName) && view.getRelevantRoles().isEmpty() && module.getRelevantRoles().isEmpty()) {
                // if view is not preferred by roles and does not have relevant roles set and its module does not have relevant roles set, this view is meant to be used as a default that can be used
                // as long as there isn't a higher-priority view to replace it for this user
                source = 3;
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Using view without relevant roles: " + view.getFullyQualifiedId() + " -- " + view.getDisplayName());
                }
            } else {
                String viewId = view.getFullyQualifiedId();
                // Lookup order is user settings, then site settings, then the view's own priority.
                // Source records the first one that returned a priority, or 2 when none did.
                source = 0;
                priority = CustomSettings.getUserSettings(userModuleName).getViewPriority(viewId);
                if (priority == null) {
                    source = 1;
                    priority = CustomSettings.getSiteSettings().getViewPriority(viewId);
                }
                if (priority == null) {
                    source = 2;
                    priority = view.getPriority();
                }
            }
            // Example: a view with no priority in user settings, site settings or its definition
            // ends with source 2 and priority p9.
            if (priority == null) {
                priority = ViewPriority.p9;
            }
            ViewInfo info = new ViewInfo(view, priority, typeLevel, source);
            if (viewInfoFilter == null || viewInfoFilter.accept(info)) {
                infoList.add(info);
            }
        }
    }
}

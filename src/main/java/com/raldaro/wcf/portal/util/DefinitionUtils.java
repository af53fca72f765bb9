/*
 * Static helpers shared by the definition editors and inspectors. They compute column values for
 * view and task lists, pick unique default names, copy configurations and find a domain's
 * questions. They also write HTML fragments for a definition's fields. renderViewDefinition shows
 * how the row writers fit together: it opens a table, writes the rows, closes it, then writes the
 * generated context, configuration and flow sections after the table. Value rendering recurses
 * through renderValueAsHTML, handling summaries, nested configurations, collections and maps.
 * Every text taken from data is HTML-escaped before it is written.
 */
package com.raldaro.wcf.portal.util;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ComponentInfo;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.info.ComponentManager;
import com.raldaro.wcf.core.module.Association;
import com.raldaro.wcf.core.module.ComponentEntity;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.Entity;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleItem;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.Size;
import com.raldaro.wcf.core.module.Task;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.association.DomainAssociation;
import com.raldaro.wcf.core.module.association.QuestionAssociation;
import com.raldaro.wcf.core.module.config.ConfigDataUtils;
import com.raldaro.wcf.core.module.config.impl.ConfigDataObjectImpl;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.core.module.flow.Action;
import com.raldaro.wcf.core.module.flow.Flow;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.core.module.summary.HasHtmlLocalizedSummary;
import com.raldaro.wcf.core.util.HasLocalizedSummary;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Constants;

import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.JiBXException;

/**
 * Shared helpers of the definition editors and inspectors: the column values of the definition lists, default names of new
 * definitions, copies of configurations, and the HTML that shows a definition, its context and its configuration.
 */
public final class DefinitionUtils {

    /**
     * Only static members; no instances are made.
     */
    private DefinitionUtils() {
    }

    /**
     * Returns a name for a new definition that no definition of the kind in the module has: the localized name of the key,
     * followed by a number from 2 on when needed.
     */
    @NotNull
    public static String getDefaultName(@NotNull Module module, @NotNull ModuleItemType type, @NotNull String nameKey, @NotNull Locale locale) {
        String base = Constants.I18N.getString(locale, nameKey);
        Set<String> names = new HashSet<String>();
        // Only items that are Entity contribute names. Names are read in the given locale, so a
        // name that differs only in another locale does not count as taken.
        Collection<ModuleItem> items = module.getDefinitions(type);
        for (ModuleItem item : items) {
            if (item instanceof Entity) {
                names.add(((Entity) item).getDisplayName(locale));
            }
        }
        String name = base;
        // The first free name wins: with "View" and "View 2" taken this returns "View 3". With
        // "View" and "View 3" taken it returns "View 2".
        for (int i = 2; names.contains(name); i++) {
            name = base + ' ' + i;
        }
        return name;
    }

    /**
     * Returns a copy of a configuration (ConfigDataUtils.copy): its nested configuration objects are copied, its other values
     * shared.
     */
    @SuppressWarnings("unchecked")
    public static <T extends ConfigDataObject> T deepCopy(@Nullable T config) throws JiBXException {
        // A null configuration yields null rather than an empty copy.
        if (config == null) {
            return null;
        }
        // The copy is built with the source's type, so ConfigDataUtils.copy sees the same property
        // set on both sides. The returned object is always a ConfigDataObjectImpl.
        ConfigDataObject copy = new ConfigDataObjectImpl(config.getType());
        ConfigDataUtils.copy(copy, config);
        return (T) copy;
    }

    /**
     * Returns the questions of a domain whose context inputs are all among the given context keys.
     */
    @NotNull
    public static List<QuestionAssociation> getQuestionsFromContext(@NotNull DomainAssociation domain, @NotNull Collection<String> contextKeys,
            @NotNull ComponentContext componentContext) {
        List<QuestionAssociation> questions = new ArrayList<QuestionAssociation>();
        String domainId = domain.getFullyQualifiedId();
        // Searches the associations of every module ModuleManager reports, not only the domain's
        // own module.
        for (Module module : ModuleManager.getModules()) {
            for (Association association : module.getAssociations()) {
                // A question matches when its domain id equals the domain's fully qualified id and
                // all its context input keys are among contextKeys. With keys {"a","b"}, a
                // question needing {"a"} is kept and one needing {"a","c"} is not. A question with
                // no inputs always matches.
                if (association instanceof QuestionAssociation && domainId.equals(((QuestionAssociation) association).getDomainID())
                        && contextKeys.containsAll(association.getContextInputs().keySet())) {
                    questions.add((QuestionAssociation) association);
                }
            }
        }
        return questions;
    }

    /**
     * Returns a value of the view lists: 0 the name, 1 the component, 2 the purposes.
     */
    @Nullable
    public static Object getViewColumnValue(@NotNull View view, int column, @NotNull Locale locale) {
        switch (column) {
            case 0:
                return view.getDisplayName(locale);
            case 1:
                // Falls back to the raw component id when ComponentManager has no info for it.
                return getComponentName(ComponentManager.getViewComponentInfo(view.getComponentId()), view.getComponentId(), locale);
            case 2:
                // Built-in purposes come first, then custom ones, comma-separated: two built-in
                // and one custom give "A, B, c". A view with none yields "".
                StringBuilder sb = new StringBuilder();
                for (View.Purpose purpose : view.getPurposes()) {
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    sb.append(purpose.getDisplayName(locale));
                }
                for (String purpose : view.getCustomPurposes()) {
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    sb.append(purpose);
                }
                return sb.toString();
            default:
                // Only columns 0 to 2 exist; any other index throws.
                throw new IllegalArgumentException("Invalid column number: " + column);
        }
    }

    /**
     * Returns a value of the task lists: 0 the name, 1 the component, 2 the id.
     */
    @Nullable
    public static Object getTaskColumnValue(@NotNull Task task, int column, @NotNull Locale locale) {
        switch (column) {
            case 0:
                return task.getDisplayName(locale);
            case 1:
                // Same fallback as the view column: the raw component id when no task component
                // info is found.
                return getComponentName(ComponentManager.getTaskComponentInfo(task.getComponentId()), task.getComponentId(), locale);
            case 2:
                return task.getId();
            default:
                throw new IllegalArgumentException("Invalid column number: " + column);
        }
    }

    private static String getComponentName(@Nullable ComponentInfo info, String componentId, @NotNull Locale locale) {
        return info == null ? componentId : info.getDisplayName(locale);
    }

    /**
     * Writes a date in the user's locale and time zone; nothing for no date.
     */
    public static void renderDate(@Nullable Date date, int dateStyle, int timeStyle, @NotNull Appendable out, @NotNull RenderContext renderContext)
            throws IOException {
        if (date != null) {
            // Formatted with the user locale from the render context, in the requested DateFormat
            // styles.
            DateFormat format = DateFormat.getDateTimeInstance(dateStyle, timeStyle, renderContext.getUserLocale());
            // Without this the time would appear in the JVM's default zone rather than the user's.
            format.setTimeZone(renderContext.getTimeZone());
            out.append(StringEscapeUtils.escapeHtml(format.format(date)));
        }
    }

    /** Writes the row of a definition's fully qualified id. */
    public static void renderFullyQualifiedId(@NotNull RenderContext renderContext, @NotNull Entity entity) throws IOException {
        // Written as a plain label/value row through ComponentUtils.renderRow.
        ComponentUtils.renderRow(renderContext.getOut(), renderContext.getLocale(), "fullyQualifiedId", entity.getFullyQualifiedId());
    }

    /** Writes the row of the time a definition was last modified. */
    public static void renderLastModifiedTime(@NotNull RenderContext renderContext, @NotNull Entity entity) throws IOException {
        Writer out = renderContext.getOut();
        out.write("<tr><td class=\"labelColumn\">");
        RenderUtils.renderLabel(out, Constants.I18N, renderContext.getLocale(), "lastModified");
        out.write("</td><td>");
        // The entity timestamp is taken as milliseconds since the epoch, as Date(long) expects,
        // and shown in MEDIUM date and time style.
        renderDate(new Date(entity.getTimestamp()), DateFormat.MEDIUM, DateFormat.MEDIUM, out, renderContext);
        out.write("</td></tr>");
    }

    /**
     * Writes the row of a definition's roles; with none of its own, the module's roles, which it then has.
     */
    public static void renderRoles(@NotNull Writer out, @NotNull Locale locale, @NotNull String labelKey, @Nullable Collection<String> roles,
            @Nullable Collection<String> moduleRoles, boolean escape) throws IOException {
        // Null and empty own roles both fall back to the module's roles. If both are null, the row
        // is written with an empty value cell.
        Collection<String> shown = roles == null || roles.isEmpty() ? moduleRoles : roles;
        out.write("<tr><td class=\"labelColumn\">");
        RenderUtils.renderLabel(out, Constants.I18N, locale, labelKey);
        out.write("</td><td>");
        if (shown != null) {
            // The escape flag is passed on unchanged, so the caller decides whether role names are
            // HTML-escaped.
            ComponentUtils.renderRoles(out, locale, escape, shown);
        }
        out.write("</td></tr>");
    }

    /** Writes a window size: the width and height, or "auto" for each that fits its content. */
    public static void renderSizeInfo(@NotNull Writer out, @NotNull Locale locale, @Nullable Size size) throws IOException {
        // No size writes nothing, not even the separator.
        if (size == null) {
            return;
        }
        String auto = Constants.I18N.getString(locale, "auto");
        // "auto" is used when the auto flag is set or the number is missing: width 800 with auto
        // height gives "800 × auto".
        out.write(StringEscapeUtils.escapeHtml(size.isAutoWidth() || size.getWidth() == null ? auto : size.getWidth().toString()));
        out.write(" &times; ");
        out.write(StringEscapeUtils.escapeHtml(size.isAutoHeight() || size.getHeight() == null ? auto : size.getHeight().toString()));
    }

    /** Writes the row of the primary context input. */
    public static void renderPrimaryContextInput(@Nullable ContextInput input, @NotNull Writer out, @NotNull Locale locale) throws IOException {
        // The row is always written; with no primary input it shows the localized "none".
        ComponentUtils.renderRow(out, locale, "primaryContextInput", input == null ? Constants.I18N.getString(locale, "none") : input.getName());
    }

    /** Writes the row of the context inputs: each one's name and type. */
    public static void renderContextInputsAsHTML(@NotNull Map<String, ContextInput> inputs, @NotNull RenderContext renderContext,
            @NotNull Module module, @NotNull String actionPath) throws IOException {
        Writer out = renderContext.getOut();
        Locale locale = renderContext.getLocale();
        out.write("<tr><td class=\"labelColumn\">");
        RenderUtils.renderLabel(out, Constants.I18N, locale, "contextInputs");
        out.write("</td><td>");
        // An empty map still gets its row, showing the localized "none" in place of a list.
        if (inputs.isEmpty()) {
            out.write(Constants.I18N.getHtmlString(locale, "none"));
        } else {
            out.write("<ul>");
            // Inputs are listed in the map's iteration order, each as its name followed by its
            // type name in the viewer's locale.
            for (ContextInput input : inputs.values()) {
                out.write("<li>");
                StringEscapeUtils.escapeHtml(out, input.getName());
                out.write(": ");
                StringEscapeUtils.escapeHtml(out, input.getTypeName(locale));
                out.write("</li>");
            }
            out.write("</ul>");
        }
        out.write("</td></tr>");
    }

    /** Writes the row of a context: each key with its value. Nothing for an empty context. */
    public static void renderContextInRowAsHTML(@Nullable Map<String, Object> context, @NotNull Module module, @NotNull String actionPath,
            @NotNull RenderContext renderContext) throws IOException {
        // A null or empty context writes nothing at all, not even the label row.
        if (context == null || context.isEmpty()) {
            return;
        }
        Writer out = renderContext.getOut();
        out.write("<tr><td class=\"labelColumn\">");
        RenderUtils.renderLabel(out, Constants.I18N, renderContext.getLocale(), "context");
        out.write("</td><td><ul><li>");
        // All entries share one list item, separated by line breaks from renderContextAsHTML.
        renderContextAsHTML(context, out, module, actionPath, renderContext);
        out.write("</li></ul></td></tr>");
    }

    /** Writes the entries of a context, one a line: the key, then its value. */
    public static void renderContextAsHTML(@NotNull Map<String, Object> context, @NotNull Appendable out, @NotNull Module module,
            @NotNull String actionPath, @NotNull ComponentContext componentContext) throws IOException {
        // An explicit iterator is used so hasNext can tell the last entry and avoid a trailing
        // break: two entries give "a = 1<br/>b = 2".
        for (Iterator<Map.Entry<String, Object>> it = context.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, Object> entry = it.next();
            out.append(StringEscapeUtils.escapeHtml(entry.getKey())).append(" = ");
            renderValueAsShortHTML(entry.getValue(), out, module, actionPath, componentContext);
            if (it.hasNext()) {
                out.append("<br/>");
            }
        }
    }

    /** Writes a value in full: a summary with links to the definitions it refers to where it has one. */
    public static void renderValueAsHTML(@Nullable Object value, @NotNull Appendable out, @NotNull Module module, @NotNull String actionPath,
            @NotNull ComponentContext componentContext) throws IOException {
        Locale locale = componentContext.getLocale();
        // Order matters: the first matching type wins, so a value that has both summary kinds gets
        // the HTML summary.
        if (value instanceof HasHtmlLocalizedSummary) {
            ((HasHtmlLocalizedSummary) value).renderLongHtmlSummary(out, module, actionPath, componentContext);
        } else if (value instanceof HasLocalizedSummary) {
            out.append(StringEscapeUtils.escapeHtml(((HasLocalizedSummary) value).getLongSummary(locale)));
        } else if (value instanceof ConfigDataObject) {
            // A nested configuration shows only the properties set on it, but includes values
            // equal to their defaults.
            renderConfiguredPropertiesAsHTML((ConfigDataObject) value, true, false, out, module, actionPath, componentContext);
        } else if (value instanceof Collection) {
            out.append("<ul>");
            for (Object item : (Collection<?>) value) {
                out.append("<li>");
                renderValueAsHTML(item, out, module, actionPath, componentContext);
                out.append("</li>");
            }
            out.append("</ul>");
        } else if (value instanceof Map) {
            out.append("<ul>");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                out.append("<li>");
                renderValueAsHTML(entry.getKey(), out, module, actionPath, componentContext);
                out.append(" = ");
                renderValueAsHTML(entry.getValue(), out, module, actionPath, componentContext);
                out.append("</li>");
            }
            out.append("</ul>");
        } else if (value != null) {
            out.append(StringEscapeUtils.escapeHtml(ComponentUtils.getText(componentContext, value)));
        }
    }

    /** Writes a value in brief. */
    public static void renderValueAsShortHTML(@Nullable Object value, @NotNull Appendable out, @NotNull Module module, @NotNull String actionPath,
            @NotNull ComponentContext componentContext) throws IOException {
        // The short form has no collection or map branch, so those fall through to getText as
        // plain text.
        if (value instanceof HasHtmlLocalizedSummary) {
            ((HasHtmlLocalizedSummary) value).renderShortHtmlSummary(out, componentContext.getLocale());
        } else if (value instanceof ConfigDataObject) {
            out.append(StringEscapeUtils.escapeHtml(((ConfigDataObject) value).getLabel(componentContext.getLocale())));
        } else if (value != null) {
            out.append(StringEscapeUtils.escapeHtml(ComponentUtils.getText(componentContext, value)));
        }
    }

    /** Writes the configured properties of a configuration into the render context's output. */
    public static void renderConfiguredPropertiesAsHTML(@NotNull ConfigDataObject config, boolean onlySet, @NotNull RenderContext renderContext,
            @NotNull Module module, @NotNull String actionPath) throws IOException {
        // The render context serves both as the output writer and the component context.
        // Changed-only filtering is off.
        renderConfiguredPropertiesAsHTML(config, onlySet, false, renderContext.getOut(), module, actionPath, renderContext);
    }

    /**
     * Writes a table of the properties of a configuration that have a value, each with its value.
     *
     * @param onlySet Set to <code>true</code> to show only the properties set on the configuration itself.
     * @param onlyChanged Set to <code>true</code> to leave out the values equal to the configuration's defaults.
     */
    public static void renderConfiguredPropertiesAsHTML(@NotNull ConfigDataObject config, boolean onlySet, boolean onlyChanged,
            @NotNull Appendable out, @NotNull Module module, @NotNull String actionPath, @NotNull ComponentContext componentContext)
            throws IOException {
        Locale locale = componentContext.getLocale();
        out.append("<table class=\"grid\">");
        // Properties are visited in the order the configuration's type lists them.
        for (ConfigProperty property : config.getType().getProperties()) {
            // Private properties are never shown. With onlySet, inherited values are skipped as
            // well.
            if (property.isPrivate() || (onlySet && !config.isSetOnCurrent(property))) {
                continue;
            }
            Object value = config.get(property);
            // Null values are always skipped. With onlyChanged, a value equal to the default of
            // the same name is skipped: default 10 and value 10 hide the row.
            if (value == null || (onlyChanged && value.equals(config.getDefault(property.getName())))) {
                continue;
            }
            out.append("<tr><td class=\"labelColumn\">").append(StringEscapeUtils.escapeHtml(property.getName(locale))).append("</td><td>");
            renderValueAsHTML(value, out, module, actionPath, componentContext);
            out.append("</td></tr>");
        }
        out.append("</table>");
    }

    /** Writes the table of the generated context a component entity maps to names of its own. Nothing without mappings. */
    public static void renderGlobalGCMappings(@NotNull RenderContext renderContext, @Nullable Map<String, String> mappings,
            @Nullable ComponentInfo componentInfo) throws IOException {
        // With no mappings, neither the label nor the table is written.
        if (mappings == null || mappings.isEmpty()) {
            return;
        }
        Writer out = renderContext.getOut();
        Locale locale = renderContext.getLocale();
        RenderUtils.renderLabel(out, Constants.I18N, locale, "generatedContext");
        out.write("<table class=\"grid\">");
        for (Map.Entry<String, String> entry : mappings.entrySet()) {
            // The key falls back to itself when there is no component info or the info has no name
            // for it.
            String name = componentInfo == null ? entry.getKey() : componentInfo.getGeneratedContextName(entry.getKey(), locale);
            out.write("<tr><td>");
            StringEscapeUtils.escapeHtml(out, name == null ? entry.getKey() : name);
            out.write("</td><td>");
            StringEscapeUtils.escapeHtml(out, entry.getValue());
            out.write("</td></tr>");
        }
        out.write("</table>");
    }

    /** Writes the flow of a component entity: each action with the reactions it starts. Nothing without a flow. */
    public static void renderFlowAsHTML(@NotNull RenderContext renderContext, @NotNull ComponentEntity entity, @Nullable ComponentInfo componentInfo,
            @NotNull String actionPath) throws IOException {
        Flow flow = entity.getFlow();
        Module module = entity.getModule();
        // The module is required because the reaction renderer needs it, so the section is dropped
        // without one.
        if (flow == null || flow.getActions().isEmpty() || module == null) {
            return;
        }
        Writer out = renderContext.getOut();
        Locale locale = renderContext.getLocale();
        RenderUtils.renderLabel(out, Constants.I18N, locale, "flow");
        out.write("<ul>");
        for (Action action : flow.getActions()) {
            // An action is shown by its component-given name, or by its id when there is none.
            String name = componentInfo == null ? null : componentInfo.getActionName(locale, action.getId());
            out.write("<li>");
            StringEscapeUtils.escapeHtml(out, name == null ? action.getId() : name);
            Reaction reaction = action.getReaction();
            if (reaction != null) {
                out.write("<ul>");
                // The reaction is visited by a ReactionRenderer writing to the same output, inside
                // this nested list.
                reaction.accept(new ReactionRenderer(out, module, actionPath, renderContext));
                out.write("</ul>");
            }
            out.write("</li>");
        }
        out.write("</ul>");
    }

    /** Writes the whole definition of a view: its rows, then its generated context, configuration and flow. */
    public static void renderViewDefinition(@NotNull RenderContext renderContext, @NotNull View view, @NotNull String actionPath) throws IOException {
        Writer out = renderContext.getOut();
        Locale locale = renderContext.getLocale();
        Module module = view.getModule();
        // Looked up once and reused for the generated context names and the flow action names.
        ComponentInfo componentInfo = ComponentManager.getViewComponentInfo(view.getComponentId());
        out.write("<table>");
        ComponentUtils.renderRow(out, locale, "name", view.getDisplayName(locale));
        // Columns 1 and 2 return Strings (the component name or id, and the joined purposes), so
        // these casts hold.
        ComponentUtils.renderRow(out, locale, "component", (String) getViewColumnValue(view, 1, locale));
        ComponentUtils.renderRow(out, locale, "purposes", (String) getViewColumnValue(view, 2, locale));
        renderFullyQualifiedId(renderContext, view);
        renderLastModifiedTime(renderContext, view);
        // Context rows need the module, so a view without one shows neither its inputs nor its
        // context.
        if (module != null) {
            renderContextInputsAsHTML(view.getContextInputs(), renderContext, module, actionPath);
            renderContextInRowAsHTML(view.getContext(), module, actionPath, renderContext);
        }
        // The table is closed first because the generated context, configuration and flow each
        // write their own label and markup.
        out.write("</table>");
        renderGlobalGCMappings(renderContext, view.getGlobalGeneratedContextMappings(), componentInfo);
        ConfigDataObject config = view.getConfiguration();
        if (config != null && module != null) {
            RenderUtils.renderLabel(out, Constants.I18N, locale, "configuration");
            // onlySet is false, so inherited configuration values are shown alongside the view's
            // own.
            renderConfiguredPropertiesAsHTML(config, false, renderContext, module, actionPath);
        }
        renderFlowAsHTML(renderContext, view, componentInfo, actionPath);
    }
}

/*
 * Writes HTML links that open the inspector for a module definition. The id-based overload
 * resolves the definition through ModuleManager and, when the lookup fails, writes a localized
 * "not found" message instead of a link. The definition-based overload writes an anchor whose
 * onclick passes the action path and an inspect query naming the item type and fully qualified id.
 * It follows this with a theme toolbar image and the HTML-escaped display name.
 */
package com.raldaro.wcf.core.module.summary;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.Definition;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.module.ModuleManager;

import java.io.IOException;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;

/** A collection of utility methods for inspecting definitions. */
public class InspectUtils {
	public static final String INSPECT_ACTION = "inspect";

	private InspectUtils() {
	}

	public static void renderInspectLink(@NotNull String definitionId, @NotNull ModuleItemType type, @NotNull Appendable out, @NotNull Module currentModule, @NotNull String actionPath, @NotNull ComponentContext componentContext) throws IOException {
		final Locale locale = componentContext.getLocale();
		final Definition definition;
		try {
			definition = ModuleManager.getDefinition(type, definitionId);
		} catch(DefinitionNotFoundException e) {
			// The message key is the type name plus "NotFound", so a missing task uses
			// "taskNotFound" with the requested id as its argument.
			out.append(Constants.I18N.getHtmlString(locale, type.name() + "NotFound", definitionId));
			return;
		}
		renderInspectLink(definition, out, currentModule, actionPath, componentContext);
	}

    public static void renderInspectLink(@NotNull Definition definition, @NotNull Appendable out, @NotNull Module currentModule, @NotNull String actionPath, @NotNull ComponentContext componentContext) throws IOException {
		final Locale locale = componentContext.getLocale();
		String displayName;
		// The modules are compared by identity: a definition from the module being viewed shows
		// its short display name, and one from any other module shows its fully qualified name.
		if(currentModule == definition.getModule()) {
			displayName = definition.getDisplayName(locale);
		} else {
			displayName = definition.getFullyQualifiedName(locale);
		}
		String contextPath = componentContext.getContextPath();
		// The image URL is the context path, then the theme request URL, then
		// "/images/toolbar/inspect", then the user agent's image extension.
		String themePath = componentContext.getTheme().getRequestUrl();
		// Action paths ending in "wcf.definitions" fire a portal action. Any other path reloads
		// the definitions tab editor. The "&amp;" is needed inside the HTML attribute so the
		// script receives a plain '&'.
		out.append("<a href=\"#\" onclick=\"return ")
				.append(actionPath.endsWith("wcf.definitions") ? "Portal.fireAction" : "DefinitionsTab.reloadEditorContainer")
				.append("('")
				.append(actionPath)
				.append("', '_action=").append(INSPECT_ACTION)
				.append("&amp;type=").append(definition.getItemType().name())
				.append("&amp;id=").append(definition.getFullyQualifiedId())
                .append("')\"><img src=\"")
                .append(contextPath)
                .append(themePath)
                .append("/images/toolbar/inspect")
                .append(componentContext.getUserAgent().getImageExt())
				.append("\" alt=\"\" style=\"margin-right: 3px\"/>")
                .append(StringEscapeUtils.escapeHtml(displayName))
				.append("</a>");
					}
}

/*
 * Renders and processes a dialog for saving a view, with a name field, optional purpose checkboxes
 * and two role multi-selects. renderBody pre-fills the name and role selections from the view
 * shown in the window named by the "wid" request parameter. updateView later copies the submitted
 * name and purposes, plus the two role models' current selections, into a new View, and records an
 * error when the allowed roles leave out a relevant role. The same two model instances are held
 * for the dialog's lifetime, so they back both rendering and updating. getComponent resolves the
 * two selectors by their ids.
 */
package com.raldaro.wcf.components.portal.components;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.AjaxDelegate;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.components.Dialog;
import com.raldaro.wcf.portal.components.multiselect.MultiSelect;
import com.raldaro.wcf.portal.models.RoleMultiSelectModel;
import com.raldaro.wcf.services.role.Role;

import java.io.IOException;
import java.io.Writer;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Implements a dialog for saving a new view.
 *
 * @see com.raldaro.wcf.core.module.View
 */
public class SaveViewDialog extends Dialog implements Container
{
	/**
	 * Form attributes handed to Dialog; the onsubmit handler's return value decides whether the
	 * browser submits the form.
	 */
	private static final String[][] ATTRS = {{"onsubmit", "return PortletContainer.postSaveDialog(this)"}};
	/**
	 * These ids both name the selectors at construction and resolve them in getComponent, so the
	 * two uses must stay identical.
	 */
	private static final String RELEVANT_ROLES_SELECTOR = "relevantRolesSelector";
	private static final String ALLOWED_ROLES_SELECTOR = "allowedRolesSelector";

	private final Container container;
	/**
	 * Purposes offered as checkboxes; an empty array drops the whole purposes row.
	 */
	private final View.Purpose[] checkboxes;

	private final RoleMultiSelectModel relevantRolesModel;
	private final MultiSelect<Role> relevantRolesSelector;

	private final RoleMultiSelectModel allowedRolesModel;
	private final MultiSelect<Role> allowedRolesSelector;

	/**
	 * Constructor.
	 *
	 * @param container where this component is located
	 * @param componentId our component's id
	 * @param i18n i18n resources for the dialog
	 * @param titleKey i18n key to use for the title
	 * @param checkboxes which purpose checkboxes to render
	 */
	public SaveViewDialog(Container container, String componentId, I18n i18n, String titleKey, View.Purpose... checkboxes)
	{
		// The dialog lives at the container's path, and its fragment URL prefixes that path, so
		// path "/p/x" gives "/fragment/p/x".
		super(container.getPath(), componentId, i18n, titleKey, "/fragment" + container.getPath(), ATTRS);
		this.container = container;
		this.checkboxes = checkboxes;

		relevantRolesModel = new RoleMultiSelectModel();
		// Selectors are created under the dialog's inherited path so they nest beneath it.
		relevantRolesSelector = new MultiSelect<Role>(path, RELEVANT_ROLES_SELECTOR, relevantRolesModel);

		allowedRolesModel = new RoleMultiSelectModel(true);
		allowedRolesSelector = new MultiSelect<Role>(path, ALLOWED_ROLES_SELECTOR, allowedRolesModel);
	}

	@Override
	protected void renderBody(@NotNull RenderContext renderContext) throws IOException
	{
		Locale locale = renderContext.getLocale();
		Writer out = renderContext.getOut();

		String name = null;
		String wid = renderContext.getParameter("wid");
		// Without a wid the name field is left empty and the role models keep whatever selections
		// they already held.
		if (wid != null)
		{
			// Extract information from the active view.
			Component subcomponent = container.getComponent(wid);
			assert subcomponent != null;
			// Any component a wid can name must be an AjaxDelegate, or this cast throws
			// ClassCastException.
			ViewComponent viewComponent = ((AjaxDelegate)subcomponent).getViewComponent();
			if (viewComponent != null)
			{
				View view = viewComponent.getView();

				relevantRolesModel.setSelectedItems(view.getRelevantRoles());
				allowedRolesModel.setSelectedItems(view.getAllowedRoles());

				// Surface the module settings if we can
				Module module = view.getModule();
				// Module roles are given to the models as fallbacks only when the view has a
				// module.
				if (module != null)
				{
					relevantRolesModel.setFallback(module.getRelevantRoles());
					allowedRolesModel.setFallback(module.getAllowedRoles());
				}

				name = viewComponent.getTitleText(renderContext);
			}
		}

		List<String> errors = renderContext.getErrors();

		out.append("<div class=\"error\" id=\"saveView_errorBox");
		// The error box is always written with the same id; when there are no errors it is only
		// hidden by inline style.
		if (errors.isEmpty()) out.append("\" style=\"display:none");
		out.append("\">");
		if (!errors.isEmpty()) RenderUtils.renderErrors(out, errors);
		out.append("</div>");

		out.append("<table width=\"200\" cellpadding=\"5\" cellspacing=\"5\"><tr><td>");
		RenderUtils.renderLabel(out, Constants.I18N, locale, "name");
		out.append("</td><td>");
		RenderUtils.renderTextInput(out, "name", "50", name, false, (String[][]) null);
		out.append("</td></tr>");

		if(checkboxes.length != 0)
		{
			out.append("<tr><td>");
			RenderUtils.renderLabel(out, Constants.I18N, locale, "additionalPurposes");
			out.append("</td><td><table><tr>");
				for (View.Purpose purpose : checkboxes)
				{
					String checkbox = purpose.name();
					out.append("<td style=\"padding-right: 2em; white-space: nowrap;\">");
					// Every checkbox shares the name "purpose" and uses the enum constant's name
					// as its value, which updateView parses back with valueOf. The label key is
					// "purpose." plus that name.
					RenderUtils.renderCheckboxField(out, com.raldaro.wcf.core.Constants.I18N, locale, "purpose." + checkbox, "purpose", checkbox, null, false, false, (String[][]) null);
					out.append("</td>");
				}
			out.append("</tr></table></td></tr>");
		}

		out.write("<tr><td valign=\"top\" style=\"white-space: nowrap\">");
		RenderUtils.renderLabel(out, Constants.I18N, locale, "relevantRoles", null, new Object[0]);
		out.write("</td><td>");
		relevantRolesSelector.render(renderContext);
		out.write("</td></tr>");

		out.write("<tr><td valign=\"top\" style=\"white-space: nowrap\">");
		RenderUtils.renderLabel(out, Constants.I18N, locale, "allowedRoles", null, new Object[0]);
		out.write("</td><td>");
		allowedRolesSelector.render(renderContext);
		out.write("</td></tr>");


		out.write("</table>");

		// generate hidden parameters to override inherited values
		RenderUtils.renderHidden(out, "_action", titleKey);
		// Both hidden fields override inherited values: _action carries the title key, and
		// windowId is written with a null value.
		RenderUtils.renderHidden(out, "windowId", null);

		out.append("</div>");
	}

	/**
	 * Applies the values to a newly created {@link View}.
	 *
	 * @param componentContext context holding the submitted parameters
	 * @param view a newly created {@link View}
	 * @param fixedPurpose the {@link com.raldaro.wcf.core.module.View.Purpose} that the View will always be given regardless of what the context says
	 */
	public void updateView(@NotNull ComponentContext componentContext, @NotNull View view, @NotNull View.Purpose fixedPurpose)
	{
		view.setDisplayName(componentContext.getParameter("name"));

		// Null when no checkbox was ticked, which the check below turns into an empty set.
		String[] purposes = componentContext.getParameterValues("purpose");

		Set<View.Purpose> viewPurposes = EnumSet.noneOf(View.Purpose.class);
		if (purposes != null)
		{
			for (String purpose : purposes)
			{
				// An unknown name makes valueOf throw IllegalArgumentException.
				viewPurposes.add(View.Purpose.valueOf(purpose));
			}
		}
		// EnumSet ignores duplicates, so a fixed purpose that was also ticked appears once.
		viewPurposes.add(fixedPurpose); // force a purpose in
		view.setPurposes(viewPurposes);

		// Roles
		view.setRelevantRoles(relevantRolesModel.getSelected());

		view.setAllowedRoles(allowedRolesModel.getSelected());

		// Validation: when allowed roles are given, they must contain all relevant roles
		if(!view.getAllowedRoles().isEmpty() && !view.getAllowedRoles().containsAll(view.getRelevantRoles()))
		{
			// The error is only recorded, and the view keeps the roles already set. For example,
			// allowed {A} with relevant {A, B} adds the error, while an empty allowed set skips
			// the check.
			componentContext.getErrors().add(Constants.I18N.getString(componentContext.getLocale(), "relevantRolesMustBeAllowed"));
		}
	}

	@Override
	public Component getComponent(@NotNull String componentId)
	{
		// Any other id returns null.
		if(RELEVANT_ROLES_SELECTOR.equals(componentId))
			return relevantRolesSelector;
		else if (ALLOWED_ROLES_SELECTOR.equals(componentId))
			return allowedRolesSelector;
		else
			return null;
	}
}

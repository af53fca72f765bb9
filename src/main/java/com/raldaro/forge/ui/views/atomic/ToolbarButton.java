/*
 * Turns a toolbar button's label, description, icon, style and an associated action into the map
 * of values sent to the client view. The disabled, visible and pressed flags are read from the
 * action's properties each time `getViewData` runs, and fall back to fixed defaults when there is
 * no action. The style string decides whether the label is shown or only used as a tooltip, and
 * how large the icon is rendered. `click` forwards a "clicked" event to the action with the
 * button's container.
 */
package com.raldaro.forge.ui.views.atomic;

import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.entities.Container;
import com.raldaro.forge.ui.core.module.icons.Icon;
import com.raldaro.forge.ui.core.module.marshaller.NamespaceLoader;
import com.raldaro.forge.ui.core.util.ActionHandler;
import com.raldaro.forge.ui.views.associations.AssociationInstance;
import com.raldaro.forge.ui.views.base.BaseView;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ToolbarButton extends BaseView {

	private static final Log LOG = LogFactory.getLog(ToolbarButton.class);
	private static final Type TYPE = NamespaceLoader.getType("View");
	/**
	 * Style that turns the label into tooltip-only text and renders the icon at size 8 instead of
	 * 16.
	 */
	private static final String COMPACT = "COMPACT";

	private String style;
	/**
	 * Source of the disabled, visible and pressed flags and the target of click events; while
	 * null, the flags take their defaults and clicks do nothing.
	 */
	private AssociationInstance action;

	private Object label;
	private Object description;
	private Icon icon;
	private boolean selectable;

	/**
	 * Constructor
	 *
	 * @param id        the id
	 * @param container the container
	 */
	public ToolbarButton(@NotNull String id, @NotNull final Container container) {
		super(TYPE, id, container);
	}

	/*
	* Properties setters
	* */
	public void setAction(@NotNull final AssociationInstance action) {
		this.action = action;
	}

	public void setLabel(@Nullable final Object content) {
		this.label = content;
	}

	public void setDescription(@Nullable final Object description) {
		this.description = description;
	}

	public void setSelectable(@Nullable final Boolean isSelectable) {
		// A null argument counts as false, which avoids unboxing a null `Boolean`.
		selectable = isSelectable == null ? false : isSelectable;
	}

	public void setIcon(@Nullable final Icon icon) {
		this.icon = icon;
	}

	public void setStyle(@Nullable final String styleName) {this.style = styleName;}

	@Override
	protected Object getViewData() {

		final Map<String, Object> data = new HashMap<String, Object>();

		final Object icon_val = getIcon();

		data.put("icon", icon_val);

		// Setting text + tooltip
		if (COMPACT.equals(style) || ("ACTIVITIES".equals(style) && icon_val != null)) {
			data.put("title", label);
		} else {
			data.put("label", label);
			if (description instanceof String) {
				data.put("title", description);
			}
		}

		// Each flag key is added only when set, so a missing key means the default state.
		if (isDisabled()) {
			data.put("disabled", true);
		}

		if (!isVisible()) {
			data.put("hide", true);
		}

		if (selectable) {
			data.put("selectable", true);
		}

		if (isPressed()) {
			data.put("selected", true);
		}

		return data;
	}

	private boolean isDisabled() {
		return getBooleanProperty("disabled", false);
	}

	private boolean isVisible() {
		return getBooleanProperty("visible", true);
	}

	private boolean isPressed() {
		// Pressed is read only when the action's type declares a "pressed" property; otherwise it
		// is false.
		return action == null || (action.getType().getProperty("pressed") == null) ? false : getBooleanProperty("pressed", false);
	}

	private boolean getBooleanProperty(String pName, boolean unsetValue) {
		if (action == null) {
			return unsetValue;
		}
		final Object value = action.get(pName);
		// A missing or non-Boolean value yields the caller's default; for example, an absent
		// "visible" gives true.
		return value == null || !(value instanceof Boolean) ? unsetValue : (Boolean)value;
	}

	@Override
	@NotNull
	public Map<String, ?> getClientSpec() {
		return buildClientSpec(ToolbarButton.class.getSimpleName());
	}

	/*
	* Handlers
	* */
	@ActionHandler
	public void click() {
		if (action != null) {
			action.emitEvent("clicked", container);
		}
	}

	/**
	 * Renders the icon
	 *
	 * @return the rendered icon
	 */
	@Nullable
	private Object getIcon() {
		if (icon == null) {
			return null;
		}

		// COMPACT gives 8 and any other style, including null, gives 16; the state is DISABLED
		// whenever the action's "disabled" flag is true.
		final Integer size = COMPACT.equals(style) ? 8 : 16;
		final String state = isDisabled() ? "DISABLED" : "NORMAL";

		return renderIcon(icon, size, state);
	}
}

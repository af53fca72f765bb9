/*
 * Lists the module's views, hiding those the user may not see and, unless the user's settings say
 * otherwise, deprecated ones, and picks an editor class for a view from its registered component.
 * It also adds a dialog for new views and a wizard driven by a StampDirector that is given this
 * handler. The id and timestamp cells are built here, while the other columns come from
 * DefinitionUtils.
 */
package com.raldaro.wcf.portal.editors.handlers;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ComponentInfo;
import com.raldaro.wcf.core.component.info.ComponentManager;
import com.raldaro.wcf.core.module.EntityForwardReference;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.settings.CustomSettings;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.ContainerViewComponent;
import com.raldaro.wcf.portal.components.Wizard;
import com.raldaro.wcf.portal.editors.dialogs.NewView;
import com.raldaro.wcf.portal.editors.moduleitem.EntityEditor;
import com.raldaro.wcf.portal.editors.view.ContainerViewEditor;
import com.raldaro.wcf.portal.editors.view.DefaultAtomicViewEditor;
import com.raldaro.wcf.portal.util.DefinitionUtils;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Handler for views.
 */
public class ViewHandler extends EntityHandler<View> {
	private static final String[] COLUMN_NAMES = {
		"name", "component", "purposes", "id", "lastModified"
	};

	public ViewHandler(final @NotNull String parentPath, final @NotNull ModuleItemHandlerContainer editorContainer) {
		// The 4 matches the position of lastModified in COLUMN_NAMES.
		super(ModuleItemType.view, parentPath, editorContainer, COLUMN_NAMES, 4);
		addComponent(new NewView(path));
		addComponent(new Wizard(path, "stampWizard", Constants.I18N, "stampViews", "65", "45", null, new StampDirector(this)));
	}

	/**
	 * Package-private access to the editor container's path for code in this package.
	 */
	String getEditorContainerPath() {
		return editorContainer.getPath();
	}

	@Override
	public @NotNull Collection<View> getItems(final @NotNull ComponentContext componentContext)
	{
		final Collection<View> views = module.getViews();
		// An empty collection returns early, before any user settings are loaded.
		if (views.isEmpty()) {
			return views;
		}
		final CustomSettings customSettings = CustomSettings.getUserSettings(componentContext.getUserModuleName());
		// The option must be present as a Boolean, since it is cast and unboxed here.
		final boolean hideDeprecated = !(Boolean)customSettings.getOptions().get("showDeprecatedDefinitions");
		final String user = componentContext.getUser();
		final String userModuleName = componentContext.getUserModuleName();

		final Iterator<View> iterator = views.iterator();
		// Views are removed through the iterator, so the collection returned by getViews is itself
		// changed and must support removal; a view goes if it is deprecated while those are
		// hidden, or if isAllowed refuses this user and user module.
		while (iterator.hasNext()) {
			final View view = iterator.next();
			if ((hideDeprecated && view.isDeprecated()) || !view.isAllowed(user, userModuleName)) {
				iterator.remove();
			}
		}
		return views;
	}

	@Override
	protected EntityEditor<View> createDefinitionEditor(final ActionContext actionContext, final String editorId, final Module editorModule, final @Nullable View item) {
		// A forward reference gets an atomic editor with a null component id, before any component
		// lookup.
		if (item instanceof EntityForwardReference) {
			return new DefaultAtomicViewEditor(editorId, editorContainer.getPath(), editorContainer, editorModule, null);
		}
		
		// Without an item, the component id comes from the entityTypeId request parameter.
		final String componentId = item != null ? item.getComponentId() : actionContext.getParameter("entityTypeId");
		assert componentId != null : "The component ID should not be null";
		
		final ComponentInfo info = ComponentManager.getViewComponentInfo(componentId);
		if (info == null) {
			// An id unknown to ComponentManager, or a component class that cannot be loaded, ends
			// as an IllegalStateException.
			throw new IllegalStateException("Unknown view component: " + componentId);
		}
	
		final Class<?> componentClass;
		try {
			componentClass = info.getComponentClass();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("Error finding component class: " + componentId, e);	
		}
		
		// A component whose class implements or extends ContainerViewComponent gets a
		// ContainerViewEditor; every other component gets the atomic editor.
		if (ContainerViewComponent.class.isAssignableFrom(componentClass)) {
			// raw cast so the container editor fits the View-typed return
			final EntityEditor<View> viewEditor = (EntityEditor) new ContainerViewEditor(editorId, editorContainer, editorModule, componentId);
			return viewEditor;
		}

		return new DefaultAtomicViewEditor(editorId, editorContainer.getPath(), editorContainer, editorModule, componentId);
	}

	@Override
	public int getIdColumnIndex() {
		return 3;
	}
	
	@Override
	public Object getColumnValue(final @NotNull ComponentContext componentContext, final @NotNull View view, final int column) {
		// Column 3 gives the raw id and column 4 the timestamp as a Date; columns 0 to 2 go to
		// DefinitionUtils.
		if (column == 3) {
			return view.getId();
		} else if (column == 4) {
			return new Date(view.getTimestamp());
		}

		return DefinitionUtils.getViewColumnValue(view, column, componentContext.getLocale());
	}
}

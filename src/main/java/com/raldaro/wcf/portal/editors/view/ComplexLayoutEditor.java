package com.raldaro.wcf.portal.editors.view;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.Background;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ComponentInfo;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.component.info.ComponentManager;
import com.raldaro.wcf.core.component.info.ContainerCustomLogic;
import com.raldaro.wcf.core.component.providers.DefaultMetaDataProvider;
import com.raldaro.wcf.core.component.providers.ProviderFromComponentEntity;
import com.raldaro.wcf.core.component.theme.Theme;
import com.raldaro.wcf.core.module.CompositeView;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.Size;
import com.raldaro.wcf.core.module.TypedInput;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.View.FilterBy;
import com.raldaro.wcf.core.module.Window;
import com.raldaro.wcf.core.module.base.ContextInputImpl;
import com.raldaro.wcf.core.module.config.ConfigDataUtils;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.view.filters.NoSelfReferenceViewFilter;
import com.raldaro.wcf.core.module.view.impl.CompositeViewImpl;
import com.raldaro.wcf.core.module.view.impl.ViewImpl;
import com.raldaro.wcf.core.module.view.impl.WindowImpl;
import com.raldaro.wcf.core.theme.CustomURLHandler;
import com.raldaro.wcf.core.types.Length;
import com.raldaro.wcf.core.util.IdUtils;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.ContainerViewComponent;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.PortalComponentContext;
import com.raldaro.wcf.portal.PortalSession;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.components.Wizard;
import com.raldaro.wcf.portal.components.table.TableModelException;
import com.raldaro.wcf.portal.components.table.treetable.TreeTable;
import com.raldaro.wcf.portal.editors.configuration.ConfigurationEditor;
import com.raldaro.wcf.portal.editors.context.ContextEditor;
import com.raldaro.wcf.portal.editors.moduleitem.ModuleItemEditorContainer;
import com.raldaro.wcf.portal.editors.util.TabInfo;
import com.raldaro.wcf.portal.models.AllViewsModel;
import com.raldaro.wcf.portal.util.ComponentUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Abstract editor of views. Shows views contained in window,
 * their position and size. Allows to add/remove window; change window position, size and
 * view. Allows to edit selected window properties.
 */
public abstract class ComplexLayoutEditor extends CompositeViewEditorWithWindowProperties
{
	private static final Log LOG = LogFactory.getLog(ComplexLayoutEditor.class);

	/**
	 * Tab info Layout tab.
	 */
	private static final TabInfo LAYOUT_TAB = new TabInfo("layout", Constants.I18N, "layout");

	/**
	 * Windows of view saved as on template. Used to save position etc when switching
	 * leaving Layout tab
	 */
	protected final Map<String, Window> windows = new LinkedHashMap<String, Window>();
	
	/**
	 * ViewFilter.
	 */
	private final ViewFilter viewFilter;
	
	/** View To replace with label. */
	private final ReplaceWindowView replaceWindowView;
	
	/** Table with views. */
	private final TreeTable viewsTreeTable;
	
	/**
	 * Id of part that replaces {@link Window} label in replace mode.
	 */
	private static final String WINDOW_VIEW_REPLACED_PART = "windowViewReplaced";
	
	/**
	 * Constructor.
	 *
	 * @param id component id. Must not be <code>null</code>.
	 * @param parentPath path of parent page. Must not be <code>null</code>.
	 * @param containingEditor containing editor. Must not be <code>null</code>.
	 * @param module module. Must not be <code>null</code>.
	 */
	protected ComplexLayoutEditor(@NotNull String id,
	                              @NotNull String parentPath,
	                              @NotNull ModuleItemEditorContainer containingEditor,
	                              @NotNull Module module)
	{
		super(id, parentPath, containingEditor, module);
		viewFilter = new ViewFilter(module);
		AllViewsModel viewsModel = new AllViewsModel(viewFilter);
		// The model starts at all, matching both filter checkboxes rendered as checked.
		viewsModel.setFilterBy(FilterBy.all);
		viewsTreeTable = new TreeTable(path, "viewsTreeTable", viewsModel);
		addComponent(viewsTreeTable);
		addComponent(
			new Wizard(path, "wcf.addView", Constants.I18N, "addView", "45", "35", null, new AddView(this, contextEditor, "wcf.addView", viewsTreeTable))
		);
		replaceWindowView = new ReplaceWindowView(path, viewsTreeTable);
		addComponent(replaceWindowView);
	}
	
	/**
	 * Gets window by id.
	 * 
	 * @param windowId window id
	 * @return window. May return <code>null</code> if no window with given id exists.
	 */
	Window getWindow(String windowId)
	{
		return windows.get(windowId);
	}
	
	void resetOnAddView()
	{
		viewFilter.setContainedWindow(null);
	}
	
	@Override
	protected String getScriptObjectName()
	{
		return "ViewEditor";
	}
	
	@Override
	public void setCurrentDefinition(CompositeView compositeView)
	{
		super.setCurrentDefinition(compositeView);
		// Excluding the edited view keeps it out of the picker so it cannot be placed inside
		// itself.
		viewFilter.setViewToExclude(compositeView);
	}
	
	@Override
	protected void definitionSaved()
	{
		super.definitionSaved();
		// After a save, the saved definition is the one excluded.
		viewFilter.setViewToExclude(getOriginalDefinition());
	}
	
	/**
	 * Updates existing window.
	 * 
	 * @param actionContext actionContext. Must not be <code>null</code>.
	 * @return <code>null</code>
	 * @throws IOException
	 */
	@ProcessAction("updateWindow")
	public String processUpdateWindow(ActionContext actionContext) throws IOException
	{
		// The id must name a window in the map; otherwise updateWindow receives null.
		Window window = windows.get(actionContext.getParameter("id"));
		updateWindow(actionContext, window);
		return null;
	}
	
	/**
	 * Deletes window.
	 * 
	 * @param actionContext actionContext. Must not be <code>null</code>.
	 * @return <code>null</code>
	 * @throws IOException
	 */
	@ProcessAction("deleteWindow")
	public String processDeleteWindow(ActionContext actionContext) throws IOException
	{
		Window window = windows.remove(actionContext.getParameter("id"));
		// The composite view is rebuilt and the container refreshed only when a window was
		// actually removed; unknown ids are ignored.
		if(window != null)
		{
			updateCompositeView();
			containerViewEditor.refreshOnWindowDelete();
		}
		return null;
	}
	
	/**
	 * Shows table with views to replace current.
	 * 
	 * @param actionContext actionContext. Must not be <code>null</code>.
	 * @return replace window view component path
	 */
	@ProcessAction("showReplaceWindowView")
	public String processShowReplaceWindowView(ActionContext actionContext)
	{
		viewsTreeTable.setOption("onSelect", "ComplexLayoutEditor.replacementSelected");
		String windowId = actionContext.getParameter("id");
		assert windowId != null;
		// Passing the window tells the container's custom logic which window is being refilled.
		// resetOnAddView clears it again for the add path.
		viewFilter.setContainedWindow(windows.get(windowId));
		replaceWindowView.setWindowId(windowId);
		return replaceWindowView.getPath();
	}
	
	/**
	 * Replaces view in window.
	 * 
	 * @param actionContext actionContext. Must not be <code>null</code>.
	 * @return editor path
	 */
	@ProcessAction("replaceWindowView")
	public String processReplaceWindowView(ActionContext actionContext)
	{
		String windowId = actionContext.getParameter(ReplaceWindowView.WINDOW_ID);
		String viewId = actionContext.getParameter("viewId");
		Window window = windows.get(windowId);
		// The id comes from the hidden field written by ReplaceWindowView.postRenderBody and must
		// name a window still in the map.
		assert window != null;
		window.setViewId(viewId);
		// The window is handed to renderWindowViewReplaced, which reports the new view name.
		actionContext.setPart(WINDOW_VIEW_REPLACED_PART, window);
		return path;
	}
	
	/**
	 * Puts json with view name into header.
	 *
	 * @param fragmentContext fragmentContent. Must not be <code>null</code>.
	 * @param window window. Must not be <code>null</code>.
	 */
	@RenderPart(WINDOW_VIEW_REPLACED_PART)
	public void renderWindowViewReplaced(FragmentContext fragmentContext, Window window)
	{
		Locale locale = fragmentContext.getLocale();
		String name;
		try
		{
			View view = window.getView();
			name = view.getDisplayName(locale);
		}
		catch(DefinitionNotFoundException e)
		{
			// A missing definition falls back to the localized "viewNotFound" message carrying the
			// view id.
			name = Constants.I18N.getString(locale, "viewNotFound", window.getViewId());
		}
		StringBuilder sb = new StringBuilder(64);
		sb
			.append("{\"name\":\"")
			.append(StringEscapeUtils.escapeJava(name))
			.append("\"}");
		fragmentContext.addHeader("X-JSON", sb.toString());
	}
	
	@ProcessAction("getViewBackground")
	public String processGetViewBackground(ActionContext actionContext) throws IOException
	{
		StringBuilder sb = new StringBuilder(64);
		writeBackground(sb, actionContext, getUpdatedDefinition());
		actionContext.addHeader("X-JSON", sb.toString());
		return null;
	}
	
	/**
	 * Opens inspectView page.
	 *
	 * @param actionContext actionContext. Must not be <code>null</code>.
	 * @return inspect view page.
	 * @throws IOException
	 */
	@ProcessAction("inspectView")
	public String processInspectView(ActionContext actionContext) throws IOException
	{
		Window window = windows.get(actionContext.getParameter("windowId"));
		return inspectView(window, actionContext);
	}
	
	/**
	 * Refreshes views and table with views upon user request.
	 *
	 * @param actionContext actionContext. Must not be <code>null</code>
	 * @return TreeTable path
	 * @throws IOException
	 */
	@ProcessAction("reloadViews")
	public String processReloadViews(ActionContext actionContext) throws IOException
	{
		 // A missing parameter counts as unchecked. The two checkboxes map to the four FilterBy
		 // values; both checked gives all, which is also the constructor's initial value.
		 boolean filterByPurpose = "true".equals(actionContext.getParameter("filterByPurpose"));
		 boolean filterByValidity = "true".equals(actionContext.getParameter("filterByValidity"));
		 FilterBy filterBy;
		 if(filterByPurpose && filterByValidity)
		 {
			 filterBy = FilterBy.all;
		 }
		 else if(filterByPurpose)
		 {
			 filterBy = FilterBy.purpose;
		 }
		 else if(filterByValidity)
		 {
			 filterBy = FilterBy.validity;
		 }
		 else
		 {
			 filterBy = FilterBy.none;
		 }
		((AllViewsModel)viewsTreeTable.getTableState().getOriginalTreeTableModel()).setFilterBy(filterBy);
		try
		{
			viewsTreeTable.getTableState().refreshModel(actionContext);
		}
		catch (TableModelException e)
		{
			// On refresh failure no part is set and null is returned.
			LOG.error("Error refreshing table", e);
			return null;
		}
		actionContext.setPart("rows");
		return viewsTreeTable.getPath();
	}
	
	@Override
	protected AbstractWindowProperties createWindowPropertiesEditor(ContextEditor contextEditorForWindows,
			ConfigurationEditor windowConfigOverrideEditor)
	{
		return new WindowProperties(this, contextEditorForWindows, windowConfigOverrideEditor);
	}

	@Override
	protected void addTabs(List<TabInfo> tabs)
	{
		tabs.add(LAYOUT_TAB);
	}

	@Override
	protected void renderTabs(RenderContext renderContext) throws IOException
	{
		Locale locale = renderContext.getLocale();
		Writer out = renderContext.getOut();
		String contextPath = renderContext.getContextPath();
		String themePath = renderContext.getTheme().getRequestUrl();
		String imageExt = renderContext.getUserAgent().getImageExt();
		// The script, including the window array, is written before the markup. The layout tab div
		// starts hidden.
		renderScript(renderContext);
		
		out.append("<div id=\"layout\" style=\"display: none; height: 100%;\"><div id=\"")
			.append(guid)
			.append("_layouttb\" class=\"north toolbar\">");

		RenderUtils.renderToolbarButton(out,
			contextPath, themePath, Constants.I18N, locale,
			"toolbar/add", imageExt, "add", "newWindow", true, false);
		
		// common to all layout editors
		RenderUtils.renderToolbarButton(out,
			contextPath, themePath, Constants.I18N, locale,
			"definitions/properties", imageExt, "properties", "editWindowProperties", true, true);
		
		RenderUtils.renderToolbarButton(out,
			contextPath, themePath, Constants.I18N, locale,
			"toolbar/inspect", imageExt, "inspect", "inspectView", true, true);
		RenderUtils.renderToolbarButton(out,
			contextPath, themePath, Constants.I18N, locale,
			"toolbar/remove", imageExt, "remove", "deleteWindow", true, true);
		RenderUtils.renderToolbarButton(out,
			contextPath, themePath, Constants.I18N, locale,
			"toolbar/replace", imageExt, "replace", "replaceWindowView", true, true);
		
		// buttons specific to the concrete layout editor
		renderToolbarButtons(renderContext);
		
		out.append("</div><div id=\"layoutEditor\" tabindex=\"0\" class=\"center\" style=\"overflow: auto\"></div></div>");
	}

	private void renderScript(RenderContext renderContext) throws IOException
	{
		Locale locale = renderContext.getLocale();
		Writer out = renderContext.getScriptOut();
		
		Theme theme = renderContext.getTheme();
		int titleHeight = theme.get("/theme/public/style[@name='component-title']").getInteger("height");
		int borderWidth = theme.get("/theme/public/style[@name='border']").getInteger("border-width");
		
		// The theme's title height and border width are exposed to the script layout editor before
		// it is constructed.
		out.append("TITLE_HEIGHT = ").append(String.valueOf(titleHeight)).append(";\nBORDER_WIDTH = ").append(String.valueOf(borderWidth)).append(";\n");
		
		RenderUtils.renderScriptConstant(out, Constants.I18N, locale, "VIEW_NOT_SELECTED", "viewNotSelected");
		
		renderScriptConstants(out, locale);
		
		// This emits "new <editor>('<guid>', '<path>', [windows]);". The constants above must come
		// first because they are written before the constructor call.
		out.append("new ").append(getLayoutEditorName()).append("('")
				.append(guid).append("', '").append(path).append("', [\n");
		writeWindows(renderContext);
		out.write("]);\n");
	}

	@Override
	public void cleanup()
	{
		super.cleanup();
		// Clearing the map makes the next render reload windows from the working copy.
		windows.clear();
	}

	/**
	 * This rebuilds the working copy's window list from the map in map order, or sorted when a
	 * subclass supplies a comparator. Callers must run it after changing the map, or the saved
	 * definition misses the change.
	 */
	@Override
	public void updateCompositeView()
	{
		List<Window> wl = new ArrayList<Window>(windows.values());
		Comparator<Window> comparator = getWindowComparator();
		if(comparator != null)
		{
			Collections.sort(wl, comparator);
		}
		getWorkingCopy().setWindows(wl);
	}

	/**
	 * Gets window comparator.
	 *
	 * @return <code>null</code>
	 */
	protected Comparator<Window> getWindowComparator()
	{
		return null;
	}
	
	/**
	 * Renders properties for the given window.
	 * 
	 * @param out <code>Writer</code>. Must not be <code>null</code>.
	 * @param locale <code>Locale</code>. Must not be <code>null</code>.
	 * @param selectedWindow window.
	 * @throws IOException
	 */
	public abstract void renderPropertiesPanel(@NotNull Writer out, @NotNull Locale locale, @NotNull Window selectedWindow) throws IOException;
	
	/**
	 * Creates Window with unique id.
	 * 
	 * @return new Window.
	 */
	WindowImpl createWindow()
	{
		// The id is unique among the windows currently in the map. The window is not added here;
		// createWindowForExistingView and createWindowForNestedView put it into the map.
		return new WindowImpl(IdUtils.getNextId(windows), null, Size.EMPTY_SIZE, null);
	}
	
	/**
	 * Updates existing window.
	 * 
	 * @param componentContext componentContext. Must not be <code>null</code>
	 * @param window window. Must not be <code>null</code>
	 */
	protected void updateWindow(ComponentContext componentContext, Window window)
	{
		updateWindowFields(componentContext, window);
		updateCommonWindowFields(componentContext, window);
	}
	
	/**
	 * Creates window for existing view. {@link WindowImpl} should be created
	 * with {@link #createWindow()}.
	 * 
	 * @param actionContext actionContext. Must not be <code>null</code>. 
	 * @param view view. Must not be <code>null</code>.
	 * @param context context. May be <code>null</code>.
	 * @param window <code>WindowImpl</code>. Must not be <code>null</code>.
	 * @return <code>null</code>
	 * @throws IOException
	 */
	String createWindowForExistingView(ActionContext actionContext,
		View view,
		Map<String, Object> context,
		WindowImpl window) throws IOException
	{
		Locale locale = actionContext.getLocale();
		String windowId = window.getId();
		window.setViewId(view.getFullyQualifiedId());
		window.setContext(context);
		// The window goes into the map only. The working copy's list is not rebuilt here.
		windows.put(windowId, window);
		
		StringBuilder sb = new StringBuilder(64);
		sb
			.append("{\"id\":")
			.append(windowId)
			.append(", \"nested\": false, \"name\":\"")
			.append(StringEscapeUtils.escapeJava(view.getDisplayName(locale)))
			.append("\", \"background\":");
		writeBackground(sb, actionContext, view);
		sb.append("}");
		actionContext.addHeader("X-JSON", sb.toString());
		return null;
	}
	
	/**
	 * Creates window and nested view for given component. Opens nested view editor.  {@link WindowImpl} should be created
	 * with {@link #createWindow()}.
	 * 
	 * @param actionContext actionContext. Must not be <code>null</code>.
	 * @param viewClassName view component id. Must not be <code>null</code>.
	 * @param contextEntries keys of context entries values of which should be passed into the view as context inputs.
	 *         Must not be <code>null</code>.
	 * @param window <code>WindowImpl</code>. Must not be <code>null</code>.
	 * @return nested view editor path
	 * @throws IOException
	 */
	String createWindowForNestedView(ActionContext actionContext,
			String viewClassName,
			Set<String> contextEntries,
			WindowImpl window) throws IOException
	{
		try
		{
			Locale locale = actionContext.getLocale();
			ComponentInfo componentInfo = ComponentManager.getViewComponentInfo(viewClassName);
			View view;
			// Components whose class is a ContainerViewComponent get a composite view so they can
			// hold windows themselves; any other component gets a plain view.
			if (ContainerViewComponent.class.isAssignableFrom(componentInfo.getComponentClass()))
			{
				view = new CompositeViewImpl(viewClassName, "nested", false);
			}
			else
			{
				view = new ViewImpl(viewClassName, "nested", false);
			}
			view.initialize(module);
			view.setDisplayName(
				Constants.I18N.getString(locale, "(nestedView)", getNestedViewCount() + 1));
			view.setConfiguration(
				ConfigDataUtils.createComponentConfig(viewClassName));
			Map<String, ContextInput> inputs = new LinkedHashMap<String, ContextInput>();
			// Every listed context entry becomes a required input typed from the context editor's
			// metadata.
			for (String key : contextEntries)
			{
				ValueMetaData metaData = contextEditor.getMetaData(key, actionContext);
				ContextInputImpl input = new ContextInputImpl(key, metaData.getDataObjectType(), metaData.getList(), TypedInput.Usage.required, false);
				inputs.put(key, input);
			}
			view.setContextInputs(inputs);
			window.setNestedView(view);
			// The window must be in the map and the composite view rebuilt before the nested
			// editor opens, so the working copy passed to it already holds the window.
			windows.put(window.getId(), window);
			updateCompositeView();
			return containerViewEditor.editNewContainedView(view, getWorkingCopy(), actionContext);
		}
		catch (ClassNotFoundException e)
		{
			// An unknown component class name is turned into an unchecked failure.
			throw new IllegalStateException("Error getting component class", e);
		}
	}

	private int getNestedViewCount()
	{
		int i = 0;
		for (Window window : windows.values())
		{
			if (window.isViewNested())
				++i;
		}
		return i;
	}
	
	/**
	 * Gets name of the script layout editor constructor.
	 * 
	 * @return layout editor constructor name. Must not be <code>null</code>.
	 */
	protected abstract String getLayoutEditorName();

	/**
	 * Updates fields specific for window. Common to all windows fields are updated in {@link #updateWindow(ComponentContext, Window)}
	 * 
	 * @param componentContext componentContext. Must not be <code>null</code>
	 * @param window window. Must not be <code>null</code>
	 */
	protected abstract void updateWindowFields(ComponentContext componentContext, Window window);
	
	protected abstract void renderToolbarButtons(RenderContext renderContext) throws IOException;
	
	protected abstract void renderScriptConstants(Writer out, Locale locale) throws IOException;

	protected abstract void writeConfiguration(Writer out, ConfigDataObject config) throws IOException;

	/**
	 * Windows are merged from the working copy into the map rather than replacing it, so windows
	 * held only in the map survive a tab switch. An id already in the map is overwritten with the
	 * working copy's window but keeps its first insertion position, so the render order is the
	 * order in which ids were first seen.
	 */
	private void writeWindows(RenderContext renderContext) throws IOException
	{
		// not to loose windows when switching between tabs window collection is not retrieved from
		// composite view every time but is collected to map windows in ComplexLayoutEditor
		for(Window w : getWorkingCopy().getWindows())
		{
			windows.put(w.getId(), w);
		}
		
		Locale locale = renderContext.getLocale();
		Writer out = renderContext.getScriptOut();
		boolean first = true;
		for(Window window : windows.values())
		{
			String windowId = window.getId();
			String viewId = window.getViewId();
			Size size = window.getSize();
			ConfigDataObject config = window.getConfiguration();
			
			// The view stays null when its definition is missing. The entry is then rendered with
			// nested false, a "viewNotFound" name and a null background, instead of failing the
			// whole render.
			View view = null;
			String displayName;
			try
			{
				view = window.getView();
				displayName = view.getDisplayName(locale);
			}
			catch (DefinitionNotFoundException ignored)
			{
				displayName = Constants.I18N.getString(locale, "viewNotFound", viewId);
			}
			// This writes a comma before every entry except the first, so the array holds no
			// trailing or leading separator. An empty map renders an empty array.
			if (first)
			{
				first = false;
			}
			else
			{
				out.write(", ");
			}
			out.write("{id:'");
			out.write(windowId);
			out.write("', nested:");
			out.write(view != null && view.isNested() ? "true" : "false");
			out.write(", viewName:'");
			StringEscapeUtils.escapeJavaScript(out, displayName);
			out.write("', size:{width:");
			writeLength(out, size.getWidth());
			out.write(", height:");
			writeLength(out, size.getHeight());
			out.write("}, config:{");
			writeConfiguration(out, config);
			out.write("}, background: ");
			writeBackground(out, renderContext, view);
			out.write("}");
		}
	}
	
	/**
	 * A null length becomes null. Otherwise the output is a script constructor call, e.g. value 50
	 * with a percent unit gives "new Length(50, '<unit>')" using the unit's toString.
	 */
	private static void writeLength(Writer out, Length length) throws IOException
	{
		if(length == null)
		{
			out.append("null");
		}
		else
		{
			out.append("new Length(").append(String.valueOf(length.getValue())).append(", '").append(length.getUnit().toString()).append("')");
		}
	}
	
	/**
	 * A null view or a null background becomes the script literal null. Otherwise the output is an
	 * object with "url" and "repeat" when a URL exists and "color" when a color exists. With
	 * neither, the output is "{ }".
	 */
	private static void writeBackground(Appendable out, ComponentContext componentContext, View view) throws IOException
	{
		if (view == null)
		{
			out.append("null");
			return;
		}
		// The cast requires a PortalComponentContext; any other context throws ClassCastException.
		// The session context is set on it before the background is resolved.
		PortalComponentContext pcc = (PortalComponentContext)componentContext;
		PortalSession ps = pcc.getPortalSession();
		pcc.setContext(ps.getContext());
		Background background = ComponentUtils.getBackground(componentContext, view);
		
		if(background == null)
		{
			out.append("null");
			return;
		}
		
		out.append("{ ");
		
		String url = background.getUrl();
		if(url != null)
		{
			out.append("\"url\":\"").append(CustomURLHandler.checkAndProcessIfNeeded(componentContext, url)).append("\", \"repeat\":\"").append(background.getRepeat()).append("\"");
		}
		String colorString = background.getColorString();
		if(colorString != null)
		{
			// The separator is written only when the url pair came before it, so the object never
			// starts with a comma.
			if (url != null) out.append(", ");
			out.append("\"color\":\"").append(colorString).append("\"");
		}
		out.append('}');
	}
	
	/**
	 * A filter for all available Views that determines whether or not the view should be displayed in the picker.
	 *
	 */
	private class ViewFilter extends NoSelfReferenceViewFilter
	{
		private final ProviderFromComponentEntity providerFromComponentEntity = new ProviderFromComponentEntity(null);
		private CompositeView compositeView;
		@Nullable
		private ContainerCustomLogic customLogic;
		private Window containedWindow;

		/**
		 * Constructor.
		 * 
		 * @param currentModule module
		 */
		private ViewFilter(Module currentModule)
		{
			super(currentModule);
		}
		
		/**
		 * Containing {@link Window window} if currently contained view is replaced.
		 * 
		 * @param containedWindow window. May be <code>null</code> if {@link Window} is not related to replace operation.
		 */
		private void setContainedWindow(Window containedWindow)
		{
			this.containedWindow = containedWindow;
		}
		
		@Override
		public void init(ComponentContext componentContext)
		{
			// Each init re-reads the working copy and pushes the current context inputs and
			// entries into it, so custom logic filters against the unsaved state.
			compositeView = getWorkingCopy();
			compositeView.setContextInputs(getContextInputs());
			compositeView.setContextEntries(getContextEntries());
			ComponentInfo componentInfo = getComponentInfo();
			// Without component info there is no custom logic, and every view the user is allowed
			// to use is accepted.
			if (componentInfo == null)
			{
				customLogic = null;
			}
			else
			{
				customLogic = (ContainerCustomLogic)componentInfo.getCustomLogic();
			}
			providerFromComponentEntity.setComponentEntity(compositeView);
		}
		
		@Override
		public boolean accept(View view, @NotNull ComponentContext componentContext)
		{
			// The self-reference check runs first, then the user's permission, then the
			// container's custom logic.
			return super.accept(view, componentContext) && filterView(view, componentContext);
		}
		
		private boolean filterView(View containedView, ComponentContext componentContext)
		{
			if(!containedView.isAllowed(componentContext.getUser(), componentContext.getUserModuleName()))
			{
				return false;
			}
			return customLogic == null ? true : customLogic.filterContainedView(compositeView, filterBy, containedWindow, containedView, DefaultMetaDataProvider.INSTANCE, null, componentContext);
		}
	}
	
	private static class ReplaceWindowView extends BaseReplaceView
	{
		/** Id of {@link Window} to be updated. */
		private static final String WINDOW_ID = "windowId";
		
		private String windowId;
		
		private ReplaceWindowView(String parentPath, @NotNull TreeTable viewsTreeTable)
		{
			super(parentPath, "replaceWindowView", viewsTreeTable, "replaceWindowView", new String[][]{{"onsubmit", "return ComplexLayoutEditor.validateReplaceViewParams(this)"}});
		}
		
		/**
		 * Set id of {@link Window} which view will be replaced.
		 * 
		 * @param windowId id of {@link Window}.
		 */
		private void setWindowId(String windowId)
		{
			this.windowId = windowId;
		}

		@Override
		protected void renderPreTable(RenderContext renderContext) throws IOException
		{
			Writer out = renderContext.getOut();
			Locale locale = renderContext.getLocale();
			out.write("<div>");
			FilterBy filterBy = ((AllViewsModel)viewsTreeTable.getTableState().getOriginalTreeTableModel()).getFilterBy();
			RenderUtils.renderLabel(out, Constants.I18N, locale, "filterBy");
			String [][] filterPurposeAttrs = {{"title", Constants.I18N.getString(locale, "filterPurposeTitle")}};
			// The checkbox states are derived from the current FilterBy; all checks both boxes.
			RenderUtils.renderCheckboxField(out, Constants.I18N, locale, "purpose", "filterByPurpose", null, null, filterBy == FilterBy.all || filterBy == FilterBy.purpose, false, filterPurposeAttrs);
			String[][] filterValidityAttrs = {{"title", Constants.I18N.getString(locale, "filterValidityTitle")}};
			RenderUtils.renderCheckboxField(out, Constants.I18N, locale, "validity", "filterByValidity", null, null, filterBy == FilterBy.all || filterBy == FilterBy.validity, false, filterValidityAttrs);
			out.write("</div>");
		}

		@Override
		protected void postRenderBody(RenderContext renderContext) throws IOException
		{
			// The window id travels back in this hidden field under WINDOW_ID, which
			// processReplaceWindowView reads.
			RenderUtils.renderHidden(renderContext.getOut(), ReplaceWindowView.WINDOW_ID, windowId);
		}
	}
}

/*
 * Renders a portlet canvas and handles the user's actions on it. Those actions are dropping new
 * views or data onto the canvas, dropping data onto existing data portlets, removing and
 * maximizing portlets, saving a window's view for reuse, and changing columns. Each @ProcessAction
 * method changes the composite view, the nested view components or this delegate's state
 * (renderAll, maximizedId, wizard). It then names a render part or returns a path, and the
 * matching @RenderPart method writes the response fragment. Adding a view runs through an
 * AddViewHandler over several requests: option menu, then wizard, then window creation. Generators
 * picked in wizards are cached per type key for later drops.
 */
package com.raldaro.wcf.components.portal;

import com.raldaro.wcf.components.portal.components.SaveViewDialog;
import com.raldaro.wcf.components.portal.data.CustomizablePortlet;
import com.raldaro.wcf.components.portal.data.DataPortlet;
import com.raldaro.wcf.components.portal.data.DataPortletEditor;
import com.raldaro.wcf.components.portal.data.TypeInfo;
import com.raldaro.wcf.components.portal.models.AddOption;
import com.raldaro.wcf.components.portal.wizards.common.WizardContainer;
import com.raldaro.wcf.components.portal.wizards.directors.AddDraggableDataViewDirector;
import com.raldaro.wcf.components.portal.wizards.generators.Generator;
import com.raldaro.wcf.components.portal.wrapper.MetricsWrapper;
import com.raldaro.wcf.components.portal.wrapper.PortletWrapper;
import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.OutputType;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.component.providers.ProviderFromComponentEntity;
import com.raldaro.wcf.core.context.ContextUtils;
import com.raldaro.wcf.core.module.CompositeView;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.ModuleOperationException;
import com.raldaro.wcf.core.module.Size;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.ViewEvent;
import com.raldaro.wcf.core.module.Window;
import com.raldaro.wcf.core.module.config.ConfigDataUtils;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.DataObjectRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.EmbeddedQueryRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.ListRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.impl.ContextRuntimeValueImpl;
import com.raldaro.wcf.core.module.runtimevalue.impl.EmbeddedQueryRuntimeValueImpl;
import com.raldaro.wcf.core.module.runtimevalue.impl.ListRuntimeValueImpl;
import com.raldaro.wcf.core.module.view.impl.WindowImpl;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.core.util.IdUtils;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;
import com.raldaro.wcf.portal.AjaxDelegate;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.ajax.BaseAjaxContainer;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.components.Wizard;
import com.raldaro.wcf.portal.components.tree.SimpleTreeNode;
import com.raldaro.wcf.portal.components.tree.TreeNode;
import com.raldaro.wcf.portal.help.ContextHelp;
import com.raldaro.wcf.portal.menu.DataItem;
import com.raldaro.wcf.portal.menu.ImageItem;
import com.raldaro.wcf.portal.menu.Menu;
import com.raldaro.wcf.portal.menu.PopupMenu;
import com.raldaro.wcf.portal.models.DataNode;
import com.raldaro.wcf.portal.util.Attributes;
import com.raldaro.wcf.portal.util.ComponentUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This component attaches to {@link PortletContainer} or derivatives, and provides core structural elements for rendering
 * the canvas. This infrastructure includes support for column based layouts.
 */
public abstract class AjaxPortletContainer<T extends PortletContainer> extends BaseAjaxContainer<T> {
    private static final Log LOG = LogFactory.getLog(AjaxPortletContainer.class);

	/**
	 * Message bundle for portal-specific labels and the plain-text error fragments written by the
	 * render parts below.
	 */
	protected static final I18n PORTAL_I18N = I18n.getInstance("com.raldaro.wcf.components.portal");

	/**
	 * These three keys serve both as render part names and as message keys in PORTAL_I18N, so
	 * renaming one changes both the part and the text looked up.
	 */
	protected static final String INVALID_DATA_TYPE_FOR_METRIC = "invalidDataTypeForMetric";
	protected static final String INVALID_DATA_TYPE_FOR_PORTLET = "invalidDataTypeForPortlet";
	protected static final String INVALID_TRISTATE_FOR_PORTLET = "invalidTriStateForPortlet";
	/**
	 * Component ids of built-in views that isShareable rejects, so their window menus never get a
	 * share item.
	 */
	private static final String REPORT_TEXT_ID = "wcf.report-text";
	public static final String PAGE_DECORATION_ID = "wcf.page-decoration";
	public static final String PAGE_BREAK_ID = "wcf.page-break";
	public static final String TITLE_PAGE_ID = "wcf.title-page";
	/**
	 * Action and part names; they must match the strings the client posts, and TOGGLE_PORTLET,
	 * REMOVE_PORTLET and OPTIONS are also reused as menu item actions or decoration names.
	 */
	private static final String ADD_VIEW = "addView";
	private static final String ADD_DATA = "addData";
	private static final String SET_COLUMNS = "setColumns";
	private static final String MOVE_PORTLET = "movePortlet";
	protected static final String REMOVE_PORTLET = "removePortlet";
	private static final String TOGGLE_PORTLET = "togglePortlet";
	private static final String SAVE_PORTLET = "savePortlet";
	private static final String OPTIONS = "options";
	protected static final String PORTLET_FRAGMENT = "portletFragment";
	/**
	 * Part name only; the message it renders is looked up under the different key
	 * "duplicatedData".
	 */
	private static final String DUPLICATE_DATA = "duplicateMessage";
	/**
	 * Id under which getComponent serves the save-view dialog, and only while the container is
	 * editable.
	 */
	private static final String SAVE_PORTLET_ID = "wcf.saveMetricsPortletDialog";
	private static final String WIZARD_ID = "wizard";

	/**
	 * Purpose stamped on views saved from a window; the save dialog is offered the other of
	 * portlet/reportlet plus pagelet.
	 */
	private final View.Purpose portletPurpose;
	protected final LayoutDelegate portalLayout;
	/**
	 * Created lazily by getComponent; savePortlet calls it directly, so it expects the dialog to
	 * have been requested under SAVE_PORTLET_ID first.
	 */
	private SaveViewDialog savePortletDialog;
	/**
	 * Non-null while an add-view wizard is running across requests; set in handleAddView, cleared
	 * when the window is created or the wizard is cancelled, and read by DataNodeAddViewHandler to
	 * choose between wizard and cached generator.
	 */
	private Wizard wizard;
	/**
	 * Component id of the one portlet currently maximized, or null; while set, only that child is
	 * re-rendered.
	 */
	protected String maximizedId;
	/**
	 * One-shot flag asking the next renderComponentIfChanged to redraw the whole canvas instead of
	 * only changed children.
	 */
	protected boolean renderAll;
	/**
	 * Generators remembered from finished wizards, keyed by getTypeKey so list and single-object
	 * drops of one type are cached separately.
	 */
	private final Map<String, Generator> generators = new HashMap<String, Generator>();

	protected AjaxPortletContainer(final @NotNull T viewComponent, final @NotNull Container container, final @NotNull View.Purpose portletPurpose,
			final @NotNull LayoutDelegate portalLayout) {
		super(viewComponent, container);
		this.portletPurpose = portletPurpose;
		this.portalLayout = portalLayout;
		// Hands the layout a back reference so its column and move logic can reach this
		// container's components.
		this.portalLayout.setContainer(this);
	}

	@Override
	public Component getComponent(final @NotNull String componentId) {
		if(viewComponent.isEditable()) {
			if(SAVE_PORTLET_ID.equals(componentId)) {
				if(savePortletDialog == null) {
					// Example: a container whose portletPurpose is portlet builds a dialog
					// offering reportlet and pagelet.
					final View.Purpose otherPurpose = (portletPurpose == View.Purpose.portlet) ? View.Purpose.reportlet : View.Purpose.portlet;
					savePortletDialog = new SaveViewDialog(this, SAVE_PORTLET_ID, PORTAL_I18N, SAVE_PORTLET, otherPurpose, View.Purpose.pagelet);
				}
				return savePortletDialog;
			}
			else if(WIZARD_ID.equals(componentId)) {
				// Returns null when no wizard is in progress.
				return wizard;
			}
		}
		return super.getComponent(componentId);
	}

	@Override
	public void viewChanged(final @NotNull ViewEvent event) {
		if(event.getSource() != viewComponent) {
			super.viewChanged(event);	// any child changes will update the view. if this is a child, it already knows about the change
			// The layout is notified after the superclass so it sees the updated view state.
			portalLayout.viewChanged();
		}
	}

	@SuppressWarnings("UnusedDeclaration")
	@ProcessAction(SET_COLUMNS)
	public String setColumns(final ActionContext actionContext) {
		((ColumnPortalLayout)portalLayout).setColumns(actionContext);
		renderAll = true;
		return getFullPageRenderPath();
	}

	@SuppressWarnings("UnusedDeclaration")
	@ProcessAction(MOVE_PORTLET)
	public String movePortlet(final ActionContext actionContext) {
		portalLayout.movePortlet(actionContext);
		// don't render anything as the client side already moved it
		return null;
	}

	@SuppressWarnings("UnusedDeclaration")
	@ProcessAction(REMOVE_PORTLET)
	public String removePortlet(final ActionContext actionContext) {
		// The posted value is the DOM id built by generatePortletId; extractComponentId turns it
		// back into the key used by the view, the view component and the delegate map.
		final String componentId = extractComponentId(actionContext.getParameter("portlet"));
		final CompositeView view = (CompositeView)viewComponent.getView();
		// The window is dropped from the composite view, the nested view component and the
		// delegate map in turn, and only then is the state stored, so all three stay consistent.
		view.removeWindow(componentId);
		viewComponent.removeComponent(componentId);
		components.remove(componentId);
		viewComponent.store(actionContext);
		// Maximization is cleared whichever portlet was removed, so renderChildrenIfChanged never
		// looks up a delegate that no longer exists.
		if(maximizedId != null) {
			maximizedId = null;
		}
		renderAll = true;
		return getFullPageRenderPath();
	}

	@SuppressWarnings("UnusedDeclaration")
	@ProcessAction(TOGGLE_PORTLET)
	public String togglePortlet(final ActionContext actionContext) {
		// A toggle while any portlet is maximized restores the canvas regardless of the posted id;
		// otherwise the posted id becomes the maximized portlet.
		if(maximizedId == null) {
			maximizedId = actionContext.getParameter("id");
		}
		else {
			maximizedId = null;
		}
		renderAll = true;
		return getFullPageRenderPath();
	}

	@SuppressWarnings("UnusedDeclaration")
	@ProcessAction(SAVE_PORTLET)
	public String savePortlet(final ActionContext actionContext) {
		// Copies the chosen window's view into the active module as a public view, lets the dialog
		// apply the user's settings, then rebinds the window to the saved view.
		final Locale locale = actionContext.getLocale();
		final String componentId = actionContext.getParameter("windowId");
		final Module module = viewComponent.getActiveModule(actionContext);
		try {
			// components.get must find the posted windowId; the copy is made in the active module
			// for the request locale.
			final View savedView = (View)components.get(componentId).getViewComponent().getView().createCopy(module, locale);
			savedView.setPublic(true);
			savePortletDialog.updateView(actionContext, savedView, portletPurpose);
			// Dialog validation errors stop the save before the module is touched, and only the
			// "errors" part is rendered.
			if(!actionContext.getErrors().isEmpty()) {
				actionContext.setPart("errors");
				return path;
			}

			module.addView(savedView);
			final CompositeView view = (CompositeView)viewComponent.getView();
			final Window window = view.getWindow(componentId);
			// The window now points at the saved view by its fully qualified id, so later edits go
			// through the module view.
			window.setViewId(savedView.getFullyQualifiedId());
			viewComponent.storeModule(actionContext);
			view.fireViewChangedEvent(this);
			// Set after storing and firing the change event so the following render redraws the
			// page completely.
			actionContext.setAttribute("wcf.forceFullRender", Boolean.TRUE);
		}
		catch(ModuleOperationException e) {
			// A failed copy is only logged; the method still answers with a full-page render path.
			LOG.warn("Error creating copy of window to save", e);
		}
		return getFullPageRenderPath();
	}

	@SuppressWarnings("UnusedDeclaration")
	@ProcessAction(ADD_VIEW)
	public String handleAddView(final ActionContext actionContext) throws IOException {
		// Example flow: the first drop of a data node with several options returns a popup menu;
		// the client reposts with optionId, getMenu records the option, and getWizard returns a
		// wizard whose path is answered. A later addView while wizard is set skips both steps and
		// creates the window.
		if(!viewComponent.isEditable()) {
			return null;
		}
		// A new handler is built from the dragged data on every request; only the wizard field
		// carries state between them.
		AddViewHandler h = createRequestHandler(actionContext, actionContext.getDragSource().getDraggedData(actionContext),
				actionContext.getParameter("type"));
		if(h == null) {
			actionContext.sendWarning(PORTAL_I18N, "nodeNotFound");
			return null;
		}
		else {
			if(wizard == null) {
				final PopupMenu menu = h.getMenu();
				if(menu != null) {
					actionContext.setPart(OPTIONS, menu);
					return path;
				}
				// Reached only when no menu is needed; if the handler offers no wizard either
				// (portlet drops, or a cached generator chosen with "*"), control falls through to
				// direct creation.
				wizard = h.getWizard();
				if(wizard != null) {
					// The header tells the client to treat the response as wizard content rather
					// than a portlet fragment.
					actionContext.addHeader("X-WCF-ResponseContent", "wizard");
					return wizard.getPath();
				}
			}
			final CompositeView view = (CompositeView)viewComponent.getView();
			final ConfigDataObject config = ConfigDataUtils.createWindowConfig(view.getComponentId());
			assert config != null;
			// The layout fills in its placement settings, then the next free id and the insertion
			// anchor are computed before the subclass hook and window creation use them.
			portalLayout.updateWindowConfig(config, actionContext);
			final String componentId = IdUtils.getNextId(components);
			final String before = portalLayout.getBeforeId(actionContext);
			updateWindowConfig(view, before, config);
			final ViewComponent nestedViewComponent = h.createViewComponent(componentId, config, view, before);
			// Cleared only after createViewComponent, which still reads the wizard to pull out the
			// finished view and its generator.
			wizard = null;
			updateViewComponent(actionContext, nestedViewComponent, componentId, before);
			return path;
		}
	}

	@SuppressWarnings("UnusedDeclaration")
	@ProcessAction(ADD_DATA)
	public String handleAddData(final ActionContext actionContext) throws IOException {
		if(!viewComponent.isEditable()) {
			return null;
		}
		final DataNode node = (DataNode)actionContext.getDragSource().getDraggedData(actionContext);
		final String componentId = extractComponentId(actionContext.getParameter("portlet"));
		// The drop target must be a DataPortlet; its objects list is mutated in place.
		final DataPortlet component = (DataPortlet)viewComponent.getViewComponent(componentId);
		final View view = component.getView();
		final String vcId = view.getComponentId();

		final List<RuntimeValue> objects = component.getObjects();
		if("wcf.metrics-wrapper".equals(vcId)) {
			// Metrics wrapper. We can only drop Metric properties on this thing
			if(TypeSupport.isMetric(node.getType())) {
				// The container is made the current view component while the metric runtime value
				// is built, and popped straight after.
				actionContext.pushViewComponent(viewComponent);
				final RuntimeValue rv = MetricsWrapper.getMetricRuntimeValue(actionContext, node, component, objects);
				actionContext.popViewComponent();
				// Duplicates are found through RuntimeValue equality; a metric already in the list
				// is reported instead of added twice.
				if(objects.contains(rv)) {
					actionContext.setPart(DUPLICATE_DATA);
					return path;
				}
				else {
					objects.add(rv);
				}
			}
			else {
				actionContext.setPart(INVALID_DATA_TYPE_FOR_METRIC);
				return path;
			}
		}
		else {
			final RuntimeValue nodeRv = node.createRuntimeValue();
			if("wcf.portlet-wrapper".equals(vcId)) {
				final ViewComponent nestedComponent = ((PortletWrapper)component).getNestedComponent();
				if(nestedComponent == null) {
					return null;
				}

				final ContextInput primaryCI = nestedComponent.getView().getPrimaryContextInput();
				// The dropped type must be assignable to the nested view's primary context input;
				// a view without one rejects every drop.
				if(primaryCI == null || !(TypeSupport.isAssignableFrom(primaryCI.getValueType(), node.getType()))) {
					actionContext.setPart(INVALID_DATA_TYPE_FOR_PORTLET);
					return path;
				}
				else if(!updateDnDContextForPortletWrapper(actionContext, primaryCI.getList(), objects, nodeRv, view, "objects")) {
					return path;
				}
			}
			else if("wcf.key-value".equals(vcId) || "wcf.label".equals(vcId)) {
				if(!updateDnDCtxForPropertiesPortlet(actionContext, component, view, nodeRv, node.getType(), node.isList())) {
					return path;
				}
			}
			else if("wcf.table.row-table".equals(vcId)) {
				final Map<String, Object> context = component.getView().getContext();
				final Object o = context.get("inputObject");
				// The common type comes from the explicit inputObject if present, otherwise from
				// the portlet's objects; no common type means the drop is silently ignored.
				final TypeInfo info = DataPortletEditor.findCommonType(actionContext, (o == null) ? objects : Collections.singletonList(o),
						new ProviderFromComponentEntity(view));
				if(info == null) {
					return null;
				}
				else if(!(TypeSupport.isAssignableFrom(info.getType(), node.getType()))) {
					actionContext.setPart(INVALID_DATA_TYPE_FOR_PORTLET);
					return path;
				}
				else if(!updateDnDContextForPortletWrapper(actionContext, TriState.valueOf(node.isList()), objects, nodeRv, view, "rows")) {
					return path;
				}
			}
			else {
				return null;
			}
			// we added data to portlet, invalidate wrapper delegate.
			final Component wrapperDelegate = getComponent(componentId);
			// Any cached editor state for the portlet is dropped because its data changed.
			if(wrapperDelegate instanceof CustomizablePortlet) {
				((CustomizablePortlet)wrapperDelegate).resetEditor();
			}
		}
		// The change event, context re-evaluation and configurationUpdated run with the portlet as
		// the current view component so it evaluates its own context.
		view.fireViewChangedEvent(this);
		actionContext.pushViewComponent(component);
		component.evaluateContext(actionContext, false);
		component.configurationUpdated(actionContext);
		actionContext.popViewComponent();
		viewComponent.store(actionContext); // in case nothing changed, but we still need content to be saved in session.
		actionContext.setPart(PORTLET_FRAGMENT, componentId);
		return path;
	}

	@SuppressWarnings("UnusedDeclaration")
	@ProcessAction("cancelWizard")
	public String handleCancelWizard(ActionContext actionContext) {
		// Forgetting the wizard makes the next addView start again from the option menu.
		wizard = null;
		return null;
	}

	@RenderPart("windowMenu")
	public void renderWindowMenu(final FragmentContext fragmentContext) throws IOException {
		// Here the parameter is the plain component id, not the DOM portlet id.
		final String componentId = fragmentContext.getParameter("id");
		final AjaxDelegate nestedComponent = components.get(componentId);
		final PopupMenu menu = getWindowMenu(fragmentContext, nestedComponent);
		menu.render(fragmentContext);
	}

	@RenderPart(OPTIONS)
	public void renderViewSelector(final @NotNull FragmentContext fragmentContext, final @NotNull PopupMenu menu) throws IOException {
		fragmentContext.addHeader("X-WCF-ResponseContent", "menu");
		menu.render(fragmentContext);
	}

	@RenderPart(PORTLET_FRAGMENT)
	public void renderPortletFragment(final @NotNull FragmentContext fragmentContext, final @NotNull String componentId) throws IOException {
		// Renders a single portlet for insertion into the page, then emits the styles and scripts
		// collected while rendering, because the fragment is inserted on its own.
		final AjaxDelegate portlet = (AjaxDelegate)getComponent(componentId);
		final boolean maximized = componentId.equals(maximizedId);
		Attributes attrs = null;
		if(maximized) {
			attrs = new Attributes();
			attrs.add("maximized", "true");
		}
		renderChildDelegate(fragmentContext, portlet, false, !maximized, attrs);
		final Writer out = fragmentContext.getOut();
		RenderUtils.renderStyle(out, fragmentContext.getStylesOut());
		RenderUtils.renderScript(out, fragmentContext.getScriptOut(), false);
	}

	@RenderPart(INVALID_DATA_TYPE_FOR_METRIC)
	public void renderInvalidDataTypeForMetric(final FragmentContext fragmentContext) throws IOException {
		// Error parts are plain text so the client can show the message directly.
		fragmentContext.setContentType("text/plain; charset=UTF-8");
		fragmentContext.getOut().write(PORTAL_I18N.getString(fragmentContext.getLocale(), INVALID_DATA_TYPE_FOR_METRIC));
	}

	@RenderPart(INVALID_DATA_TYPE_FOR_PORTLET)
	public void renderInvalidDataTypeForPortlet(final FragmentContext fragmentContext) throws IOException {
		fragmentContext.setContentType("text/plain; charset=UTF-8");
		fragmentContext.getOut().write(PORTAL_I18N.getString(fragmentContext.getLocale(), INVALID_DATA_TYPE_FOR_PORTLET));
	}

	@RenderPart(INVALID_TRISTATE_FOR_PORTLET)
	public void renderInvalidTristateForPortlet(final FragmentContext fragmentContext) throws IOException {
		fragmentContext.setContentType("text/plain; charset=UTF-8");
		fragmentContext.getOut().write(PORTAL_I18N.getString(fragmentContext.getLocale(), INVALID_TRISTATE_FOR_PORTLET));
	}

	@RenderPart(DUPLICATE_DATA)
	public void renderDuplicateMessage(final FragmentContext fragmentContext) throws IOException {
		fragmentContext.setContentType("text/plain; charset=UTF-8");
		fragmentContext.getOut().write(PORTAL_I18N.getString(fragmentContext.getLocale(), "duplicatedData"));
	}

	@SuppressWarnings("UnusedDeclaration")
	@RenderPart("errors")
	public void renderErrors(final FragmentContext fragmentContext) throws IOException {
		ComponentUtils.renderErrorsList(fragmentContext, fragmentContext.getErrors());
	}

	@Override
	public void renderComponentIfChanged(final @NotNull RenderContext renderContext, final boolean maximizeBrowserPerformance) throws IOException {
		// The flag is reset before rendering so only one render cycle redraws everything; later
		// ones go back to change-based rendering.
		if(renderAll) {
			renderAll = false;
			renderInFragment(renderContext);
		}
		else {
			super.renderComponentIfChanged(renderContext, maximizeBrowserPerformance);
		}
	}

	/**
	 * Allow maximization if we have a maximized portlet
	 *
	 * @param renderContext render context
	 * @param maximizeBrowserPerformance if optimization should be used
	 * @throws IOException if an exception occurs during rendering
	 */
	@Override
	protected void renderChildrenIfChanged(final @NotNull RenderContext renderContext, final boolean maximizeBrowserPerformance) throws IOException {
		// With a portlet maximized, only that child is checked for changes; the assert fails if
		// the id no longer names a delegate.
		if(maximizedId == null) {
			super.renderChildrenIfChanged(renderContext, maximizeBrowserPerformance);
		}
		else {
			final AjaxDelegate delegate = components.get(maximizedId);
			assert delegate != null : "Maximized component not found: " + maximizedId;
			renderChildIfChanged(renderContext, delegate, maximizeBrowserPerformance);
		}
	}

	@Override
	protected String getTopLevelBoxClassName() {
		return "PortletBox";
	}

	@Override
	protected void renderRightTitleControls(final RenderContext renderContext, final AjaxDelegate nestedComponent, final boolean renderStateControl) throws IOException {
		// Title controls are written in order: customizer link when one exists, the
		// collapse/expand toggle, then the menu button.
		final ViewComponent nestedViewComponent = nestedComponent.getViewComponent();
		if(nestedViewComponent.getCustomizer() != null) {
			nestedComponent.renderCustomizerLink(renderContext);
		}

		if(renderStateControl) {
			// The label shows the action the click will perform, so a collapsed portlet shows
			// "expand".
			final String imgTitle = nestedViewComponent.isCollapsed() ? "expand" : "collapse";
			ComponentUtils.renderWindowDecoration(renderContext, Constants.I18N, imgTitle, imgTitle, null, "toggleState");
		}
		renderWindowMenu(renderContext);
	}

	protected static void renderWindowMenu(final RenderContext renderContext) throws IOException {
		ComponentUtils.renderWindowDecoration(renderContext, Constants.I18N, "edit", OPTIONS, null, "showMenu");
	}

	/**
	 * Builds the menu in order: maximize/restore, separator, edit options, export if supported,
	 * help. A null item is a separator.
	 */
	protected @NotNull PopupMenu getWindowMenu(final RenderContext renderContext, final AjaxDelegate nestedComponent) {
		final PopupMenu menu = new PopupMenu();
		menu.addMenuItem(new DataItem(Constants.I18N, (maximizedId == null) ? "maximize" : "restore", TOGGLE_PORTLET, (maximizedId == null) ? "max" : "restore", "window-decorations/"));
		menu.addMenuItem(null);
		addCommonOptions(renderContext, nestedComponent, menu);
		if(nestedComponent instanceof CustomizablePortlet) {
			// Export is offered only if the portlet supports at least one of these five types;
			// e.g. a portlet supporting only csv keeps {csv} and gets the item.
			final Set<OutputType> outputTypes = EnumSet.of(OutputType.pdf, OutputType.csv, OutputType.excel, OutputType.xml, OutputType.image);
			outputTypes.retainAll(((CustomizablePortlet)nestedComponent).getSupportedOutputTypes());
			if(!outputTypes.isEmpty()) {
				menu.addMenuItem(new DataItem(Constants.I18N, "export...", "invokeExportWizard", "export", "window-decorations/"));
				menu.addMenuItem(null);
			}
		}
		final Component contextHelp = nestedComponent.getContextHelp();
		// NO_HELP is compared by identity, so help appears for any other help component.
		if(contextHelp != ContextHelp.NO_HELP) {
			menu.addMenuItem(new ImageItem(Constants.I18N, "help", "showHelp", "help", "window-decorations/"));
		}
		return menu;
	}

	protected void addCommonOptions(final RenderContext renderContext, final AjaxDelegate nestedComponent, final Menu menu) {
		// Edit, share and remove items, plus their trailing separator, appear only when the
		// container itself is editable.
		if(viewComponent.isEditable()){
			final ViewComponent nestedViewComponent = nestedComponent.getViewComponent();
			final View view = nestedViewComponent.getView();
			if(hasPortletCustomizer(renderContext, nestedComponent)) {
				menu.addMenuItem(new DataItem(Constants.I18N, "editProperties...", "showEditorDialog", "config", "window-decorations/"));
			}
			if(isShareable(view)) {
				menu.addMenuItem(new DataItem(Constants.I18N, "share...", "showShareDialog", "share", "window-decorations/"));
			}
			if(isRemovable(nestedComponent)) {
				menu.addMenuItem(new DataItem(Constants.I18N, "remove...", REMOVE_PORTLET, "delete", "window-decorations/"));
			}
			menu.addMenuItem(null);
		}
	}

	protected abstract void renderInstructions(final RenderContext renderContext) throws IOException;

	@SuppressWarnings("UnusedParameters")
	protected void updateViewComponent(final @NotNull ActionContext actionContext, final @NotNull ViewComponent nestedViewComponent, 
			final @NotNull String componentId, final @Nullable String before) {
		// The child is added to the view component and the delegate map at the same position, and
		// state is stored before the nested component becomes current.
		viewComponent.addComponent(nestedViewComponent, before);
		final AjaxDelegate nestedDelegate = createDelegate(nestedViewComponent);
		nestedDelegate.setRenderCollapsed(false);
		addComponent(nestedDelegate, before);
		viewComponent.store(actionContext);
		actionContext.setViewComponent(nestedViewComponent);
		// Valid entries from the container context are copied into the action context before
		// initContext, so the new portlet starts with the container's inputs.
		ContextUtils.copyValidEntries(nestedViewComponent.getView().getContextInputs(), viewComponent.getContext(), actionContext.getContext());
		nestedViewComponent.initContext(actionContext);
		// Headers give the client the new portlet's DOM id and whether to style it as a data
		// portlet.
		actionContext.addHeader("X-WCF-PortletId", generatePortletId(componentId));
		if(isDataPortlet(actionContext, nestedViewComponent)) {
			actionContext.addHeader("X-WCF-DataPortlet", "true");
		}
		actionContext.setPart(PORTLET_FRAGMENT, componentId);
	}

	protected boolean showComponent(final ViewComponent childComponent) {
		return !childComponent.isHidden();
	}

	protected void renderPortlet(final RenderContext renderContext, final AjaxDelegate portlet, final boolean maximized, @SuppressWarnings("SameParameterValue") Attributes attrs) throws IOException {
		final Writer out = renderContext.getOut();
		// The DOM id uses the same guid + "_p" + id scheme as generatePortletId, which
		// extractComponentId later reverses.
		out.append("<div id=\"").append(getGuid()).append("_p").append(portlet.getId()).append("\" class=\"portlet");
		if(viewComponent.isEditable()) {
			out.append(" enabled");
		}
		if(isDataPortlet(renderContext, portlet.getViewComponent())) {
			out.append(" data");
		}
		if(maximized) {
			out.append(" maximized");
			// Callers may pass null attributes; a maximized portlet then gets a fresh set carrying
			// the flag.
			if(attrs == null) {
				attrs = new Attributes();
			}
			attrs.add("maximized", "true");
		}
		out.append("\">");
		renderChildDelegate(renderContext, portlet, false, !maximized, attrs);
		out.append("</div>");
	}

	protected static boolean isDataPortlet(final ComponentContext componentContext, final ViewComponent viewComponent) {
		// A portlet counts as a data portlet only if it is a DataPortlet and the current user may
		// edit its view.
		return viewComponent instanceof DataPortlet && PortletContainer.editableByCurrentUser(componentContext, viewComponent.getView());
	}

	protected static boolean hasPortletCustomizer(final ComponentContext componentContext, final AjaxDelegate delegate) {
		// The editor link needs a customizable delegate that allows editing and a view the current
		// user may edit.
		return (delegate instanceof CustomizablePortlet) && ((CustomizablePortlet)delegate).canEdit()
				&& PortletContainer.editableByCurrentUser(componentContext, delegate.getViewComponent().getView());
	}

	protected void addComponent(final AjaxDelegate nestedComponent, final String before) {
		// With no anchor the delegate is appended; otherwise the map is rebuilt so it sits right
		// before the anchor. Example: a, b, c with before "b" becomes a, new, b, c.
		if(before == null) {
			addComponent(nestedComponent);
		}
		else {
			final List<AjaxDelegate> ordered = new ArrayList<AjaxDelegate>(components.values());
			// before must name an existing delegate; otherwise indexOf gives -1 and the insert
			// throws IndexOutOfBoundsException.
			ordered.add(ordered.indexOf(components.get(before)), nestedComponent);
			components.clear();
			for(final AjaxDelegate ac : ordered) {
				addComponent(ac);
			}
		}
	}

	protected String getMaximizedId() {
		return maximizedId;
	}

	/**
	 * Returns the live delegate map, not a copy.
	 */
	public Map<String, AjaxDelegate> getComponents() {
		return components;
	}

	protected String generatePortletId(final String componentId) {
		// Example: guid "g7" and componentId "3" give "g7_p3".
		return getGuid() + "_p" + componentId;
	}

	protected static String extractComponentId(final String portletId) {
		// Skips everything up to the first underscore plus the "p" after it, so "g7_p3" gives "3";
		// this assumes the guid itself contains no underscore.
		return (portletId == null) ? null : portletId.substring(portletId.indexOf('_') + 2);
	}

	protected @Nullable AddViewHandler createRequestHandler(final @NotNull ActionContext actionContext, final @NotNull Object data, final @Nullable String type) {
		// A metric dragged under a data node is added from its parent object, and the metric's
		// remaining path is kept separately.
		if("dataNode".equals(type)) {
			final DataNode node = (DataNode)data;
			RuntimeValue rv = node.createRuntimeValue();
			String extraPath = null;

			if(TypeSupport.isMetric(node.getType()) && (rv instanceof DataObjectRuntimeValue) && (node instanceof SimpleTreeNode)) {
				final SimpleTreeNode parent = ((SimpleTreeNode)node).getParent();
				if(parent instanceof DataNode) {
					final String mUid = ((DataObjectRuntimeValue)rv).getObjectUniqueId();
					rv = ((DataNode)parent).createRuntimeValue();
					final String pUid = ((DataObjectRuntimeValue)rv).getObjectUniqueId();
					// extraPath is the metric uid after the parent uid and one separator
					// character; e.g. parent "order" and metric "order.total" give "total". The
					// parent uid must occur in the metric uid.
					extraPath = mUid.substring(mUid.indexOf(pUid) + pUid.length() + 1);
				}
			}
			return new DataNodeAddViewHandler(actionContext, node.getType(), node.isList(), rv, extraPath);
		}
		else if("portletNode".equals(type)) {
			return new PortletAddViewHandler(actionContext, data);
		}
		// Drops other than data nodes and portlet nodes are rejected with an exception.
		throw new IllegalStateException("Unknown type dropped: " + type);
	}

	protected abstract boolean hasTypeMatchedQuestions(final @NotNull ComponentContext componentContext, final @NotNull Type type, final boolean isList);

	/**
	 * No-op hook that subclasses override to adjust the new window's config once its insertion
	 * anchor is known.
	 */
	protected void updateWindowConfig(final @NotNull CompositeView view, final @Nullable String before, final @Nullable ConfigDataObject currentWindowConfig) {
	}

	@SuppressWarnings({"RedundantIfStatement"})
	protected static boolean isShareable(final View view) {
		// Views that are missing, not nested, or one of the four built-in ids cannot be shared.
		if((view == null) ||                                 // referenced view was removed
			!view.isNested() ||                              // only nested views can be shared
			REPORT_TEXT_ID.equals(view.getComponentId()) ||  // report text blocks cannot be referenced
			PAGE_DECORATION_ID.equals(view.getComponentId()) ||
			PAGE_BREAK_ID.equals(view.getComponentId()) ||
			TITLE_PAGE_ID.equals(view.getComponentId())
		) {
			return false;
		}
		return true;
	}

	@SuppressWarnings({"UnusedDeclaration", "UnusedParameters", "SameReturnValue"})
	protected boolean isRemovable(final @NotNull AjaxDelegate delegate) {
		return true;
	}

	/**
	 * Merges a dropped runtime value into the view's "inputObject" context entry. It returns false
	 * when nothing can be bound or on a duplicate (then the duplicate part is set). When the value
	 * came from the configured objects, it rebinds propName to that context entry.
	 */
	protected static boolean updateDnDContextForPortletWrapper(final @NotNull ActionContext actionContext, final @NotNull TriState isList,
			final @NotNull List<RuntimeValue> objects, final @NotNull RuntimeValue nodeRv, final @NotNull View view, final @NotNull String propName) {
		Object dndObj = view.getContext().get("inputObject");
		boolean changeToDnd = false;
		// With no RuntimeValue in context, the first configured object becomes the base and
		// changeToDnd marks that configuration must be rebound at the end.
		if(!(dndObj instanceof RuntimeValue)) {
			if(!objects.isEmpty()) {
				dndObj = objects.get(0);
				changeToDnd = true;
			}
		}
		// No base value at all means the drop cannot be applied; no error part is set here.
		if(!(dndObj instanceof RuntimeValue)) {
			return false;
		}
		// A single-object "objects" input is simply replaced by the dropped value.
		if(isList.equals(TriState.FALSE) && "objects".equals(propName)) {
			view.getContext().put("inputObject", nodeRv);
		}
		else {
			final RuntimeValue dndRv = (RuntimeValue)dndObj;
			final List<RuntimeValue> params = new ArrayList<RuntimeValue>();
			// An existing embedded query is expected to hold one parameter; it is either extended
			// or wrapped, never replaced.
			if(dndRv instanceof EmbeddedQueryRuntimeValue) {
				final List<RuntimeValue> eqrvParamList = (List<RuntimeValue>) dndRv.getParameters();
				assert eqrvParamList.size() == 1 : "There should be only 1 parameter from this dnd RuntimeValue";
				RuntimeValue runtimeValue = eqrvParamList.get(0);
				// Dropping the very value already bound is reported as a duplicate.
				if(runtimeValue.equals(nodeRv)) {
					actionContext.setPart(DUPLICATE_DATA);
					return false;
				}
				else if(runtimeValue instanceof ListRuntimeValue) {
					final List<RuntimeValue> oldList = (List<RuntimeValue>) runtimeValue.getParameters();
					if(oldList.contains(nodeRv)) {
						actionContext.setPart(DUPLICATE_DATA);
						return false;
					}
					else {
						params.addAll(oldList);
						params.add(nodeRv);
						runtimeValue.setParameters(params);
					}
				}
				else {
					// A single old value is combined with the new one into a merged list that
					// drops duplicates and nulls.
					params.add(new ListRuntimeValueImpl.Builder().parameters(Arrays.asList(runtimeValue, nodeRv)).merge(true)
							.removeDuplicatesOnMerge(TriState.TRUE).removeNulls(TriState.TRUE).build());
					dndRv.setParameters(params);
				}
				// The base came from the configured objects, so the updated query must also be
				// placed in context.
				if(changeToDnd) {
					view.getContext().put("inputObject", dndRv);
				}
			}
			else {
				final RuntimeValue newRv;
				if(isList.equals(TriState.FALSE)) {		// doesn't support being bound to an object list
					newRv = nodeRv;
				}
				else {
					// A plain list-capable base is wrapped: a new embedded query gets one merged
					// list of the old and new values.
					newRv = new EmbeddedQueryRuntimeValueImpl();
					params.add(new ListRuntimeValueImpl.Builder().parameters(Arrays.asList(dndRv, nodeRv)).merge(true).
							removeDuplicatesOnMerge(TriState.TRUE).removeNulls(TriState.TRUE).build());
					newRv.setParameters(params);
				}
				view.getContext().put("inputObject", newRv);
			}
		}
		if(changeToDnd) {
			final ContextRuntimeValueImpl crv = new ContextRuntimeValueImpl("inputObject");
			// Rows take one context reference while objects take a list holding it, matching what
			// each property expects.
			view.getConfiguration().set(propName, "rows".equals(propName) ? crv : Collections.singletonList(crv));
		}
		return true;
	}

	protected static boolean updateDnDCtxForPropertiesPortlet(final @NotNull ActionContext actionContext, final @NotNull DataPortlet component, final @NotNull View view,
			final @NotNull RuntimeValue runtimeValue, final @Nullable Type nodeType, final boolean list) {
		// Properties portlets take only a single object. The drop is checked against the current
		// input object's type, and if it passes, the input is replaced. With no current input,
		// nothing is stored and true is returned.
		final Map<String, Object> context = component.getView().getContext();
		final Object o = context.get("inputObject");
		if(o != null) {
			final TypeInfo info = DataPortletEditor.findCommonType(actionContext, Collections.singletonList(o), new ProviderFromComponentEntity(view));
			if(info == null) {
				return false;
			}
			final Type type = info.getType();
			// List drops are rejected even when the element type would match.
			if(list) {
				actionContext.setPart(INVALID_TRISTATE_FOR_PORTLET);
				return false;
			}
			else if(!(TypeSupport.isAssignableFrom(type, nodeType))){
				actionContext.setPart(INVALID_DATA_TYPE_FOR_PORTLET);
				return false;
			}
			context.put("inputObject", runtimeValue);
		}
		return true;
	}

	@NotNull
	private static String getTypeKey(final @NotNull Type type, final boolean isList) {
		if(isList) {
			return type.getQualifiedName() + '*';
		}
		return type.getQualifiedName();
	}

	/**
	 * Per-request strategy for handleAddView: an optional menu, an optional wizard, then the view
	 * component for the new window.
	 */
	protected static abstract class AddViewHandler {
		protected final ComponentContext componentContext;

		protected AddViewHandler(final ComponentContext componentContext) {
			this.componentContext = componentContext;
		}

		@Nullable
		@SuppressWarnings({"RefusedBequest", "ReturnOfNull"})
		public PopupMenu getMenu() {
			return null;
		}

		@NotNull
		public abstract ViewComponent createViewComponent(final String componentId, final ConfigDataObject config, final CompositeView view, final String before);

		@SuppressWarnings({"RefusedBequest", "ReturnOfNull"})
		public Wizard getWizard() {
			return null;
		}
	}

	private class PortletAddViewHandler extends AddViewHandler {
		private final String viewId;

		protected PortletAddViewHandler(final ComponentContext componentContext, final Object data) {
			super(componentContext);
			// The id comes from a View's fully qualified id or else from the tree node's unique
			// id.
			this.viewId = (data instanceof View) ? ((View)data).getFullyQualifiedId() : ((TreeNode)data).getUniqueId();
		}

		@Override
		@NotNull
		public ViewComponent createViewComponent(final String componentId, final ConfigDataObject config, final CompositeView view, final String before) {
			// The new window references the existing view by id, with an empty size and the config
			// prepared in handleAddView.
			final WindowImpl window = new WindowImpl(componentId, viewId, Size.EMPTY_SIZE, config);
			try {
				final View v = window.getView();
				// The view's initial decoration, if any, is copied onto the window config; a view
				// definition that cannot be found is ignored and the window is added undecorated.
				final ConfigDataObject d = ComponentUtils.getInitialPortletDecoration(v);
				if(d != null) {
					viewComponent.setWindowDecoration(config, d);
				}
			} catch(DefinitionNotFoundException ignored) {
			}
			view.addWindow(window, before);
			return viewComponent.createViewComponent(window, null, viewComponent.hasTitle(window));
		}
	}

	protected class DataNodeAddViewHandler extends AddViewHandler {
		protected Type type;
		protected boolean isList;
		protected RuntimeValue runtimeValue;
		protected String extraPath;
		/**
		 * Chosen add option; null after a "*" choice means the cached generator should be reused.
		 */
		protected AddOption option;

		public DataNodeAddViewHandler(final @NotNull ComponentContext componentContext, final @NotNull Type type, final boolean list, final @NotNull RuntimeValue runtimeValue,
				final @Nullable String extraPath) {
			super(componentContext);
			this.type = type;
			this.isList = list;
			this.runtimeValue = runtimeValue;
			this.extraPath = extraPath;
		}

		@Override
		@Nullable
		@SuppressWarnings({"IfStatementWithTooManyBranches", "ReturnOfNull"})
		public PopupMenu getMenu() {
			// A posted optionId means the user already chose, so the choice is recorded and no
			// menu is shown.
			final String optionId = componentContext.getParameter("optionId");
			if(optionId != null) {
				option = ("*".equals(optionId)) ? null : AddOption.valueOf(optionId);
				return null;
			}
			// Options are collected from the type: metrics, public properties (table for lists,
			// property otherwise), matching views and matching questions.
			final Set<AddOption> set = EnumSet.noneOf(AddOption.class);
			if(TypeSupport.hasMetric(type)) {
				set.add(AddOption.metric);
			}
			if(!type.getPublicProperties().isEmpty()) {
				set.add(isList ? AddOption.table : AddOption.property);
			}
			if(ModuleManager.hasViewsForType(type, componentContext.getUser(), componentContext.getUserModuleName(), viewComponent.getFilter())) {
				set.add(AddOption.view);
			}
			if(hasTypeMatchedQuestions(componentContext, type, isList)) {
				set.add(AddOption.question);
			}
			final Generator generator = findGenerator();
			// Exactly one option and no cached generator picks that option silently. An empty set
			// with no generator still yields a PopupMenu, just one without items.
			if((set.size() == 1) && (generator == null)) {
				option = set.iterator().next();
				return null;
			}
			final PopupMenu menu = new PopupMenu();
			for(final AddOption o : set) {
				switch(o) {
					case metric: menu.addMenuItem(new DataItem(PORTAL_I18N, isList ? "selectMetric..." : "selectMetrics...", o.name())); break;
					case table: menu.addMenuItem(new DataItem(PORTAL_I18N, "createTable...", o.name())); break;
					case property: menu.addMenuItem(new DataItem(PORTAL_I18N, "selectProperties...", o.name())); break;
					case view: menu.addMenuItem(new DataItem(PORTAL_I18N, "selectView...", o.name())); break;
					case question: menu.addMenuItem(new DataItem(PORTAL_I18N, "selectQuestion...", o.name())); break;
				}
			}
			if(generator != null) {
				// With a cached generator, a "*" item after a separator lets the user repeat the
				// previous selection.
				menu.addMenuItem(null);
				menu.addMenuItem(new DataItem(PORTAL_I18N, "previousSelection", "*"));
			}
			return menu;
		}

		@Override
		@NotNull
		public ViewComponent createViewComponent(final String componentId, final ConfigDataObject config, final CompositeView view, final String before) {
			final Locale locale = componentContext.getLocale();
			final View doView;
			// The wizard path and the cached-generator path produce the view differently; both
			// then share naming, module initialisation and window creation.
			if(wizard != null) {
				/* created using wizard. view is already set up, but we need to pull out the view and
				 * figure out the generator for later use
				 */
				final AddDraggableDataViewDirector director = (AddDraggableDataViewDirector)wizard.getDirector();
				doView = director.getView(config);
				final Generator generator = director.getGenerator(doView);
				if(generator != null) {
					// The wizard's generator is cached under this drop's type key so the next
					// matching drop can offer "previousSelection".
					generators.put(getTypeKey(type, isList), generator);
				}
			}
			else {
				/* no wizard because we had a generator cached, so get the appropriate view and finalize it
				 */
				final Generator generator = findGenerator();
				// Reached only when a generator was found for this type, since that is when "*" is
				// offered.
				doView = generator.getView(config, (WizardContainer)viewComponent, runtimeValue, extraPath);
			}
			if(doView.getDisplayName() == null) {
				// Unnamed views get a default title built from the component id.
				doView.setDisplayName(PORTAL_I18N.getHtmlString(locale, "dataView", componentId));
			}
			final Module module = view.getModule();
			if(module != null) {
				doView.initialize(module);
			}
			// The window holds the generated view as a nested view instead of referencing one by
			// id.
			final WindowImpl window = new WindowImpl(componentId, null, Size.EMPTY_SIZE, config);
			window.setNestedView(doView);
			view.addWindow(window, before);
			return viewComponent.createViewComponent(window, null, viewComponent.hasTitle(window));
		}

		@Override
		@SuppressWarnings("ReturnOfNull")
		@Nullable
		public Wizard getWizard() {
			// No recorded option means no wizard, which sends handleAddView straight to creation
			// with the cached generator.
			if(option == null) {
				return null;
			}
			else {
				return new Wizard(path, WIZARD_ID, Constants.I18N, "createView", "75", "45", "function(form) {form.done = true }",
						new AddDraggableDataViewDirector((WizardContainer)viewComponent, getTimestamp(), runtimeValue, new TypeInfo(type, isList), option, extraPath));
			}
		}

		private Generator findGenerator() {
			Generator generator = null;
			Type t = type;
			// Walks up the supertype chain with the same list flag, so a generator cached for a
			// supertype serves its subtypes; the nearest match wins.
			while((t != null) && (generator == null)) {
				generator = generators.get(getTypeKey(t, isList));
				if(generator == null) {
					t = t.getSuperType();
				}
			}
			return generator;
		}
	}
}

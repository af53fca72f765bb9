/*
 * Split-pane component with the property tree of a PropertyMappingsModel on the left and, on the
 * right, a form that edits the renderer and style of the selected node. Client requests arrive at
 * the @ProcessAction methods, each of which returns a component path or null, and parts requested
 * with setPart are written by the @RenderPart method of the same name. currentPropertyStyle is a
 * working copy of the selected node's style: select and every full render load it from the node,
 * clear and saveStyle change it, and only save copies it, together with the renderer, into the
 * node. getComponent routes child IDs to the tree, the value dialog, the renderer selector or the
 * dialog's type editor.
 */
package com.raldaro.wcf.portal.editors.typemapping;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.PropertyMapping;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.runtimevalue.ThemeRuntimeValue;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.components.AbstractComponent;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.components.tree.Tree;
import com.raldaro.wcf.portal.dialogs.TreeTableSelector;
import com.raldaro.wcf.portal.editors.DefaultKeyProvider;
import com.raldaro.wcf.portal.editors.TypeEditor;
import com.raldaro.wcf.portal.editors.ValueDialog;
import com.raldaro.wcf.portal.editors.runtimevalue.RuntimeValueEditMetaData;
import com.raldaro.wcf.portal.editors.runtimevalue.ThemeRVEditor;
import com.raldaro.wcf.portal.menu.ActionItem;
import com.raldaro.wcf.portal.menu.PopupMenu;
import com.raldaro.wcf.portal.models.AllRenderersModel;
import com.raldaro.wcf.portal.util.ComponentUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class PropertyMappingsEditor extends AbstractComponent implements
		Container
{
	private static final Log LOG = LogFactory.getLog(PropertyMappingsEditor.class);

	private static final String LIST_ID = "propertyMappingsList";
	private static final String ID = "typePropertyMappings";
	private static final String EDIT_MODE_EDIT = "edit";
	/**
	 * The values of the two edit-mode constants are the same as the names of the "edit" and
	 * "clear" actions below, and they are used as the actions of the popup menu items.
	 */
	private static final String EDIT_MODE_CLEAR = "clear"; 
	private static final String MENU_OPTIONS = "menuOptions";
	private static final String ERRORS = "errors";
	private static final String STYLE_TEXT = "styleText";
	private static final String SELECTION = "selection";

	private final String path;
	private final PropertyMappingsModel model;
	private final Tree propertiesTree;
	private final TreeTableSelector rendererSelector;

	private final ValueDialog valueDialog;
	private final RuntimeValueEditMetaData metaData;
	/**
	 * Unsaved style of the selected node. Changing it does not affect the node until processSave
	 * copies it across.
	 */
	private ThemeRuntimeValue currentPropertyStyle;

	/**
	 * Sent as the second argument of the VerticalSplitPane script and replaced by every
	 * positionChanged action.
	 */
	private String position = "25%"; // Position of the splitter

	PropertyMappingsEditor(String parentPath, Module module)
	{
		super(ID);
		// For example, a parentPath of "a" gives "a/typePropertyMappings"; the tree, the renderer
		// selector and the value dialog are all created under this path.
		this.path = parentPath + '/' + ID;
		model = new PropertyMappingsModel();
		propertiesTree = new Tree(path, LIST_ID, model);
		rendererSelector = new TreeTableSelector(path, new AllRenderersModel(true, module), "availableRenderers", "selectRenderer");
		metaData = new RuntimeValueEditMetaData(DefaultKeyProvider.INSTANCE, module);
		valueDialog = new ValueDialog(path);
		TypeEditor editor = new ThemeRVEditor();
		// The style editor is set up for the palette-entry type, and validate below accepts only
		// values whose type name contains "Palette".
		editor.init(path, TypeRegistry.WCF_PALETTE_ENTRY, TriState.INDETERMINATE);
		valueDialog.setEditor(editor);
	}

	Map<String, PropertyMapping> getPropertyMappings()
	{
		return model.getPropertyMappings();
	}
	
	PropertyMappingsModel getModel()
	{
		return model;
	}
	
	void cleanup()
	{
		// Clearing the selection makes the next renderEditor take its no-selection branch, which
		// disables the inputs and hides the style row.
		model.clear();
		propertiesTree.setSelectedNodeId(null);
	}

	@Override
	public @NotNull String getPath()
	{
		return path;
	}

	@Override
	public Component getComponent(@NotNull String componentId)
	{
		// IDs are checked in a fixed order, and an ID that matches none of the children returns
		// null.
		if (LIST_ID.equals(componentId))
		{
			return propertiesTree;
		}

		if ("TypeEditorForm".equals(componentId))
		{
			return valueDialog;
		}
		
		if (rendererSelector.getId().equals(componentId))
		{
			return rendererSelector;
		}
		
		// TODO: This is a pretty ugly way to handle this
		TypeEditor typeEditor = valueDialog.getEditor();
		 if (typeEditor != null && typeEditor.getId().equals(componentId))
		 {
			 return typeEditor;
		 }

		return null;
	}

	@Override
	public void render(@NotNull RenderContext renderContext) throws IOException
	{
		Writer scriptOut = renderContext.getScriptOut();
		// The position is escaped for a JavaScript string literal because it comes straight from a
		// request parameter.
		scriptOut.append("new VerticalSplitPane('").append(guid).append("', '").
				append(StringEscapeUtils.escapeJavaScript(position)).append("', '").append(path).append("');\n");

		Writer out = renderContext.getOut();
		out.append("<div id=\"").append(guid).append("\" style=\"" +
				"display: none; height: 100%;\"><div style=\"overflow: auto\">");

		// The tree fills the first pane and the renderer and style form the second, inside the
		// same guid-identified container the script refers to.
		propertiesTree.render(renderContext);

		out.append("</div><div style=\"overflow: auto; display: none\">");
		renderEditor(renderContext);
		out.append("</div></div>");
	}


	// Process action methods

	@ProcessAction("positionChanged")
	public String processPositionChanged(ActionContext actionContext) throws IOException
	{
		// Stored exactly as sent, and used on the next render.
		position = actionContext.getParameter("position");
		return null;
	}

	@ProcessAction("select")
	public String processSelect(ActionContext actionContext) throws IOException
	{
		PropertyMappingNode node = getNode(actionContext);
		// Selecting a node discards any unsaved style from the previous selection; the SELECTION
		// part then sends the node's values as JSON.
		currentPropertyStyle = node.getStyle();
		actionContext.setPart(SELECTION, node);
		return path;
	}

	@ProcessAction("save")
	public String processSave(ActionContext actionContext) throws IOException
	{
		// This is invoked when the user changes the renderer and hits apply
		
		String nodeId = propertiesTree.getSelectedNodeId(actionContext);
		// Both checks are asserts; with assertions disabled, a node that is not in the model fails
		// with a NullPointerException at setRendererId.
		assert nodeId != null : "The selected node ID should not be null";
		PropertyMappingNode node = model.getNode(nodeId);
		assert node != null : "The selected node should be in the model";

		// A blank or whitespace-only renderer becomes null. If the style is also null, the node
		// then yields no mapping and is drawn dimmed.
		String renderer = StringUtils.trimToNull(actionContext.getParameter("inputRenderer"));
		node.setRendererId(renderer);
		// The style comes from the working copy rather than the request, so edits made through the
		// dialog or by clear take effect only here.
		node.setStyle(currentPropertyStyle);

		actionContext.setPart("node", node);
		// Returning the tree's path with a "node" part lets the changed node be redrawn, picking
		// up the dim style if it lost its mapping.
		return propertiesTree.getPath();
	}

	@ProcessAction("getOptions")
	public String procesGetOptions(ActionContext actionContext) throws IOException
	{
		// With a style already set, the user gets the edit/clear popup; without one, the value
		// dialog opens at once on an empty value.
		if (currentPropertyStyle != null)
		{
			// There is a value set, we will present the popup menu
			actionContext.setPart(MENU_OPTIONS);
			return path;
		}
		// This header is added only on the branch that returns the dialog, not on the popup-menu
		// branch.
		actionContext.addHeader("X-WCF-ResponseContent", "editor");
		Locale locale = actionContext.getLocale();
		valueDialog.setTitleText(Constants.I18N.getString(locale, "stylePalette"));
		TypeEditor editor = valueDialog.getEditor();
		editor.setRenderData(actionContext, (ThemeRuntimeValue) null, metaData);
		return valueDialog.getPath();
	}

	@ProcessAction("clear")
	public String processClear(ActionContext actionContext)
	{
		// Only the working copy is cleared; the node keeps its style until the next save.
		currentPropertyStyle = null;
		actionContext.setPart(STYLE_TEXT);

		// TODO: disable save button here, it's an onChange thing!
		return path;
	}

	@ProcessAction("edit")
	public String processEdit(ActionContext actionContext)
	{
		ThemeRuntimeValue valueToRender = currentPropertyStyle;

		TypeEditor editor = valueDialog.getEditor();
		// The dialog opens on the working copy, so an unsaved style change is what the user edits
		// next.
		editor.setRenderData(actionContext, valueToRender, metaData);
		return valueDialog.getPath();
	}

	@ProcessAction("saveStyle")
	public String processSaveStyle(ActionContext actionContext)
	{
		// The errors part is requested even when validation passes.
		actionContext.setPart(ERRORS);
		TypeEditor editor = valueDialog.getEditor();
		List<String> errors = actionContext.getErrors();
		
		ThemeRuntimeValue rv = (ThemeRuntimeValue) editor.getValue(actionContext);
		// validate adds messages to the context's error list, so errors has to be checked after
		// this call.
		validate(actionContext, rv);		
		if (errors.isEmpty())
		{
			// A null value raises no error in validate, so saving an empty editor clears the
			// working style.
			currentPropertyStyle = rv;
			actionContext.setPart(STYLE_TEXT);
		}

		return path;
	}

	// Render part methods
	
	@RenderPart(MENU_OPTIONS)
	public void renderMenuOptions(FragmentContext fragmentContext) throws IOException
	{
		PopupMenu menu = new PopupMenu();
		menu.addMenuItem(new ActionItem(Constants.I18N, "edit", EDIT_MODE_EDIT));
		menu.addMenuItem(new ActionItem(Constants.I18N, "clear", EDIT_MODE_CLEAR));
		menu.render(fragmentContext);
	}
	
	@RenderPart(ERRORS)
	public void renderErrors(FragmentContext fragmentContext) throws IOException
	{
		ComponentUtils.renderErrorsList(fragmentContext, fragmentContext.getErrors());	
	}
	
	@RenderPart(STYLE_TEXT)
	public void renderStyleText(FragmentContext fragmentContext) throws IOException
	{
		// An empty body is sent when no style is set, and the summary is sent as plain text rather
		// than HTML.
		String style = currentPropertyStyle == null ? "" : currentPropertyStyle.getShortSummary(fragmentContext.getLocale());
		fragmentContext.setContentType("text/plain; charset=UTF-8");
		fragmentContext.getOut().append(style);
	}
	
	@RenderPart(SELECTION)
	public void renderSelection(FragmentContext fragmentContext, PropertyMappingNode node) throws IOException
	{
		// For example: {"inputRenderer": "r1", "rendererText": "Bar", "visible": false, "style":
		// ""}. escapeJava is applied to both renderer values.
		fragmentContext.setContentType("application/x-json");
		String rendererId = node.getRendererId();
		String rendererName = rendererId == null ? "" : ModuleManager.getRendererDisplayName(rendererId, fragmentContext.getLocale());
		
		Writer out = fragmentContext.getOut();

		// Note: you should assume that this is plain text not escaped html
		out.write("{\"inputRenderer\": \"");
		StringEscapeUtils.escapeJava(out, rendererId); // JSON strings are escaped the same way as Java strings, phew!
		out.write("\", \"rendererText\": \"");
		StringEscapeUtils.escapeJava(out, rendererName);
		out.write("\"");

		// The style is sent only when the property's type allows one. For other types the field is
		// sent empty and marked invisible.
		if (!isStyleHidden(getCurrentPropertyType(node)))
		{
			out.write(", \"visible\": true, \"style\": \"");
			if (currentPropertyStyle != null)
			{
				// processSelect has just loaded currentPropertyStyle from this node, so this is
				// the node's stored style.
				StringEscapeUtils.escapeJava(out, currentPropertyStyle.getShortSummary(fragmentContext.getLocale()));
			}
			out.write("\"");
		}
		else
		{
			out.write(", \"visible\": false, \"style\": \"\""); // Clear the style because it's not valid
		}

		out.write("}");
	}


	// Helper methods

	private void renderEditor(@NotNull RenderContext renderContext) throws IOException
	{
		// These defaults describe the no-selection state: inputs disabled, no renderer and a
		// hidden style row.
		boolean disabled = true;
		String rendererId = null;
		ThemeRuntimeValue style = null;
		boolean styleHidden = true;

		String nodeId = propertiesTree.getSelectedNodeId(renderContext);
		if (nodeId != null)
		{
			PropertyMappingNode mappingNode = model.getNode(nodeId);
			if (mappingNode != null)
			{
				disabled = false;
				rendererId = mappingNode.getRendererId();
				style = mappingNode.getStyle();
				styleHidden = isStyleHidden(getCurrentPropertyType(mappingNode));
			}
			else
			{
				// A selected ID that is missing from the model is logged, and the form keeps the
				// no-selection defaults.
				LOG.error("unable to find node in model, id=" + nodeId);
			}
		}

		// A full render reloads the working copy from the node, so any style not yet saved is
		// dropped.
		currentPropertyStyle = style;
		Locale locale = renderContext.getLocale();
		String rendererName = rendererId == null ? "" : ModuleManager.getRendererDisplayName(rendererId, locale);
		String contextPath = renderContext.getContextPath();
		String themePath = renderContext.getTheme().getRequestUrl();
		String imageExt = renderContext.getUserAgent().getImageExt();
		Writer out = renderContext.getOut();

		out.append("<form id=\"").append(guid).append("_form\" action=\"\" onsubmit=\"return false\">");
		out.append("<table><tr><td><label for=\"").append(guid).append("_renderer\">").append(Constants.I18N.getHtmlString(locale, "renderer")).append("</label></td><td><input type=\"hidden\" name=\"inputRenderer");
		// Each optional attribute first closes the previous attribute's quote, so when there is no
		// renderer the value attribute is left out entirely.
		if (rendererId != null)
		{
			out.append("\" value=\"").append(StringEscapeUtils.escapeHtml(rendererId));
		}

		out.append("\"/><input type=\"text\" name=\"rendererText\" id=\"").append(guid).append("_renderer\" class=\"popupField\" size=\"50\" value=\"").append(StringEscapeUtils.escapeHtml(rendererName));
		if (disabled)
		{
			out.append("\" disabled=\"disabled");
		}
		out.append("\" readonly=\"readonly\" autocomplete=\"off\"/></td></tr>");
		// visibility: hidden keeps the row's space in the table while hiding it, so the layout
		// does not shift when it is shown.
		out.append("<tr style=\"visibility: ").append(styleHidden ? "hidden" : "inherit").append("\"><td><label>").append(Constants.I18N.getHtmlString(locale, "style")).append("</label></td><td><img src=\"").append(contextPath).append(themePath).append("/images/actions/editItem").append(imageExt).append("\" " +
				"alt=\"\" title=\"").append(Constants.I18N.getHtmlString(locale, "edit")).append("\" width=\"16\" height=\"16\" style=\"cursor: pointer; vertical-align: middle;\"/><span>");
		if (style != null)
		{
			out.append(StringEscapeUtils.escapeHtml(style.getShortSummary(locale)));
		}
		out.append("</span></td></tr>");

		// The hidden _action value "save" points the form at processSave.
		out.append("<tr><td colspan=\"2\"><div style=\"margin-top: 5px;\"><input type=\"hidden\" name=\"_action\" value=\"save\"/>" +
				"<input type=\"button\" name=\"apply\" value=\"").append(Constants.I18N.getHtmlString(locale, "apply"));
		if (disabled)
		{
			out.append("\" disabled=\"disabled");
		}
		out.append("\"/><input type=\"button\" name=\"reset\" value=\"").append(Constants.I18N.getHtmlString(locale, "reset"));
		if (disabled)
		{
			out.append("\" disabled=\"disabled");
		}
		out.append("\"/>");

		out.append("</div></td></tr>");
		out.append("</table></form>");

		// The script binds the form to this component's path and to the tree's guid.
		renderContext.getScriptOut().append("new PropertyMappingsEditor('").append(guid).
				append("_form', '").append(path).append("', '").append(propertiesTree.getGuid()).
				append("');\n");
	}

	private PropertyMappingNode getNode(ComponentContext componentContext)
	{
		String nodeId = componentContext.getParameter("nodeId");
		// Like processSave, this depends on assertions; when they are disabled a missing node is
		// returned as null and the caller fails on it.
		assert nodeId != null : "Missing nodeId parameter";
		PropertyMappingNode node = model.getNode(nodeId);
		assert node != null : "Unable to find node in model, id=" + nodeId;
		return node;
	}

	private static boolean isStyleHidden(Type propertyType)
	{
		// Hidden unless the type is assignable to metric or number: a property of WCF_METRIC, of
		// WCF_NUMBER or of a subtype shows the style row, and any other type hides it.
		return !TypeSupport.isAssignableFrom(TypeRegistry.WCF_METRIC, propertyType)
				&& !TypeSupport.isAssignableFrom(TypeRegistry.WCF_NUMBER, propertyType);
	}

	private static Type getCurrentPropertyType(PropertyMappingNode node)
	{
		return node.getProperty().getValueType();
	}

	private static void validate(ComponentContext componentContext, ThemeRuntimeValue rv)
	{
		List<String> errors = componentContext.getErrors();
		Locale locale = componentContext.getLocale();
		if (rv != null)
		{
			Type type = rv.getValueType();
			// A null value type, or a name without "Palette", is rejected before any evaluation.
			if (type == null || !type.getName().contains("Palette"))
			{
				errors.add(Constants.I18N.getString(locale, "rvInputNotPalette",
						rv.getShortSummary(componentContext.getLocale())));
			}
			else
			{
				try
				{
					// The value is evaluated over the context's time range; a null result and a
					// RuntimeValueException each add a localized error that includes the value's
					// summary.
					Object eval = rv.getValue(componentContext, componentContext.getTimeRange());
					if (eval == null)
					{
						errors.add(Constants.I18N.getString(locale, "rvInputEvalToNull",
								rv.getShortSummary(componentContext.getLocale())));
					}
				}
				catch (RuntimeValueException e)
				{
					errors.add(Constants.I18N.getString(locale, "rvInputEvalFailed",
							rv.getShortSummary(componentContext.getLocale()), e.getMessage()));
				}
			}
		}
	}
}

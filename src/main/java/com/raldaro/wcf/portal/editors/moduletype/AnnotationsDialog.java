/*
 * Lets the user edit the annotation values of one property in a dialog, shown as a name/value tree
 * table backed by an AnnotationsModel. setProperty must run before rendering, because the title
 * reads the property's name and the model builds its rows from it. Value cells carry an
 * editAnnotation action, which leads either to a popup menu fragment (drawn by the RenderPart
 * methods) or to the nested value editor. Chosen options and editor results change only the
 * model's rows. Only the setAnnotations action, sent by the body's hidden field, copies them onto
 * the property and refreshes the list at propertiesListPath.
 */
package com.raldaro.wcf.portal.editors.moduletype;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.UserAgent;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.StdProperty;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.components.Dialog;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.components.table.treetable.TreeTable;
import com.raldaro.wcf.portal.editors.util.ValueCellRenderer;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class AnnotationsDialog extends Dialog implements Container {
	/**
	 * Prefix on popup option ids; processMenuOption matches against it to tell the clear, enum and
	 * edit options apart.
	 */
	private static final String MENU_ITEM_PREFIX = "annotate.";
	private static final String ID = "annotationsEdit";
	private static final String SET_ANNOTATION_VALUE = "setAnnotationValue";
	private static final String SET_ANNOTATIONS = "setAnnotations";

	/**
	 * Child components keyed by id, filled by addComponent in the constructor and served through
	 * getComponent.
	 */
	private final Map<String, Component> components;
	private final String propertiesListPath;
	private final AnnotationsModel annotationsModel;
	private final TreeTable annotationsList;
	private final ValueEditDialog annotationValueEditDialog;
	private StdProperty property;

	/**
	 * Annotation names never offered as rows here; the model skips properties with these names
	 * when it builds rows.
	 */
	static final Set<String> ANNOTATIONS_TO_EXCLUDE;

	static {
		ANNOTATIONS_TO_EXCLUDE = new HashSet<String>();
		ANNOTATIONS_TO_EXCLUDE.add("name");
		ANNOTATIONS_TO_EXCLUDE.add("description");
		ANNOTATIONS_TO_EXCLUDE.add("valueType");
		ANNOTATIONS_TO_EXCLUDE.add("many");
		ANNOTATIONS_TO_EXCLUDE.add("reference");
		ANNOTATIONS_TO_EXCLUDE.add("uniqueId");
	}

	protected AnnotationsDialog(@NotNull final String parentPath, @NotNull final String propertiesListPath) {
		// The fragment path is "/fragment" + parentPath + "/annotationsEdit", e.g. parentPath
		// "/editor" gives "/fragment/editor/annotationsEdit".
		super(parentPath, ID, null, null, "/fragment" + parentPath + '/' + ID, (String[][]) null);

		this.components = new HashMap<String, Component>();
		this.propertiesListPath = propertiesListPath;

		// false makes unset values read "notSet" instead of "(inherit)", matching the false passed
		// to the menu helpers below.
		this.annotationsModel = new AnnotationsModel(false);
		this.annotationsList = new TreeTable(path, "annotationsTree", annotationsModel);
		// Column 1 is the value column; its renderer adds the editAnnotation action to each cell.
		this.annotationsList.setColumnCellRenderer(1, new AnnotationValueCellRenderer(annotationsModel));
		EditAnnotationUtils.configureAnnotationsTree(this.annotationsList);
		addComponent(this.annotationsList);

		// Nested dialog holding the type editor; its submit posts setAnnotationValue back to this
		// dialog.
		this.annotationValueEditDialog = new ValueEditDialog(path);
		this.annotationValueEditDialog.setAction(SET_ANNOTATION_VALUE);
		addComponent(this.annotationValueEditDialog);
	}

	/**
	 * Rebuilds the model rows from the property's current annotations, so any edits not yet saved
	 * are dropped.
	 */
	void setProperty(final StdProperty property) {
		this.property = property;
		this.annotationsModel.setAnnotatedElement(property, ANNOTATIONS_TO_EXCLUDE);
	}

	void cleanup() {
		this.annotationsModel.cleanup();
	}

	public Component getComponent(@NotNull final String componentId) {
		return components.get(componentId);
	}

	private void addComponent(final Component component) {
		components.put(component.getId(), component);
	}

	@Override
	protected void renderTitle(@NotNull final RenderContext renderContext) throws IOException {
		final Writer out = renderContext.getOut();
		final Locale locale = renderContext.getLocale();

		// setProperty must have been called before the dialog is rendered.
		assert property != null;
		final String titleText = Constants.I18N.getString(locale, "annotationsFor", property.getName());
		out.write(Constants.I18N.getHtmlString(locale, "editTitle", titleText));
	}

	@Override
	protected void renderBody(@NotNull final RenderContext renderContext) throws IOException {
		final Writer out = renderContext.getOut();

		// Submitting the dialog form therefore runs processSetAnnotations.
		RenderUtils.renderHidden(out, "_action", SET_ANNOTATIONS);
		out.write("<div style=\"padding: 4px;");
		final UserAgent.CssLevel cssLevel = renderContext.getUserAgent().getCssLevel();
		// Only the ie6 and ie7 CSS levels get the fixed 425px width.
		if (cssLevel != UserAgent.CssLevel.ie6 && cssLevel != UserAgent.CssLevel.ie7) {
			out.write("\">");
		} else {
			out.write(" width: 425px;\">");
		}
		annotationsList.render(renderContext);
		out.write("</div>");
	}

	@SuppressWarnings({"UnusedDeclaration"})
	@ProcessAction("editAnnotation")
	public String processEditAnnotation(final ActionContext actionContext) throws IOException {
		return EditAnnotationUtils.processEditAnnotationValue(annotationsModel, path, annotationValueEditDialog, actionContext);
	}

	@SuppressWarnings({"UnusedDeclaration"})
	@RenderPart(EditAnnotationUtils.MENU_OPTIONS)
	public void renderMenuOptions(final FragmentContext fragmentContext) throws IOException {
		EditAnnotationUtils.renderMenuOptions(MENU_ITEM_PREFIX, false, fragmentContext);
	}

	@SuppressWarnings({"UnusedDeclaration"})
	@RenderPart(EditAnnotationUtils.ENUM_OPTIONS)
	public void renderEnumOptions(final FragmentContext fragmentContext, final Type enumType, final boolean includeClearOption)
			throws IOException {
		EditAnnotationUtils.renderEnumMenuOptions(enumType, includeClearOption, MENU_ITEM_PREFIX, false, fragmentContext);
	}

	@SuppressWarnings({"UnusedDeclaration"})
	@ProcessAction("annotationValueOption")
	public String processAnnotationValueOption(final ActionContext actionContext) throws IOException {
		return EditAnnotationUtils.processMenuOption(annotationsModel, annotationsList, MENU_ITEM_PREFIX, annotationValueEditDialog,
				actionContext);
	}

	@SuppressWarnings({"UnusedDeclaration"})
	@ProcessAction(SET_ANNOTATION_VALUE)
	public String processSetAnnotationValue(final ActionContext actionContext) {
		EditAnnotationUtils.processSetAnnotationValue(annotationValueEditDialog, annotationsModel, actionContext);
		// Only the table's "rows" part is re-rendered, at the path returned.
		actionContext.setPart("rows");
		return annotationsList.getPath();
	}

	@SuppressWarnings({"UnusedDeclaration"})
	@ProcessAction(SET_ANNOTATIONS)
	public String processSetAnnotations(final ActionContext actionContext) {
		// Writes every row's value, nulls included, onto the property, then refreshes the rows of
		// the properties list.
		this.annotationsModel.updateAnnotatedElement();
		actionContext.setPart("rows");
		return propertiesListPath;
	}

	private static class AnnotationValueCellRenderer extends ValueCellRenderer {
		private final static String[][] EDIT_ATTRS;
		private final AnnotationsModel model;

		static {
			// EDIT_ATTRS is the inherited ATTRS with one more pair appended; if ATTRS had 2
			// entries, EDIT_ATTRS has 3, with the wcf:action pair last.
			EDIT_ATTRS = new String[ATTRS.length + 1][];
			System.arraycopy(ATTRS, 0, EDIT_ATTRS, 0, ATTRS.length);
			EDIT_ATTRS[ATTRS.length] = new String[] { "wcf:action", "editAnnotation"};
		}

		public AnnotationValueCellRenderer(final AnnotationsModel model) {
			super(EDIT_ATTRS);
			this.model = model;
		}

		/**
		 * A row the model reports as its add node gets no edit image.
		 */
		@Override
		protected boolean showEditImage(final Object node) {
			return !model.isAddNode(node);
		}
	}
}

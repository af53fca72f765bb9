/*
 * Static helpers shared by the annotation editors, driven by a menu prefix and a supportsInherit
 * flag. A click on a value cell goes to processEditAnnotationValue, which picks an enum menu, an
 * edit/clear menu or the editor itself. A menu choice comes back through processMenuOption, and an
 * editor submit through processSetAnnotationValue. Each step finds its row from the "row" request
 * parameter through model.getNode.
 */
package com.raldaro.wcf.portal.editors.moduletype;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.datasource.DataSourceTypeUtils;
import com.raldaro.wcf.datasupport.wcfdo.DataObjectMarshaller;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.components.table.TableColumn;
import com.raldaro.wcf.portal.components.table.treetable.TreeForTreeTableState;
import com.raldaro.wcf.portal.components.table.treetable.TreeTable;
import com.raldaro.wcf.portal.components.table.treetable.TreeTableState;
import com.raldaro.wcf.portal.components.table.treetable.ViewMode;
import com.raldaro.wcf.portal.menu.ActionItem;
import com.raldaro.wcf.portal.menu.Menu;
import com.raldaro.wcf.portal.menu.PopupMenu;
import com.raldaro.wcf.portal.menu.SubMenu;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * Utility routines for the table of annotations.
 */
class EditAnnotationUtils {
	static final String ENUM_OPTIONS = "annotationEnumOptions";
	static final String MENU_OPTIONS = "annotationMenuOptions";
	private static final String MENU_ITEM_CLEAR = "clear";
	private static final String ENUM_PREFIX = "enum.";

	private EditAnnotationUtils() {
	}

	/**
	 * Puts the table in table view mode, unsortable and without selection highlight, and stops
	 * value-column wrapping; the table needs at least two columns.
	 */
	static void configureAnnotationsTree(final TreeTable annotationsTree) {
		final TreeForTreeTableState treeSupport = annotationsTree.getTree().getTreeState();
		treeSupport.setViewMode(ViewMode.TABLE);

		final TreeTableState tableState;
		tableState = annotationsTree.getTableState();
		tableState.setSortable(false);

		annotationsTree.setHighlightSelected(false);

		final List<TableColumn> tableColumns = tableState.getColumns();
		tableColumns.get(1).setCellNowrap(Boolean.TRUE);
	}

	static String processEditAnnotationValue(final AnnotationsModel model, final String path,
	                                               final ValueEditDialog valueEditDialog,
	                                               final ActionContext actionContext) {
		final String row = actionContext.getParameter("row");
		assert row != null;
		final AnnotationsModel.Annotation annotation = (AnnotationsModel.Annotation) model.getNode(row);
		assert annotation != null;
		final Object annotationValue = annotation.getValue();
		final Type type = annotation.getProperty().getValueType();
		// Enum types always get a menu, with the clear option only when a value is set. A non-enum
		// with a value gets the edit/clear menu, and a non-enum with no value opens the editor
		// straight away.
		if ((type != null) && type.isEnum()) {
			actionContext.setPart(ENUM_OPTIONS, type, (annotationValue != null));
			return path;
		} else if (annotationValue != null) {
			actionContext.setPart(MENU_OPTIONS);
			return path;
		} else {
			// Tells the client that the response is the editor rather than a menu.
			actionContext.addHeader("X-WCF-ResponseContent", "editor");
			return prepareToEditAnnotation(annotation, row, valueEditDialog, actionContext);
		}
	}

	@Nullable
	private static String prepareToEditAnnotation(final AnnotationsModel.Annotation annotation, final String row,
	                                              final ValueEditDialog valueEditDialog,
	                                              final ActionContext actionContext) {
		// Reset first so that, if no marshallable type matches, the dialog has no editor instead
		// of the previous one.
		valueEditDialog.setEditor(null);
		final Property annotationProperty = annotation.getProperty();
		final Object annotationValue = annotation.getValue();
		final Type valueType = annotationProperty.getValueType();
		// The loop does not break, so the last assignable marshallable type decides the editor.
		for (final Type marshallableType : DataObjectMarshaller.getMarshallableTypes()) {
			if (TypeSupport.isAssignableFrom(marshallableType, valueType)) {
				valueEditDialog.setEditor(TypeEditor.getEditor(actionContext, marshallableType, annotationValue,
						valueEditDialog.getPath(), annotationProperty));
			}
		}
		final Locale locale = actionContext.getLocale();
		valueEditDialog.setTitleText(
				Constants.I18N.getString(locale, "annotationValueFor", annotationProperty.getName(locale)));
		valueEditDialog.setRow(row);
		return valueEditDialog.getPath();
	}

	static void renderMenuOptions(final String menuItemPrefix, final boolean supportsInherit,
	                              final FragmentContext fragmentContext) throws IOException {
		final PopupMenu menu = new PopupMenu();
		menu.addMenuItem(new ActionItem(Constants.I18N, "edit", menuItemPrefix + "edit"));
		// The label follows supportsInherit, but the id is always prefix + "clear", so
		// processMenuOption treats both alike.
		menu.addMenuItem(new ActionItem(Constants.I18N, supportsInherit ? "inherit" : MENU_ITEM_CLEAR,
				menuItemPrefix + MENU_ITEM_CLEAR));
		menu.render(fragmentContext);
	}

	static void renderEnumMenuOptions(final Type type, final boolean includeClearOption, final String menuItemPrefix,
	                                  final boolean supportsInherit, final FragmentContext fragmentContext)
			throws IOException {
		final Locale locale = fragmentContext.getLocale();

		final PopupMenu mainMenu = new PopupMenu();
		Menu menuToAddTo = mainMenu;
		// With a clear option, the enum values go into a submenu next to it; otherwise they sit in
		// the main menu.
		if (includeClearOption) {
			final SubMenu subMenu = new SubMenu(Constants.I18N, "setToEnumValue");
			menuToAddTo = subMenu;
			mainMenu.addMenuItem(subMenu);
			mainMenu.addMenuItem(new ActionItem(Constants.I18N, supportsInherit ? "inherit" : MENU_ITEM_CLEAR,
					menuItemPrefix + MENU_ITEM_CLEAR));
		}
		final Collection<? extends DataObject> enums = type.getInstances();
		for (final DataObject anEnum : enums) {
			String description = DataSourceTypeUtils.getEnumDescription(anEnum, locale);
			// A null description, or one that starts and ends with "???", is replaced by the
			// noDescriptionAvailable text.
			if (description == null || (description.startsWith("???") && description.endsWith("???"))) {
				description = Constants.I18N.getString(locale, "noDescriptionAvailable");
			}
			// Option id is prefix + "enum." + value; with "annotate." and value "HIGH" it is
			// "annotate.enum.HIGH".
			menuToAddTo.addMenuItem(new ActionItem(DataSourceTypeUtils.getEnumName(anEnum, locale),
					menuItemPrefix + ENUM_PREFIX + DataSourceTypeUtils.getEnumValue(anEnum),
					description));
		}
		mainMenu.render(fragmentContext);
	}

	static String processMenuOption(final AnnotationsModel model, final TreeTable treeTable,
	                                final String menuItemPrefix, final ValueEditDialog valueEditDialog,
	                                final ActionContext actionContext) {
		final String row = actionContext.getParameter("row");
		assert row != null;
		final AnnotationsModel.Annotation annotation = (AnnotationsModel.Annotation) model.getNode(row);
		assert annotation != null;
		final String option = actionContext.getParameter("option");
		assert option != null;

		// The option prefix + "clear" clears the value. This test comes before the enum-prefix
		// test.
		if (option.equals(menuItemPrefix + MENU_ITEM_CLEAR)) {
			annotation.setValue(null);
			actionContext.setPart("rows");
			return treeTable.getPath();
		} else {
			// E.g. "annotate.enum.HIGH" minus the "annotate.enum." prefix leaves "HIGH", which is
			// looked up among the type's instances.
			final String enumItemPrefix = menuItemPrefix + ENUM_PREFIX;
			if (option.startsWith(enumItemPrefix)) {
				final Type type = annotation.getProperty().getValueType();
				assert type != null && type.isEnum();
				final DataObject instance = type.getInstance(option.substring(enumItemPrefix.length()));
				annotation.setValue(instance);
				actionContext.setPart("rows");
				return treeTable.getPath();
			} else {
				// Any other option, such as prefix + "edit", opens the value editor for the row.
				return prepareToEditAnnotation(annotation, row, valueEditDialog, actionContext);
			}
		}
	}

	static void processSetAnnotationValue(final ValueEditDialog valueEditDialog,
	                                      final AnnotationsModel model, final ActionContext actionContext) {
		final String row = actionContext.getParameter("row");
		assert row != null;
		// Reads the value from the editor that prepareToEditAnnotation installed; the row id comes
		// from the same request.
		final Object value = valueEditDialog.getEditor().getValue(actionContext);
		final AnnotationsModel.Annotation annotation = (AnnotationsModel.Annotation) model.getNode(row);
		assert annotation != null;
		annotation.setValue(value);
	}
}

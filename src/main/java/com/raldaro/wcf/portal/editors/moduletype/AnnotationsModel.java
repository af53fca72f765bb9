/*
 * Keeps a working copy of one element's annotation values as a flat, one-level tree table model.
 * setAnnotatedElement snapshots values into Annotation rows, the table reads names, values and
 * tooltips from them, and the editors change them through setValue. updateAnnotatedElement then
 * writes all rows back. Rows cannot be deleted.
 */
package com.raldaro.wcf.portal.editors.moduletype;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.datasupport.wcfdo.AnnotatedElement;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.editors.models.IndexedListTreeTableModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class AnnotationsModel extends IndexedListTreeTableModel<AnnotationsModel.Annotation> {
	private static final String NAME = "name";
	private static final String VALUE = "value";
	private static final String[] COLUMN_NAMES = new String[] { NAME, VALUE  };

	private final List<Annotation> annotations;
	/**
	 * Decides the placeholder text shown for a null value.
	 */
	private final boolean supportsInherit;
	private AnnotatedElement annotatedElement;

	AnnotationsModel(final boolean supportsInherit) {
		super(COLUMN_NAMES, Constants.I18N, false, false, false);
		this.annotations = new ArrayList<Annotation>();
		this.supportsInherit = supportsInherit;
	}

	void setAnnotatedElement(@NotNull final AnnotatedElement annotatedElement, @NotNull final Set<String> propertiesToExclude) {
		this.annotatedElement = annotatedElement;
		// Cleared first so repeated calls replace the rows rather than append to them.
		annotations.clear();
		for (final Property aProperty : annotatedElement.getAnnotationProperties()) {
			// Multi-valued, excluded and private properties are skipped; e.g. a single-valued
			// "description" property never becomes a row.
			if (!aProperty.isMany() && !propertiesToExclude.contains(aProperty.getName()) && !aProperty.isPrivate()) {
				annotations.add(new Annotation(aProperty, annotatedElement.getAnnotation(aProperty.getName())));
			}
		}
	}

	/**
	 * Must follow setAnnotatedElement; sets each row's value, null included, under its property's
	 * name.
	 */
	void updateAnnotatedElement() {
		for (final Annotation annotation : annotations) {
			annotatedElement.setAnnotation(annotation.getProperty().getName(), annotation.getValue());
		}
	}

	/**
	 * Drops the rows but keeps the element reference; the table stays empty until
	 * setAnnotatedElement runs again.
	 */
	void cleanup() {
		annotations.clear();
	}

	public Object getValueAt(@NotNull final ComponentContext componentContext, @NotNull final Object node,
	                         final int column) {
		Annotation annotation = (Annotation) node;
		if (column == 0) {
			return annotation.getProperty().getName(componentContext.getLocale());
		} else if (column == 1) {
			Object value = annotation.getValue();
			// A null value shows the localized placeholder instead of a blank cell.
			if (value == null) {
				return Constants.I18N.getString(componentContext.getLocale(), supportsInherit ? "(inherit)" : "notSet");
			} else {
				return value;
			}
		} else {
			throw new IllegalArgumentException("unexpected column index");
		}
	}

	@Nullable
	@Override
	protected Annotation getNode(final int index) {
		return annotations.get(index);
	}

	@Override
	protected int getNodeIndex(@NotNull final Annotation node) {
		// Annotation does not override equals, so this matches by identity and gives -1 for a node
		// not in the list.
		return annotations.indexOf(node);
	}

	@NotNull
	@Override
	protected List<Annotation> getRootChildren() {
		// Returns a copy, so changes to the returned list do not touch the rows.
		List<Annotation> kids = new ArrayList<Annotation>(annotations.size() + 1);
		kids.addAll(annotations);
		return kids;
	}

	@Override
	protected void deleteNode(final int index) {
		throw new UnsupportedOperationException("deleteNode is not supported");
	}

	@Override
	public String getTooltip(@NotNull final ComponentContext componentContext, @NotNull final Object node, final int column) {
		final Annotation annotation = (Annotation) node;
		// Only the name column has a tooltip: the property's localized description.
		return column == 0 ? annotation.getProperty().getDescription(componentContext.getLocale()) : null;
	}

	static class Annotation {
		private final Property property;
		private Object value;

		Annotation(@NotNull final Property property, @Nullable final Object value) {
			this.property = property;
			this.value = value;
		}

		@NotNull
		Property getProperty() {
			return property;
		}

		@Nullable
		Object getValue() {
			return value;
		}

		void setValue(@Nullable final Object value) {
			this.value = value;
		}
	}
}

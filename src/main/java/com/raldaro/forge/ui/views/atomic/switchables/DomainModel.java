/*
 * DomainModel keeps a domain viewer's state as named properties: getImpl reads them by name, and
 * setImpl checks each value and emits property-changed events. summaryInput is derived and cannot
 * be set: it is the selected item when one exists, otherwise the filtered objects. Replacing
 * currentObjects or filteredObjects re-checks the selected item against the new list through
 * validateSelectedItem, which may clear or refresh it.
 */
package com.raldaro.forge.ui.views.atomic.switchables;

import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.TimeAware;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.datasupport.util.BaseWritable;
import com.raldaro.forge.ui.core.module.configurations.Configuration;
import com.raldaro.forge.ui.core.module.icons.Icon;
import com.raldaro.forge.ui.core.util.TimeAwareUtils;
import com.raldaro.forge.ui.views.VisualizationState;

import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.ObjectUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * DomainModel represents the data in the domain.
 */
public class DomainModel extends BaseWritable {
    private Configuration domain;
    private Icon icon;
    /**
     * Held as the enum constant; getImpl exposes it through getDataObject, and setImpl builds it
     * from a Structure.
     */
    private VisualizationState state;
    private List<?> allObjects;
    private List<?> selectedObjects;
    private List<?> filteredObjects;
    private Object selectedItem;
    /**
     * Written only inside this class, by the selectedItem and filteredObjects branches and
     * validateSelectedItem; setImpl has no case for it.
     */
    private Object summaryInput;

    /**
     * Construct a new instance.
     *
     * @param type the type information for the instance
     */
    protected DomainModel(@NotNull final Type type) {
        super(type);
    }

    /**
     * Each name returns its field directly, and currentState returns null until a state has been
     * set; any other name throws.
     */
    protected Object getImpl(@NotNull final Property property,
                             @NotNull final String propertyName,
                             @Nullable final Locale locale) {
        if ("domain".equals(propertyName)) {
            return this.domain;
        } else if ("icon".equals(propertyName)) {
            return this.icon;
        } else if ("currentState".equals(propertyName)) {
            return state == null ? null : state.getDataObject();
        } else if ("objects".equals(propertyName)) {
            return this.allObjects;
        } else if ("currentObjects".equals(propertyName)) {
            return this.selectedObjects;
        } else if ("filteredObjects".equals(propertyName)) {
            return this.filteredObjects;
        } else if ("selectedItem".equals(propertyName)) {
            return this.selectedItem;
        } else if ("summaryInput".equals(propertyName)) {
            return summaryInput;
        } else {
            throw new IllegalArgumentException("Unknown property requested: " + propertyName + ", type: " + this.type.getResolvablePath());
        }
    }

    protected void setImpl(@NotNull final Property property,
                           @NotNull final String propertyName,
                           @Nullable final Object value) {
        if ("domain".equals(propertyName)) {
            if ((value == null) || !(value instanceof Configuration)) {
                throw new IllegalArgumentException("Invalid value for Domain; must be a non-null Domain configuration object.");
            }

            final Configuration tmp_domain = (Configuration) value;
            // equalsTimeAware decides what counts as a change, so setting an equal domain again
            // stores nothing and emits no event.
            if (!TimeAwareUtils.equalsTimeAware(this.domain, tmp_domain)) {
                this.domain = tmp_domain;
                this.emitPropertyChanged(propertyName, value);
            }
        } else if ("icon".equals(propertyName)) {
            // Unlike the other properties, icon is not type-checked and emits no event; a value
            // that is not an Icon fails the cast with ClassCastException.
            this.icon = (Icon) value;
        } else if ("currentState".equals(propertyName)) {
            if ((value == null) || !(value instanceof Structure)) {
                throw new IllegalArgumentException("Invalid value for Current State; must be a non-null DataObject of type VisualizationState.");
            }

            // The enum is found by the name in the structure's "value" entry; valueOf throws
            // IllegalArgumentException for an unknown name. The event carries the original
            // Structure, not the enum.
            final VisualizationState tmp_state = VisualizationState.valueOf((String) ((Structure) value).get("value"));
            if (tmp_state != this.state) {
                this.state = tmp_state;
                this.emitPropertyChanged(propertyName, value);
            }
        } else if ("objects".equals(propertyName)) {
            if ((value == null) || !(value instanceof List)) {
                throw new IllegalArgumentException("Invalid value for Objects; must be a non-null List of Objects.");
            }

            // Emits on every call, even when the same list is passed again.
            this.allObjects = (List) value;
            this.emitPropertyChanged(propertyName, value);
        } else if ("currentObjects".equals(propertyName)) {
            if ((value == null) || !(value instanceof List)) {
                throw new IllegalArgumentException("Invalid value for Current Objects; must be a non-null List of Objects.");
            }

            this.selectedObjects = (List) value;
            this.emitPropertyChanged("currentObjects", this.selectedObjects);
            //verify if selectedItem is valid
            validateSelectedItem(this.selectedObjects);
        } else if("selectedItem".equals(propertyName)) {
            if(!TimeAwareUtils.equalsTimeAware(selectedItem, value)) {
                // No type check; the event emitted is summaryInput, not selectedItem.
                this.selectedItem = value;
                // selectedItem is null when a single object is selected and then deselected. THe summaryInput should show
                // all objects when deselected.
                summaryInput = selectedItem != null ? selectedItem : filteredObjects;
                this.emitPropertyChanged("summaryInput", summaryInput);
            }
        } else if ("filteredObjects".equals(propertyName)) {
            if ((value == null) || !(value instanceof List)) {
                throw new IllegalArgumentException("Invalid value for Filtered Objects; must be a non-null List of Objects.");
            }

            // No filteredObjects event is emitted; only summaryInput may change.
            filteredObjects = (List) value;

            // if no item is currently selected
            if (selectedItem == null) {
                summaryInput = filteredObjects;
                this.emitPropertyChanged("summaryInput", summaryInput);
            } else { //verify if selectedItem is valid
                validateSelectedItem(filteredObjects);
            }
        } else {
            // Also reached for summaryInput, which has no setter case.
            throw new IllegalArgumentException("Unknown property specified: " + propertyName + ", type: " + this.type.getResolvablePath());
        }
    }

    /**
     * Keeps the selected item consistent with the given list and emits summaryInput only when it
     * changes.
     */
    private void validateSelectedItem(@NotNull final List<?> tmpList) {
        if (selectedItem != null) {
            if (!tmpList.contains(selectedItem)) { //Selected item is no longer part of objects; reset
                selectedItem = null;
                // After a currentObjects update this points summaryInput at the current objects,
                // not at filteredObjects.
                summaryInput = tmpList;
                this.emitPropertyChanged("summaryInput", summaryInput);
            } else {
                int index = tmpList.indexOf(selectedItem);
                // The list element equals the selection but may be a newer instance. Example: the
                // selection X has range r1 and the list holds X' with range r2, so X' becomes both
                // selectedItem and summaryInput. Items that are not TimeAware are kept unchanged.
                Object current = tmpList.get(index);
                if (selectedItem instanceof TimeAware && current instanceof TimeAware) {
                    if (!ObjectUtils.equals(((TimeAware)selectedItem).getTimeRange(), ((TimeAware)current).getTimeRange())) {
                        selectedItem = current;
                        summaryInput = current;
                        this.emitPropertyChanged("summaryInput", current);
                    }
                }
            }
        }
    }
}

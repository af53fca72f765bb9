/*
 * Shows the public properties of a type as a checkbox table and turns the checked names into a set
 * of paths. processInput rebuilds the paths from the table selection, then pushes them into one of
 * two targets. With a table configuration, the target is its columns. Without one, when the
 * key-value component is chosen, the target is the items of the view built by getCurrentView. The
 * table rows, the selection indexes and the paths all refer to the same sorted property list.
 */
package com.raldaro.wcf.components.portal.wizards.panels;

import com.raldaro.wcf.components.portal.components.PortletUtils;
import com.raldaro.wcf.components.portal.wizards.models.WizardOption;
import com.raldaro.wcf.components.portal.wizards.models.WizardOptionModel;
import com.raldaro.wcf.components.util.PanelHelper;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.providers.ProviderFromComponentEntity;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.TypedInput;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.base.ContextInputImpl;
import com.raldaro.wcf.core.module.config.ConfigDataUtils;
import com.raldaro.wcf.core.module.config.impl.ConfigDataObjectImpl;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.ContextRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.view.impl.ViewImpl;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.portal.components.AbstractContainer;
import com.raldaro.wcf.portal.components.WizardPanel;
import com.raldaro.wcf.portal.components.optionselect.OptionSelect;
import com.raldaro.wcf.portal.components.table.SimplifiedAbstractTableModel;
import com.raldaro.wcf.portal.components.table.Table;
import com.raldaro.wcf.portal.components.table.TableModelException;
import com.raldaro.wcf.portal.components.table.TableState;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wizard panel that picks the properties of a type to show. With a table configuration, the
 * chosen properties become its columns; without one, they are shown for one object as key-value
 * pairs or as a label, whichever the user chooses.
 */
public class PropertiesSelectionPanel extends AbstractContainer implements WizardPanel {
    private static final I18n I18N = I18n.getInstance("com.raldaro.wcf.components.portal");
    /** The components the properties of one object can be shown with. */
    private static final String[] COMPONENTS = {"wcf.key-value", "wcf.label"};

    private final RuntimeValue rv;
    private final ConfigDataObject configuration;
    private final ContextKeyMetaDataProvider provider;
    private final ContextInput input;
    private final List<Property> properties = new ArrayList<Property>();
    private final Table propertiesTable;
    private final Set<String> paths;
    /**
     * The key-value component is used until the user picks another.
     */
    private String componentId = COMPONENTS[0];
    /**
     * Built lazily by getCurrentView and reset to null when the component changes, so the next
     * call builds a view of the new component.
     */
    private View currentView;

    public PropertiesSelectionPanel(@NotNull String id, @NotNull String wizardPath, @NotNull RuntimeValue rv, @NotNull Type type,
                                    @Nullable ConfigDataObject configuration, @Nullable ContextInput input) {
        // Single-object mode: there is no provider and no path chosen yet, so every box starts
        // unchecked.
        this(id, wizardPath, rv, type, configuration, null, input, new LinkedHashSet<String>());
    }

    public PropertiesSelectionPanel(@NotNull String id, @NotNull String wizardPath, @Nullable RuntimeValue rv, @Nullable Type type,
                                    @NotNull ConfigDataObject configuration, @NotNull ContextKeyMetaDataProvider provider,
                                    @NotNull Set<String> paths) {
        // Table mode: the given paths are preselected, so their rows start checked.
        this(id, wizardPath, rv, type, configuration, provider, null, paths);
    }

    private PropertiesSelectionPanel(@NotNull String id, @NotNull String wizardPath, @Nullable RuntimeValue rv, @Nullable Type type,
                                     @Nullable ConfigDataObject configuration, @Nullable ContextKeyMetaDataProvider provider,
                                     @Nullable ContextInput input, @NotNull Set<String> paths) {
        super(id, wizardPath);
        this.rv = rv;
        this.configuration = configuration;
        this.provider = provider;
        this.input = input;
        // The paths are copied, so rewriting them in processInput does not change the caller's
        // set.
        this.paths = new LinkedHashSet<String>(paths);
        if (type != null) {
            properties.addAll(type.getPublicProperties());
            // Sorting uses the plain name and compareTo, which is case-sensitive, so "Zeta" sorts
            // before "alpha". The sort must come before the model and the preselection below,
            // because rows and selection indexes are positions in this list.
            Collections.sort(properties, new Comparator<Property>() {
                public int compare(Property p1, Property p2) {
                    return p1.getName().compareTo(p2.getName());
                }
            });
        }
        propertiesTable = new Table(path, "propertiesTable");
        propertiesTable.setOption("enableMouseRowSelection", "false");
        TableState state = propertiesTable.getTableState();
        state.setModel(new PropertiesModel());
        state.setCheckboxVisible(true);
        state.setMultiSelection(true);
        state.setSortable(false);
        for (int i = 0; i < properties.size(); i++) {
            // Rows whose property name is among the paths start checked. For example, paths
            // {"size"} with sorted properties [name, size] select index 1.
            if (this.paths.contains(properties.get(i).getName())) {
                state.getTableSelectionModel().addSelectionIndex(i);
            }
        }
        addComponent(propertiesTable);
    }

    @Override
    public void render(@NotNull RenderContext renderContext) throws IOException {
        Locale locale = renderContext.getLocale();
        Writer out = renderContext.getOut();
        PanelHelper.renderPanelSummary(renderContext, I18N.getHtmlString(locale, getId() + "Title"),
                I18N.getHtmlString(locale, getId() + "Help"), "10", false);
        // The component choice only matters without a table configuration, so only then is the
        // option select shown.
        if (configuration == null) {
            List<WizardOption> options = new ArrayList<WizardOption>();
            for (String component : COMPONENTS) {
                options.add(new WizardOption(component));
            }
            OptionModel model = new OptionModel(options);
            // componentId only ever holds a member of COMPONENTS, so the selected index is 0 or 1.
            model.setSelectedOption(Arrays.asList(COMPONENTS).indexOf(componentId));
            new OptionSelect<WizardOption>("optionSelect", model).render(renderContext);
        }
        out.append("<div class=\"border\" style=\"height: 25em; overflow: auto;\">");
        propertiesTable.render(renderContext);
        out.append("</div>");
    }

    /** Takes the checked properties and the chosen component; at least one property is needed. */
    @Override
    public boolean processInput(@NotNull ComponentContext componentContext) {
        // The set is rebuilt from scratch, so its order follows the sorted property list, not the
        // order of clicks.
        paths.clear();
        for (Integer index : propertiesTable.getTableState().getTableSelectionModel()
                .getSelectionIndexes(properties.size(), componentContext)) {
            paths.add(properties.get(index).getName());
        }
        String chosen = StringUtils.stripToNull(componentContext.getParameter("option"));
        // Only a known component that differs from the current one replaces it. A missing or
        // unchanged value keeps the current view and its items.
        if (chosen != null && Arrays.asList(COMPONENTS).contains(chosen) && !chosen.equals(componentId)) {
            componentId = chosen;
            currentView = null;
        }
        if (configuration != null) {
            updateColumns(componentContext);
        } else if (COMPONENTS[0].equals(componentId)) {
            updateItems(componentContext);
        }
        // With nothing checked this returns false, even though a new component choice above has
        // already been kept.
        return !paths.isEmpty();
    }

    public boolean enableNext() {
        return !paths.isEmpty();
    }

    /** A table may be finished once it has columns; the properties of one object still need their editor. */
    public boolean enableFinish() {
        return configuration != null && !paths.isEmpty();
    }

    /** The chosen properties' paths, in the order of the list. */
    @NotNull
    public Set<String> getPaths() {
        // This is the panel's own set, which the next processInput clears and refills.
        return paths;
    }

    /** The view that shows the chosen properties of the object, made of the chosen component. */
    @NotNull
    public View getCurrentView() {
        if (currentView == null) {
            View view = new ViewImpl(componentId, "nested", false);
            view.addContextInput(ContextInputImpl.createDefaultTimeRangeInput());
            // The object input is declared only when the value comes from the context and an input
            // description was given, and the copy is marked required.
            if (rv instanceof ContextRuntimeValue && input != null) {
                view.addContextInput(new ContextInputImpl(input.getName(), input.getValueType(), input.getList(),
                        TypedInput.Usage.required, false));
            }
            view.setConfiguration(ConfigDataUtils.createComponentConfig(componentId));
            // The shown object is bound under "inputObject", the key the created items and columns
            // read from.
            view.getContext().put("inputObject", rv);
            currentView = view;
        }
        return currentView;
    }

    /** Columns of unchecked properties are dropped, and checked properties without a column get one. */
    private void updateColumns(@NotNull ComponentContext componentContext) {
        // The list is copied so columns can be removed while iterating, and the whole list is set
        // back at the end.
        List<ConfigDataObject> columns = new ArrayList<ConfigDataObject>(configuration.<ConfigDataObject>getList("columns"));
        Set<String> missing = new LinkedHashSet<String>(paths);
        for (Iterator<ConfigDataObject> it = columns.iterator(); it.hasNext(); ) {
            Object value = it.next().get("value");
            // Only columns that read a path from "currentRow" count as property columns; every
            // other column is kept as it is. A property column stays when its path is still
            // checked and is removed otherwise. A second column with the same path finds the path
            // already taken and is removed.
            if (value instanceof ContextRuntimeValue && "currentRow".equals(((ContextRuntimeValue) value).getInputKey())) {
                String columnPath = ((ContextRuntimeValue) value).getPath();
                if (!missing.remove(columnPath)) {
                    it.remove();
                }
            }
        }
        // Checked paths without a column are appended in path order. For columns [name, size,
        // custom] and paths {owner, size}, name goes, size and custom stay, and owner is added,
        // giving [size, custom, owner].
        for (String missingPath : missing) {
            columns.add(PortletUtils.createNewColumn(componentContext, missingPath, provider));
        }
        configuration.set("columns", columns);
    }

    /** The key-value view shows the checked properties as the items of its one group. */
    private void updateItems(@NotNull ComponentContext componentContext) {
        View view = getCurrentView();
        ConfigDataObject config = view.getConfiguration();
        List<ConfigDataObject> groups = config.getList("groups");
        // With no group yet, a new one is made from the value type of the configuration's groups
        // property.
        ConfigDataObject group = groups.isEmpty()
                ? new ConfigDataObjectImpl(config.getType().getProperty("groups").getValueType()) : groups.get(0);
        List<ConfigDataObject> items = new ArrayList<ConfigDataObject>();
        Set<String> missing = new LinkedHashSet<String>(paths);
        for (ConfigDataObject item : group.<ConfigDataObject>getList("items")) {
            Object value = item.get("value");
            // Items of unchecked paths, and items whose value is not a ContextRuntimeValue, are
            // dropped. Kept items stay in their old order and new items follow.
            if (value instanceof ContextRuntimeValue && missing.remove(((ContextRuntimeValue) value).getPath())) {
                items.add(item);
            }
        }
        ContextKeyMetaDataProvider viewProvider = new ProviderFromComponentEntity(view);
        for (String missingPath : missing) {
            items.add(PortletUtils.createNewItem(componentContext, missingPath, viewProvider));
        }
        group.set("items", items);
        // The configuration ends up with exactly one group, so any groups after the first are
        // dropped.
        config.set("groups", Collections.singletonList(group));
    }

    private final class PropertiesModel extends SimplifiedAbstractTableModel {
        private PropertiesModel() {
            super(new String[]{"name"}, I18N);
        }

        /**
         * Nothing needs reloading: the row list is filled in the constructor and never changes
         * afterwards.
         */
        public void refresh(@NotNull ComponentContext componentContext) throws TableModelException {
            // the properties of the type are fixed
        }

        public int getRowCount(@NotNull ComponentContext componentContext) {
            return properties.size();
        }

        public Object getRowAt(int row) {
            return properties.get(row);
        }

        public int getRowIndexOf(@NotNull Object rowObject) {
            return properties.indexOf(rowObject);
        }

        @Nullable
        public Object getValueAt(@NotNull ComponentContext componentContext, int row, int column) {
            // The cell shows the localized name, while the paths use the plain name.
            return properties.get(row).getName(componentContext.getLocale());
        }

        @Nullable
        public Object getTooltip(@NotNull ComponentContext componentContext, int row, int column) {
            // The tooltip is the property's localized description.
            return properties.get(row).getDescription(componentContext.getLocale());
        }

        @Nullable
        public String getEmptyMessage(@NotNull ComponentContext componentContext) {
            return I18N.getString(componentContext.getLocale(), "noProperties");
        }
    }

    private static final class OptionModel extends WizardOptionModel {
        private OptionModel(@NotNull List<WizardOption> options) {
            super(options, "propertiesComponent", null);
        }
    }
}

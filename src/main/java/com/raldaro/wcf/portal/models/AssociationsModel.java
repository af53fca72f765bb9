/*
 * Lists the associations of each module in a tree table, either for one fixed usage or for all
 * usages. The usage given at creation does three things. It picks the column set, it makes accept
 * drop associations of other usages, and it decides how the second column is filled. With no usage
 * fixed, that column shows each association's localized usage name. Otherwise a ColumnValue
 * visitor reads the kind-specific value, such as tags, the configured name or text, category names
 * or cards. Instances are created only through getInstance.
 */
package com.raldaro.wcf.portal.models;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.Association;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.association.ActionAssociation;
import com.raldaro.wcf.core.module.association.AlarmAssociation;
import com.raldaro.wcf.core.module.association.AssociationFilter;
import com.raldaro.wcf.core.module.association.AssociationVisitor;
import com.raldaro.wcf.core.module.association.BaseAssociation;
import com.raldaro.wcf.core.module.association.CardAssociation;
import com.raldaro.wcf.core.module.association.CategoryAssociation;
import com.raldaro.wcf.core.module.association.CustomizableAssociation;
import com.raldaro.wcf.core.module.association.DeckAssociation;
import com.raldaro.wcf.core.module.association.DomainActivityAssociation;
import com.raldaro.wcf.core.module.association.DomainAssociation;
import com.raldaro.wcf.core.module.association.EdgeAssociation;
import com.raldaro.wcf.core.module.association.MapElementAssociation;
import com.raldaro.wcf.core.module.association.MapNodeAssociation;
import com.raldaro.wcf.core.module.association.MessageAssociation;
import com.raldaro.wcf.core.module.association.NodeAssociation;
import com.raldaro.wcf.core.module.association.QuestionAssociation;
import com.raldaro.wcf.core.module.association.SummaryAssociation;
import com.raldaro.wcf.core.module.association.TabAssociation;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.filter.EntityFilter;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.table.treetable.SimpleTreeTableNode;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Associations model.
 *
 */
public class AssociationsModel extends AllEntitiesModel<Association>
{
    /**
     * Column set per usage. Each entry starts with "name" and has at most one more column, so for
     * a fixed usage only column 1 goes to the visitor.
     */
    private static final Map<Association.Usage, String[]> COLUMN_NAMES = new HashMap<>();
    /**
     * Used when no usage is fixed: the name plus the usage of each association.
     */
    private static final String[] ANY_COLUMN_NAMES = {"name", "usage"};

    static
    {
        COLUMN_NAMES.put(Association.Usage.action, new String[]{"name", "tags"});
        COLUMN_NAMES.put(Association.Usage.alarm, new String[]{"name"});
        COLUMN_NAMES.put(Association.Usage.category, new String[]{"name", "canonicalName"});
        COLUMN_NAMES.put(Association.Usage.customizable, new String[]{"name", "canonicalName"});
        COLUMN_NAMES.put(Association.Usage.domain, new String[]{"name", "canonicalName"});
        COLUMN_NAMES.put(Association.Usage.domainActivity, new String[]{"name"});
        COLUMN_NAMES.put(Association.Usage.edge, new String[]{"name", "tags"});
        COLUMN_NAMES.put(Association.Usage.mapElement, new String[]{"name", "canonicalName"});
        COLUMN_NAMES.put(Association.Usage.mapNode, new String[]{"name", "tags"});
        COLUMN_NAMES.put(Association.Usage.message, new String[]{"name", "text"});
        COLUMN_NAMES.put(Association.Usage.node, new String[]{"name", "tags"});
        COLUMN_NAMES.put(Association.Usage.question, new String[]{"name", "categories"});
        COLUMN_NAMES.put(Association.Usage.tab, new String[]{"name", "tags"});
        COLUMN_NAMES.put(Association.Usage.summary, new String[]{"name"});
        COLUMN_NAMES.put(Association.Usage.card, new String[]{"name"});
        COLUMN_NAMES.put(Association.Usage.deck, new String[]{"name"});
    }

    /**
     * Null means associations of all usages are listed; the value never changes after
     * construction.
     */
    private final Association.Usage usage;

    private AssociationsModel(@Nullable AssociationFilter filter,
                              boolean allowNoSelection,
                              EnumSet<AllModuleItemsModel.ModuleGroup> moduleGroups,
                              @Nullable Association.Usage usage)
    {
        // For example, usage message gives the columns name and text, and a null usage gives name
        // and usage.
        super("Associations", allowNoSelection, moduleGroups, usage != null ? COLUMN_NAMES.get(usage) : ANY_COLUMN_NAMES, (EntityFilter) filter);
        this.usage = usage;
        setUseIdForNone(true);
    }

    @Override
    protected Collection<Association> getEntities(Module module)
    {
        return module.getAssociations();
    }

    @Override
    public Object getValueAt(@NotNull ComponentContext componentContext, @NotNull Object node, int column)
    {
        if (node instanceof EntityNode)
        {
            Association association = (Association) ((EntityNode) node).getEntity();
            // Entity rows go to the private overload; other nodes show text only in column 0 and
            // blank elsewhere.
            return getValueAt(association, column, componentContext.getLocale());
        }
        else
        {
            if (column == 0)
            {
                return ((SimpleTreeTableNode) node).getText(componentContext.getLocale());
            }
            else
            {
                // The assert checks only when assertions are enabled; otherwise any other index
                // also returns an empty string.
                assert column == 1 || column == 2 : "invalid column index: " + column;
                return "";
            }
        }
    }

    /**
     * Column 0 is always the localized display name. For any other column, all-usage mode returns
     * the association's usage name, or the localized "unknown" when it has none. Single-usage mode
     * returns whatever the visitor stored.
     */
    private Object getValueAt(Association association, int column, Locale locale)
    {
        if (column == 0)
        {
            return association.getDisplayName(locale);
        }
        else
        {
            Association.Usage usage = association.getUsage();
            if (this.usage == null)
            {
                if (usage == null)
                {
                    return Constants.I18N.getString(locale, "unknown");
                }

                return usage.name(locale);
            }

            // Example: with usage tab and column 1, visit(TabAssociation) stores the tags, and
            // getValue returns them.
            ColumnValue columnValue = new ColumnValue(column);
            ((BaseAssociation) association).accept(columnValue);
            return columnValue.getValue();
        }
    }

    @Override
    protected boolean accept(Association association, @NotNull ComponentContext componentContext)
    {
        // When a usage is fixed, associations of any other usage, including those with no usage,
        // are rejected before the base class's checks.
        if (usage != null && association.getUsage() != usage)
        {
            return false;
        }

        return super.accept(association, componentContext);
    }

    /**
     * The only way to create this model: no-selection is not allowed and module groups are null.
     */
    public static AssociationsModel getInstance(@Nullable Association.Usage usage, @Nullable AssociationFilter filter)
    {
        return new AssociationsModel(filter, false, null, usage);
    }

    /**
     * Visitor that produces the second-column value for a fixed usage, with each visit storing one
     * value. The column index is used only in exception messages. The alarm and domainActivity
     * visits throw because those usages have only a name column.
     */
    private static class ColumnValue implements AssociationVisitor
    {
        private final int column;
        private Object value;

        private ColumnValue(int column)
        {
            this.column = column;
        }

        public Object getValue()
        {
            return value;
        }

        @Override
        public void visit(@NotNull ActionAssociation association)
        {
            value = association.getTags();
        }

        @Override
        public void visit(@NotNull AlarmAssociation association)
        {
            throw new IllegalStateException("Unexpected column: " + column);
        }

        @Override
        public void visit(@NotNull CategoryAssociation association)
        {
            value = getName(association);
        }

        @Override
        public void visit(@NotNull CustomizableAssociation association)
        {
            value = getName(association);
        }

        @Override
        public void visit(@NotNull DomainAssociation association)
        {
            value = getName(association);
        }

        @Override
        public void visit(@NotNull DomainActivityAssociation association)
        {
            throw new IllegalStateException("Unexpected column: " + column);
        }

        @Override
        public void visit(@NotNull EdgeAssociation association)
        {
            value = association.getTags();
        }

        @Override
        public void visit(@NotNull MessageAssociation association)
        {
            ConfigDataObject configuration = association.getConfiguration();
            // Fills the "text" column of message associations; a missing configuration gives an
            // empty string.
            value = configuration == null ? "" : configuration.get("text");
        }

        @Override
        public void visit(@NotNull NodeAssociation association)
        {
            value = association.getTags();
        }

        @Override
        public void visit(@NotNull MapNodeAssociation association)
        {
            value = association.getTags();
        }

        @Override
        public void visit(@NotNull QuestionAssociation association)
        {
            // Question associations show their category names in the "categories" column.
            value = association.getCategoryNames();
        }

        @Override
        public void visit(@NotNull MapElementAssociation association)
        {
            value = getName(association);
        }

        @Override
        public void visit(@NotNull SummaryAssociation association)
        {
            value = getName(association);
        }

        @Override
        public void visit(@NotNull TabAssociation association)
        {
            value = association.getTags();
        }

        @Override
        public void visit(@NotNull DeckAssociation association)
        {
            value = association.getCards();
        }

        @Override
        public void visit(@NotNull CardAssociation association)
        {
            value = getName(association);
        }

        /**
         * Reads the "name" entry of the association's configuration, or an empty string when there
         * is none. Shared by the kinds whose extra column is canonicalName, and by summary and
         * card.
         */
        private static Object getName(@NotNull BaseAssociation association)
        {
            ConfigDataObject configuration = association.getConfiguration();
            return configuration == null ? "" : configuration.get("name");
        }
    }
}

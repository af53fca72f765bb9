package com.raldaro.wcf.core.module.association;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.module.Association;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.references.ViewReference;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.util.Metadata2NamespaceLoader;
import com.raldaro.wcf.data.wcfdo.Type;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tab association.
 */
public class TabAssociation extends TagAssociation {

    /**
     * WCF Tab association type.
     */
    public static final Type TYPE = Metadata2NamespaceLoader.getType("TabAssociation");

    /**
     * Property name for the failover {@link #getView view}.
     */
    public static final String FAILOVER_PROPERTY_NAME = "failoverView";

    /**
     * Property name for the {@link #getView view}.
     */
    public static final String VIEW_PROPERTY_NAME = "view";
    /**
     * Context input key treated as not making a tab input-specific.
     */
    private static final String TIME_RANGE = "timeRange";
    private static final Log LOG = LogFactory.getLog(TabAssociation.class);


    /**
     * Selects which tabs are included, depending on their context inputs.
     */
    public enum IncludeMode {
        anyTab
        , tabsWithInputs
        , tabsWithoutInputs
    }

    /**
     * (De)serialization constructor.
     */
    protected TabAssociation() {
        this(false, null);
    }

    /**
     * Creates a new TabAssociation, optionally initializing it with an uuid-generated ID.
     *
     * @param setUuid if true, the ID is initialized with a generated UUID
     */
    public TabAssociation(final boolean setUuid) {
        this(setUuid, null);
    }

    /**
     * Creates a new TabAssociation.
     *
     * @param setUuid if true, the ID is initialized with a generated UUID
     * @param id      the id to use for this association
     */
    public TabAssociation(final boolean setUuid, final String id) {
        super(setUuid, id, TYPE, Association.Usage.tab);
    }

    /**
     * Returns the view that displays the tab, falling back to the failover view.
     *
     * @return a View object, or null if neither view can be found
     */
    @Nullable
    public View getView() {
        ConfigDataObject config = getConfiguration();
        ViewReference vr = (ViewReference) config.get(VIEW_PROPERTY_NAME);
        if (vr == null) {
            return null;
        }
        View tabView = null;
        try {
            tabView = vr.getEntity();
        } catch ( DefinitionNotFoundException dnfe ) {
            LOG.debug( "Unable to find view for tab (id=\"" + vr.getViewId() + "\").", dnfe );
        }     
        // The failover view is consulted only when the primary reference is set but does not
        // resolve. No primary reference returns null without looking at the failover.
        if (tabView == null) {
            vr = (ViewReference) config.get(FAILOVER_PROPERTY_NAME);
            if (vr != null) {
                try {
                    tabView = vr.getEntity();
                } catch ( DefinitionNotFoundException dnfe ) {
                    LOG.warn( "Unable to find view for tab and failover not found.", dnfe );
                }
            }
        }
        return tabView;
    }

    /**
     * anyTab accepts every tab. tabsWithInputs needs at least one input other than a lone
     * timeRange. tabsWithoutInputs accepts no inputs or only timeRange. For example, {timeRange}
     * counts as without inputs, while {host, timeRange} counts as with inputs.
     */
    public boolean isInputRuleSatisfied(IncludeMode mode) {
        if (mode == IncludeMode.anyTab) {
            return true;
        }
        Map<String, ContextInput> inputs = getContextInputs();

        // if there are no inputs then only show this on the non specific tabs
        if (mode == IncludeMode.tabsWithInputs) {
            if (inputs.isEmpty()) {
                return false;
            }
            // The time association is set and includes no additional context needed.  only show the time and not host specific tabs
            if (inputs.size() == 1 && inputs.containsKey(TIME_RANGE)) {
                return false;
            }
        }
        //Only show the time display and non host specific tabs
        if (mode == IncludeMode.tabsWithoutInputs) {
            if (inputs.size() > 1) {
                return false;
            }
            // the only tab we want to show is time
            if (inputs.size() == 1 && !inputs.containsKey(TIME_RANGE)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Return whether the tab is currently displayed based on the user configurable boolean expression "display".
     * Warns and evaluates to true if there is an expression evaluation error.
     * @param componentContext current context.
     * @param tabContext context in which this tab is evaluated.
     * @return resolved display value resulting from evaluated runtime expression.
     */
    public boolean isCurrentlyDisplayed(ComponentContext componentContext, Context tabContext) {
        ConfigDataObject config = getConfiguration();
        // The tab context is pushed so the "display" expression sees the tab's own inputs, and
        // popped afterwards to restore the caller's context.
        componentContext.pushContext(tabContext);
        boolean result = true;
        try {
            // Defaults to true: an evaluation error leaves the tab displayed after a warning.
            result = PropertyAccessor.getBoolean(componentContext, config, "display");
        } catch (RuntimeValueException rve) {
            LOG.warn("Error evaluating the display property of a tab", rve);
        } finally {
            componentContext.popContext();
        }
        return result;
    }

    @Override
    public void accept(@NotNull final AssociationVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        } else {
            if (!(obj instanceof TabAssociation)) {
                return false;
            }

            return super.equals(obj);
        }
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}

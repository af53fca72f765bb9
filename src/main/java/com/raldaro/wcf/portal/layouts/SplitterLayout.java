/*
 * Lays out two child windows as a splitter whose divider position can be kept in the view
 * configuration. The persistence flag, proportional flag and position are cached from the
 * configuration when the component is built and again after each reload. The positionChanged
 * action updates the cached position and writes it back only when persistence is on. The nested
 * custom logic requires exactly two windows.
 */
package com.raldaro.wcf.portal.layouts;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.info.BaseContainerCustomLogic;
import com.raldaro.wcf.core.module.ComponentEntity;
import com.raldaro.wcf.core.module.CompositeView;
import com.raldaro.wcf.core.module.Scrollbars;
import com.raldaro.wcf.core.module.Window;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.portal.viewcomponents.BaseContainerViewComponent;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SplitterLayout extends BaseContainerViewComponent
{
    public static final String ID = "wcf.splitter";
    protected static final String PERSIST_POSITION_PROPERTY = "persistPosition";
    protected static final String PROPORTIONAL_PROPERTY = "proportionalLayout";
    protected static final String POSITION_PROPERTY = "position";
    protected static final String DIRECTION_PROPERTY = "direction";
    protected static final String VERTICAL_DIRECTION = "vertical";

    /**
     * Cached configuration values; they match the configuration only as of the last processConfig
     * call from the constructor or a reload.
     */
    protected boolean persistPosition;
    protected boolean proportional;
    protected String position;

    public SplitterLayout(BaseViewComponent.Builder builder) {
        super(builder);
        processConfig();
    }

    @Override
    protected void reloadViewConfiguration() {
        super.reloadViewConfiguration();
        // Called after the parent reload, so the cached fields are read from the configuration the
        // parent leaves in place.
        processConfig();
    }

    @Override
    public Scrollbars getScrollbars() {
        return Scrollbars.hidden;
    }

    @Override
    public boolean needsMargins() {
        return false;
    }

    private void processConfig() {
        ConfigDataObject config = getConfiguration();
        persistPosition = config.getBoolean(PERSIST_POSITION_PROPERTY);
        proportional = config.getBoolean(PROPORTIONAL_PROPERTY);
        position = config.getString(POSITION_PROPERTY);
    }

    @Nullable
    @Override
    public Reaction handleAction(@NotNull ActionContext actionContext, @Nullable String action) throws IOException {
        if ("positionChanged".equals(action)) {
            // The new position always replaces the cached field, but reaches the configuration
            // only when persistPosition is set; otherwise the next reload resets it from the
            // configuration.
            position = actionContext.getParameter("position");
            if (persistPosition) {
                getConfiguration().set(POSITION_PROPERTY, position);
            }
            // no further handling is needed for a position change
            return BREAK_FLOW;
        }

        // Any other action, including null, goes to the base container's handling.
        return super.handleAction(actionContext, action);
    }

    public static class CustomLogic extends BaseContainerCustomLogic
    {
        /**
         * Windows may have scrollbars even though the splitter itself always reports hidden
         * scrollbars.
         */
        public boolean supportsScrollbarsOnWindows() {
            return true;
        }

        /**
         * Validate the object, adding a message to the given error list for each problem found.
         * <p/>
         * {@inheritDoc}
         */
        @Override
        public void validate(@NotNull ComponentEntity componentEntity, @NotNull List<String> errors,
                             @NotNull ComponentContext componentContext, @NotNull ContextKeyMetaDataProvider provider) {
            // view has to contain exactly 2 views
            Collection<Window> windows = ((CompositeView)componentEntity).getWindows();
            I18n i18n = componentInfo.getI18n();
            // The cast assumes the entity is a CompositeView; any count other than two, for
            // example one or three windows, adds one need2Views error.
            if (windows.size() != 2) {
                String error = i18n.getString(componentContext.getLocale(), "need2Views");
                errors.add(error);
            }
        }
    }
}

package com.raldaro.wcf.core.component.info;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.module.ComponentEntity;
import com.raldaro.wcf.core.module.CompositeView;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.Window;
import com.raldaro.wcf.core.util.LogBuffer;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Container defaults: every contained view passes the filter, nothing is validated and scrollbars
 * on windows are not supported. Subclasses override only the parts they need.
 */
public class BaseContainerCustomLogic extends AbstractComponentCustomLogic implements ContainerCustomLogic
{
    /**
     * Off until setOverallValidation is called. This class only records the flag; subclasses read
     * it through isOverallValidation.
     */
    private boolean overallValidation = false;

    /**
     * {@inheritDoc}
     */
    @Override
    public void setOverallValidation(boolean enable)
    {
        this.overallValidation = enable;
    }

    protected boolean isOverallValidation()
    {
        return overallValidation;
    }

    @Override
    public boolean filterContainedView(CompositeView containerView, View.FilterBy containedViewFilter,
                                       @Nullable Window window, View containedView, ContextKeyMetaDataProvider contextKeyMetaDataProvider,
                                       LogBuffer errorLog, ComponentContext componentContext)
    {
        // Always true, whatever the filter, window, view or context.
        return true;
    }

    /**
     * The default implementation of this method is no-op, override this method in subclasses if additional activities are required.
     *
     * @param componentEntity {@inheritDoc}
     * @param errors          {@inheritDoc}
     * @param componentContext
     * @param provider        {@inheritDoc}
     */
    @Override
    public void validate(@NotNull ComponentEntity componentEntity, @NotNull List<String> errors, @NotNull ComponentContext componentContext,
            @NotNull ContextKeyMetaDataProvider provider)
    {
    }

    /**
     * The default implementation of this method is no-op, override this method in subclasses if additional activities are required.
     *
     * @param compositeView   {@inheritDoc}
     * @param errorLog        {@inheritDoc}
     * @param componentContext
     */
    @Override
    public void doOverallValidation(CompositeView compositeView, @NotNull LogBuffer errorLog, @NotNull ComponentContext componentContext)
    {
    }

    /**
     * The default implementation of this method returns false, override this method in subclasses if scrollbars are supported.
     */
    @Override
    public boolean supportsScrollbarsOnWindows()
    {
        // Containers that support scrollbars on windows must override this to return true.
        return false;
    }
}

package com.raldaro.wcf.portal.viewcomponents;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.component.ViewComponentContainer;
import com.raldaro.wcf.core.module.Window;
import com.raldaro.wcf.portal.util.SimpleWindow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The view component shown in place of a view that cannot be found or whose component cannot be created. Its delegates report the
 * error; it names the view that failed.
 */
public class ErrorComponent extends AtomicViewComponent {

    /** The identifier of the view or type that failed. */
    @Nullable
    private final String failedId;

    /**
     * Constructs the component.
     *
     * @param builder The settings of the component.
     */
    public ErrorComponent(@NotNull BaseViewComponent.Builder builder) {
        super(builder);
        failedId = builder instanceof Builder ? ((Builder) builder).failedId : null;
    }

    @Override
    public String getViewId() {
        return failedId != null ? failedId : super.getViewId();
    }

    @NotNull
    @Override
    public String getTitleText(ComponentContext componentContext) {
        return failedId != null ? failedId : id;
    }

    /**
     * The settings of an error component.
     */
    public static class Builder extends BaseViewComponent.Builder {
        /** The identifier of the view or type that failed. */
        private final String failedId;

        /**
         * Constructs the settings for a view identifier that yields no component.
         *
         * @param container The container of the component.
         * @param failedId The identifier of the view or type that failed.
         */
        public Builder(@NotNull ViewComponentContainer container, @Nullable String failedId) {
            this(container, new SimpleWindow(failedId), failedId);
        }

        /**
         * Constructs the settings for a window whose component cannot be created.
         *
         * @param container The container of the component.
         * @param window The window that failed.
         * @param failedId The identifier of the view or type that failed.
         */
        public Builder(@NotNull ViewComponentContainer container, @NotNull Window window, @Nullable String failedId) {
            super(container, window);
            this.failedId = failedId;
        }

        @Nullable
        @Override
        protected com.raldaro.wcf.core.module.View findView() {
            return null;
        }

        @NotNull
        @Override
        public ViewComponent build() {
            return new ErrorComponent(this);
        }
    }
}

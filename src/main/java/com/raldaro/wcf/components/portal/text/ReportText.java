package com.raldaro.wcf.components.portal.text;

import com.raldaro.wcf.components.label.Label;
import com.raldaro.wcf.core.component.ComponentInfo;
import com.raldaro.wcf.core.component.ViewComponentContainer;
import com.raldaro.wcf.core.component.info.ComponentManager;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.Window;
import com.raldaro.wcf.core.module.base.ContextInputImpl;
import com.raldaro.wcf.core.module.config.ConfigDataUtils;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.view.impl.ViewImpl;
import com.raldaro.wcf.core.settings.CustomSettings;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A block of text that a user adds to a portal or a report (id "wcf.report-text"): a label whose
 * text ("text"), style and background the text dialog sets.
 */
public class ReportText extends Label {
    public static final String ID = "wcf.report-text";
    public static final ComponentInfo INFO = ComponentManager.getViewComponentInfo(ID);
    /** The renderer that text blocks are rendered with, from the global settings; null for the default. */
    @Nullable
    public static final String STRING_RENDERER_ID = CustomSettings.getGlobalSettings().getOption("default_report_builder_string_renderer");

    public ReportText(@NotNull BaseViewComponent.Builder builder) {
        super(builder);
    }

    /**
     * A new text block's view with the given name, over the default time range, whose configuration holds the text, drawn by
     * the text blocks' renderer.
     */
    @NotNull
    public static ViewImpl createView(@NotNull String displayName, @NotNull RuntimeValue text) {
        ViewImpl view = new ViewImpl(ID, "nested", false);
        view.setDisplayName(displayName);
        view.addContextInput(ContextInputImpl.createDefaultTimeRangeInput());
        ConfigDataObject config = ConfigDataUtils.createComponentConfig(ID);
        assert (config != null);
        if (STRING_RENDERER_ID != null) {
            text.setRendererId(STRING_RENDERER_ID);
        }
        config.set("text", text);
        view.setConfiguration(config);
        return view;
    }

    /** The settings of a new text block, of the given view in the given window. */
    public static class Builder extends BaseViewComponent.Builder {
        private boolean topLevelBox;

        public Builder(@NotNull ViewComponentContainer container, @NotNull View view, @NotNull Window window) {
            super(container, window);
            this.view = view;
            this.info = INFO;
        }

        /** Sets the identifier of the component. */
        @NotNull
        public Builder id(@NotNull String id) {
            this.id = id;
            return this;
        }

        @Override
        @NotNull
        public Builder title(boolean title) {
            super.title(title);
            return this;
        }

        /** Sets whether the block stands as a box of its own on the page. */
        @NotNull
        public Builder topLevelBox(boolean topLevelBox) {
            this.topLevelBox = topLevelBox;
            return this;
        }

        @Override
        @NotNull
        public ReportText build() {
            ReportText text = new ReportText(this);
            text.setTopLevelBox(topLevelBox);
            return text;
        }
    }
}

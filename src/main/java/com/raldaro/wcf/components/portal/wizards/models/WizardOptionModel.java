/*
 * Supplies an option-select control with a list of WizardOptions and takes its labels and help
 * text from the portal message bundle. The lookup keys are built from modelId and labelKey. The
 * selection is made by index through setSelectedOption and checked by equality in isSelected. The
 * size and layout values are fixed, apart from the protected imageSize that subclasses can change.
 */
package com.raldaro.wcf.components.portal.wizards.models;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.IconSize;
import com.raldaro.wcf.core.module.Size;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.portal.components.optionselect.OptionSelectModel;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WizardOptionModel implements OptionSelectModel<WizardOption> {
    protected static final I18n I18N = I18n.getInstance("com.raldaro.wcf.components.portal");

    /**
     * Kept exactly as passed in, and setSelectedOption indexes straight into it.
     */
    protected final List<WizardOption> options;
    protected final String modelId;
    protected WizardOption selectedOption;
    private String labelKey;
    protected int imageSize = 24;


    protected WizardOptionModel(@NotNull List<WizardOption> options, @Nullable String modelId) {
        this.modelId = modelId;
        this.options = options;
        // The two-argument constructor reuses modelId as the label key.
        this.labelKey = modelId;
    }

    protected WizardOptionModel(@NotNull List<WizardOption> options, @Nullable String modelId, @Nullable String labelKey) {
        this.modelId = modelId;
        this.options = options;
        this.labelKey = labelKey;
    }

    public Object getOptionValue(@NotNull WizardOption option) {
        return option.getName();
    }

    public
    @NotNull
    Collection<WizardOption> getOptions() {
        return options;
    }

    public
    @Nullable
    Object getIcon(@NotNull RenderContext renderContext, @NotNull WizardOption option) {
        return null;
    }

    public void setSelectedOption(int index) {
        // The index must be within the options list, or List.get fails.
        selectedOption = options.get(index);
    }

    @Override
    public
    @Nullable
    String getLabel(@NotNull Locale locale) {
        // The label key is "optionLabel." plus labelKey, for example "format" gives
        // "optionLabel.format". A null labelKey means no label.
        return labelKey == null ? null : I18N.getHtmlString(locale, "optionLabel." + labelKey);
    }

    @Override
    public
    @NotNull
    String getOptionLabel(@NotNull WizardOption option, @NotNull Locale locale, @Nullable Object... arguments) {
        // With modelId "export" and option "pdf" the key is "exportOption.pdf". With a null
        // modelId the option name itself is the key. The arguments are passed on for message
        // formatting.
        return I18N.getHtmlString(locale, modelId == null ? option.getName() : modelId + "Option." + option.getName(), arguments);
    }

    @Override
    public Object getOptionDescription(@NotNull WizardOption option, @NotNull Locale locale) {
        // Follows the same pattern as the label, for example "exportOptionHelp.pdf", or the bare
        // option name when modelId is null.
        return I18N.getHtmlString(locale, modelId == null ? option.getName() : modelId + "OptionHelp." + option.getName());
    }

    @Override
    public String getOptionTitle(@NotNull WizardOption option, @NotNull Locale locale) {
        return option.getTitle();
    }

    public
    @NotNull
    String getEmptyMessage(@NotNull Locale locale) {
        return "";
    }

    public boolean isDisabled(@NotNull WizardOption option) {
        return option.isDisabled();
    }

    public boolean isDisplayed(@NotNull WizardOption option) {
        return true;
    }

    public boolean isSelected(@NotNull WizardOption option) {
        // setSelectedOption must run first, since this calls equals on selectedOption.
        return selectedOption.equals(option);
    }

    @Override
    public IconSize getIconSize() {
        return IconSize.normal;
    }

    @Override
    public Size getImageSize() {
        // Builds a square from imageSize, so the default gives 24 by 24.
        return new Size(imageSize, imageSize);
    }

    public int getWidth() {
        // Width and height mirror the minimums of 265 and 425, so overriding the min methods
        // changes both.
        return getMinWidth();
    }

    public int getHeight() {
        return getMinHeight();
    }

    @Override
    public int getMinWidth() {
        return 265;
    }

    public int getMinHeight() {
        return 425;
    }

    public int getOptionHeight() {
        return 60;
    }

    public boolean isActionDefined() {
        return false;
    }

    @Override
    public boolean isSmallBox() {
        return true;
    }

    public boolean showRadioButton() {
        return true;
    }

    @Override
    public boolean needMargin() {
        return true;
    }
}

/*
 * Wraps a UnitSelector so that a DataObject unit can be edited. init creates the selector once for
 * the editor path, rendering pushes the current value into it, and validate and getValue read its
 * selection rather than request parameters.
 */
package com.raldaro.wcf.portal.editors.type;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.util.LogBuffer;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.editors.AbstractTypeEditor;
import com.raldaro.wcf.portal.editors.util.UnitSelector;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class UnitEditor extends AbstractTypeEditor<DataObject> {

    private UnitSelector unitSelector;

    public UnitEditor() {
        super("unit");
    }

    @Override
    public void init(@NotNull String parentPath, Type currentType, @NotNull TriState currentList) {
        super.init(parentPath, currentType, currentList);
        // The selector is created only on the first init; later init calls keep the same selector
        // and its selection, so init must run before render, validate or getValue.
        if (unitSelector == null) {
            unitSelector = new UnitSelector(path);
        }
    }

    @Override
    public Component getComponent(@NotNull String componentId) {
        // Returns the selector whatever id is asked for.
        return unitSelector;
    }

    @Override
    protected void renderBody(@NotNull RenderContext renderContext) throws IOException {
        unitSelector.setSelectedUnit(valueToRender, renderContext);
        unitSelector.render(renderContext);
    }

    @Override
    public void validate(@NotNull ActionContext actionContext, @NotNull LogBuffer log) {
        // A null selection is the only error reported.
        final DataObject selectedType = unitSelector.getSelectedUnit();
        if (selectedType == null) {
            log.error(Constants.I18N.getString(actionContext.getLocale(), "unitNotSelected"));
        }
    }

    @Override
    public DataObject getValue(@NotNull ComponentContext componentContext) {
        return unitSelector.getSelectedUnit();
    }
}

/*
 * Toolbar model with no groups and no actions, whose only content is a search subcomponent for a
 * table. The action queries return fixed neutral values and the script renderers write nothing.
 * The subcomponent renders the table's filter form, when one exists, next to a running-process
 * indicator inside a one-row HTML table.
 */
package com.raldaro.wcf.portal.components.table;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.datapoint.SimpleDataPoint;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.components.AbstractComponent;
import com.raldaro.wcf.portal.components.toolbar.ToolbarModel;

import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OnlyFilterToolbarModel implements ToolbarModel {
    
    /**
     * Created once per toolbar model, so every getSearchSubComponent call returns the same
     * component instance.
     */
    private final SubComponent subComponent = new SubComponent();
    /**
     * Supplies the filter form and the id used for the indicator.
     */
    @NotNull private final Table table;
    
    public OnlyFilterToolbarModel(@NotNull final Table table) {
        this.table = table;
    }

    @Override
    public boolean isShowText(final int actionIndex, @NotNull final ComponentContext componentContext) {
        return false; // not used
    }

    @Override
    public boolean isDisabled(final int actionIndex, @NotNull final ComponentContext componentContext) {
        return false; // not used
    }

    @Override
    public boolean hasDwellAction(final int actionIndex, @NotNull final ComponentContext context) {
        return false; // not used
    }
    
    @Override
    public int getActionCount(final int groupIndex) {
        return 0; // no actions, but maybe one subcomponent.
    }

    @Override
    public int getGroupCount() {
        return 0; // no groups
    }

    @Override
    @NotNull
    public DataPoint getIcon(final int actionIndex, @NotNull final ComponentContext componentContext) {
        return SimpleDataPoint.NULL_VALUE; // not used
    }

    @Override
    @NotNull
    public DataPoint getLabel(final int actionIndex, @NotNull final ComponentContext componentContext) {
        return SimpleDataPoint.NULL_VALUE; // not used
    }

    @Override
    @NotNull
    public Set<String> getStyles(final int actionIndex, @NotNull final ComponentContext componentContext) {
        return Collections.emptySet(); // not used
    }
    
    @Override
    public void renderOnClickActionScript(@NotNull final Appendable out, final int actionIndex, @NotNull final ComponentContext componentContext) throws IOException {
        // ignore
    }

    @Override
    public void renderOnMouseOverActionScript(@NotNull final Appendable out, final int actionIndex, @NotNull final RenderContext renderContext) throws IOException {
        // ignore
    }

    /**
     * Returned even when the table has no filter form; the subcomponent then shows only the
     * indicator.
     */
    @Override
    public Component getSearchSubComponent() {
        return subComponent;
    }

    @Override
    @Nullable
    public Component getCustomizerComponent() {
        return null;
    }

    @Override
    public void refresh(@NotNull final ComponentContext componentContext) {
        // ignore
    }

    @Override
    public boolean isSubComponentAlwaysInRight() {
        return false;
    }

    /**
     * An inner class so it reads the enclosing table's form and id at render time, not when the
     * toolbar model is built.
     */
    private class SubComponent extends AbstractComponent {

        @Override
        public void render(@NotNull final RenderContext renderContext) throws IOException {
            final Writer out = renderContext.getOut();
            
            out.append("<table class=\"filterTightTable\"><tr>");            
            // The form cell is written only when the table has a filter form; the indicator cell
            // below is always written.
            if (table.fForm != null) {
                out.append("<td style=\"padding-right: 0px\">");
                assert table.fForm != null;
                table.fForm.render(renderContext);
                out.append("</td>");
            }
            
            out.append("<td style=\"padding-right: 0px\">");
            // The indicator's element id is the table id plus a fixed suffix, so each table gets
            // its own indicator.
            TableUtils.renderRunningProcessIcon(out, renderContext, table.getId() + "_singleRunningProcessIndicator", table.getId(), "12", "12", true);
            out.append("</td>");
            out.append("</tr></table>");
        }        
    }

    
}

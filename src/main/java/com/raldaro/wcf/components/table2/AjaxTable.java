package com.raldaro.wcf.components.table2;

import com.raldaro.wcf.components.table2.bean.BeanCellInputRowTable;
import com.raldaro.wcf.components.table2.bean.BeanInputCellTableRenderer;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.ViewEvent;
import com.raldaro.wcf.core.module.config.ConfigDataUtils;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.ajax.BaseAjaxDelegate;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.components.table.largedata.LargeDataTable;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The ajax delegate of a configured row table: it holds the table that renders the rows and
 * answers the table's actions (sort, page, select, filter), and puts the view's configuration
 * back after an export that changed it (the export dialog's column choice).
 */
public class AjaxTable extends BaseAjaxDelegate<BaseRowTable> {
    /** The table rendered; init sets it while the delegate is built. */
    protected LargeDataTable table;

    /** The configuration before an export dialog changed it, restored once the export is done. */
    private ConfigDataObject viewConfigBeforeSubmitExport;

    public AjaxTable(@NotNull BaseRowTable viewComponent, @NotNull Container container) {
        super(viewComponent, container);
        init();
    }

    /** Creates the table; a bean cell input table's cells are drawn by its renderer, which puts their editors in them. */
    protected void init() {
        VCTable vcTable = new VCTable(path, viewComponent);
        vcTable.setAjaxDelegate(this);
        if (viewComponent instanceof BeanCellInputRowTable) {
            vcTable.setDefaultCellRenderer(new BeanInputCellTableRenderer(viewComponent));
        }
        table = vcTable;
    }

    @Override
    protected void renderComponent(@NotNull RenderContext renderContext) throws IOException {
        table.render(renderContext);
    }

    @Nullable
    @Override
    public Component getComponent(@NotNull String componentId) {
        if (componentId.equals(table.getId())) {
            return table;
        }
        return super.getComponent(componentId);
    }

    @NotNull
    public Object getLockObject() {
        return table.getLockObject();
    }

    /** Suspending the table also cancels the running cell trackers of its model. */
    @Override
    public void suspend() {
        super.suspend();
        suspendCellTrackers();
    }

    /** Cancels the running cell trackers of the table's model. */
    protected void suspendCellTrackers() {
        ((TreeConfigTableModel) viewComponent.getOriginalModel()).suspendCellTrackers();
    }

    @Override
    public void viewChanged(@NotNull ViewEvent event) {
        super.viewChanged(event);
        if (table instanceof VCTable) {
            ((VCTable) table).refreshConfig();
        }
    }

    public void setViewConfigBeforeSubmitExport(@Nullable ConfigDataObject config) {
        viewConfigBeforeSubmitExport = config;
    }

    /** Puts the saved configuration back into the view's and reloads the table from it. */
    public void resetConfigAfterExport(@NotNull ComponentContext componentContext, @NotNull ConfigDataObject config) {
        ConfigDataUtils.copy(viewComponent.getConfiguration(), config);
        viewComponent.reloadViewConfiguration(componentContext);
    }

    private void restoreConfigAfterExport(@NotNull ComponentContext componentContext) {
        if (viewConfigBeforeSubmitExport != null) {
            ConfigDataObject config = viewConfigBeforeSubmitExport;
            viewConfigBeforeSubmitExport = null;
            resetConfigAfterExport(componentContext, config);
        }
    }

    @Override
    @RenderPart("csv")
    public void renderAsCSV(@NotNull FragmentContext fragmentContext) throws IOException {
        try {
            super.renderAsCSV(fragmentContext);
        } finally {
            restoreConfigAfterExport(fragmentContext);
        }
    }

    @Override
    @RenderPart("excel")
    public void renderAsExcel(@NotNull FragmentContext fragmentContext) throws IOException {
        try {
            super.renderAsExcel(fragmentContext);
        } finally {
            restoreConfigAfterExport(fragmentContext);
        }
    }

    @Override
    @RenderPart("xml")
    public void renderAsXml(@NotNull FragmentContext fragmentContext) throws IOException {
        try {
            super.renderAsXml(fragmentContext);
        } finally {
            restoreConfigAfterExport(fragmentContext);
        }
    }

    @Override
    @RenderPart("pdf")
    public void renderAsPDF(@NotNull FragmentContext fragmentContext) throws IOException {
        try {
            super.renderAsPDF(fragmentContext);
        } finally {
            restoreConfigAfterExport(fragmentContext);
        }
    }
}

package com.raldaro.wcf.components.export;

import com.raldaro.wcf.portal.components.table.largedata.LargeDataTableState;
import com.raldaro.wcf.portal.viewcomponents.AtomicViewComponent;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;

import org.jetbrains.annotations.NotNull;

/**
 * The export view: the rows and columns of its configuration, previewed as a table in the page
 * and exported as XML data with its schema (the XML output's _schema flag).
 */
public class ExportViewComponent extends AtomicViewComponent {

    /** The rows and columns exported. */
    final ExportTableModel tableModel;
    /** The state of the preview table, whose columns the XML export walks. */
    final LargeDataTableState tableState;

    public ExportViewComponent(@NotNull BaseViewComponent.Builder builder) {
        super(builder);
        tableModel = new ExportTableModel(this);
        tableState = new LargeDataTableState();
        tableState.setModel(tableModel);
    }
}

/*
 * Builds an XLSX workbook one cell at a time as callers add values row by row, then writes it
 * either to an HTTP response or to a supplied stream. Cells are placed by a cursor made of
 * rowNumber and cellNumber. setupCell creates the sheet and row on demand and skips columns that
 * rowspans from earlier rows already cover; those columns are recorded in the spanned map. endRow
 * and endSheet reset the cursor, so the next add starts a new row or a new sheet. writeDocument
 * must be called last, after every cell has been added.
 */
package com.raldaro.wcf.portal.impl;

import com.raldaro.wcf.core.component.ExcelContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.portal.PortalSession;
import com.raldaro.wcf.portal.util.ComponentUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.BitSet;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExcelContextImpl extends NonInteractiveRenderContext implements ExcelContext {

    private final Workbook workbook;
    /**
     * Set by the stream constructor. With the response constructor it stays null until
     * writeDocument takes the response's output stream.
     */
    private OutputStream outputStream;

    private Sheet sheet;
    private Row row;
    /**
     * rowNumber is the index of the next row to create, so the current row is rowNumber - 1.
     * cellNumber is the next free column of the current row.
     */
    private int rowNumber;
    private int cellNumber;
    private CellStyle dateCellStyle;
    /**
     * Maps a zero-based row index to the columns that a merged cell from an earlier row already
     * covers. endSheet clears it.
     */
    private final Map<Integer, BitSet> spanned = new HashMap<>();

    public ExcelContextImpl(@NotNull HttpServletResponse response,
                            @NotNull PortalSession portalSession,
                            @Nullable ViewComponent viewComponent) {
        super(response, portalSession, viewComponent);
        this.workbook = new XSSFWorkbook();
    }

    public ExcelContextImpl(@NotNull PortalSession portalSession,
                            @NotNull OutputStream outputStream,
                            @Nullable ViewComponent viewComponent) {
        super(portalSession, viewComponent);
        this.outputStream = outputStream;
        this.workbook = new XSSFWorkbook();
    }

    @Override
    public void addCell(String value) {
        final Cell cell = setupCell(CellType.STRING);
        cell.setCellValue(value);
    }

    @Override
    public void addCell(String value, int colspan, int rowspan) {
        assert colspan > 0 : "The colspan parameter must be greater than zero";
        assert rowspan > 0 : "The rowspan parameter must be greater than zero";

        final Cell cell = setupCell(CellType.STRING);
        cell.setCellValue(value);

        // Indices are zero-based and inclusive. setupCell has already moved both counters past the
        // new cell, hence the -1 and -2. Example: the first cell of the first row with colspan 2
        // and rowspan 3 gives rows 0..2 and columns 0..1.
        final int r0 = rowNumber - 1;
        final int r1 = rowNumber + rowspan - 2;
        final int c0 = cellNumber - 1;
        final int c1 = cellNumber + colspan - 2;
        // A 1x1 span would produce a single-cell region, so a merge is added only when the area is
        // larger than one cell.
        if (r1 > r0 || c1 > c0) {
            sheet.addMergedRegion(new CellRangeAddress(r0, r1, c0, c1));
        }

        // Moves the column cursor past the extra merged columns, so the next cell on this row
        // lands after the span.
        cellNumber += (colspan - 1);

        // Only the rows below the current one are recorded, because the current row is handled by
        // the cursor advance above. The BitSet grows as needed; 32 is only its starting size.
        for (int r = r0 + 1; r <= r1; r++) {
            BitSet cs = spanned.get(r);
            if (cs == null) {
                cs = new BitSet(32);
                spanned.put(r, cs);
            }

            for (int c = c0; c <= c1; c++) {
                cs.set(c);
            }
        }
    }

    @Override
    public void addCell(double value) {
        final Cell cell = setupCell(CellType.NUMERIC);
        cell.setCellValue(value);
    }

    @Override
    public void addCell(Date value) {
        final Cell cell = setupCell(CellType.NUMERIC);
        // The date style is created once and reused, because each createCellStyle call adds
        // another style to the workbook.
        if (dateCellStyle == null) {
            dateCellStyle = workbook.createCellStyle();
            DataFormat dataFormat = workbook.createDataFormat();
            dateCellStyle.setDataFormat(dataFormat.getFormat("m/d/yy h:mm"));
        }
        cell.setCellStyle(dateCellStyle);
        cell.setCellValue(value);
    }

    @Override
    public void endRow() {
        // The next addCell creates the new row. rowNumber was already advanced when this row was
        // created.
        row = null;
        cellNumber = 0;
    }

    @Override
    public void endSheet() {
        sheet = null;
        row = null;
        rowNumber = 0;
        cellNumber = 0;
        // The spanned entries hold row indices of the finished sheet, and the next sheet restarts
        // at row 0, so they must not carry over.
        spanned.clear();
    }

    @Override
    public void writeDocument() throws IOException {
        // With a response, the content type and attachment header are set before its output stream
        // is taken. With the stream constructor, the stream given there is used as is.
        if (response != null) {
            response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
            response.setHeader(
                    "Content-Disposition",
                    "attachment; filename=\"" + ComponentUtils.getFilename(viewComponent) + ".xlsx\""
            );
            outputStream = response.getOutputStream();
        }

        try {
            workbook.write(outputStream);
        } finally {
            // flush runs even when write throws. The stream is not closed here.
            outputStream.flush();
        }
    }

    /**
     * Because the sheet and row are created on demand, the first addCell after endSheet or endRow
     * opens a new one.
     */
    private Cell setupCell(CellType type) {
        if (sheet == null) {
            sheet = workbook.createSheet();
        }
        if (row == null) {
            row = sheet.createRow(rowNumber++);
        }

        // skip columns covered by a rowspan from an earlier row
        final BitSet cs = spanned.get(rowNumber - 1);
        if (cs != null) {
            // Example: if spanned marks columns 0 and 1 for this row and cellNumber is 0, the loop
            // moves it to 2 before the cell is created.
            while (cs.get(cellNumber)) {
                cellNumber++;
            }
        }

        // The post-increment leaves cellNumber at the next free column, which the spanning addCell
        // relies on when it subtracts one.
        return row.createCell(cellNumber++, type);
    }
}

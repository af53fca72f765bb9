/*
 * Writes workbooks through ExcelContextImpl into a byte buffer, using a PortalSession proxy that
 * returns null for every method. POI's WorkbookFactory then reads them back to check cell values,
 * types, merged regions and sheets. Cells fill a row from left to right; endRow starts the next
 * row and endSheet the next sheet. writeDocument writes the whole workbook to the stream.
 */
package com.raldaro.wcf.portal.impl;

import com.raldaro.wcf.portal.PortalSession;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.Date;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The cells an Excel export writes for the rows of a view.
 */
public class ExcelContextImplTest {

    @Test
    public void cellsKeepTheirTypeAndSkipTheColumnsASpanCovers() throws Exception {
        PortalSession session = (PortalSession) Proxy.newProxyInstance(PortalSession.class.getClassLoader(),
                new Class<?>[] {PortalSession.class}, (proxy, method, args) -> null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ExcelContextImpl excel = new ExcelContextImpl(session, out, null);

        // A span of 2 by 2 from the first cell covers columns 0 and 1 of rows 0 and 1, so the next
        // cell lands in column 2.
        excel.addCell("host", 2, 2);
        excel.addCell(42.5);
        excel.endRow();
        // Columns 0 and 1 of this row still belong to the span, so the date goes to column 2.
        excel.addCell(new Date(0));
        excel.endRow();
        excel.endSheet();
        excel.addCell("second");
        excel.writeDocument();

        Sheet sheet = WorkbookFactory.create(new ByteArrayInputStream(out.toByteArray())).getSheetAt(0);
        // A1:B2 is the merged region of that two-by-two span.
        assertEquals("A1:B2", sheet.getMergedRegion(0).formatAsString());
        Row first = sheet.getRow(0);
        assertEquals("host", first.getCell(0).getStringCellValue());
        assertEquals(42.5, first.getCell(2).getNumericCellValue(), 0);
        // the second row's first cell goes past the two columns that the span covers
        Row second = sheet.getRow(1);
        assertNull(second.getCell(0));
        assertEquals(CellType.NUMERIC, second.getCell(2).getCellType());
        assertEquals(new Date(0), second.getCell(2).getDateCellValue());
        // The date is stored as a number with this format, which makes spreadsheet programs show
        // it as a date and time.
        assertEquals("m/d/yy h:mm", second.getCell(2).getCellStyle().getDataFormatString());
        // After endSheet, "second" is the first cell of the second sheet.
        assertEquals("second", sheet.getWorkbook().getSheetAt(1).getRow(0).getCell(0).getStringCellValue());
    }

    @Test
    public void aSpanOfOneCellIsAnOrdinaryCell() throws Exception {
        PortalSession session = (PortalSession) Proxy.newProxyInstance(PortalSession.class.getClassLoader(),
                new Class<?>[] {PortalSession.class}, (proxy, method, args) -> null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ExcelContextImpl excel = new ExcelContextImpl(session, out, null);

        // A span of 1 by 1 merges nothing, and the next cell takes column 1.
        excel.addCell("host", 1, 1);
        excel.addCell("cpu");
        excel.writeDocument();

        Sheet sheet = WorkbookFactory.create(new ByteArrayInputStream(out.toByteArray())).getSheetAt(0);
        assertEquals(0, sheet.getNumMergedRegions());
        assertEquals("host", sheet.getRow(0).getCell(0).getStringCellValue());
        assertEquals("cpu", sheet.getRow(0).getCell(1).getStringCellValue());
    }
}

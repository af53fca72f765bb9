package com.raldaro.wcf.core.component;

import java.io.IOException;
import java.util.Date;

/**
 * Context to render Excel spreadsheets.
 */
public interface ExcelContext extends ComponentContext
{
    /**
     * Adds a String to the current Excel cell where it is located as a StringSet cell
     * @param value the String to add
     */
    void addCell(String value);

    /**
     * Adds a String to the current Excel cell where it is located as a StringSet cell
     * @param value the String to add
     * @param rowNum row for the Excel cell to be written to
     * @param colNum column for the Excel cell to be written to
     */
    void addCell(String value, int rowNum, int colNum);

    /**
     * Adds a double value to the current Excel cell where it is located
     * @param value the double value to add
     */
    void addCell(double value);

    /**
     * Adds a date/time value to the current Excel cell where it is located
     * @param value the Date object to add
     */
    void addCell(Date value);

    /**
     * Ends the row being written and moves to the next row
     */
    void endRow();

    /**
     * Ends the sheet being written and moves to the next sheet
     */
    void endSheet();

    /**
     * Writes the document.
     * @throws java.io.IOException If this document could not be serialized
     */
    void writeDocument() throws IOException;

}

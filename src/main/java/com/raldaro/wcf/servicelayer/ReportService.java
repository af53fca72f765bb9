package com.raldaro.wcf.servicelayer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.EventListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Report management service for rendering report outputs into documents of various forms.
 * Reports are identified by a UUID. The report may also be defined by a set of parameters.
 */
public interface ReportService extends EventListener {

    /**
     * Render the identified report as a PDF document and place the output into the specified
     * output stream.  The parameters are a URL-formatted string that defines a report context,
     * these are usually taken from the model so there should be no reason to construct these
     * parameter strings in general.
     *
     * @param out the output stream where the PDF document will be written.
     * @param reportId the identity of the report.
     * @param reportName the name of the report.
     * @param parameters the parameters that describe the report context.
     * @throws IOException if the rendering of the report fails to write bytes to the
     * output stream or if some other error prevents the rendering of the document.
     */
    void renderReportAsPDF(@NotNull final OutputStream out, @NotNull final String reportId, @NotNull final String reportName,
        @Nullable final String parameters) throws IOException;

    /**
     * Render the identified report as an XML document and place the output into the specified
     * output stream.  The parameters are a URL-formatted string that defines a report context,
     * these are usually taken from the model so there should be no reason to construct these
     * parameter strings in general.
     *
     * @param out the output stream where the XML document will be written.
     * @param reportId the identity of the report.
     * @param reportName the name of the report.
     * @param parameters the parameters that describe the report context.
     * @throws IOException if the rendering of the report fails to write bytes to the
     * output stream or if some other error prevents the rendering of the document.
     */
    void renderReportAsXML(@NotNull final OutputStream out, @NotNull final String reportId, @NotNull final String reportName,
        @Nullable final String parameters) throws IOException;

    /**
     * Render the identified report as a CSV document and place the output into the specified
     * output stream.  The parameters are a URL-formatted string that defines a report context,
     * these are usually taken from the model so there should be no reason to construct these
     * parameter strings in general.
     *
     * @param out the output stream where the CSV document will be written.
     * @param reportId the identity of the report.
     * @param reportName the name of the report.
     * @param parameters the parameters that describe the report context.
     * @throws IOException if the rendering of the report fails to write bytes to the
     * output stream or if some other error prevents the rendering of the document.
     */
    void renderReportAsCSV(@NotNull final OutputStream out, @NotNull final String reportId, @NotNull final String reportName,
        @Nullable final String parameters) throws IOException;

    /**
     * Render the identified report as a Microsoft Excel&reg; document and place the output into the
     * specified output stream.  The parameters are a URL-formatted string that defines a report
     * context, these are usually taken from the model so there should be no reason to construct
     * these parameter strings in general.
     *
     * @param out the output stream where the Excel document will be written.
     * @param reportId the identity of the report.
     * @param reportName the name of the report.
     * @param parameters the parameters that describe the report context.
     * @throws IOException if the rendering of the report fails to write bytes to the
     * output stream or if some other error prevents the rendering of the document.
     */
    void renderReportAsExcel(@NotNull final OutputStream out, @NotNull final String reportId, @NotNull final String reportName,
        @Nullable final String parameters) throws IOException;
}

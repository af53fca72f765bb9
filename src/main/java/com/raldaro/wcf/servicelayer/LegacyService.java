package com.raldaro.wcf.servicelayer;

import com.raldaro.wcf.data.wcfdo.DataObject;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Legacy supporting methods for allowing older style extensions a way of
 * interfacing to core functions of the WCF.  These methods should only be used
 * by code migrations from older versions of the product and should <b>not</b>
 * be used in new code.
 *
 */
public interface LegacyService {

    /**
     * Get the identified report.  The reportId is the UUID of the report that
     * was passed into the report setup method in the old extension.
     *
     * @param reportId the report identity.
     * @return the DataObject that represents the report definition.
     */
    @Deprecated
    @Nullable
    DataObject getReport(@NotNull final String reportId);

    /**
     * Get all reports that have been set up within this extension.
     *
     * @return the reports.
     */
    @Deprecated
    @NotNull
    Set<? extends DataObject> getReports();

    /**
     * Decode the parameter string into a map of the encoded values.
     *
     * @param expression the parameter encoded string.
     * @return the map of encoded key-value pairs.
     */
    @Deprecated
    @NotNull
    Map<String, Object> decodeParameters(@Nullable final String expression);

    /**
     * Encode the parameter map into a parameter string.
     *
     * @param parameters the map of encoded key-value pairs.
     * @return the parameter encoded string.
     */
    @Deprecated
    @NotNull
    String encodeParameters(@NotNull final Map<String, Object> parameters);
}

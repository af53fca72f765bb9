package com.raldaro.wcf.data.wcfdo;

/**
 * A DataObject that allows changing property values, but storing changes to back end (datasource)
 * is an explicit operation.  Can define just setters for the new values, but calling save() is
 * required
 * to write the values to the datasource.
 */
public interface StorableDataObject extends WritableDataObject {

    /**
     * Saves the values that have been staged through the set method. All values are always saved, even those
     * unchanged. This allows to always ensure UniqueKeyGroup are ok before being persisted. This method can
     * throw exception, if the data source cannot be contacted.
     *
     * @return false if some of the data could not be saved
     */
    boolean save();
}

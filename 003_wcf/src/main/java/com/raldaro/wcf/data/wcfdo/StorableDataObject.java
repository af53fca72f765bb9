package com.raldaro.wcf.data.wcfdo;

/**
 * A writable data object that can also be saved and deleted through its manager.
 */
public interface StorableDataObject extends WritableDataObject {

    /**
     * Saves the data object through the appropriate manager.
     */
    boolean save();

    /**
     * Delete the object through the appropriate manager.
     *
     * @return True on success, false on failure.
     */
    boolean delete();

}

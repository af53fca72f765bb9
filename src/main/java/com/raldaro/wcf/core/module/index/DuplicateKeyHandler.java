package com.raldaro.wcf.core.module.index;

import com.raldaro.wcf.data.wcfdo.DataObject;

import org.jetbrains.annotations.NotNull;

/**
 * Decides which of two data objects with the same primary unique key stays indexed.
 */
public interface DuplicateKeyHandler {

	/**
	 * Handles duplicate key found in primary unique indexes
	 * 
	 * @return true if replace current data object with specified one<br/>
	 *             false if keep current data object and ignore specified one
	 */
	boolean handleDuplicateKey(@NotNull DataObject currentDataObject, @NotNull DataObject dataObject);

}

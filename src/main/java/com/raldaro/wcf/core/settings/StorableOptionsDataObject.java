/*
 * Options data object whose save writes the backing CustomSettings and reports the outcome as a
 * boolean, logging I/O and JiBX errors instead of throwing them. Delete is not supported and
 * always throws IllegalStateException.
 */
package com.raldaro.wcf.core.settings;

import com.raldaro.wcf.data.wcfdo.StorableDataObject;
import com.raldaro.wcf.data.wcfdo.Type;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jibx.runtime.JiBXException;

class StorableOptionsDataObject extends OptionsDataObject implements StorableDataObject {

  private static final Log LOG = LogFactory.getLog(StorableOptionsDataObject.class);

  private final CustomSettings settings;

  public StorableOptionsDataObject(@NotNull Type type, @NotNull String id, @NotNull CustomSettings settings) {
    super(type, id);
    this.settings = settings;
  }

  public boolean save() {
    try {
      // Returns true only if store finishes without an IOException or JiBXException; other runtime
      // exceptions still propagate.
      settings.store();
      return true;
    } catch (IOException e) {
      LOG.warn("Error storing settings", e);
    } catch (JiBXException e) {
      LOG.warn("Error storing settings", e);
    }
    return false;
  }

  public boolean delete() {
    throw new IllegalStateException("Not supported");
  }

}

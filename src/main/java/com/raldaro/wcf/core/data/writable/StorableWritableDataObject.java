/*
 * Adds save and delete to the scriptable object. With a group, the object is written through
 * PersistenceService under that group to "storage/<id>.xml" by WritableDataObjectMarshaller, and
 * delete removes that entry. Without a group, save stores nothing and delete removes the session
 * attribute named by the unique id. IO and XML failures are logged and reported as false instead
 * of thrown.
 */
package com.raldaro.wcf.core.data.writable;

import com.raldaro.wcf.core.component.ContextManager;
import com.raldaro.wcf.data.wcfdo.StorableDataObject;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.services.PersistenceService;
import com.raldaro.wcf.services.Registry;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StorableWritableDataObject extends ScriptableWritableDataObject implements StorableDataObject {
   public static final String DIRECTORY = "storage/";

   private static final Log LOG = LogFactory.getLog(StorableWritableDataObject.class);
   private static final PersistenceService PERSISTENCE_SERVICE = Registry.getInstance(PersistenceService.class);

   private final String group;

   public StorableWritableDataObject(@NotNull Type type, @Nullable String group, @NotNull String id) {
      super(type, id);
      this.group = group;
   }

   @Override
   public boolean save() {
      // An object without a group is not persisted, and save still reports success.
      if (group == null) {
         return true;
      }

      final String id = getUniqueId();

      OutputStream os = null;
      try {
         // Store the contents of this dataObject in persistent storage
         os = PERSISTENCE_SERVICE.store(group, getFileName(id));
         WritableDataObjectMarshaller.writeObject(os, this);

         return true;
      }
      catch (IOException e) {
         LOG.warn("Error storing object: " + id, e);
         return false;
      }
      catch (XMLStreamException e) {
         LOG.warn("Error storing object: " + id, e);
         return false;
      }
      finally {
         // The stream is closed even when storing or marshalling fails part way.
         IOUtils.closeQuietly(os);
      }
   }

   /** @deprecated Please use {@link #delete()} instead */
   @Deprecated
   public boolean remove() {
      LOG.warn("The remove method is deprecated, please use delete instead");
      return delete();
   }

   public boolean delete() {
      final String id = getUniqueId();

      // Without a group, the object is held as a session attribute keyed by its unique id, so that
      // attribute is removed instead.
      if (group == null) {
         ContextManager.getContext().getSession().removeAttribute(id);
         return true;
      }

      try {
         PERSISTENCE_SERVICE.delete(group, getFileName(id));
         return true;
      }
      catch (IOException e) {
         LOG.warn("Error removing object: " + id, e);
         return false;
      }
   }

   /**
    * For id "abc" this gives "storage/abc.xml".
    */
   public static String getFileName(String id) {
      return DIRECTORY + id + ".xml";
   }
}

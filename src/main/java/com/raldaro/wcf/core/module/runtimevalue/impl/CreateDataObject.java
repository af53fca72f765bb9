package com.raldaro.wcf.core.module.runtimevalue.impl;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.data.factory.Storage;
import com.raldaro.wcf.core.data.factory.WritableDataObjectFactory;
import com.raldaro.wcf.core.data.support.ValueMetaDataImpl;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.services.Registry;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * Allows the creation of a new {@link com.raldaro.wcf.data.wcfdo.DataObject DataObject} of a specific
 * {@link com.raldaro.wcf.data.wcfdo.Type Type}. When the operation is evaluated, the DataObject is created with the configured storage and id.
 */
public class CreateDataObject implements Operation {
   private static final Log LOG = LogFactory.getLog(CreateDataObject.class);
   /**
    * Two parts joined by exactly one hyphen, each starting with a letter and then letters or
    * digits. "company-metrics" and "a1-b2" match; "1a-b", "a-b-c" and "a_b-c" do not.
    */
   private static final Pattern ID_PATTERN = Pattern.compile("^[a-zA-Z][a-zA-Z0-9]*-[a-zA-Z][a-zA-Z0-9]*$");
   /**
    * Looked up once when the class loads and shared by every instance.
    */
   private static final WritableDataObjectFactory FACTORY = Registry.getInstance(WritableDataObjectFactory.class);

   /**
    * Only the qualified name is kept. The Type is resolved through TypeRegistry on each use, so a
    * type that is unregistered at that moment shows up as null or an error rather than a stale
    * object.
    */
   private String typeName;
   private Storage storage;
   @Nullable
   private String objectId;

   // ================================================================================================================
   // GETTER / SETTER

   /**
    * Return the Type of the DataObject that is created by this operation.
    *
    * @return the Type; may be <code>null</code> if the type is not known at this time.
    */
   @Nullable
   public Type getObjectType() {
      // Returns null both when no type has been set and when the name is unknown. Only the unknown
      // case logs a warning.
      Type type = null;
      if (typeName != null) {
         type = TypeRegistry.getType(typeName);
         if (type == null) {
            LOG.warn("Type not found: " + typeName);
         }
      }
      return type;
   }

   /**
    * Stores just the qualified name. getObjectType later returns whatever TypeRegistry holds under
    * that name.
    */
   public void setObjectType(@NotNull Type type) {
      typeName = type.getQualifiedName();
   }

   public Storage getStorage() {
      return storage;
   }

   public void setStorage(@NotNull Storage storage) {
      this.storage = storage;
   }

   /**
    * Returns the object ID that will be used for the DataObject.
    * <p/>
    * The ID consists of a prefix and a suffix separated by a single hyphen. Each part must start with a letter. For example:
    * <code>company-metrics</code>. Letters A-Z and a-z are valid, and digits 0-9 are valid <em>after</em> the first character of each part.
    * Additional hyphens are not allowed.
    *
    * @return the ID; may be <code>null</code>.
    */
   @Nullable
   public String getObjectId() {
      return objectId;
   }

   /**
    * Sets the ID for the new DataObject that is created by the operation.
    *
    * @param objectId the desired ID; may be <code>null</code>.
    * @throws IllegalArgumentException if the ID does not match the pattern
    */
   public void setObjectId(@Nullable String objectId) {
      // Null skips validation and means "no ID". A rejected ID throws before assignment, so the
      // previous value stays in place.
      if (objectId != null && !ID_PATTERN.matcher(objectId).matches()) {
         throw new IllegalArgumentException("The ID must match the pattern " + ID_PATTERN.toString());
      }
      this.objectId = objectId;
   }

   // ================================================================================================================
   // Operation IMPLEMENTATION

   @Override
   public Object evaluate(@NotNull ComponentContext context, @NotNull TimeRange range) throws RuntimeValueException {
      // Grab the type; make sure it's not reloadable.
      Type type = TypeRegistry.getType(typeName);
      // A missing type fails the evaluation instead of yielding a null value. Reloadable types are
      // refused outright.
      if (type == null) {
         throw new RuntimeValueException("Type not found: " + typeName);
      }
      else if (type.isReloadable()) {
         throw new RuntimeValueException("Type should not be reloadable: " + typeName);
      }
      // objectId may be null here; it is passed to the factory unchanged.
      return FACTORY.create(context, type, storage, objectId);
   }

   @Override
   @NotNull
   public ValueMetaData getMetaData(@NotNull ComponentContext context, @NotNull ContextKeyMetaDataProvider provider) {
      // Never throws for a missing type. Instead it returns metadata built from the localized
      // "typeNotFound" message, so the caller still gets a non-null result.
      ValueMetaData metaData;
      Type type = TypeRegistry.getType(typeName);
      if (type == null) {
         metaData = new ValueMetaDataImpl(Constants.I18N.getString(context.getLocale(), "typeNotFound", typeName));
      }
      else {
         metaData = new ValueMetaDataImpl(type);
      }
      return metaData;
   }

   @Override
   public void renderXmlId(@NotNull Writer writer) throws IOException {
      // Output is createDataObject(type,storage) or createDataObject(type,storage,id), with each
      // argument XML-escaped. The ID argument is omitted entirely when null. Storage must be set,
      // since its name is read unconditionally.
      writer.append("createDataObject(");
      StringEscapeUtils.escapeXml(writer, typeName);
      writer.append(',');
      StringEscapeUtils.escapeXml(writer, storage.name());
      if (objectId != null) {
         writer.append(',');
         StringEscapeUtils.escapeXml(writer, objectId);
      }
      writer.append(')');
   }

   @Override
   @NotNull
   public String getShortSummary(@NotNull Locale locale) {
      // Two message keys are used so that the no-ID case needs no placeholder for the ID.
      if (objectId != null) {
         return Constants.I18N.getString(locale, "createDataObjectShort", typeName, storage.name(), objectId != null ? objectId : "null");
      }
      else {
         return Constants.I18N.getString(locale, "createDataObjectShortNoId", typeName, storage.name());
      }
   }

   @Override
   public void renderLongHtmlSummary(@NotNull Appendable appendable, @NotNull Module module, @NotNull String actionPath, @NotNull ComponentContext context) throws IOException {
      // The long summary is the short summary for the context locale, HTML-escaped.
      appendable.append(StringEscapeUtils.escapeHtml(getShortSummary(context.getLocale())));
   }

   // JiBX marshalling code: the type, storage and object id are attributes of an empty element.

   public static CreateDataObject JiBX_configTypes_newinstance_1_0(CreateDataObject target, UnmarshallingContext ctx)
      throws JiBXException {
      if (target == null) {
         target = new CreateDataObject();
      }
      return target;
   }

   public static CreateDataObject JiBX_configTypes_unmarshalAttr_1_0(CreateDataObject target, UnmarshallingContext ctx)
      throws JiBXException {
      ctx.pushTrackedObject(target);
      target.typeName = ctx.attributeText(null, "type", null);
      String storage = ctx.attributeText(null, "storage", null);
      target.storage = storage == null ? null : Storage.valueOf(storage);
      target.setObjectId(ctx.attributeText(null, "object-id", null));
      ctx.popObject();
      return target;
   }

   public static void JiBX_module_marshalAttr_1_0(CreateDataObject target, MarshallingContext ctx) throws JiBXException {
      ctx.pushObject(target);
      if (target.typeName != null) {
         ctx.attribute(0, "type", target.typeName);
      }
      if (target.storage != null) {
         ctx.attribute(0, "storage", target.storage.toString());
      }
      if (target.objectId != null) {
         ctx.attribute(0, "object-id", target.objectId);
      }
      ctx.popObject();
   }
}

/*
 * Value object naming a data source root by type name, optional id and optional path. Equality and
 * hash code cover all three fields, with a null id or path matching only another null. It is read
 * from and written to XML attributes through JiBX hooks, and the path is handled by DataPath's own
 * attribute hooks.
 */
package com.raldaro.wcf.core.module.query;

import com.raldaro.wcf.data.Path;
import com.raldaro.wcf.data.query.DataSourceRootReference;
import com.raldaro.wcf.datasupport.util.DataPath;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class DataSourceRootReferenceImpl implements DataSourceRootReference, IUnmarshallable, IMarshallable {
  private String dataSourceTypeName;
  private String dataSourceId;
  private Path path;
  public static final String JiBX_bindingList = "|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|";


  public DataSourceRootReferenceImpl(@NotNull String dataSourceTypeName,
                                 @Nullable String dataSourceId,  @Nullable Path path) {
    this.dataSourceTypeName = dataSourceTypeName;
    this.dataSourceId = dataSourceId;
    this.path = path;
  }

  @NotNull
  public String getDataSourceTypeName() {
    return dataSourceTypeName;
  }

  public void setDataSourceTypeName(String dataSourceTypeName) {
    this.dataSourceTypeName = dataSourceTypeName;
  }

  @Nullable
  public String getDataSourceId() {
    return dataSourceId;
  }

  public void setDataSourceId(@Nullable String dataSourceId) {
    this.dataSourceId = dataSourceId;
  }

  @Nullable
  public Path getPath() {
    return path;
  }

  public void setPath(@Nullable Path path) {
    this.path = path;
  }

  @Override
  public String toString() {
    // Only the path is shown: a null path gives "/", so references with different type names or
    // ids can print alike.
    return ("/" + (this.path == null ? "" : this.path.toString()));
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    DataSourceRootReferenceImpl that = (DataSourceRootReferenceImpl) o;

    // Requires dataSourceTypeName to be set; an instance from the no-arg constructor has it null
    // until unmarshalled.
    return ((dataSourceTypeName.equals(that.dataSourceTypeName)) &&
            (dataSourceId != null ? dataSourceId.equals(that.dataSourceId) : that.dataSourceId == null) &&
            (path != null ? path.equals(that.path) : that.path == null));

  }

  @Override
  public int hashCode() {
    // Uses the same fields as equals with the usual 31 multiplier; a null field contributes 0.
    int result = dataSourceTypeName.hashCode();
    result = 31 * result + (dataSourceId != null ? dataSourceId.hashCode() : 0);
    result = 31 * result + (path != null ? path.hashCode() : 0);
    return result;
  }

  /**
   * Used by the JiBX newinstance hook before attributes are read.
   */
  public DataSourceRootReferenceImpl() {
  }

  // JiBX binding support

  public static DataSourceRootReferenceImpl JiBX_module_newinstance_1_0(DataSourceRootReferenceImpl reference,
                                                                        UnmarshallingContext ctx) throws JiBXException {
    if (reference == null) {
      reference = new DataSourceRootReferenceImpl();
    }
    return reference;
  }

  public static DataSourceRootReferenceImpl JiBX_module_unmarshalAttr_1_0(DataSourceRootReferenceImpl reference,
                                                                          UnmarshallingContext ctx) throws JiBXException {
    ctx.pushTrackedObject(reference);
    reference.dataSourceTypeName = ctx.attributeText(null, "datasource-type");
    // The id attribute is optional and defaults to null, matching the marshal side, which omits it
    // when null.
    reference.dataSourceId = ctx.attributeText(null, "datasource-id", null);
    // The path is read only when DataPath's attribute test finds its attributes, otherwise it is
    // set to null; an existing path is passed in as the instance to fill and must then be a
    // DataPath.
    reference.path = (!DataPath.JiBX_configTypes_attrTest_1_0(ctx) ? null
        : DataPath.JiBX_configTypes_unmarshalAttr_1_0(
            DataPath.JiBX_configTypes_newinstance_1_0((DataPath) reference.path, ctx), ctx));
    ctx.popObject();
    return reference;
  }

  public String JiBX_className() {
    return "com.raldaro.wcf.core.module.query.DataSourceRootReferenceImpl";
  }

  public void unmarshal(IUnmarshallingContext ctx) throws JiBXException {
    ctx.getUnmarshaller("com.raldaro.wcf.core.module.query.DataSourceRootReferenceImpl").unmarshal(this, ctx);
  }

  public String JiBX_getName() {
    return "com.raldaro.wcf.core.module.query.DataSourceRootReferenceImpl";
  }

  public static void JiBX_module_marshalAttr_1_0(DataSourceRootReferenceImpl reference, MarshallingContext ctx)
      throws JiBXException {
    ctx.pushObject(reference);
    MarshallingContext context = ctx.attribute(0, "datasource-type", reference.dataSourceTypeName);
    if (reference.dataSourceId != null) {
      context.attribute(0, "datasource-id", reference.dataSourceId);
    }
    // Any path set through the constructor or setPath must be a DataPath here, or the cast fails;
    // its attributes are written onto this same element.
    DataPath dataPath = (DataPath) reference.path;
    if (dataPath != null) {
      DataPath.JiBX_module_marshalAttr_1_1(dataPath, ctx);
    }
    ctx.popObject();
  }

  public void marshal(IMarshallingContext ctx) throws JiBXException {
    ctx.getMarshaller("com.raldaro.wcf.core.module.query.DataSourceRootReferenceImpl").marshal(this, ctx);
  }
}

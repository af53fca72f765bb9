/*
 * Wraps a slash-separated path string and resolves it through PathUtils, either evaluating it
 * against a DataObject or List or finding the leaf property's info on a Type. The tokens are built
 * from the string only when first needed and are then reused by getElements, evaluate and getInfo.
 * The JiBX methods read and write the string as a "path" attribute. Unmarshalling drops any cached
 * tokens so that they are rebuilt from the new value.
 */
package com.raldaro.wcf.datasupport.util;

import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.Path;
import com.raldaro.wcf.data.PathElement;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * A DataPath is an abstraction of a XPath to access a single element of a complex structure (e.g. a DataObject)
 */
public class DataPath implements Path, IUnmarshallable, IMarshallable {
   /**
    * path is the only state used by equals, hashCode and toString. elements caches its tokens, is
    * null until first needed and is cleared whenever path is set.
    */
   private String path;
   private XPathElement[] elements;
   public static final String JiBX_bindingList = "|com.raldaro.wcf.core.util.collections.JiBX_configTypesFactory|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|com.raldaro.wcf.core.util.JiBX_reportFactory|com.raldaro.wcf.core.settings.JiBX_settingsFactory|com.raldaro.wcf.core.settings.JiBX_stateFactory|";

   public DataPath(@NotNull String path) {
      this.path = path;
   }

   /**
    * @return The path that this DataPath represents.
    */
   @Override
   @NotNull
   public String getPath() {
      return path;
   }

   /**
    * Sets the path that this DataPath represents.
    *
    * @param path The path to set
    */
   public void setPath(@NotNull String path) {
      this.path = path;
      // Without this reset, later evaluations would keep using tokens from the previous string.
      elements = null;
   }

   @Override
   @NotNull
   public PathElement[] getElements() {
      if (elements == null) {
         // Splits only on slashes outside quotes, so "a/b[@n='x/y']" gives two elements, and an
         // empty path gives none.
         elements = PathUtils.tokenizeXPath(path);
      }
      // The cached array itself is returned, so changing its contents changes how this path
      // evaluates later.
      return elements;
   }

   @Override
   @Nullable
   public Object evaluate(@NotNull Object object, @NotNull SpecificTimeRange timeRange) throws DataSourceException {
      if (elements == null) {
         elements = PathUtils.tokenizeXPath(path);
      }
      // The locale is always null here. A DataObject is handled directly and each entry of a List
      // is evaluated in turn; any other object raises PathException. With no tokens, a DataObject
      // comes back unchanged.
      return PathUtils.evalPath(path, elements, object, null, timeRange);
   }

   @Override
   @Nullable
   public Info getInfo(@NotNull Type type) {
      if (elements == null) {
         elements = PathUtils.tokenizeXPath(path);
      }
      // Gives null for an empty path or when any token names no property of the current type.
      return PathUtils.getInfo(type, elements);
   }

   @Override
   public String toString() {
      return path;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      DataPath dataPath = (DataPath)o;
      return path.equals(dataPath.path);
   }

   @Override
   public int hashCode() {
      return path.hashCode();
   }

   /**
    * Leaves path null for JiBX to fill in, so path must be set before equals, hashCode or toString
    * are used.
    */
   public DataPath() {
   }

   public static DataPath JiBX_configTypes_newinstance_1_0(DataPath obj, UnmarshallingContext ctx) throws JiBXException {
      // Fills in the instance JiBX passes when there is one; otherwise a new empty DataPath is
      // created.
      if (obj == null) {
         obj = new DataPath();
      }
      return obj;
   }

   public static DataPath JiBX_configTypes_unmarshalAttr_1_0(DataPath obj, UnmarshallingContext ctx) throws JiBXException {
      ctx.pushTrackedObject(obj);
      // Writes the field directly rather than calling setPath, so the next line has to clear the
      // cache itself.
      obj.path = ctx.attributeText(null, "path");
      obj.elements = null;
      ctx.popObject();
      return obj;
   }

   public String JiBX_className() {
      return "com.raldaro.wcf.datasupport.util.DataPath";
   }

   public void unmarshal(IUnmarshallingContext ctx) throws JiBXException {
      ctx.getUnmarshaller("com.raldaro.wcf.datasupport.util.DataPath").unmarshal(this, ctx);
   }

   public String JiBX_getName() {
      return "com.raldaro.wcf.datasupport.util.DataPath";
   }

   public static boolean JiBX_configTypes_attrTest_1_0(UnmarshallingContext ctx) throws JiBXException {
      // A DataPath is recognised only by the presence of a "path" attribute.
      return ctx.hasAttribute(null, "path");
   }

   public static void JiBX_module_marshalAttr_1_1(DataPath obj, MarshallingContext ctx) throws JiBXException {
      ctx.pushObject(obj);
      // Writes path as the "path" attribute, using namespace index 0.
      ctx.attribute(0, "path", obj.path);
      ctx.popObject();
   }

   public void marshal(IMarshallingContext ctx) throws JiBXException {
      ctx.getMarshaller("com.raldaro.wcf.datasupport.util.DataPath").marshal(this, ctx);
   }
}

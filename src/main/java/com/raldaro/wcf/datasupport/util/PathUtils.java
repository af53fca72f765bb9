package com.raldaro.wcf.datasupport.util;

import com.raldaro.wcf.data.Path;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Util class for Path evaluation
 */
public class PathUtils {
   /**
    * Shared for every empty path. Callers must not write into it.
    */
   public static final XPathElement[] XPATH_ELEMENT_EMPTY_ARRAY = new XPathElement[0];

   private PathUtils() {
   }

   /**
    * Given a path and a valid DataObject as first element of the path, this method eval the value of the path.
    * The value could be a single value, an array or a null value.
    *
    * @param object   An object instance of DataObject that will be used to evaluate the path.
    * @param path     The path to be resolved.
    * @param timeRange The time range used for evaluation
    * @return The single value or the array evaluated.
    * @throws PathException Exception thrown in the case that the object passed is not a DataObject.
    */
   @Nullable
   public static Object resolvePath(@NotNull Object object, @NotNull String path, @NotNull SpecificTimeRange timeRange) throws PathException {
      return resolvePath(object, path, null, timeRange);
   }

   /**
    * Given a path and a valid DataObject as first element of the path, this method eval the value of the path.
    * The value could be a single value, an array or a null value.
    *
    * @param object An object instance of DataObject that will be used to evaluate the path.
    * @param path   The path to be resolved.
    * @param locale The locale of the returned value
    * @param timeRange The time range used for evaluation
    * @return The single value or the array evaluated.
    * @throws PathException Exception thrown in the case that the object passed is not a DataObject.
    */
   @Nullable
   public static Object resolvePath(@NotNull Object object, @NotNull String path, @Nullable Locale locale, @NotNull SpecificTimeRange timeRange) throws PathException {
      // Only a DataObject can be the root. Lists are accepted only through the public evalPath
      // overload.
      if (object instanceof DataObject) {
         XPathElement[] pathElements = tokenizeXPath(path);
         return evalPath(path, pathElements, 0, (DataObject)object, locale, timeRange);
      }
      else {
         throw new PathException("Leaf object of class " + object.getClass() + " is not an instance of DataObject");
      }
   }


   @Nullable
   public static Object evalPath(@NotNull String path,
                                 @NotNull XPathElement[] pathElements,
                                 @NotNull Object object,
                                 @Nullable Locale locale,
                                 @NotNull SpecificTimeRange timeRange) throws PathException {
      if (object instanceof DataObject) {
         return evalPath(path, pathElements, ((DataObject)object), locale, timeRange);
      }
      else if (object instanceof List<?>) {
         return evalPath(path, pathElements, ((List<?>)object), locale, timeRange);
      }
      else {
         throw new PathException("Trying to evaluate XPath '" + path + "' with an object which is not a DataObject or a List");
      }
   }

   /**
    * Evaluates an XPath inside a DataObject.
    *
    * @param pathElements The path elements.
    * @param path         The non-tokenized path.
    * @param object       The data object
    * @param locale       The locale
    * @return The object at the path represented by the XPath
    * @throws PathException If the XPath cannot be evaluated.
    */
   @Nullable
   public static Object evalPath(@NotNull String path,
                                 @NotNull XPathElement[] pathElements,
                                 @NotNull DataObject object,
                                 @Nullable Locale locale,
                                 @NotNull SpecificTimeRange timeRange
   ) throws PathException {
      return evalPath(path, pathElements, 0, object, locale, timeRange);
   }

   @NotNull
   public static Object evalPath(@NotNull String path,
                                 @NotNull XPathElement[] pathElements,
                                 @NotNull List<?> list,
                                 @Nullable Locale locale,
                                 @NotNull SpecificTimeRange timeRange
   ) throws PathException {
      // The result has one entry per input element in the same order. Null elements stay null and
      // nested lists give nested result lists.
      List<Object> retList = new ArrayList<Object>(list.size());

      for (Object element : list) {
         if (element == null) {
            retList.add(null);
         }
         else if (element instanceof DataObject) {
            retList.add(evalPath(path, pathElements, 0, (DataObject)element, locale, timeRange));
         }
         else if (element instanceof List) {
            retList.add(evalPath(path, pathElements, ((List<?>)element), locale, timeRange));
         }
         else {
            throw new PathException("Leaf element found in in the middle of XPath '" + path + "'");
         }
      }

      return retList;
   }

   /**
    * Get the information object corresponding to the leaf element of a path.
    *
    * @param list     The type at which the path starts
    * @param elements The elements for which to get information.
    * @return The info object or null if any part of the path cannot be resolved to a specific element.
    */
   @Nullable
   public static Path.Info getInfo(@NotNull Type list, @NotNull XPathElement[] elements) {
      int len = elements.length;
      // An empty path names no property. Returning here also guarantees the loop below runs at
      // least once, which the assertion after it relies on.
      if (len == 0) {
         return null;
      }
      Type type = list;
      boolean isList = false;
      Property property = null;
      DataObject parentUnit = null;

      for (XPathElement element : elements) {
         property = type.findProperty(element.getPropertyName());
         if (property == null) {
            return null;
         }

         // Once any many-valued step lacks an index or filter, the whole result counts as a list,
         // even if later steps are single-valued.
         if (!element.hasIndexOrFilter() && property.isMany()) {
            isList = true;
         }

         DataObject unit = property.getUnit();
         // The last unit seen along the path is remembered. For a/b/c where only b has a unit, c
         // reports b's unit.
         if (unit != null) {
            parentUnit = unit;
         }
         type = property.getValueType();
      }

      assert property != null : "The property should not be null";

      DataObject unit = property.getUnit();
      if (unit == null) {
         unit = parentUnit;
      }

      return new PathInfoImpl(property, isList, unit);
   }

   /**
    * Tokenize an XPath
    *
    * @param xpath The xpath to break up
    * @return The tokenized xpath
    */
   @NotNull
   public static XPathElement[] tokenizeXPath(@Nullable String xpath) {
      // Null and empty paths both yield no elements, and evaluating no elements returns the root
      // object itself.
      if (xpath == null || xpath.length() == 0) {
         return XPATH_ELEMENT_EMPTY_ARRAY;
      }

      String[] pathTokens = quotedSplit(xpath);
      int numTokens = pathTokens.length;
      XPathElement[] elements = new XPathElement[numTokens];

      for (int i = 0; i < numTokens; i++) {
         elements[i] = new XPathElement(pathTokens[i]);
      }
      return elements;
   }

   /*
    * Helper method to create an xpath out of a series of XPathElements.
    */
   @NotNull
   public static String createXPath(@NotNull XPathElement[] elements) {
      // Elements after the first are joined with '/'. An empty element also gets a leading '/'.
      StringBuilder path = new StringBuilder(64);

      if(elements.length == 0) {
         return "";
      }

      for (int i = 0; i < elements.length; i++) {
         XPathElement element = elements[i];
         if (i != 0 || "".equals(element.getElement())) {
            path.append("/");
         }
         path.append(element.getElement());
      }
      return path.toString();
   }

   @Nullable
   private static Object evalPath(@NotNull String path,
                                  @NotNull XPathElement[] pathElements,
                                  int index,
                                  @NotNull DataObject object,
                                  @Nullable Locale locale,
                                  @NotNull SpecificTimeRange timeRange) throws PathException {
      // With no elements the starting object is the result.
      if (pathElements.length == 0) {
         return object;
      }

      XPathElement element = pathElements[index];
      Object value = element.getValue(object, locale, timeRange);

      // Each item of a many-valued property continues the path from the next element, and the
      // results are collected in order.
      if (element.isMany(object)) {
         List<Object> list = (List<Object>)value;
         // An absent or empty list gives null, not an empty list.
         if ((list == null) || list.isEmpty()) {
            return null;
         }
         else {
            List<Object> retList = new ArrayList<Object>();
            for (Object item : list) {
               retList.add(evalSubPath(path, pathElements, item, index + 1, locale, timeRange));
            }

            return retList;
         }
      }
      else {
         // A null single value ends the evaluation with null instead of an error.
         return value == null ? null : evalSubPath(path, pathElements, value, index + 1, locale, timeRange);
      }
   }

   @Nullable
   private static Object evalSubPath(@NotNull String path,
                                     @NotNull XPathElement[] pathElements,
                                     @Nullable Object value,
                                     int index,
                                     @Nullable Locale locale,
                                     @NotNull SpecificTimeRange timeRange) throws PathException {
      // Past the last element the value is the result, whether it is a leaf or null.
      if (index >= pathElements.length) {
         return value;
      }
      // A null item inside a list, or any non-DataObject, with elements still remaining makes the
      // path unevaluable.
      if (value instanceof DataObject) {
         return evalPath(path, pathElements, index, (DataObject)value, locale, timeRange);
      }
      else {
         throw new PathException(
               "Leaf element found in element " + (index + 1) + " of XPath " + path + ", which is before the end of the XPath.");
      }
   }

   /**
    * Splits a string using the slash (/) character that are not inside a set of quotes
    *
    * @param string The string to split
    * @return The split string
    */
   @NotNull
   private static String[] quotedSplit(@NotNull String string) {
      List<String> parts = new ArrayList<String>();
      boolean inQuote = false;
      char quoteChar = 0;
      int start = 0;

      for (int i = 0; i < string.length(); i++) {
         char c = string.charAt(i);
         // Either quote character opens a quote that only the same character closes. Slashes
         // inside quotes stay in the token, so a[@n='x/y']/b splits into "a[@n='x/y']" and "b". An
         // unclosed quote runs to the end of the string.
         if (inQuote) {
            if (c == quoteChar) {
               inQuote = false;
            }
         }
         else {
            if (c == '\'' || c == '"') {
               inQuote = true;
               quoteChar = c;
            }
            else if (c == '/') {
               // A leading slash produces an empty first token: "/a" gives "" and "a".
               parts.add(string.substring(start, i));
               // The next token starts right after the slash
               start = i + 1;
            }
         }
      }

      // A trailing slash adds no empty token, so "a/" gives just "a".
      if (start < string.length()) {
         parts.add(string.substring(start));
      }

      String[] strParts = new String[parts.size()];
      return parts.toArray(strParts);
   }

   private static class PathInfoImpl implements Path.Info {
      private final Property property;
      private final boolean list;
      private final DataObject unit;

      public PathInfoImpl(@NotNull Property property, boolean list, @Nullable DataObject unit) {
         this.list = list;
         this.property = property;
         this.unit = unit;
      }

      @Override
      @NotNull
      public Property getProperty() {
         return property;
      }

      @Override
      public boolean isList() {
         return list;
      }

      @Override
      @Nullable
      public DataObject getUnit() {
         return unit;
      }
   }
}

package com.raldaro.wcf.datasupport.util;

import com.raldaro.wcf.data.wcfdo.SimpleProperty;
import com.raldaro.wcf.data.wcfdo.SimpleType;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

import org.apache.commons.lang.BooleanUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Static helpers that coerce loosely typed values into the Java class a property declares. Parse
 * failures from the JDK parsers are NumberFormatException, a subclass of IllegalArgumentException,
 * so callers see one exception type.
 */
public class ConversionUtils {

   private ConversionUtils() {
   }

   /**
    * Convert a value to the Java type of a Type
    *
    * @param property The Property for which this value is meant
    * @param value    The value to convert
    * @return Converted value for property
    * @throws IllegalArgumentException If conversion is not possible
    */
   @Nullable
   public static <T extends SimpleType<T, P>, P extends SimpleProperty<T, P>> Object convertValue(@NotNull P property, @Nullable Object value) throws IllegalArgumentException {
      // Targets are matched with equals, so only the exact wrapper classes listed below are
      // handled. A subclass of Date or a primitive class such as int.class falls through and is
      // reported as unconvertible.
      Class<?> targetClass = property.getValueType().getInstanceClass();
      boolean conversionDone = false;
      Object newVal = null;

      // The primitive-returning converters below turn a null input into false, 0 or '\0'. The
      // String, Date, byte[], BigInteger and BigDecimal targets keep null as null.
      if (targetClass.equals(Boolean.class)) {
         newVal = convertToBoolean(value);
         conversionDone = true;
      }
      else if (targetClass.equals(Byte.class)) {
         newVal = convertToByte(value);
         conversionDone = true;
      }
      else if (targetClass.equals(byte[].class)) {
         newVal = convertToBytes(value);
         conversionDone = true;
      }
      else if (targetClass.equals(Character.class)) {
         newVal = convertToChar(value);
         conversionDone = true;
      }
      else if (targetClass.equals(String.class)) {
         newVal = convertToString(value);
         conversionDone = true;
      }
      else if (targetClass.equals(Date.class)) {
         newVal = convertToDate(value);
         conversionDone = true;
      }
      else if (targetClass.equals(Short.class)) {
         newVal = convertToShort(value);
         conversionDone = true;
      }
      else if (targetClass.equals(Integer.class)) {
         newVal = convertToInt(value);
         conversionDone = true;
      }
      else if (targetClass.equals(Long.class)) {
         newVal = convertToLong(value);
         conversionDone = true;
      }
      else if (targetClass.equals(Float.class)) {
         newVal = convertToFloat(value);
         conversionDone = true;
      }
      else if (targetClass.equals(Double.class)) {
         newVal = convertToDouble(value);
         conversionDone = true;
      }
      else if (targetClass.equals(BigInteger.class)) {
         newVal = convertToBigInteger(value);
         conversionDone = true;
      }
      else if (targetClass.equals(BigDecimal.class)) {
         newVal = convertToBigDecimal(value);
         conversionDone = true;
      }

      // A null result is accepted for any target. Boxed primitive results always match their
      // wrapper target.
      if (!conversionDone || (newVal != null && !targetClass.isInstance(newVal))) {
         return reportUnconvertibleValue(value, property);
      }
      else {
         return newVal;
      }
   }

   /**
    * Always throws. It is declared to return Object so callers can write "return
    * reportUnconvertibleValue(...)".
    */
   public static <T extends SimpleType<T, P>, P extends SimpleProperty<T, P>> Object reportUnconvertibleValue(Object value, P property) {
      // Throw an exception
      T propertyType = property.getValueType();
      String className;
      if (value != null) {
         className = value.getClass().getName();
      }
      else {
         className = "null";
      }
      throw new IllegalArgumentException("Wrong Java type for the WCFDO Property '" + property.getName() + "' " +
            "of the WCFDO Type " +
            '\'' +
            propertyType.getName() + "': " +
            className +
            " instead of " +
            propertyType.getInstanceClass().getName());
   }

   /**
    * Convert an arbitrary value to a boolean.
    *
    * @param value an arbitrary value.
    * @return The converted value
    * @throws IllegalArgumentException If conversion is not possible
    */
   public static boolean convertToBoolean(@Nullable Object value) throws IllegalArgumentException {
      if (value == null) {
         return false;
      }
      else if (value instanceof Boolean) {
         return (Boolean)value;
      }
      else if (value instanceof String) {
         // Numeric strings are tried first, so "0" gives false and "2" gives true. Only when
         // integer parsing fails, as for "true" or "yes", is the text matched as a boolean word.
         try {
            // Try to convert the value assuming it is integer
            return BooleanUtils.toBoolean(convertToInt(value));
         }
         catch (IllegalArgumentException ex) {
            // Try to convert the value as a boolean string
            return BooleanUtils.toBoolean((String)value);
         }
      }
      else if (value instanceof Number) {
         // Assumed 0/1
         int intValue = ((Number)value).intValue();
         //noinspection ControlFlowStatementWithoutBraces
         if (intValue != 0) return true;
         else return false;
      }
      else {
         throw new IllegalArgumentException("Cannot convert value of type '" + value.getClass().getName() + "' to boolean");
      }
   }

   /**
    * Convert an arbitrary value to a byte.
    *
    * @param value an arbitrary value.
    * @return The converted value
    * @throws IllegalArgumentException If conversion is not possible
    */
   public static byte convertToByte(@Nullable Object value) throws IllegalArgumentException {
      if (value == null) {
         return 0;
      }
      else if (value instanceof Number) {
         // byteValue keeps only the low 8 bits, so 300 becomes 44. Parsing the string "300" throws
         // instead.
         return ((Number)value).byteValue();
      }
      else if (value instanceof String) {
         return Byte.parseByte((String)value);
      }
      else {
         throw new IllegalArgumentException("Cannot convert value of type '" + value.getClass().getName() + "' to byte");
      }
   }

   /**
    * Convert an arbitrary value to a byte[]
    *
    * @param value an arbitrary value.
    * @return The converted value
    * @throws IllegalArgumentException If conversion is not possible
    */
   @Nullable
   public static byte[] convertToBytes(@Nullable Object value) throws IllegalArgumentException {
      if (value == null) {
         return null;
      }
      else if (value instanceof byte[]) {
         return (byte[])value;
      }
      else if (value instanceof BigInteger) {
         // Two's-complement big-endian with the fewest bytes, so 255 gives {0x00, (byte)0xFF}.
         // convertToBigInteger(byte[]) reverses this.
         return ((BigInteger)value).toByteArray();
      }
      else {
         throw new IllegalArgumentException("Cannot convert value of type '" + value.getClass().getName() + "' to byte[]");
      }
   }

   /**
    * Convert an arbitrary value to a char.
    *
    * @param value an arbitrary value.
    * @return The converted value
    * @throws IllegalArgumentException If conversion is not possible
    */
   public static char convertToChar(@Nullable Object value) throws IllegalArgumentException {
      if (value == null) {
         return '\0';
      }
      else if (value instanceof Character) {
         return (Character)value;
      }
      else if (value instanceof String && !((String)value).isEmpty()) {
         // Only the first character is kept, so "abc" gives 'a'.
         return ((String)value).charAt(0);
      }
      else {
         throw new IllegalArgumentException("Cannot convert value of type '" + value.getClass().getName() + "' to char");
      }
   }

   /**
    * Convert an arbitrary value to a String.
    *
    * @param value an arbitrary value.
    * @return The converted value
    * @throws IllegalArgumentException If conversion is not possible
    */
   @Nullable
   public static String convertToString(@Nullable Object value) throws IllegalArgumentException {
      // instanceof is false for null, so null reaches the explicit null branch below. Dates and
      // other objects are rejected rather than passed to toString.
      if (value instanceof String) {
         return (String)value;
      }
      else if ((value instanceof Number) || (value instanceof Boolean) || (value instanceof Character)) {
         return String.valueOf(value);
      }
      else if (value == null) {
         return null;
      }
      else {
         throw new IllegalArgumentException("Value of type '" + value.getClass().getName() + "'" + " can not be converted to String");
      }
   }

   /**
    * Convert an arbitrary value to a Date.
    *
    * @param value an arbitrary value.
    * @return The converted value
    * @throws IllegalArgumentException If conversion is not possible
    */
   @Nullable
   public static Date convertToDate(@Nullable Object value) throws IllegalArgumentException {
      if (value == null) {
         return null;
      }
      else if (value instanceof Date) {
         return (Date)value;
      }
      else if (value instanceof Number) {
         // The number is read as milliseconds since the epoch, after truncation to long.
         return new Date(((Number)value).longValue());
      }
      else {
         throw new IllegalArgumentException("Cannot convert value of type '" + value.getClass().getName() + "' to Date");
      }
   }

   /**
    * Convert an arbitrary value to a short.
    *
    * @param value an arbitrary value.
    * @return The converted value
    * @throws IllegalArgumentException If conversion is not possible
    */
   public static short convertToShort(@Nullable Object value) throws IllegalArgumentException {
      if (value == null) {
         return 0;
      }
      else if (value instanceof Number) {
         return ((Number)value).shortValue();
      }
      else if (value instanceof String) {
         return Short.parseShort((String)value);
      }
      else {
         throw new IllegalArgumentException("Cannot convert value of type '" + value.getClass().getName() + "' to short");
      }
   }

   /**
    * Convert an arbitrary value to an int.
    *
    * @param value an arbitrary value.
    * @return The converted value
    * @throws IllegalArgumentException If conversion is not possible
    */
   public static int convertToInt(@Nullable Object value) throws IllegalArgumentException {
      if (value == null) {
         return 0;
      }
      else if (value instanceof Number) {
         return ((Number)value).intValue();
      }
      else if (value instanceof String) {
         return Integer.parseInt((String)value);
      }
      else {
         throw new IllegalArgumentException("Cannot convert value of type '" + value.getClass().getName() + "' to int");
      }
   }

   /**
    * Convert an arbitrary value to a long.
    *
    * @param value an arbitrary value.
    * @return The converted value
    * @throws IllegalArgumentException If conversion is not possible
    */
   public static long convertToLong(@Nullable Object value) throws IllegalArgumentException {
      if (value == null) {
         return 0L;
      }
      else if (value instanceof Number) {
         return ((Number)value).longValue();
      }
      else if (value instanceof String) {
         return Long.parseLong((String)value);
      }
      else {
         throw new IllegalArgumentException("Cannot convert value of type '" + value.getClass().getName() + "' to long");
      }
   }

   /**
    * Convert an arbitrary value to a float.
    *
    * @param value an arbitrary value.
    * @return The converted value
    * @throws IllegalArgumentException If conversion is not possible
    */
   public static float convertToFloat(@Nullable Object value) throws IllegalArgumentException {
      if (value == null) {
         return 0.0F;
      }
      else if (value instanceof Number) {
         return ((Number)value).floatValue();
      }
      else if (value instanceof String) {
         return Float.parseFloat((String)value);
      }
      else {
         throw new IllegalArgumentException("Cannot convert value of type '" + value.getClass().getName() + "' to float");
      }
   }

   /**
    * Convert an arbitrary value to a double.
    *
    * @param value an arbitrary value.
    * @return The converted value
    * @throws IllegalArgumentException If conversion is not possible
    */
   public static double convertToDouble(@Nullable Object value) throws IllegalArgumentException {
      if (value == null) {
         return 0.0;
      }
      else if (value instanceof Number) {
         return ((Number)value).doubleValue();
      }
      else if (value instanceof String) {
         return Double.parseDouble((String)value);
      }
      else {
         throw new IllegalArgumentException("Cannot convert value of type '" + value.getClass().getName() + "' to double");
      }
   }

   /**
    * Convert an arbitrary value to a BigInteger.
    *
    * @param value an arbitrary value.
    * @return The converted value
    * @throws IllegalArgumentException If conversion is not possible
    */
   @Nullable
   public static BigInteger convertToBigInteger(@Nullable Object value) throws IllegalArgumentException {
      if (value == null) {
         return null;
      }
      else if (value instanceof BigInteger) {
         return (BigInteger)value;
      }
      else if (value instanceof BigDecimal) {
         // The fraction is dropped toward zero: 2.9 gives 2 and -2.9 gives -2.
         return ((BigDecimal)value).toBigInteger();
      }
      else if (value instanceof Number) {
         // Doubles and floats truncate the same way: 2.9 gives 2.
         return BigInteger.valueOf(((Number)value).longValue());
      }
      else if (value instanceof String) {
         return new BigInteger(((String)value));
      }
      else if (value instanceof byte[]) {
         return new BigInteger(((byte[])value));
      }
      else {
         throw new IllegalArgumentException("Value of type '" + value.getClass().getName() + "' cannot be converted to BigInteger");
      }
   }

   /**
    * Convert an arbitrary value to an BigDecimal.
    *
    * @param value an arbitrary value.
    * @return The converted value
    * @throws IllegalArgumentException If conversion is not possible
    */
   @Nullable
   public static BigDecimal convertToBigDecimal(@Nullable Object value) throws IllegalArgumentException {
      if (value == null) {
         return null;
      }
      else if (value instanceof BigDecimal) {
         return (BigDecimal)value;
      }
      else if (value instanceof BigInteger) {
         return new BigDecimal((BigInteger)value);
      }
      else if (value instanceof Long) {
         return BigDecimal.valueOf((Long)value);
      }
      else if (value instanceof Number) {
         // The double is expanded exactly. Double 0.1 becomes
         // 0.1000000000000000055511151231257827021181583404541015625, and float 0.1f becomes
         // 0.100000001490116119384765625. Use the String branch to keep decimal text as written.
         return new BigDecimal(((Number)value).doubleValue());
      }
      else if (value instanceof String) {
         return new BigDecimal(((String)value));
      }
      else {
         throw new IllegalArgumentException("Value of type '" + value.getClass().getName() + "' " + "cannot be converted to BigDecimal");
      }
   }
}

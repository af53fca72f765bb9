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
 * Utility class for converting values from one type to another.
 * <p/>
 * This class contains implementations of conversions that might be useful when trying to change the values of Properties.
 */
public class ConversionUtils
{

    // Utility class, not to be instantiated
    private ConversionUtils()
    {
    }

    /**
     * The Java data type to which the entered value must comply is determined
     * with the help of the {@code instanceClass} of the property's value data
     * type.  The following mappings are used for the individual data
     * types:
     * <table>
     * <tr>
     * 	<th align="left">Property value type</th>
     * 	<th align="left">Java data type</th>
     * </tr>
     * <tr>
     * 	<td>BooleanType</td>
     * 	<td>Boolean</td>
     * </tr>
     * <tr>
     * 	<td>ByteType</td>
     * 	<td>Byte</td>
     * </tr>
     * <tr>
     * 	<td>BytesType</td>
     * 	<td>byte[]</td>
     * </tr>
     * <tr>
     * 	<td>CharacterType</td>
     * 	<td>Character</td>
     * </tr>
     * <tr>
     * 	<td>DateType</td>
     * 	<td>Date</td>
     * </tr>
     * <tr>
     * 	<td>ShortType</td>
     * 	<td>Short</td>
     * </tr>
     * <tr>
     * 	<td>IntegerType</td>
     * 	<td>Integer</td>
     * </tr>
     * <tr>
     * 	<td>LongType</td>
     * 	<td>Long</td>
     * </tr>
     * <tr>
     * 	<td>FloatType</td>
     * 	<td>Float</td>
     * </tr>
     * <tr>
     * 	<td>DoubleType</td>
     * 	<td>Double</td>
     * </tr>
     * <tr>
     * 	<td>BigIntegerType</td>
     * 	<td>BigInteger</td>
     * </tr>
     * <tr>
     * 	<td>BigDecimalType</td>
     * 	<td>BigDecimal</td>
     * </tr>
     * <tr>
     * 	<td>StringType</td>
     * 	<td>String</td>
     * </tr>
     * </table>
     * The following conversion rules are used for those data type conversions:
     * <p/>
     * The {@code null} value is converted to {@code false}, 0 or the null character for
     * the wrapped primitive data types and to {@code null} for {@code byte[]},
     * {@code String}, {@link Date}, {@link BigInteger} and {@link BigDecimal}.
     * <p/>
     * Strings that include numbers are parsed with the parse methods of the
     * corresponding wrapper classes, e.g. {@link Long#parseLong(String)} and
     * {@link Double#parseDouble(String)}.
     * <p/>
     * Numbers other than {@link BigDecimal} are converted into a {@link BigDecimal}
     * via {@link Number#doubleValue()}.
     * <p/>
     * Every conversion of a floating point number into an integral number is
     * based upon the corresponding method of {@link Number}, e.g. {@link Number#longValue()}
     * or {@link Number#intValue()}.
     *
     * @param property the property whose value is to be converted, must not be {@code null}
     * @param value    the value that has to be converted or {@code null}
     * @return the converted value, might return {@code null}
     * @throws IllegalArgumentException if the value does not match the property's data type
     *                                  or the conversion could not be made
     */
    @Nullable
    public static <T extends SimpleType<T, P>, P extends SimpleProperty<T, P>>
    Object convertValue(@NotNull P property, @Nullable Object value)
            throws IllegalArgumentException {
        // The target class is matched by exact equality, so a class that is a supertype or subtype
        // of a listed class, such as Number or Object, matches no branch and ends in the exception
        // below.
        Class<?> targetClass = property.getValueType().getInstanceClass();
        // Only a matched branch sets this. False means the target class is unsupported, even when
        // the value already has that class.
        boolean conversionDone = false;
        Object newVal = null;

        // Every supported target type is handled explicitly.
        if( targetClass.equals(Boolean.class) ) {
            // The primitive results of the convertTo methods are autoboxed, so wrapper targets
            // never get null here; a null input becomes false, 0 or the null character instead.
            newVal = convertToBoolean(value);
            conversionDone = true;
        } else if( targetClass.equals(Byte.class) ) {
            newVal = convertToByte(value);
            conversionDone = true;
        } else if( targetClass.equals(byte[].class) ) {
            newVal = convertToBytes(value);
            conversionDone = true;
        } else if( targetClass.equals(Character.class) ) {
            newVal = convertToChar(value);
            conversionDone = true;
        } else if( targetClass.equals(String.class) ) {
            newVal = convertToString(value);
            conversionDone = true;
        } else if( targetClass.equals(Date.class) ) {
            newVal = convertToDate(value);
            conversionDone = true;
        } else if( targetClass.equals(Short.class) ) {
            newVal = convertToShort(value);
            conversionDone = true;
        } else if( targetClass.equals(Integer.class) ) {
            newVal = convertToInt(value);
            conversionDone = true;
        } else if( targetClass.equals(Long.class) ) {
            newVal = convertToLong(value);
            conversionDone = true;
        } else if( targetClass.equals(Float.class) ) {
            newVal = convertToFloat(value);
            conversionDone = true;
        } else if( targetClass.equals(Double.class) ) {
            newVal = convertToDouble(value);
            conversionDone = true;
        } else if( targetClass.equals(BigInteger.class) ) {
            newVal = convertToBigInteger(value);
            conversionDone = true;
        } else if( targetClass.equals(BigDecimal.class) ) {
            newVal = convertToBigDecimal(value);
            conversionDone = true;
        }

        /* Post check! If no conversion was made or the new value doesn't match the
           required class, throw an IllegalArgumentException. */
        if( !conversionDone || newVal != null && !targetClass.isInstance(newVal) ) {
            // A null newVal skips the isInstance test, so null is accepted for byte[], String,
            // Date, BigInteger and BigDecimal. Failures inside a convertTo method propagate
            // directly and never reach this message.
            return reportUnconvertibleValue(value, property);
        }

        return newVal;
    }

    /**
     * Always throws. It is declared to return Object so callers can write "return
     * reportUnconvertibleValue(...)".
     */
    public static <T extends SimpleType<T, P>, P extends SimpleProperty<T, P>> Object reportUnconvertibleValue(@Nullable Object value, @NotNull P property) {
        String className = value != null ? value.getClass().getName() : "null";
        throw new IllegalArgumentException(
                "Wrong Java type for the WCFDO Property '" + property.getName() +
                        "' of the WCFDO Type '" + property.getValueType().getName() +
                        "': " + className + " instead of " +
                        property.getValueType().getInstanceClass().getName());
    }

    /**
     * This conversion has several different algorithms, depending on the given {@code value}.
     * <p/>
     * If value is {@link Boolean}, it will simply be cast.  If
     * {@code value} is of type {@link Number}, then 0 returns {@code false} while any
     * value different from 0 returns {@code true}.  Strings are first converted to
     * integer values and then in accordance with numbers.  Strings that cannot be
     * interpreted as an integer number are converted with
     * {@link BooleanUtils#toBoolean(String)}.  {@code null} returns {@code false}.
     * Any value that is not a {@link Boolean}, a {@link Number}, a {@link String}, or
     * {@code null} will be rejected.
     *
     * @param value the value to be converted
     * @return the converted value
     * @throws IllegalArgumentException if the conversion cannot be made
     * @see #convertValue(com.raldaro.wcf.data.wcfdo.SimpleProperty, Object)
     * @see #convertToBytes(Object)
     * @see #convertToChar(Object)
     * @see #convertToString(Object)
     * @see #convertToDate(Object)
     * @see #convertToByte(Object)
     * @see #convertToShort(Object)
     * @see #convertToInt(Object)
     * @see #convertToLong(Object)
     * @see #convertToFloat(Object)
     * @see #convertToDouble(Object)
     */
    public static boolean convertToBoolean(@Nullable Object value) throws IllegalArgumentException {
        if( value == null ) {
            return false;
        } else if( value instanceof Boolean ) {
            return (Boolean) value;
        } else if( value instanceof String ) {
            // Integer.parseInt is tried first, so "0" gives false and any other integer string,
            // such as "2" or "-1", gives true. NumberFormatException extends
            // IllegalArgumentException, which is what lets the catch below see a failed parse.
            try {
                return BooleanUtils.toBoolean(convertToInt(value));
            } catch (IllegalArgumentException e) {
                // Strings that are not plain integers, including " 1" or "1.0", go to
                // BooleanUtils: "true", "on" and "yes" in any case give true, and everything else,
                // including the empty string, gives false.
                return BooleanUtils.toBoolean((String)value);
            }
        } else if( value instanceof Number ) {
            // intValue truncates before the zero test, so 0.5 gives false, and so does a Long of
            // 4294967296, whose low 32 bits are all zero.
            int intValue = ((Number) value).intValue();
            return intValue != 0;
        } else {
            throw new IllegalArgumentException(
                    "Cannot convert value of type '" + value.getClass().getName() + "' to boolean");
        }
    }

    /**
     * This conversion has two different algorithms, depending on the given {@code value}.
     * <p/>
     * If value is of type {@link Number}, {@link Number#byteValue()} is used.
     * If value is a String, it is parsed with {@link Byte#parseByte(String)}.
     * {@code null} returns 0.
     * Any value that is not a {@link Number}, a {@link String}, or {@code null} will be
     * rejected.
     *
     * @param value the value to be converted
     * @return the converted value
     * @throws IllegalArgumentException if the conversion cannot be made
     * @see #convertValue(com.raldaro.wcf.data.wcfdo.SimpleProperty, Object)
     * @see #convertToBoolean(Object)
     * @see #convertToBytes(Object)
     * @see #convertToChar(Object)
     * @see #convertToString(Object)
     * @see #convertToDate(Object)
     * @see #convertToShort(Object)
     * @see #convertToInt(Object)
     * @see #convertToLong(Object)
     * @see #convertToFloat(Object)
     * @see #convertToDouble(Object)
     */
    public static byte convertToByte(@Nullable Object value) throws IllegalArgumentException {
        if( value == null ) {
            return 0;
        } else if( value instanceof Number ) {
            // byteValue keeps only the low 8 bits, so 300 becomes 44 and 128 becomes -128.
            return ((Number) value).byteValue();
        } else if( value instanceof String ) {
            // Unlike the Number branch, parsing rejects out-of-range text: "300" throws
            // NumberFormatException. Surrounding spaces and the empty string are rejected too.
            return Byte.parseByte((String) value);
        } else {
            throw new IllegalArgumentException(
                    "Cannot convert value of type '" + value.getClass().getName() + "' to byte");
        }
    }

    /**
     * This conversion has two different algorithms, depending on the given <code>value</code>.
     * <p/>
     * If value is of type <code>byte[]</code>, it will simply be cast.
     * If value is of type <code>BigInteger</code>, the <code>toByteArray()</code>
     * method is used.
     * Any value that is not a <code>byte[]</code>, a <code>BigInteger</code>, or <code>null</code>
     * will be rejected.
     *
     * @param value the value to be converted
     * @return the converted value
     * @throws IllegalArgumentException if the conversion cannot be made
     * @see #convertValue(com.raldaro.wcf.data.wcfdo.SimpleProperty, Object)
     * @see #convertToBoolean(Object)
     * @see #convertToChar(Object)
     * @see #convertToString(Object)
     * @see #convertToDate(Object)
     * @see #convertToByte(Object)
     * @see #convertToShort(Object)
     * @see #convertToInt(Object)
     * @see #convertToLong(Object)
     * @see #convertToFloat(Object)
     * @see #convertToDouble(Object)
     * @see #convertToBigInteger(Object)
     * @see #convertToBigDecimal(Object)
     */
    @Nullable
    public static byte[] convertToBytes(@Nullable Object value) throws IllegalArgumentException{
        if( value == null ) {
            return null;
        } else if( value instanceof byte[] ) {
            // The same array instance is returned, so later changes by either side are visible to
            // the other.
            return (byte[]) value;
        } else if( value instanceof BigInteger ) {
            // toByteArray gives the minimal big-endian two's complement form with a sign byte
            // where needed: 255 becomes {0x00, 0xFF} and -1 becomes {0xFF}. convertToBigInteger
            // reads this form back to the same number.
            return ((BigInteger) value).toByteArray();
        } else {
            throw new IllegalArgumentException(
                    "Cannot convert value of type '" + value.getClass().getName() + "' to byte[]");
        }
    }

    /**
     * This conversion has two different algorithms, depending on the given
     * {@code value}.
     * <p/>
     * If value is an instance of {@link Character}, it will simply be cast.
     * If value is a {@link String}, its first character is returned.
     * {@code null} returns the null character.
     * Any value that is not a {@link Character}, a {@link String} or
     * {@code null} will be rejected.
     *
     * @param value the value to be converted
     * @return the converted value
     * @throws IllegalArgumentException if the conversion cannot be made
     * @see #convertValue(com.raldaro.wcf.data.wcfdo.SimpleProperty, Object)
     * @see #convertToBoolean(Object)
     * @see #convertToBytes(Object)
     * @see #convertToString(Object)
     * @see #convertToDate(Object)
     * @see #convertToByte(Object)
     * @see #convertToShort(Object)
     * @see #convertToInt(Object)
     * @see #convertToLong(Object)
     * @see #convertToFloat(Object)
     * @see #convertToDouble(Object)
     */
    public static char convertToChar(@Nullable Object value) throws IllegalArgumentException{
        if( value == null ) {
            // Returns the null character, not null, because the result is a primitive char.
            return 0;
        } else if( value instanceof Character ) {
            return (Character) value;
        } else if( value instanceof String && !((String) value).isEmpty() ) {
            // Only the first char is kept, so "abc" gives 'a'.
            return ((String) value).charAt(0);
        } else {
            throw new IllegalArgumentException(
                    "Cannot convert value of type '" + value.getClass().getName() + "' to char");
        }
    }

    /**
     * This conversion has two different algorithms, depending on the given {@code value}.
     * <p/>
     * If <code>value</code> is a String, nothing will happen.  In this case
     * <code>value</code> will simply be cast and no conversion is made.
     * If <code>value</code> is a {@link Number}, a {@link Boolean} or a {@link Character},
     * {@link String#valueOf(Object)} is used.
     * In every other case, which means <code>value</code> is not of one of these types
     * or <code>null</code>, <code>value</code> will be rejected.
     *
     * @param value the value to be converted
     * @return the converted value, returns {@code null} if {@code value} is {@code null}
     * @throws IllegalArgumentException is the conversion cannot be made
     * @see #convertValue(com.raldaro.wcf.data.wcfdo.SimpleProperty, Object)
     * @see #convertToBoolean(Object)
     * @see #convertToBytes(Object)
     * @see #convertToChar(Object)
     * @see #convertToDate(Object)
     * @see #convertToByte(Object)
     * @see #convertToShort(Object)
     * @see #convertToInt(Object)
     * @see #convertToLong(Object)
     * @see #convertToFloat(Object)
     * @see #convertToDouble(Object)
     */
    @Nullable
    public static String convertToString(@Nullable Object value)
            throws IllegalArgumentException
    {
       // null fails every instanceof test, so the null check can come last without a
       // NullPointerException.
       if (value instanceof String) {
           return (String) value;
       } else if( value instanceof Number || value instanceof Boolean || value instanceof Character) {
            // String.valueOf uses toString, so a Double 1.0 gives "1.0", a Boolean gives "true",
            // and a BigDecimal may come out in exponent form such as "1E+3".
            return String.valueOf(value);
        } else if ( value == null) {
            return null;
        } else throw new IllegalArgumentException("Value of type '" +
                value.getClass().getName() + "' can not be converted to String");
    }

    /**
     * This conversion has two different algorithms, depending on the given <code>value</code>.
     * <p/>
     * If <code>value</code> is a {@link Number}, {@link Number#longValue()}
     * will be used to create a new Date object.  If <code>value</code> is of type {@link Date},
     * it will simply be cast.  Any value different from a {@link Number}, a {@link Date}, or
     * <code>null</code> will be rejected.
     *
     * @param value the value to be converted
     * @return the converted value, returns {@code null} if value is {@code null}
     * @throws IllegalArgumentException if the conversion cannot be made
     * @see #convertValue(com.raldaro.wcf.data.wcfdo.SimpleProperty, Object)
     * @see #convertToBoolean(Object)
     * @see #convertToBytes(Object)
     * @see #convertToChar(Object)
     * @see #convertToString(Object)
     * @see #convertToByte(Object)
     * @see #convertToShort(Object)
     * @see #convertToInt(Object)
     * @see #convertToLong(Object)
     * @see #convertToFloat(Object)
     * @see #convertToDouble(Object)
     */
    @Nullable
    public static Date convertToDate(@Nullable Object value) throws IllegalArgumentException{
        if( value == null ) {
            return null;
        } else if( value instanceof Date ) {
            // The same Date instance is returned, so mutating the result also changes the caller's
            // object.
            return (Date) value;
        } else if( value instanceof Number ) {
            // The number is read as milliseconds since the Unix epoch. longValue drops any
            // fraction, so 1500.9 gives 1500 ms.
            return new Date( ((Number) value).longValue());
        } else {
            throw new IllegalArgumentException(
                    "Cannot convert value of type '" + value.getClass().getName() + "' to Date");
        }
    }

    /**
     * This conversion has two different algorithms, depending on the given {@code value}.
     * <p/>
     * If <code>value</code> is of type {@link Number}, {@link Number#shortValue()} will
     * be used to determine the new value.
     * Otherwise, if <code>value</code> is of type {@link String}, it will be parsed with
     * {@link Short#parseShort(String)}.
     * <code>null</code> returns 0.  Any other value will be rejected.
     *
     * @param value the value to be converted
     * @return the converted value
     * @throws IllegalArgumentException if the conversion cannot be made
     * @see #convertValue(com.raldaro.wcf.data.wcfdo.SimpleProperty, Object)
     * @see #convertToBoolean(Object)
     * @see #convertToBytes(Object)
     * @see #convertToChar(Object)
     * @see #convertToString(Object)
     * @see #convertToDate(Object)
     * @see #convertToByte(Object)
     * @see #convertToInt(Object)
     * @see #convertToLong(Object)
     * @see #convertToFloat(Object)
     * @see #convertToDouble(Object)
     */
    public static short convertToShort(@Nullable Object value) throws IllegalArgumentException{
        if( value == null ) {
            return 0;
        } else if( value instanceof Number ) {
            // shortValue keeps only the low 16 bits, so 40000 becomes -25536.
            return ((Number)value).shortValue();
        } else if( value instanceof String ) {
            // Out-of-range text such as "40000" throws NumberFormatException instead of wrapping.
            return Short.parseShort((String) value);
        } else {
            throw new IllegalArgumentException(
                    "Cannot convert value of type '" + value.getClass().getName() + "' to short");
        }
    }

    /**
     * This conversion has two different algorithms, depending on the given {@code value}.
     * <p/>
     * If <code>value</code> is of type {@link Number}, {@link Number#intValue()} will
     * be used to determine the new value.
     * Otherwise, if <code>value</code> is of type {@link String}, it will be parsed with
     * {@link Integer#parseInt(String)}.
     * <code>null</code> returns 0.  Any other value will be rejected.
     *
     * @param value the value to be converted
     * @return the converted value
     * @throws IllegalArgumentException if the conversion cannot be made
     * @see #convertValue(com.raldaro.wcf.data.wcfdo.SimpleProperty, Object)
     * @see #convertToBoolean(Object)
     * @see #convertToBytes(Object)
     * @see #convertToChar(Object)
     * @see #convertToString(Object)
     * @see #convertToDate(Object)
     * @see #convertToByte(Object)
     * @see #convertToShort(Object)
     * @see #convertToLong(Object)
     * @see #convertToFloat(Object)
     * @see #convertToDouble(Object)
     */
    public static int convertToInt(@Nullable Object value) throws IllegalArgumentException{
        if( value == null ) {
            return 0;
        } else if( value instanceof Number ) {
            // intValue narrows: a Long of 3000000000 becomes -1294967296, and a Double of 3.9
            // becomes 3.
            return ((Number)value).intValue();
        } else if( value instanceof String ) {
            // parseInt accepts an optional sign but no spaces and no decimal point.
            // convertToBoolean relies on the NumberFormatException thrown for non-integer strings.
            return Integer.parseInt((String)value);
        } else {
            throw new IllegalArgumentException(
                    "Cannot convert value of type '" + value.getClass().getName() + "' to int");
        }
    }

    /**
     * This conversion has two different algorithms, depending on the given {@code value}.
     * <p/>
     * If <code>value</code> is of type {@link Number}, {@link Number#longValue()} will
     * be used to determine the new value.
     * Otherwise, if <code>value</code> is of type {@link String}, it will be parsed with
     * {@link Long#parseLong(String)}.
     * <code>null</code> returns 0.  Any other value will be rejected.
     *
     * @param value the value to be converted
     * @return the converted value
     * @throws IllegalArgumentException if the conversion cannot be made
     * @see #convertValue(com.raldaro.wcf.data.wcfdo.SimpleProperty, Object)
     * @see #convertToBoolean(Object)
     * @see #convertToBytes(Object)
     * @see #convertToChar(Object)
     * @see #convertToString(Object)
     * @see #convertToDate(Object)
     * @see #convertToByte(Object)
     * @see #convertToShort(Object)
     * @see #convertToInt(Object)
     * @see #convertToFloat(Object)
     * @see #convertToDouble(Object)
     */
    public static long convertToLong(@Nullable Object value) throws IllegalArgumentException{
        if( value == null ) {
            return 0L;
        } else if( value instanceof Number ) {
            // For a Double, longValue truncates toward zero and clamps to the long range; NaN
            // gives 0.
            return ((Number)value).longValue();
        } else if( value instanceof String ) {
            // A string with a decimal point, such as "1.5", throws NumberFormatException, while a
            // Double of 1.5 converts to 1.
            return Long.parseLong((String)value);
        } else {
            throw new IllegalArgumentException(
                    "Cannot convert value of type '" + value.getClass().getName() + "' to long");
        }
    }

    /**
     * This conversion has two different algorithms, depending on the given {@code value}.
     * <p/>
     * If <code>value</code> is of type {@link Number}, {@link Number#floatValue()} will
     * be used to determine the new value.
     * Otherwise, if <code>value</code> is of type {@link String}, it will be parsed with
     * {@link Float#parseFloat(String)}.
     * <code>null</code> returns 0.  Any other value will be rejected.
     *
     * @param value the value to be converted
     * @return the converted value
     * @throws IllegalArgumentException if the conversion cannot be made
     * @see #convertValue(com.raldaro.wcf.data.wcfdo.SimpleProperty, Object)
     * @see #convertToBoolean(Object)
     * @see #convertToBytes(Object)
     * @see #convertToChar(Object)
     * @see #convertToString(Object)
     * @see #convertToDate(Object)
     * @see #convertToByte(Object)
     * @see #convertToShort(Object)
     * @see #convertToInt(Object)
     * @see #convertToLong(Object)
     * @see #convertToDouble(Object)
     */
    public static float convertToFloat(@Nullable Object value) throws IllegalArgumentException{
        if( value == null ) {
            return 0.0F;
        } else if( value instanceof Number ) {
            // A Double outside the float range becomes infinity, and a Long above 2^24 may lose
            // low digits: 16777217 gives 16777216.
            return ((Number)value).floatValue();
        } else if( value instanceof String ) {
            // parseFloat trims leading and trailing whitespace and accepts forms such as "1e3",
            // "NaN" and "Infinity".
            return Float.parseFloat((String)value);
        } else {
            throw new IllegalArgumentException(
                    "Cannot convert value of type '" + value.getClass().getName() + "' to float");
        }
    }

    /**
     * This conversion has two different algorithms, depending on the given {@code value}.
     * <p/>
     * If <code>value</code> is of type {@link Number}, {@link Number#doubleValue()} will
     * be used to determine the new value.
     * Otherwise, if <code>value</code> is of type {@link String}, it will be parsed with
     * {@link Double#parseDouble(String)}.
     * <code>null</code> returns 0.  Any other value will be rejected.
     *
     * @param value the value to be converted
     * @return the converted value
     * @throws IllegalArgumentException if the conversion cannot be made
     * @see #convertValue(com.raldaro.wcf.data.wcfdo.SimpleProperty, Object)
     * @see #convertToBoolean(Object)
     * @see #convertToBytes(Object)
     * @see #convertToChar(Object)
     * @see #convertToString(Object)
     * @see #convertToDate(Object)
     * @see #convertToByte(Object)
     * @see #convertToShort(Object)
     * @see #convertToInt(Object)
     * @see #convertToLong(Object)
     * @see #convertToFloat(Object)
     */
    public static double convertToDouble(@Nullable Object value) throws IllegalArgumentException{

        if( value == null ) {
            return 0.0;
        } else if( value instanceof Number ) {
            // A Long above 2^53 may lose low digits: 9007199254740993 gives 9007199254740992.0. A
            // BigInteger or BigDecimal beyond the double range gives infinity.
            return ((Number)value).doubleValue();
        } else if( value instanceof String ) {
            // As with parseFloat, whitespace is trimmed and "NaN" and "Infinity" are accepted.
            return Double.parseDouble((String)value);
        } else {
            throw new IllegalArgumentException(
                    "Cannot convert value of type '" + value.getClass().getName() + "' to double");
        }
    }

    /**
     * This conversion has several different algorithms, depending on the given
     * {@code value}.
     * <p/>
     * If {@code value} is {@code null}, {@code null} will be returned.
     * If {@code value} is a {@link BigInteger}, it will simply be cast.
     * If {@code value} is instance of {@link BigDecimal}, the {@link BigDecimal}'s
     * {@link BigDecimal#toBigInteger()} method will determine the new value.
     * If {@code value} is instance of {@link Number}, the Number's {@link Number#longValue()}
     * method will do the job.
     * If {@code value} is of type {@link String}, it will be parsed by
     * {@link BigInteger#BigInteger(String)}.
     * If {@code value} is a {@code byte[]}, {@link BigInteger#BigInteger(byte[])} is used.
     * Any other {@code value} will be rejected.
     *
     * @param value the value to be converted
     * @return the converted value
     * @throws IllegalArgumentException if the conversion cannot be made
     * @see #convertValue(com.raldaro.wcf.data.wcfdo.SimpleProperty, Object)
     * @see #convertToBoolean(Object)
     * @see #convertToBytes(Object)
     * @see #convertToChar(Object)
     * @see #convertToString(Object)
     * @see #convertToDate(Object)
     * @see #convertToByte(Object)
     * @see #convertToShort(Object)
     * @see #convertToInt(Object)
     * @see #convertToLong(Object)
     * @see #convertToFloat(Object)
     * @see #convertToDouble(Object)
     * @see #convertToBigDecimal(Object)
     */
    @Nullable
    public static BigInteger convertToBigInteger(@Nullable Object value) throws IllegalArgumentException {

        if (value == null) {
            return null;
        } else if( value instanceof BigInteger ) {
            // BigInteger and BigDecimal are both Numbers, so they must be tested before the Number
            // branch, where longValue would drop digits beyond the long range.
            return (BigInteger) value;
        } else if (value instanceof BigDecimal) {
            // toBigInteger drops the fraction toward zero, so -2.7 gives -2.
            return ((BigDecimal) value).toBigInteger();
        } else if( value instanceof Number ) {
            // Floating values are truncated and clamped by longValue: a Double of 1e30 gives
            // Long.MAX_VALUE, not 10^30.
            return BigInteger.valueOf(((Number) value).longValue());
        } else if( value instanceof String ) {
            // Only decimal digits with an optional sign are accepted; "1.0", " 1" and the empty
            // string throw NumberFormatException.
            return new BigInteger((String) value);
        } else if( value instanceof byte[] ) {
            // The array is read as big-endian two's complement, so {0xFF} gives -1. An empty array
            // throws NumberFormatException.
            return new BigInteger((byte[]) value);
        } else {
            throw new IllegalArgumentException(
                    "Value of type '" + value.getClass().getName() + "' cannot be converted to BigInteger");
        }
    }

    /**
     * This conversion has four different algorithms, depending on the given <code>value</code>.
     * <p/>
     * If <code>value</code> is <code>null</code>, <code>null</code> will be returned.
     * If <code>value</code> is a {@link BigDecimal}, it will simply be cast.
     * A {@link BigInteger} or a {@link Long} is converted exactly.
     * If <code>value</code> is any other {@link Number}, the Number's {@link Number#doubleValue()}
     * method will do the job.
     * Otherwise, if <code>value</code> is of type {@link String}, it will be parsed by
     * {@link BigDecimal#BigDecimal(String)}.
     * Any other <code>value</code> will be rejected.
     *
     * @param value the value to be converted
     * @return the converted value
     * @throws IllegalArgumentException if the conversion cannot be made
     * @see #convertValue(com.raldaro.wcf.data.wcfdo.SimpleProperty, Object)
     * @see #convertToBoolean(Object)
     * @see #convertToBytes(Object)
     * @see #convertToChar(Object)
     * @see #convertToString(Object)
     * @see #convertToDate(Object)
     * @see #convertToByte(Object)
     * @see #convertToShort(Object)
     * @see #convertToInt(Object)
     * @see #convertToLong(Object)
     * @see #convertToFloat(Object)
     * @see #convertToDouble(Object)
     * @see #convertToBigInteger(Object)
     */
    @Nullable
    public static BigDecimal convertToBigDecimal(@Nullable Object value) throws IllegalArgumentException {
        if( value == null ) {
            return null;
        } else if( value instanceof BigDecimal ) {
            // This is tested before Number so that an existing BigDecimal keeps its exact scale
            // and precision.
            return (BigDecimal) value;
        } else if( value instanceof BigInteger ) {
            return new BigDecimal((BigInteger) value);
        } else if( value instanceof Long ) {
            return BigDecimal.valueOf((Long) value);
        } else if( value instanceof Number ) {
            // Every other Number passes through double: a Float 0.1f becomes
            // 0.100000001490116119384765625. NaN or infinity makes the constructor throw
            // NumberFormatException.
            return new BigDecimal(((Number) value).doubleValue());
        } else if( value instanceof String ) {
            // The string form keeps the written scale, so "1.50" stays 1.50 rather than becoming
            // the binary expansion that the double path produces.
            return new BigDecimal((String) value);
        } else {
            throw new IllegalArgumentException(
                    "Value of type '" + value.getClass().getName() + "' " +
                            "cannot be converted to BigDecimal");
        }
    }
}

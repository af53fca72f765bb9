/*
 * Keeps the property values of a typed data object in an insertion-ordered map keyed by a resolved
 * name, and subclasses can vary that name per time range through getResolvedName. Calls by path
 * first look for a direct property of the object's type and otherwise hand the path to an
 * Accessor. Calls by property run checks, then go through getInternal or set down to three
 * protected primitives that read, write and remove map entries. Many-valued properties hold a
 * PropertyValueList that is created on first access and refilled in place. Single values are
 * type-checked, converted when needed and given this object as container. Each deprecated overload
 * logs a warning and delegates with a null time range, and equals, hashCode and toString combine
 * the type, the data source fields and, when the type declares it, uniqueId.
 */
package com.raldaro.wcf.datasupport.wcfdo;

import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.util.ConversionUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Abstract implementation for wcfdo objects, supports data-type conversion and weak type
 * checking 
 * 
 */
public abstract class AbstractDataObject implements DataObject{
    /**
     * Shared logger. Every deprecated entry point writes a warning through it, and
     * checkSingleValueAndSetContainer uses it to report conversions on strictly typed objects.
     */
    private static final Log LOG = LogFactory.getLog(AbstractDataObject.class);
    

    /**
     * The constructor accepts null here until setType supplies a type, but findProperty lookups,
     * toString, equals, hashCode and the messages in the checks all dereference it, so it must be
     * set before those are used.
     */
    private Type type;
    /**
     * Values are keyed by resolved name, not by Property, so two properties resolving to the same
     * name share one entry. getPropertyValues returns this live map, and writes made through it
     * skip every check that set performs.
     */
    protected Map<String, Object> propertyValues;
    /**
     * Parent object, assigned by setContainer. checkSingleValueAndSetContainer and
     * createDataObject call it when this object is stored under a non-reference property of
     * another object.
     */
    private DataObject container;
    /**
     * The parent's property under which this object is stored. It is set together with container
     * and read back by getContainmentProperty.
     */
    protected Property containmentProperty;
    /**
     * Cache for hashCode(), where 0 means "not computed yet"; makeHashCode fills it on first use.
     */
    private int hashCode = 0;
    /**
     * Only controls logging: when false, checkSingleValueAndSetContainer warns before converting a
     * mismatched value. The conversion itself happens either way, and this class never assigns the
     * flag.
     */
    protected boolean isLooselyTyped;
    
    /**
     * The identifier of the datasource, which is responsible for this data object
     */
    protected String dataSourceId;    
    
    /**
     * The qualified identifier of the datasource type, which is responsible for this data object
     */
    protected String dataSourceType;
    
	/** Constructor is only used by subclasses. 
	 * 
	 * @param type the type of this wcfdo, may be null if the type is not yet known
	 */
	protected AbstractDataObject(@Nullable Type type) {
		super();
		// initObject runs before the type is assigned and before any subclass field initializers,
		// so an override must not rely on either being present.
		initObject();
		this.type = type;
	}
	
	/**
	 * Replaces the value map with a new empty LinkedHashMap, so calling it again on a live object
	 * discards all stored values, including many-valued lists handed out earlier.
	 */
	protected void initObject() {
		propertyValues = new LinkedHashMap<String, Object>();
	}

    /**
     * {@inheritDoc}
     */
    public void setType(@NotNull Type type) {
        // Later findProperty lookups and type checks use the new type right away; values already
        // stored are neither revalidated nor removed.
        this.type = type;
    }

    /**
     * {@inheritDoc}
     */
    public void setContainer(DataObject container, Property containmentProperty) {
        // Both arguments are stored as given, without checks, so passing nulls detaches this
        // object from its parent.
        this.container = container;
        this.containmentProperty = containmentProperty;
    }

    /**
     * {@inheritDoc}
     */
    @NotNull
    public Map<String, Object> getPropertyValues() {
        // Returns the live backing map, not a copy, so changes made through it are visible to
        // every accessor of this object.
        return propertyValues;
    }

    /**
     * Returns the stored value for the specified property.
     * 
     * @param property the property to fetch the value from
     * @param resolvedName the resolved name of the property, e.g. for time-based information
     * 
     * @return the stored value, or null if no value is stored under the resolved name
     */
    @Nullable protected Object getPropertyValue(@NotNull Property property, @NotNull String resolvedName) {
        // Only the resolved name is used as the key, so a missing entry and an explicitly stored
        // null both give null.
        Object result = propertyValues.get(resolvedName);
        return result;
    }

    /**
     * Sets the property value for the currently specified property to the given value.
     * 
     * @param property the property whose value we want to set. 
     * @param resolvedName the resolved name of the property, e.g. for time-based information
     * @param value - the new value of the property
     */
    protected void setPropertyValue(@NotNull Property property, @NotNull String resolvedName, @Nullable Object value) {
    	// Writes the entry directly; set(Property, ...) never reaches this with null because it
    	// routes null to unsetPropertyValue instead.
    	propertyValues.put(resolvedName, value);
    }

    /**
     * Removes the value stored for the specified property so that the property is no longer set. 
     * @param property the property which's value should be removed. 
     * @param resolvedName the resolved name of the property, e.g. for time-based information
     */
    protected void unsetPropertyValue(@NotNull Property property, @NotNull String resolvedName) {
        // Removes the entry if present; removing a name that was never stored has no effect.
        propertyValues.remove(resolvedName);
    }

    /**
     * Returns the stored value for the specified property.
     * 
     * @param property the property to fetch the value from
     * @param timeRange the time range for the operation or null to access the generic, time-independent data
     * 
     * @return the stored value, or null if no value is stored for the property
     */
    @Nullable protected Object getPropertyValue(@NotNull Property property, final SpecificTimeRange timeRange) {
        // Time-range access always resolves the name first and then calls the String overload, so
        // overriding either getResolvedName or that overload changes every time-range read.
        String resolvedName = getResolvedName(property, timeRange);
        return getPropertyValue(property, resolvedName);
    }

    /**
     * Sets the property value for the currently specified property to the given value.
     * 
     * @param property the property whose value we want to set. 
     * @param timeRange the time range for the operation or null to access the generic, time-independent data
     * @param value - the new value of the property
     */
    protected void setPropertyValue(@NotNull Property property, final SpecificTimeRange timeRange, @Nullable Object value) {
        // Same two-step path as the getter: the name is resolved through getResolvedName, then
        // stored by the String overload.
        String resolvedName = getResolvedName(property, timeRange);
        setPropertyValue(property, resolvedName, value);
    }

    /**
     * Removes the value stored for the specified property so that the property is no longer set. 
     * @param property the property which's value should be removed. 
     * @param timeRange the time range for the operation or null to access the generic, time-independent data
     */
    protected void unsetPropertyValue(@NotNull Property property, final SpecificTimeRange timeRange) {
        // Resolves the name the same way as get and set, so unset removes exactly the entry those
        // calls use.
        String resolvedName = getResolvedName(property, timeRange);
        unsetPropertyValue(property, resolvedName);
    }

    //==================================================================================================================
    // Deprecated methods
    //==================================================================================================================
    
    /**
     * {@inheritDoc}
     */
    @Deprecated
    public boolean getBoolean(@NotNull String path) {
    	// Reads the time-independent value through get(path, null) and converts it with
    	// ConversionUtils; every deprecated typed getter by path below follows the same pattern
    	// with its own target type.
    	LOG.warn("Call to deprecated method: getBoolean");
        return ConversionUtils.convertToBoolean(get(path, null));
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    public byte getByte(@NotNull String path) {
    	LOG.warn("Call to deprecated method: getByte");
        return ConversionUtils.convertToByte(get(path, null));
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    public char getChar(@NotNull String path) {
    	LOG.warn("Call to deprecated method: getChar");
        return ConversionUtils.convertToChar(get(path, null));
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    public double getDouble(@NotNull String path) {
    	LOG.warn("Call to deprecated method: getDouble");
        return ConversionUtils.convertToDouble(get(path, null));
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    public float getFloat(@NotNull String path) {
    	LOG.warn("Call to deprecated method: getFloat");
        return ConversionUtils.convertToFloat(get(path, null));
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    public int getInt(@NotNull String path) {
    	LOG.warn("Call to deprecated method: getInt");
        return ConversionUtils.convertToInt(get(path, null));
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    public long getLong(@NotNull String path) {
    	LOG.warn("Call to deprecated method: getLong");
        return ConversionUtils.convertToLong(get(path, null));
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    public short getShort(@NotNull String path) {
    	LOG.warn("Call to deprecated method: getShort");
        return ConversionUtils.convertToShort(get(path, null));
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    @Nullable
    public byte[] getBytes(@NotNull String path) {
    	LOG.warn("Call to deprecated method: getBytes");
        return ConversionUtils.convertToBytes(get(path, null));
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    @Nullable
    public BigDecimal getBigDecimal(@NotNull String path) {
    	LOG.warn("Call to deprecated method: getBigDecimal");
        return ConversionUtils.convertToBigDecimal(get(path, null));
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    @Nullable
    public BigInteger getBigInteger(@NotNull String path) {
    	LOG.warn("Call to deprecated method: getBigInteger");
        return ConversionUtils.convertToBigInteger(get(path, null));
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    @Nullable
    public DataObject getDataObject(@NotNull String path) {
    	LOG.warn("Call to deprecated method: getDataObject");
        // A plain cast with no conversion, so a stored value that is not a DataObject throws
        // ClassCastException instead of being converted.
        return (DataObject)get(path, null);
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    @Nullable 
    public Date getDate(@NotNull String path) {
    	LOG.warn("Call to deprecated method: getDate");
        return ConversionUtils.convertToDate(get(path, null));
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    @Nullable 
    public String getString(@NotNull String path) {
    	LOG.warn("Call to deprecated method: getString");
        return ConversionUtils.convertToString(get(path, null));
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Deprecated
    @Nullable
    public <E> List<E> getList(@NotNull String path) {
    	LOG.warn("Call to deprecated method: getList");
        // An unchecked cast: the elements are not checked, so a wrong element type only shows up
        // when the caller reads an element.
        List<E> list = (List<E>)get(path, null);
        return list;
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    public void setBoolean(@NotNull String path, boolean value) {
    	// The primitive is boxed and passed to set(path, value, null). For a direct property this
    	// reaches set(Property, ...), where the type check and conversion apply; the other typed
    	// setters below work the same way.
    	LOG.warn("Call to deprecated method: setBoolean");
     	set(path, value, null);
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    public void setByte(@NotNull String path, byte value) {
    	LOG.warn("Call to deprecated method: setByte");
     	set(path, value, null);
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    public void setChar(@NotNull String path, char value) {
    	LOG.warn("Call to deprecated method: setChar");
     	set(path, value, null);
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    public void setDouble(@NotNull String path, double value) {
    	LOG.warn("Call to deprecated method: setDouble");
     	set(path, value, null);
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    public void setFloat(@NotNull String path, float value) {
    	LOG.warn("Call to deprecated method: setFloat");
     	set(path, value, null);
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    public void setInt(@NotNull String path, int value) {
    	LOG.warn("Call to deprecated method: setInt");
     	set(path, value, null);
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    public void setLong(@NotNull String path, long value) {
    	LOG.warn("Call to deprecated method: setLong");
     	set(path, value, null);
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    public void setShort(@NotNull String path, short value) {
    	LOG.warn("Call to deprecated method: setShort");
     	set(path, value, null);
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    public void setBytes(@NotNull String path, @Nullable byte[] value) {
    	LOG.warn("Call to deprecated method: setBytes");
     	set(path, value, null);
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    public void setBigDecimal(@NotNull String path, @Nullable BigDecimal value) {
    	LOG.warn("Call to deprecated method: setBigDecimal");
     	set(path, value, null);
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    public void setBigInteger(@NotNull String path, @Nullable BigInteger value) {
    	LOG.warn("Call to deprecated method: setBigInteger");
     	set(path, value, null);
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    public void setDataObject(@NotNull String path, @Nullable DataObject value) {
    	LOG.warn("Call to deprecated method: setDataObject");
     	set(path, value, null);
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    public void setDate(@NotNull String path, @Nullable Date value) {
    	LOG.warn("Call to deprecated method: setDate");
     	set(path, value, null);
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    public void setString(@NotNull String path, @Nullable String value) {
    	LOG.warn("Call to deprecated method: setString");
     	set(path, value, null);
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    public <E> void setList(@NotNull String path, @Nullable List<E> value) {
    	LOG.warn("Call to deprecated method: setList");
     	set(path, value, null);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Deprecated
    @Nullable public <T> T get(@NotNull Property property) {
    	// Delegates to get(property, null), which runs checkPropertyArgument first, so an unknown
    	// property throws IllegalArgumentException instead of returning null.
    	LOG.warn("Call to deprecated method: get");
        return (T) get(property, null);
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    public void set(@NotNull Property property, @Nullable Object value) {
    	LOG.warn("Call to deprecated method: set");
        set(property, value, null);
    }

    /**
     * Validates one non-list value for a property and returns the value to store, possibly
     * converted. A value whose class does not match the property's instance class is converted
     * first. For non-leaf value types the result must then be a DataObject of an assignable type.
     * Only then is this object set as container for non-reference properties. Example: a Long
     * given for a property whose instance class is Integer fails isInstance, so it goes through
     * convertValue before the remaining checks.
     */
    protected Object checkSingleValueAndSetContainer(@NotNull Property property, @Nullable Object value) throws IllegalArgumentException {
    	// Null passes through unchanged; set() never sends null here because it routes null to
    	// unsetPropertyValue.
    	if (value == null) return value;

    	Type valueType = property.getValueType();

    	// The assert runs only with assertions enabled; otherwise a null value type fails with a
    	// NullPointerException on the isInstance check below.
    	assert valueType != null: "valueType null for: " + property.getName();

    	// strictly typed object might contain wrong value
        if (!valueType.getInstanceClass().isInstance(value)){
        	if(!isLooselyTyped){
        		// The message reads this object's type name, so a null type at this point raises
        		// NullPointerException instead of logging.
        		LOG.warn("For property " + property.getName() + " of type " + type.getName() + ", converting from type " + value.getClass().getName() + " to expected base type " + valueType.getInstanceClass().getName());
        	}
        	// The converted value replaces the original, so the leaf check, the DataObject check
        	// and the container assignment below all look at the converted object.
        	value = convertValue(property, value);
    	}

    	// Leaf value types need no further checks; any non-leaf value must be a data object whose
    	// type fits the declared value type.
    	if (!TypeSupport.isLeaf(valueType)) {

    		if (!(value instanceof DataObject)) {
    			throw new IllegalArgumentException("Values of property '" + property.getName() + "' "
    											 + "of WCFDO Type " + '\'' + type.getName() + '\'' 
    											 + " must be WCFDO DataObjects.");	
    		}

    		DataObject dobj = (DataObject)value;
    		// The actual type of the value must be assignable to the property's declared value
    		// type, so a subtype passes and a supertype or an unrelated type is rejected.
    		if (!TypeSupport.isAssignableFrom(valueType, dobj.getType()))
    			throw new IllegalArgumentException("Wrong WCFDO Type for the WCFDO Property '" + property.getName() + "' "
						 						 + "of the WCFDO Type " + '\'' + type.getQualifiedName() +  "'. "
						 						 + "Expected: " + valueType.getQualifiedName() + ", "
						 						 + "Actual: " + dobj.getType().getQualifiedName());

    		// do this after check to ensure integrity
    		if (!property.isReference() && (value instanceof AbstractDataObject)) {
    			// Runs only after both checks pass, so a rejected value never gets this object as
    			// its container. Reference properties leave the value's existing container
    			// untouched.
    			AbstractDataObject ado = (AbstractDataObject)value;
    			ado.setContainer(this, property);
    		}
    	}

    	return value;
    }

    protected boolean isSet(@NotNull Property property, @Nullable Object value) {
		// A single value counts as set only when it is non-null and differs from the property
		// default. Example: default 0 and stored 0 gives false, as does stored null; stored 5
		// gives true.
		if (!property.isMany()) return value != null && !value.equals(property.getDefault());

		// A many-valued entry counts as set only when it holds a non-empty list; the cast means a
		// non-List value stored here throws ClassCastException.
		return value != null && !((List) value).isEmpty();
	}

	protected Object getDefault(@NotNull Property property) {
    	// For many-valued properties the default is the live list from getPropertyValueList, which
    	// creates and stores an empty list if none exists, so even reading the default adds an
    	// entry to the map.
    	if (property.isMany()) return getPropertyValueList(property, null);
 		else
 		return property.getDefault();
    }


	/**
     * {@inheritDoc}
     */
    @Deprecated
    public void unset(Property property){
    	LOG.warn("Call to deprecated method: unset");
        // Delegates to unset(property, null), which removes the time-independent entry without
        // checking the property.
        unset(property, null);
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    public boolean getBoolean(@NotNull Property property) {
    	LOG.warn("Call to deprecated method: getBoolean");
        return ConversionUtils.convertToBoolean(get(property, null));
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    public byte getByte(@NotNull Property property) {
    	LOG.warn("Call to deprecated method: getByte");
        return ConversionUtils.convertToByte(get(property, null));
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    public char getChar(@NotNull Property property) {
    	LOG.warn("Call to deprecated method: getChar");
        return ConversionUtils.convertToChar(get(property, null));
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    public double getDouble(@NotNull Property property) {
    	LOG.warn("Call to deprecated method: getDuble");
        return ConversionUtils.convertToDouble(get(property, null));
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    public float getFloat(@NotNull Property property) {
    	LOG.warn("Call to deprecated method: getFloat");
        return ConversionUtils.convertToFloat(get(property, null));
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    public int getInt(@NotNull Property property) {
    	LOG.warn("Call to deprecated method: getInt");
        return ConversionUtils.convertToInt(get(property, null));
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    public long getLong(@NotNull Property property) {
    	LOG.warn("Call to deprecated method: getLong");
        return ConversionUtils.convertToLong(get(property, null));
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    public short getShort(@NotNull Property property) {
    	LOG.warn("Call to deprecated method: getShort");
        return ConversionUtils.convertToShort(get(property, null));
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    @Nullable public byte[] getBytes(@NotNull Property property) {
    	LOG.warn("Call to deprecated method: getBytes");
        return ConversionUtils.convertToBytes(get(property, null));
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    @Nullable public BigDecimal getBigDecimal(@NotNull Property property) {
    	LOG.warn("Call to deprecated method: getBigDecimal");
        return ConversionUtils.convertToBigDecimal(get(property, null));
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    @Nullable public BigInteger getBigInteger(@NotNull Property property) {
    	LOG.warn("Call to deprecated method: getBigInteger");
        return ConversionUtils.convertToBigInteger(get(property, null));
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    @Nullable public DataObject getDataObject(@NotNull Property property) {
    	LOG.warn("Call to deprecated method: getDataObject");
        return (DataObject)get(property, null);
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    @Nullable public Date getDate(@NotNull Property property) {
    	LOG.warn("Call to deprecated method: getDate");
        return ConversionUtils.convertToDate(get(property, null));
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    @Nullable public String getString(@NotNull Property property) {
    	LOG.warn("Call to deprecated method: getString");
        return ConversionUtils.convertToString(get(property, null));
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    @NotNull public <E> List<E> getList(@NotNull Property property) {
    	LOG.warn("Call to deprecated method: getList");
        // Delegates to the time-range overload, which is also deprecated, so each call logs two
        // warnings.
        return getList(property, null);
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    public void setBoolean(@NotNull Property property, boolean value) {
    	LOG.warn("Call to deprecated method: setBoolean");
        set(property, value, null);
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    public void setByte(@NotNull Property property, byte value) {
    	LOG.warn("Call to deprecated method: setByte");
        set(property, value, null);
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    public void setChar(@NotNull Property property, char value) {
    	LOG.warn("Call to deprecated method: setChar");
        set(property, value, null);
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    public void setDouble(@NotNull Property property, double value) {
    	LOG.warn("Call to deprecated method: setDouble");
        set(property, value, null);
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    public void setFloat(@NotNull Property property, float value) {
    	LOG.warn("Call to deprecated method: setFloat");
        set(property, value, null);
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    public void setInt(@NotNull Property property, int value) {
    	LOG.warn("Call to deprecated method: setInt");
        set(property, value, null);
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    public void setLong(@NotNull Property property, long value) {
    	LOG.warn("Call to deprecated method: setLong");
        set(property, value, null);
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    public void setShort(@NotNull Property property, short value) {
    	LOG.warn("Call to deprecated method: setShort");
        set(property, value, null);
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    public void setBytes(@NotNull Property property, @Nullable byte[] value) {
    	LOG.warn("Call to deprecated method: setBytes");
        set(property, value, null);
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    public void setBigDecimal(@NotNull Property property, @Nullable BigDecimal value) {
    	LOG.warn("Call to deprecated method: setBigDecimal");
        set(property, value, null);
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    public void setBigInteger(@NotNull Property property, @Nullable BigInteger value) {
    	LOG.warn("Call to deprecated method: setBigInteger");
        set(property, value, null);
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    public void setDataObject(@NotNull Property property, @Nullable DataObject value) {
    	LOG.warn("Call to deprecated method: setDataObject");
        set(property, value, null);
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    public void setDate(@NotNull Property property, @Nullable Date value) {
    	LOG.warn("Call to deprecated method: setDate");
        set(property, value, null);
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    public void setString(@NotNull Property property, @Nullable String value) {
    	LOG.warn("Call to deprecated method: setString");
        set(property, value, null);
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    public <E> void setList(@NotNull Property property, @Nullable List<E> value) {
    	LOG.warn("Call to deprecated method: setList");
        set(property, value, null);
    }
    
    /**
     * {@inheritDoc}
     */
    @Deprecated
    public void addChild(@NotNull Property property,Object child){
    	LOG.warn("Call to deprecated method: addChild");
        // Delegates with a null time range; the many-valued check and the lazy creation of the
        // list happen in the three-argument addChild.
        addChild(property,child, null);
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    public void addChildren(@NotNull Property property, Collection<?> children){
    	LOG.warn("Call to deprecated method: addChildren");
        addChildren(property,children, null);
    }

    @Nullable
    public DataObject getContainer(){	
        // Null until a parent has stored this object under a non-reference property, or after
        // setContainer is called with null.
        return container;
    }

    @Nullable
	public Property getContainmentProperty(){
        return containmentProperty;
     }

    @NotNull
    public Type getType() {
        return type;
    }

    @Deprecated
	@NotNull public String getNamespace(){
		// A fresh exception is attached to the warning only so the log shows the caller's stack
		// trace; nothing is thrown.
		LOG.warn("The method DataObject.getNamespace is deprecated, please use DataObject.getDataSourceType or DataObject.getType.getNamespace depending on the required information", new UnsupportedOperationException().fillInStackTrace());
		return  type.getNamespace();
	}

	/**
	 * Checks if the given property is known for the current type and raises an IllegalArgumentException if not.
	 *
	 * @param property the property to check. 
	 */
	protected void checkPropertyArgument(Property property)throws IllegalArgumentException{
		// Rejects null explicitly so the caller gets IllegalArgumentException instead of a
		// NullPointerException from getName.
		if(property == null){
			throw new IllegalArgumentException("Parameter property cannot be null");
		}
		// The lookup is by name only, so a different Property instance with a matching name passes
		// this check.
		if(this.type.findProperty(property.getName()) == null){
			throw new IllegalArgumentException("Property " + property.getName()+ " is not a known property of type "+this.type.getName());
		}	

	}

	/**
	 * Validates that the property can be used as containment property.
	 * 
	 * @param property the property to check. 
	 */
	protected void checkContainmentAndPropertyType(@NotNull Property property, @NotNull Type checkedType){	
		// A reference property cannot contain a child, so createDataObject fails here before any
		// object is created.
		if(property.isReference()){
			throw new IllegalArgumentException("Property " + property.getName()+ " can't be a reference");
		}
		Type valueType = property.getValueType();
		
		assert (valueType != null): "valueType() returned null for: " + property.getName();

		// The new object's type must be assignable to the property's declared value type. Example:
		// a property declaring a base type accepts a subtype, but the reverse is rejected.
		if (!isCorrectType(valueType, checkedType))
		{
			throw new IllegalArgumentException("Property " + property.getName()+ " is not a property of type "+checkedType.getName());
		}

	}

	protected boolean isCorrectType(@NotNull Type aType1) {
		// Passing null makes the two-argument overload test this object's own type against aType1.
		return isCorrectType(aType1, null);
	}
	
	/**
	 * Tests if the checked type (or the type of this object, if none is given) is
	 * assignable to the given super type.
	 *  
	 * @param superType the type that must be assignable from the checked type.
	 * @param checkedType the type to check, or null to check the type of this object.
	 */
	protected boolean isCorrectType(@NotNull Type superType,@Nullable Type checkedType) {
		Type subType;
		// A null checkedType falls back to this object's type.
		if (checkedType != null) {
			subType = checkedType;
		}
		else {
			subType = type;
		}
		
		return TypeSupport.isAssignableFrom(superType,subType);
	}

	

	/**
	 * {@inheritDoc}
	 */
	public int compareTo(@NotNull DataObject other) throws ClassCastException {
		Type type1 = type;
		Type type2 = other.getType();
		
		// Both types must be comparable; otherwise ClassCastException is thrown, which matches the
		// Comparable contract for incomparable arguments.
		if (!type1.isComparable() || !type2.isComparable()){
			throw new ClassCastException("At least one of two provided types is not comparable: " + type1.getName() + " and " + type2.getName());
		}
		
		if (type1.isEnum() && type2.isEnum()){
			// Enums of the same type are ordered by their "index" property. Example: index 2
			// against index 5 returns -3, so this object sorts first.
			if (type1.equals(type2)){
				int index1 = ConversionUtils.convertToInt(get("index", null));				
				int index2 = ConversionUtils.convertToInt(other.get("index", null));
				return index1 - index2;
			} else {
				// Enums of different types are ordered by type weight, regardless of their
				// indices.
				return type1.getWeight() - type2.getWeight(); 
			}
		}

		// Comparable types that are not both enums compare as 0, which equals() then treats as
		// equal when the type has no uniqueId.
		return 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("deprecation")
	@Deprecated
	@NotNull public String getLabel(@NotNull Locale locale) {
		LOG.warn("Call to deprecated method: getLabel");
		// Delegates with a null time range, so the label comes from the time-independent name.
		return getLabel(locale, null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@NotNull public String getLabel(@NotNull Locale locale, final SpecificTimeRange timeRange) {
		String result = null;
        
        // The localized "name" value is used only when the type declares that property; otherwise
        // the label falls back to the type's localized name.
        if (TypeSupport.hasProperty(this.getType(), "name")) {
            // getLocalizedValue maps a String value v to the key "property." + v, passing v itself
            // as the default. Example: name "Invoice" looks up "property.Invoice".
            result = getLocalizedValue("name", locale, timeRange);
        }
        
        // Also covers a type that has a "name" property whose value is null.
        if (result == null) {
            result = this.getType().getName(locale);
        }
        
		return result;
	}	
	
	
	/**
	 * Subclasses build a new object of newType here without attaching it. The three-argument
	 * createDataObject then attaches it to this object.
	 */
	@NotNull
	public abstract AbstractDataObject createDataObject (@NotNull Type newType);

	/** {@inheritDoc}
	 */
	@NotNull public AbstractDataObject createDataObject (@NotNull Property property, @NotNull Type newType, final SpecificTimeRange timeRange) {
		// Validation runs before the factory call, so nothing is created for a reference property
		// or an incompatible type.
		checkContainmentAndPropertyType(property, newType);
		AbstractDataObject child = createDataObject(newType);

		if (!property.isMany()) {
			// The container is assigned before set; set then runs checkSingleValueAndSetContainer,
			// which assigns the same container again.
			child.setContainer(this, property);
			set(property, child, timeRange);
		} 
		else 
		{		
			// Many-valued: the child is appended to the property's list for this time range. This
			// method does not call setContainer on that path.
			addChild(property,child, timeRange);
		} 

		// The returned child is the stored instance, so the caller can fill it after creation.
		return child;
	}
	
	@Deprecated
	public AbstractDataObject createDataObject(Property property,Type newType){
		LOG.warn("Call to deprecated method: createDataObject");
		return createDataObject(property,newType, null);
	}

	public void addChild(@NotNull Property property,Object child, final SpecificTimeRange timeRange){
		// Only many-valued properties accept children; single-valued ones must go through set.
		if(!property.isMany()){
			throw new IllegalArgumentException("Property has to be many-valued...");
		}
		// The list is created and stored on first use, so adding to an empty property works
		// without a prior set.
		List<Object> list = getPropertyValueList(property, timeRange);
		// This method does no type check of its own; the child goes straight to list.add.
		list.add(child);
	}

	public void addChildren(@NotNull Property property, @NotNull Collection<?> children, final SpecificTimeRange timeRange){
		if(!property.isMany()){
			throw new IllegalArgumentException("Property has to be many-valued...");
		}
		// A null collection makes addAll throw NullPointerException, and the elements are appended
		// in the collection's iteration order.
		List<Object> list = getPropertyValueList(property, timeRange);
		list.addAll(children);
	}

    /** Returns the (non-null) list stored in a property. */
    @SuppressWarnings("unchecked")
    @NotNull protected List<Object> getPropertyValueList(@NotNull Property property, final SpecificTimeRange timeRange) {
        // The stored entry is cast to List, so a non-list value stored under the same resolved
        // name throws ClassCastException.
        List<Object> list = (List<Object>)getPropertyValue(property, timeRange);
        if (list == null) {
            // Created lazily and stored right away, so repeated calls return the same list
            // instance and changes made through it are kept.
            list = new PropertyValueList(this, property);
            setPropertyValue(property, timeRange, list);
        }

        return list;
    }
	
	/**
	 * {@inheritDoc}
	 */
	@Deprecated
	@Nullable public Object evaluatePath(@NotNull String path, @NotNull Locale locale) {
		LOG.warn("Call to deprecated method: evaluatePath");
		// Delegates to the time-range overload, which logs its own warning and returns a localized
		// value.
		return evaluatePath(path, locale, null);
	}
	
	/**
	 * Returns the value of a direct property of this object's type, or otherwise evaluates
	 * the given path with an {@link Accessor}.
	 */
	@SuppressWarnings("unchecked")
	@Nullable public <T> T get(@NotNull String path, @Nullable final SpecificTimeRange timeRange) {
		T tmp = null;
		// A direct property of the type skips checkPropertyArgument, since it was found on the
		// type itself, and reads through getInternal with its default fallback.
		Property property = getType().findProperty(path);
		if (property != null)	{
			tmp = (T)getInternal(property, timeRange);
		}	
		else {
			// Names that are not direct properties go to a new Accessor built for this object,
			// path and time range, and its result is returned as is.
			Accessor accessor = new Accessor(this, path, timeRange);
			tmp = (T)accessor.get();
		}
		return tmp;
	}

	/**
	 * {@inheritDoc}
	 */
	@Deprecated
	@Nullable public <T> T get(@NotNull String path) {
		LOG.warn("Call to deprecated method: get");
		return get(path, null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	@Deprecated
	@Nullable public <T> List<T> getList(@NotNull String path, final SpecificTimeRange timeRange) {
		LOG.warn("Call to deprecated method: getList");
		// An unchecked cast of whatever get returns; for a path handled by the Accessor the result
		// may be any object.
		List<T> tmpList = (List<T>)get(path, timeRange);
		return tmpList;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	@Deprecated
	@NotNull public <T> List<T> getList(@NotNull Property property, final SpecificTimeRange timeRange) {
		LOG.warn("Call to deprecated method: getList");
		List<T> tmpList = (List<T>)get(property, timeRange);
		// The assert runs only with assertions enabled. get falls back to a created list for unset
		// many-valued properties.
		assert tmpList != null;
		return tmpList;
	}

	/**
	 * {@inheritDoc}
	 */
	@Deprecated
	public void set(@NotNull String path, @Nullable Object value, final SpecificTimeRange timeRange) {
		// A direct property goes through set(Property, ...) with its type checks; any other name
		// is handled by an Accessor.
		Property property = getType().findProperty(path);
		if (property != null) {
			set(property, value, timeRange);	
		}
		else {
			Accessor accessor = new Accessor(this, path, timeRange);
			accessor.set(value);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Deprecated
    public void set(@NotNull String path, Object value){
    	LOG.warn("Call to deprecated method: set");
        set(path, value, null);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isSet(@NotNull String path, final SpecificTimeRange timeRange) {
		Property property = getType().findProperty(path);
		if (property != null) {
			// A direct property is tested without checkPropertyArgument; only the stored value is
			// checked, not the default.
			return isSetInternal(property, timeRange);
		}
		else {
			Accessor accessor = new Accessor(this, path, timeRange);
			// Paths that are not direct properties are answered by an Accessor built for this
			// object, path and time range.
			return accessor.isSet();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Deprecated
	public boolean isSet(@NotNull String path) {
		LOG.warn("Call to deprecated method: isSet");
		return isSet(path, null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Deprecated
	public  void unset(String path){
		LOG.warn("Call to deprecated method: unset");
		// Delegates with a null time range, so only the time-independent entry is removed.
		unset(path, null);
	}

	/**
	 * {@inheritDoc}
	 */
	public void unset(String path, final SpecificTimeRange timeRange) {
		Property property = getType().findProperty(path);
		if (property != null) {
			// A direct property is removed through unset(Property, ...), which does not validate
			// the property.
			unset(property, timeRange);
		}
		else {
			Accessor accessor = new Accessor(this, path, timeRange);
			// Other paths are resolved and cleared by an Accessor built for this object, path and
			// time range.
			accessor.unset();		
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	@Nullable
	public <T> T get(@NotNull Property property, @Nullable final SpecificTimeRange timeRange) throws IllegalArgumentException{
		// Throws IllegalArgumentException for null or for a property whose name is unknown to this
		// type, before any value is read.
		checkPropertyArgument(property);

        return (T)getInternal(property, timeRange);
	}

	/**
	 * {@inheritDoc}
	 */
	@Nullable
	protected Object getInternal(@NotNull Property property, final SpecificTimeRange timeRange) throws IllegalArgumentException{
		Object value = getPropertyValue(property, timeRange);
        // Falls back to the default when the value is not set. A stored empty list for a
        // many-valued property is returned as is, keeping the live instance; only a missing list
        // goes to getDefault, which creates one. Example: single-valued with nothing stored
        // returns property.getDefault().
        if (!isSet(property, value) && (!property.isMany() || value == null)) {
			value = getDefault(property);
        }
		return value;
	}

    /**
     * {@inheritDoc}
     * <p>The default implementation just returns the property name. In case of time-based data access it can solve which name will finally be used.
     */
	@NotNull
	protected String getResolvedName(@NotNull Property property, final SpecificTimeRange timeRange) {
		// Ignores the time range, so in this class every time range reads and writes the same
		// entry under the plain property name.
		return property.getName();
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	public void set(@NotNull Property property, @Nullable Object value, final SpecificTimeRange timeRange) throws IllegalArgumentException
	{
		// Null means "remove the entry". For a many-valued property this drops the stored list, so
		// lists returned earlier are no longer linked to this object.
		if(value == null){
			unsetPropertyValue(property, timeRange);
		}
		else{
			if(!property.isReference()){
				// Non-reference properties must be declared by a type this object's type is
				// assignable to; reference properties skip this check.
				if(!isCorrectType(property.getContainingType())){
					throw new IllegalArgumentException("Property " + property.getName()+ " is not a known property of type "+this.type.getName());
				}
			}
            if (property.isMany()) {
                // Any Collection is accepted, not only a List; its elements are copied into the
                // stored list.
                if (!(value instanceof Collection<?>)) {
					throw new IllegalArgumentException("If the property "
							+ property.getName()
							+ " is many-valued. "
							+ "The new value needs to be a List instead of "
							+ value.getClass().getName());
                }

                // The stored list instance is kept and refilled, so lists returned earlier by get
                // see the new content.
                List<Object> list = getPropertyValueList(property, timeRange);
                // Passing back the stored list itself, e.g. set(p, getList(p)), skips clearing it,
                // because clear() would otherwise empty the source before addAll copies from it.
                if (list != value) {
                    list.clear();
                    list.addAll((Collection<Object>) value);
                }
            } else {
                // Single values are checked, possibly converted and given a container before being
                // stored.
                setPropertyValue(property, timeRange, checkSingleValueAndSetContainer(property, value));
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isSet(@NotNull Property property, final SpecificTimeRange timeRange) throws IllegalArgumentException{
		// Validates the property first, then tests only the stored value, so a value equal to the
		// default reports false.
		checkPropertyArgument(property);
 		return isSetInternal(property, timeRange);
 	}

	/**
	 * {@inheritDoc}
	 */
	public void unset(@NotNull Property property, final SpecificTimeRange timeRange){
			// No property validation happens here, so an unknown property simply removes nothing.
			unsetPropertyValue(property, timeRange);
	}

	protected boolean isSetInternal(@NotNull Property property, final SpecificTimeRange timeRange) throws IllegalArgumentException {
		// Reads the raw stored value without any default fallback, unlike getInternal.
		Object value = getPropertyValue(property, timeRange);

		return isSet(property, value);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Deprecated
	public boolean isSet(@NotNull Property property){
		LOG.warn("Call to deprecated method: isSet");
		return isSet(property, null);
	}

	/**
	 * {@inheritDoc}
	 */
	@NotNull
    public String getUniqueId() throws IllegalArgumentException {
		// Read through the path lookup, so a type without a "uniqueId" property goes to the
		// Accessor. A null result becomes IllegalArgumentException.
		String id = get("uniqueId", null);
        if (id == null) {
            throw new IllegalArgumentException("id cannot be null");
        }
        return id;
    }

	/**
	 * {@inheritDoc}
	 */
	public void setUniqueId(@NotNull String value) throws IllegalArgumentException {
        // The property is taken from the type by name and passed to set with the time-independent
        // range, so the usual type checks apply.
        Property prop = getType().getProperty("uniqueId");
		set(prop, value, null);
    }

	/**
	 * {@inheritDoc}
	 */
	@Deprecated
	@NotNull
    public String getName() throws IllegalArgumentException{
		LOG.warn("Call to deprecated method: getName");
		Property prop = getType().getProperty("name");
		// A plain cast, so a non-String name throws ClassCastException; a missing name throws
		// IllegalArgumentException below.
		String name = (String) get(prop, null);
		if (name == null) {
            throw new IllegalArgumentException("name cannot be null");
        }
		return name;
    }

	/**
	 * {@inheritDoc}
	 */
	@Deprecated
	public void setName(@NotNull String value) throws IllegalArgumentException{
		LOG.warn("Call to deprecated method: setName");
		Property prop = getType().getProperty("name");
		set(prop, value, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString () {
        // Builds "DataObject of type 'ns:Name' for datasource: 'dsType:dsId'" followed by ":" and
        // the uniqueId, or "#" and the identity hash. Example: ns "a", name "B", source type "T",
        // no id, uniqueId "7" gives "DataObject of type 'a:B' for datasource: 'T':7".
        StringBuilder result = new StringBuilder("DataObject of type '");
        result.append(getType().getNamespace());
        result.append(':');
        result.append(getType().getName());
        result.append("' for datasource: '");
        result.append(dataSourceType);
        if (dataSourceId != null) {
            result.append(':').append(dataSourceId);
        }
        result.append('\'');

        if(TypeSupport.hasProperty(this.getType(), "uniqueId")) {
            // Uses get instead of getUniqueId, so a missing id prints "null" instead of throwing.
            result.append(':').append((Object) get("uniqueId", null));
        }
		else {
			// super.hashCode() is Object's identity hash, not this class's hashCode(), so each
			// instance prints a distinct suffix.
			result.append('#').append(super.hashCode());
		}
        return result.toString();
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof AbstractDataObject)) return false;

		AbstractDataObject that = (AbstractDataObject) o;

		// Data source ids must match, with two nulls counting as equal.
		if(dataSourceId != null ?!dataSourceId.equals(that.dataSourceId):that.dataSourceId != null) return false;
		if (!dataSourceType.equals(that.dataSourceType)) return false;
		if (!type.equals(that.type)) return false;

		if (TypeSupport.hasProperty(this.getType(), "uniqueId")){
			// Objects whose type has uniqueId are equal only when the ids match; getUniqueId
			// throws if either id is missing.
			return StringUtils.equals(this.getUniqueId(), that.getUniqueId());
		} 
		
		// Without uniqueId, only comparable types can be equal, and then only when compareTo
		// returns 0. Example: two objects of a comparable non-enum type with the same source and
		// type are equal.
		return this.getType().isComparable() && (this.compareTo(that) == 0);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		// The first computed value is cached, and since 0 marks "not computed", a hash that comes
		// out as 0 is recomputed on each call.
		if (hashCode == 0)
			hashCode = makeHashCode();
		
		return hashCode;
	}

	private int makeHashCode() {
		// Combines type, data source id and data source type with the usual multiplier of 31, the
		// same fields equals compares, so equal objects get equal hashes.
		int result = type.hashCode();
		result = 31 * result + (dataSourceId != null ? dataSourceId.hashCode() : 0);
		result = 31 * result + dataSourceType.hashCode();
        if(TypeSupport.hasProperty(this.getType(), "uniqueId")) {
			// Included only when the type has uniqueId; getUniqueId throws
			// IllegalArgumentException if no value is stored.
			String uniqueId = getUniqueId();
            result = 31 * result + uniqueId.hashCode();
        }
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Deprecated
	@Nullable
    public Object evaluatePath(@NotNull String path, @NotNull Locale locale, final SpecificTimeRange timeRange) {
		LOG.warn("Call to deprecated method: evaluatePath");
        // Delegates to getLocalizedValue, which localizes only String results.
        return getLocalizedValue(path, locale, timeRange);
	}

	/**
	 * {@inheritDoc}
	 */
	@Deprecated
	@Nullable
	public Object evaluateProperty(@NotNull Property property, @NotNull Locale locale, final SpecificTimeRange timeRange) {
		LOG.warn("Call to deprecated method: evaluateProperty");
        // Reads through get(property, ...), so an unknown property throws before any localization.
        return getLocalizedValue(property, locale, timeRange);
	}
    
    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Nullable
    public <T> T getLocalizedValue(@NotNull String path, @NotNull Locale locale, @Nullable final SpecificTimeRange timeRange) {
        // Only String values are localized, using the key "property." + value with the value
        // itself as the default. Example: "red" looks up "property.red". Other values and null are
        // returned unchanged.
        T o = get(path, timeRange);
        if (o instanceof String) {
            String key = "property." + o;
            T tmp = (T)getLocalizedValue(locale, key, (String)o);
            o = tmp;
        }
        
        return o;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Nullable
    public <T> T getLocalizedValue(@NotNull Property property, @NotNull Locale locale, @Nullable final SpecificTimeRange timeRange) {
        // Same localization as the path variant, but the property is validated by
        // checkPropertyArgument before the value is read.
        T o = get(property, timeRange);
        if (o instanceof String) {
            T tmp = (T)getLocalizedValue(locale, "property." + o, (String)o);
            o = tmp;
        }

        return o;
    }
    
    /**
     * Returns a localized value from a resource bundle.
     * 
     * @param locale the locale for which the resource bundle should be retrieved
     * @param key the key which is used to find the localized value
     * @param defaultValue the default value
     */
    @NotNull
    protected abstract String getLocalizedValue(@NotNull Locale locale, @NotNull String key, @NotNull String defaultValue);

    /**
     * {@inheritDoc}
     */
    @Nullable
    public String getDataSourceId() {
        // Never assigned in this class; subclasses fill it. Null is allowed and handled by equals,
        // hashCode and toString.
        return dataSourceId;
    }

    /**
     * {@inheritDoc}
     */
    @NotNull
    public String getDataSourceType() {
        // Never assigned in this class; equals and makeHashCode call methods on it, so subclasses
        // must set it before those are used.
        return dataSourceType;
    }
	
    /**
     * Converts the given raw attribute <code>value</code> of <code>property</code> to an
     * object of the expected type.
     *
     * @param property The property the value belongs to. Must not be <code>null</code>.
     * @param value The value to convert, may be <code>null</code>.
     * @return The converted value.
     */
    protected @Nullable
    Object convertValue(@NotNull Property property, @Nullable Object value) {
        // checkSingleValueAndSetContainer calls this hook for every mismatched value, so an
        // override changes how single values are converted before they are stored.
        return ConversionUtils.convertValue(property, value);
    }

}

package com.raldaro.wcf.core.data;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Value object for type specifications. See the details concerning the <tt>toString()</tt>/<tt>fromString()</tt>
 * methods in the commentary for these methods.
 *
 */
public class TypeSpec
{
    /**
     * Group 1 is the optional list marker, group 2 the namespace up to the first colon, group 3
     * the rest, possibly empty or with more colons. Example: "*ns:a:b" gives list true, namespace
     * "ns", name "a:b".
     */
    private static final Pattern PATTERN = Pattern.compile("(\\*)?([^:]+):(.*)");

    private final String namespace;
    private final String name;
    private final boolean list;

    /**
     * @param namespace the namespace
     * @param name the type name <b>not</b> the qualified name
     * @param list list flag
     */
    public TypeSpec(String namespace, String name, boolean list)
    {
        this.namespace = namespace;
        this.name = name;
        this.list = list;
    }

    /** @return the qualified name, contains namespace and name but not the list flag */
    public String getQualifiedName()
    {
        // Null parts appear here as the text "null", unlike toString(), which returns null.
        return namespace + ':' + name;
    }

    public String getNamespace()
    {
        return namespace;
    }

    public String getName()
    {
        return name;
    }
    
    public boolean isList()
    {
        return list;
    }

    /** @return a string representing this object, or null if the namespace or name is null */
    @Override
    public String toString()
    {
        return toString(this.namespace, this.name, this.list);
    }

    /**
     * Parses the stringified representation of this object: an optional leading
     * <tt>*</tt> for the list flag, then <tt>namespace:name</tt>.
     *
     * @param spec the string to parse
     * @return the new object or null if the input value is null or otherwise invalid
     * @see #toString()
     */
    public static TypeSpec fromString(final String spec)
    {
        if (spec == null)
            return null;

        final Matcher matcher = PATTERN.matcher(spec);
        // Input without a colon, or with an empty namespace, does not match.
        if (! matcher.matches())
            return null;

        // Group 1 is null when there is no leading '*'.
        return new TypeSpec(matcher.group(2), matcher.group(3), matcher.group(1) != null);
    }

    /**
     * Stringifies the specified parameters.
     *
     * @param namespace namespace
     * @param name type name
     * @param list list flag
     * @return null if any of the required parameters are null
     * @see #fromString(String)
     */
    public static String toString(final String namespace, final String name, final boolean list)
    {
        // Example: ("ns", "item", true) gives "*ns:item"; with list false, "ns:item".
        if (namespace == null || name == null)
            return null;

        final StringBuilder builder = new StringBuilder(80);
        if (list)
            builder.append('*');
        builder.append(namespace).append(':').append(name);

        return builder.toString();
    }

}

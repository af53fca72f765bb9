/*
 * Describes one validation finding as a readable data object with three properties: level, message
 * and path. The severity, the lookup key and its arguments, and a snapshot of the location inside
 * the validated definition are kept together. The static path helpers build locations by copying
 * and never change the stack they are given, so a validator can derive many child paths from one
 * parent. The "message" property is resolved when read, in the locale the caller asks for.
 */
package com.raldaro.forge.ui.tooling.validators;

import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.datasupport.util.BaseWritable;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.util.I18n;
import com.raldaro.forge.ui.tooling.Constants;

import java.util.Arrays;
import java.util.Locale;

import org.apache.commons.collections.ArrayStack;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Message extends BaseWritable
{
    public static final Type TYPE = (Type) Constants.NAMESPACE.getObject("Message");
    public static final Type LIST_TYPE = StandardType.LIST.construct(new TypeArgument[]{new TypeArgument(TYPE)});

    private MessageLevel level;
    /**
     * Owned copy of the caller's stack, so later pushes by the caller do not move an already
     * logged message.
     */
    private final ArrayStack path;
    private String key;
    private I18n i18n;
    private Object[] args;

    /**
     * The path is cloned here. The args array is stored as given and is compared and hashed by
     * content in equals and hashCode.
     */
    public Message(@NotNull MessageLevel level, @NotNull ArrayStack path, @NotNull String key, @Nullable I18n i18n, @Nullable Object ... args)
    {
        super(TYPE);
        this.level = level;
        this.key = key;
        this.path = (ArrayStack) path.clone();
        this.i18n = i18n;
        this.args = args;
    }


    public Message(@NotNull MessageLevel level, @NotNull ArrayStack path, @NotNull String key)
    {
        // The single null binds to i18n and the varargs become an empty array, so reading
        // "message" returns the raw key.
        this(level, path, key, null);
    }


    protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value)
    {
    }


    /**
     * Returns a new stack one deeper than the given one, which is left unchanged. For example,
     * pushing "foo" onto ["property"] gives ["property","foo"], and the input still holds only
     * ["property"].
     */
    @NotNull
    public static ArrayStack pushPathItem(@NotNull Object entry, @NotNull ArrayStack path)
    {
        ArrayStack localPath = (ArrayStack) path.clone();
        localPath.push(entry);
        return localPath;
    }


    @NotNull
    public static ArrayStack createPath(@NotNull Object entry)
    {
        ArrayStack localPath = new ArrayStack();
        localPath.push(entry);
        return localPath;
    }


    @NotNull
    public MessageLevel getLevel()
    {
        return level;
    }

    @NotNull
    public ArrayStack getPath()
    {
        return path;
    }


    @NotNull
    String getKey()
    {
        return key;
    }


    @NotNull
    Object[] getArgs()
    {
        return args;
    }


    /**
     * Serves the three readable properties. Any other name throws IllegalArgumentException, which
     * includes the type's path.
     */
    protected Object getImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Locale locale)
    {
        if ("level".equals(propertyName)) {
            return level.getDataObject();
        }
        else if ("message".equals(propertyName)) {
            // With no I18n the key itself is the text. A null locale falls back to Locale.ROOT,
            // and args fill the localized template.
            return i18n == null ? key : i18n.getString(locale != null ? locale : Locale.ROOT, key, args);
        }
        else if ("path".equals(propertyName)) {
            // The stack is joined from the first pushed entry to the last. For example,
            // ["method","run"] becomes "method/run".
            return StringUtils.join(getPath(), '/');
        }
        else {
            throw new IllegalArgumentException("Unknown property requested: " + propertyName + ", type: " + type.getResolvablePath());
        }
    }


    /**
     * Two messages are equal when their key, level, path and args match by content. The I18n
     * instance is not compared.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof Message)) return false;

        Message message = (Message) o;

        if (!key.equals(message.key)) return false;
        if (level != message.level) return false;
        if (path != null ? !path.equals(message.path) : message.path != null) return false;
        return Arrays.equals(args, message.args);
    }


    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        result = 31 * result + level.hashCode();
        result = 31 * result + (path != null ? path.hashCode() : 0);
        result = 31 * result + key.hashCode();
        result = 31 * result + (args != null ? Arrays.hashCode(args) : 0);
        return result;
    }
}

/*
 * Collects strings and rich-text blocks in memory by key, ignoring locale, and on store copies
 * them into the namespace's own bundle. Templates, root access and reset are unsupported and throw
 * UnsupportedOperationException.
 */
package com.raldaro.forge.ui.core.data.editable;

import com.raldaro.forge.data.BlockRichText;
import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.data.Template;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TransientStringBundle implements MutableStringBundle
{
    private final EditableNamespace namespace;
    /**
     * Strings and blocks are kept in separate maps, so one key can hold both.
     */
    private final Map<String, String> strings = new HashMap<String, String>();
    private final Map<String, BlockRichText> blocks = new HashMap<String, BlockRichText>();

    public TransientStringBundle(@NotNull EditableNamespace namespace)
    {
        this.namespace = namespace;
    }

    @NotNull
    @Override
    public Type getType()
    {
        return StandardType.STRING_BUNDLE;
    }

    @NotNull
    @Override
    public String getResolvableName()
    {
        return "STRING_BUNDLE";
    }

    @NotNull
    @Override
    public Namespace getNamespace()
    {
        return namespace;
    }

    @NotNull
    @Override
    public String getResolvablePath()
    {
        return namespace.getResolvablePath() + '.' + "STRING_BUNDLE";
    }

    @Override
    public String getString(@NotNull Locale locale, @NotNull String key)
    {
        // The locale is ignored; an unknown key gives null.
        return strings.get(key);
    }

    @Override
    public BlockRichText getBlockRichText(@NotNull Locale locale, @NotNull String key)
    {
        return blocks.get(key);
    }

    @Override
    public void setString(@NotNull String key, @NotNull String string)
    {
        strings.put(key, string);
    }

    @Override
    public void setBlockRichText(@NotNull String key, @NotNull BlockRichText text)
    {
        blocks.put(key, text);
    }

    @Override
    public void removeKey(@NotNull String key)
    {
        // Removes the key from both maps.
        strings.remove(key);
        blocks.remove(key);
    }

    @Override
    @Nullable
    public Template getTemplate(@NotNull Locale locale, @NotNull String key)
    {
        // Unsupported here, as are getRoot, setRoot and reset.
        throw new UnsupportedOperationException();
    }

    @NotNull
    @Override
    public Properties getRoot()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setRoot(@NotNull Properties root)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void store()
    {
        // Copies entries into the namespace's bundle with its setters, but does not call that
        // bundle's store and leaves the local maps filled. Strings are copied before blocks; if
        // the target is a PersistentStringBundle and a key has both, the block's text overwrites
        // the string under that key.
        MutableStringBundle namespaceBundle = namespace.getStringBundle();

        for (Map.Entry<String, String> e: strings.entrySet())
            namespaceBundle.setString(e.getKey(), e.getValue());

        for (Map.Entry<String, BlockRichText> e: blocks.entrySet())
            namespaceBundle.setBlockRichText(e.getKey(), e.getValue());
    }

    @Override
    public void reset()
    {
        throw new UnsupportedOperationException();
    }
}

/*
 * Collects Messages in insertion order and keeps one flag per severity, so callers can test for
 * errors without scanning the list. Each add method snapshots the path through the Message
 * constructor and attaches this log's I18n for later localization.
 */
package com.raldaro.forge.ui.tooling.validators;

import com.raldaro.forge.ui.core.data.ArrayDataList;
import com.raldaro.forge.ui.core.util.I18n;

import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.ArrayStack;
import org.jetbrains.annotations.NotNull;

public class ValidationLog
{
    private final I18n i18n;

    /**
     * Typed data list, so the collection is itself a list of Message objects in the data model.
     */
    private List<Message> messages = new ArrayDataList<Message>(Message.LIST_TYPE);

    /**
     * Set by the matching add method and never cleared anywhere in this class.
     */
    private boolean hasErrors;
    private boolean hasWarnings;
    private boolean hasInfos;

    public ValidationLog(@NotNull I18n i18n)
    {
        this.i18n = i18n;
    }

    public boolean hasErrors()
    {
        return hasErrors;
    }


    public boolean hasWarnings()
    {
        return hasWarnings;
    }


    public boolean hasInfos()
    {
        return hasInfos;
    }


    @NotNull
    public List<Message> getMessages()
    {
        // Read-only view, so entries must go through error, warn or info.
        return Collections.unmodifiableList(messages);
    }

    public void setMessages(@NotNull List<Message> messages)
    {
        // Replaces the list directly and leaves the three flags unchanged.
        this.messages = messages;
    }

    public void error(@NotNull ArrayStack path, @NotNull String key, Object ... args)
    {
        messages.add(new Message(MessageLevel.ERROR, path, key, i18n, args));
        hasErrors = true;
    }

    public void warn(@NotNull ArrayStack path, @NotNull String key, Object ... args)
    {
        messages.add(new Message(MessageLevel.WARNING, path, key, i18n, args));
        hasWarnings = true;
    }

    public void info(@NotNull ArrayStack path, @NotNull String key, Object ... args)
    {
        messages.add(new Message(MessageLevel.INFO, path, key, i18n, args));
        hasInfos = true;
    }
}

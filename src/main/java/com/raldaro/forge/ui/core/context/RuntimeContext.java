/*
 * Per-thread state reached through ContextManager: the current user's locales, name, namespace and
 * security subject, the session id and attributes, whether the session is interactive, and logout.
 */
package com.raldaro.forge.ui.core.context;

import com.raldaro.forge.data.Namespace;

import java.util.Locale;

import javax.security.auth.Subject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RuntimeContext
{
  @NotNull
  Locale getLocale();

  @NotNull
  Locale getUserLocale();

  @NotNull
  Namespace getUserNamespace();

  @NotNull
  String getUser();

  @NotNull
  Subject getSubject();

  @NotNull
  String getSessionId();

  boolean isInteractive();

  @Nullable
  Object getSessionAttribute( @NotNull String name );

  void setSessionAttribute( @NotNull String name, @NotNull Object value );

  void removeSessionAttribute( @NotNull String name );

  void logout();
}

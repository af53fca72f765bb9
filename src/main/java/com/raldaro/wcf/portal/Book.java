/*
 * Top-level portal component with a BookType, a path, a non-null theme and a locale-dependent
 * title, which can be prepared for rendering and suspended.
 */
package com.raldaro.wcf.portal;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public interface Book extends Component {
    BookType getType();

    String getPath();

    @NotNull String getTheme();

    String getTitle(Locale locale);

    void prepareForRender();

    void suspend();
}

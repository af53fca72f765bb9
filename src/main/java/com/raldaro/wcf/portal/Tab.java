/*
 * Component with a non-null, locale-dependent title and a non-null path.
 */
package com.raldaro.wcf.portal;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public interface Tab extends Component {
    @NotNull
    String getTitle(@NotNull Locale locale);

    @NotNull
    String getPath();
}

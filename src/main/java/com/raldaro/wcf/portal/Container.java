/*
 * Component with a non-null path that looks up child components by id; the lookup may return null.
 */
package com.raldaro.wcf.portal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Container extends Component {
    @NotNull
    String getPath();

    @Nullable
    Component getComponent(@NotNull String id);
}

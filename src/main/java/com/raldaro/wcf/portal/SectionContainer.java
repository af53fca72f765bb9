/*
 * Component that collects sections. The four addSection overloads grow from contents alone, to
 * bundle, id and contents, then add optional buttons, then an optional title bar and CSS.
 */
package com.raldaro.wcf.portal;

import com.raldaro.wcf.core.util.I18n;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SectionContainer extends Component {
    void addSection(@Nullable I18n i18n, @NotNull String sectionId, @NotNull Component contents);

    void addSection(
            @Nullable I18n i18n,
            @NotNull String sectionId,
            @NotNull Component contents,
            @Nullable Component buttons
    );

    void addSection(
            @Nullable I18n i18n,
            @NotNull String sectionId,
            @NotNull Component contents,
            @Nullable Component titleBar,
            @Nullable String css
    );

    void addSection(@NotNull Component contents);
}

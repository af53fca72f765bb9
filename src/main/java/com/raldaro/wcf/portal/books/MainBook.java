package com.raldaro.wcf.portal.books;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.portal.BookType;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.PortalSession;
import com.raldaro.wcf.portal.RootComponent;
import com.raldaro.wcf.portal.config.Factory;
import com.raldaro.wcf.portal.config.StdFooter;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The main book of a user's session: the portal's pages, each a frame showing views, with the standard header and footer.
 */
public class MainBook extends BaseFullSizeBook {

    /** The header of the page. */
    private final Component header = Factory.createHeader(this);

    /** The footer of the page. */
    private final Component footer = new StdFooter(this, true);

    /**
     * Constructs the book.
     *
     * @param id The identifier of the book.
     * @param portalSession The session of the user.
     */
    public MainBook(@NotNull String id, @NotNull PortalSession portalSession) {
        super(id, portalSession);
    }

    public BookType getType() {
        return BookType.main;
    }

    @Override
    protected void renderBody(@NotNull RenderContext renderContext, @Nullable RootComponent rootComponent) throws IOException {
        current.render(renderContext);
        header.render(renderContext);
        footer.render(renderContext);
    }
}

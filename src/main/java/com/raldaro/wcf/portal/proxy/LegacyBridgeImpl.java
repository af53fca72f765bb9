package com.raldaro.wcf.portal.proxy;

import com.raldaro.forge.ui.core.entities.View;
import com.raldaro.forge.ui.core.wcf.LegacyBridge;
import com.raldaro.forge.ui.core.wcf.ViewProxy;
import com.raldaro.forge.ui.web.Session;
import com.raldaro.wcf.portal.BookType;
import com.raldaro.wcf.portal.PortalSession;
import com.raldaro.wcf.portal.books.AdapterBook;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The bridge from forge views to WCF views: a WCF view shown inside a forge view lives in an adapter book of the user's portal
 * session, whose identifier the forge view hands to its client.
 */
public class LegacyBridgeImpl implements LegacyBridge {

    /** {@inheritDoc} */
    @Override
    @NotNull
    public ViewProxy newProxy(@NotNull View view, @NotNull String uri) {
        Session session = view.findAncestor(Session.class);
        PortalSession portalSession = (PortalSession) session.getAuthContext();
        final AdapterBook book = (AdapterBook) portalSession.createBook(BookType.adapter);
        book.setRootContainer(session);
        book.setViewId(uri);
        return new ViewProxy() {
            @Override
            @NotNull
            public String getId() {
                return book.getId();
            }

            @Override
            public void setInputs(@NotNull Map<String, Object> inputs) {
                book.setInputs(inputs);
            }

            @Override
            public void dispose() {
                book.remove();
            }
        };
    }

    /**
     * Shows the WCF view in a new window, with the inputs given.
     */
    @Override
    public void showView(@NotNull View view, @NotNull String uri, @Nullable Map<String, Object> inputs) {
        ViewProxy proxy = newProxy(view, uri);
        if (inputs != null) {
            proxy.setInputs(inputs);
        }
        view.findAncestor(Session.class).openWebPage("page/" + proxy.getId(), true);
    }
}

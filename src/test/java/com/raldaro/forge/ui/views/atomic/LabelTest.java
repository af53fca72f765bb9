/*
 * Tests Label views on a ViewTestHost, whose invalidated list records repaint requests. The first
 * test defines a Label type, starts a LifeCycleListener and creates the view through ViewFactory,
 * then checks its path, that only changed values invalidate it, and the client data and spec it
 * sends. The other tests build a Label directly and check the loading state and a null allowWrap.
 */
package com.raldaro.forge.ui.views.atomic;

import com.raldaro.forge.data.NameRegistry;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.ForgeTestTypes;
import com.raldaro.forge.ui.ViewTestHost;
import com.raldaro.forge.ui.core.data.SimpleNamespace;
import com.raldaro.forge.ui.core.data.StandardProperty;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.module.entitydefinitions.EntityDefinition;
import com.raldaro.forge.ui.core.runtime.ViewFactory;
import com.raldaro.forge.ui.views.lifecycle.LifeCycleListener;

import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.*;

public class LabelTest {
    @Test
    public void isCreatedByTheViewFactoryAndRendersItsContent() throws Exception {
        ViewTestHost host = ViewTestHost.install();
        SimpleNamespace ns = ForgeTestTypes.namespace(StandardType.ROOT, "labeltest");
        // The type derives from forge.definitions.View and names Label as its class, with content
        // and allowWrap as properties.
        EntityDefinition type = new EntityDefinition("Label", ns, null,
                NameRegistry.<Type>getObject("forge.definitions.View"), Label.class.getName());
        type.addProperty(new StandardProperty("content", StandardType.OBJECT));
        type.addProperty(new StandardProperty("allowWrap", StandardType.BOOLEAN));
        type.set("factory", "native");
        new LifeCycleListener().start();

        Label label = (Label) ViewFactory.create("title", host, type);
        // The name given to create becomes the last element of the view's path, /page/title.
        assertEquals("/page/title", label.getPath());
        label.set("content", "Hello");
        label.set("allowWrap", true);
        // Each set of a new value invalidates once: two sets, two entries.
        assertEquals(2, host.invalidated.size());
        label.set("content", "Hello");
        // Setting content to the value it already holds adds no invalidation.
        assertEquals(2, host.invalidated.size());

        // Client data is a map whose type is data, with the property values in a nested data map.
        Map<?, ?> clientData = (Map<?, ?>) label.getClientData();
        assertEquals("data", clientData.get("type"));
        Map<?, ?> data = (Map<?, ?>) clientData.get("data");
        assertEquals("Hello", data.get("content"));
        assertEquals(Boolean.TRUE, data.get("allowWrap"));
        // The client spec names the view as Label.
        assertEquals("Label", label.getClientSpec().get("view"));
    }

    @Test
    public void showsTheProgressOfALoadAfterAnUnmatchedEndOfLoading() {
        ViewTestHost host = ViewTestHost.install();
        Label label = new Label(new EntityDefinition("Label", ForgeTestTypes.namespace(StandardType.ROOT, "loadingtest"),
                null, NameRegistry.<Type>getObject("forge.definitions.View"), Label.class.getName()), "title", host);
        // An end of loading with no start comes first; the later start still shows, so the
        // unmatched end does not cancel it.
        label.setLoading(false);
        label.setLoading(true);
        assertEquals("progress", ((Map<?, ?>) label.getClientData()).get("type"));
    }

    @Test
    public void aNullAllowWrapLeavesTheLabelUnwrapped() {
        ViewTestHost host = ViewTestHost.install();
        Label label = new Label(ForgeTestTypes.viewType(ForgeTestTypes.namespace(StandardType.ROOT, "labelwraptest"),
                "Label", "allowWrap"), "title", host);
        label.set("allowWrap", null);
        Map<?, ?> data = (Map<?, ?>) ((Map<?, ?>) label.getClientData()).get("data");
        // A null allowWrap is left out of the data map instead of being sent as null.
        assertFalse(data.containsKey("allowWrap"));
    }
}

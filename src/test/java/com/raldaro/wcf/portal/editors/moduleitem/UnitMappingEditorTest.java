/*
 * Saves a new unit mapping through UnitMappingEditor into the "editor" user's module, opens it
 * again for editing, saves a changed renderer id, and checks that the module holds one mapping
 * with the new value. The container and every action context are proxies that read one String
 * parameter map at call time. Changing rendererId in that map between the two saves is what the
 * second save picks up.
 */
package com.raldaro.wcf.portal.editors.moduleitem;

import com.raldaro.wcf.core.TestHome;
import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.UnitMapping;

import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * A definition editor on a module: a new definition is saved into the module, then opened again,
 * changed and saved; the module holds the change (a unit mapping is removed and added again, as
 * the module replaces only views and renderers in place).
 */
public class UnitMappingEditorTest {

    /**
     * getUser and getUserModuleName both answer "editor", the same user whose module the test
     * loads.
     */
    private static <T> T answering(Class<T> type, final Map<String, String> parameters) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getParameter":
                    return parameters.get(args[0]);
                case "getLocale":
                    return Locale.ENGLISH;
                case "getUser":
                case "getUserModuleName":
                    return "editor";
                case "getPath":
                    return "/definitions";
                default:
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
            }
        }));
    }

    @Test
    public void changedFieldIsSavedIntoTheModule() throws Exception {
        // The test home is started before ModuleManager is used.
        TestHome.start();
        Module module = ModuleManager.getUserModule("editor", "editor");
        UnitMappingEditor editor = new UnitMappingEditor("editor0",
                answering(ModuleItemEditorContainer.class, new HashMap<String, String>()), module);
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("entityTypeId", "wcf:Duration|ms");
        parameters.put("rendererId", "first");
        editor.setDefinitionAuth(true);
        editor.addDefinition(answering(ActionContext.class, parameters));
        // The same parameters feed addDefinition and the first save, so the saved mapping has the
        // renderer id "first".
        editor.processSave(answering(ActionContext.class, parameters));

        // Edit opens the saved mapping again; the renderer id is then changed to "second" before
        // the next save.
        editor.processEdit(answering(ActionContext.class, parameters));
        parameters.put("rendererId", "second");
        editor.processSave(answering(ActionContext.class, parameters));

        Collection<UnitMapping> mappings = module.getDefinitions(ModuleItemType.unitMapping);
        // Exactly one mapping: the second save replaced the first rather than adding a second, and
        // the remaining one carries "second".
        assertEquals(1, mappings.size());
        assertEquals("second", mappings.iterator().next().getRendererId());
    }
}

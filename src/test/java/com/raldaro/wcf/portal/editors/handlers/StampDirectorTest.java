/*
 * Tests the stamp wizard of a views handler and holds the class setup and the view helper that
 * DefinitionsFrameTest reuses. The setup scans every classpath root that holds
 * META-INF/wcf-metadata/ and feeds each META-INF resource to both the configuration type loader
 * and the component manager. The first test walks the wizard from its selection panel to its stamp
 * panel, edits the stamp's configuration tree and finishes, then checks the views in memory and
 * the user's stored wcf.xml. The second checks which selections the selection panel accepts.
 */
package com.raldaro.wcf.portal.editors.handlers;

import com.raldaro.wcf.core.TestHome;
import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.info.ComponentManager;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.config.ConfigDataUtils;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.view.impl.ViewImpl;
import com.raldaro.wcf.core.scanners.ConfigTypeLoader;
import com.raldaro.wcf.core.util.Resource;
import com.raldaro.wcf.core.util.ResourceList;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.components.Wizard;
import com.raldaro.wcf.portal.components.WizardDirector;
import com.raldaro.wcf.portal.components.WizardPanel;
import com.raldaro.wcf.portal.editors.configuration.ConfigurationEditor;
import com.raldaro.wcf.portal.editors.models.ConfigurationTreeModel;
import com.raldaro.wcf.portal.editors.models.PropertyNode;
import com.raldaro.wcf.portal.components.tree.SimpleTreeNode;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The "stamp views" wizard of the views list: views picked in a module take the values set in the stamp, lose the
 * values marked to be cleared, and the module holds the stamped views.
 */
public class StampDirectorTest {
    /**
     * One component type for the views and for the stamp's configuration, so the picked views and
     * the stamp share the same configuration type.
     */
    private static final String TABLE = "wcf.table.row-table";

    /** Loads the configuration types and the component descriptors, as the start's scan does. */
    @BeforeClass
    public static void loadConfigTypes() throws Exception {
        // TestHome.start returns the home directory; the first test calls it again to find the
        // stored user module under it.
        TestHome.start();
        ClassLoader classLoader = StampDirectorTest.class.getClassLoader();
        ResourceList resources = new ResourceList();
        // Each URL names a META-INF/wcf-metadata directory; the two getParentFile calls climb to
        // the classpath root, which is then searched for META-INF/. new File(URI) only accepts
        // file URIs, so the roots must be directories on disk.
        for (URL url : Collections.list(classLoader.getResources("META-INF/wcf-metadata/"))) {
            Resource.findInDirectory(new File(url.toURI()).getParentFile().getParentFile(), "META-INF/", resources);
        }
        ConfigTypeLoader loader = new ConfigTypeLoader();
        // Every resource is passed to both the type loader and the component manager in one pass.
        for (Resource resource : resources) {
            loader.processResource(resource, classLoader);
            ComponentManager.loadResource(resource, classLoader);
        }
        // finish runs once, after every resource has been processed; the list is closed only after
        // that.
        loader.finish(classLoader);
        resources.close();
    }

    /**
     * Parameters here are String arrays, read through getParameterValues at call time from the
     * map.
     */
    private static <T> T answering(Class<T> type, final Map<String, String[]> parameters) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getParameterValues":
                    return parameters.get(args[0]);
                case "getLocale":
                    return Locale.ENGLISH;
                case "getPath":
                    return "/book/wcf.definitions";
                // A new empty list on every call, so errors added to one list are not seen by a
                // later getErrors call.
                case "getErrors":
                    return new ArrayList<String>();
                default:
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
            }
        }));
    }

    /**
     * Adds a TABLE view with the given display name to the module and returns it, so callers can
     * use its id.
     */
    public static View addView(Module module, String name, boolean allowPortalEditing) {
        View view = new ViewImpl(TABLE, null, true);
        view.setModule(module);
        view.setDisplayName(name);
        ConfigDataObject configuration = ConfigDataUtils.createComponentConfig(TABLE);
        // This is the value the stamp later clears; the view that is not picked keeps it as true.
        configuration.set("allowPortalEditing", allowPortalEditing);
        view.setConfiguration(configuration);
        module.addView(view);
        return view;
    }

    @Test
    public void pickedViewsTakeTheStampAndTheModuleHoldsThem() throws Exception {
        Module module = ModuleManager.getUserModule("stamper", "stamper");
        View first = addView(module, "Hosts", true);
        View second = addView(module, "Disks", true);
        View other = addView(module, "Links", true);
        ViewHandler handler = new ViewHandler("/book", answering(ModuleItemHandlerContainer.class, null));
        handler.setModule(module);
        // The wizard is a child component of the handler, reached by name.
        Wizard wizard = (Wizard) handler.getComponent("stampWizard");
        WizardDirector director = wizard.getDirector();
        Map<String, String[]> parameters = new HashMap<String, String[]>();
        // Only Hosts and Disks are picked; Links stays out, so it shows what the stamp leaves
        // alone.
        parameters.put("view", new String[]{first.getId(), second.getId()});
        ActionContext context = answering(ActionContext.class, parameters);

        WizardPanel select = director.getFirstPanel(context, wizard.getPath());
        // Two views of the same configuration type pass the selection panel, and finish is allowed
        // as soon as the stamp panel shows.
        assertTrue(select.processInput(context));
        WizardPanel stamp = director.getNextPanel(context, select, wizard.getPath());
        assertTrue(director.enableFinish(stamp));
        // What the stamp panel's configuration editor does when it shows the stamp and the user sets
        // showHeadersOnNull and marks allowPortalEditing to be cleared.
        ConfigurationTreeModel model = ((ConfigurationEditor) ((Container) stamp).getComponent("configuration")).getModel();
        // The tree model gets a fresh TABLE configuration and is refreshed before its top-level
        // property nodes are read.
        model.setConfiguration(ConfigDataUtils.createComponentConfig(TABLE));
        model.refresh(context);
        for (SimpleTreeNode node : model.getRoot().getChildren()) {
            PropertyNode property = (PropertyNode) node;
            if ("showHeadersOnNull".equals(property.getProperty().getName())) {
                property.setValue(Boolean.TRUE);
            } else if ("allowPortalEditing".equals(property.getProperty().getName())) {
                // Marks the value for removal on the stamped views rather than setting a new
                // value.
                property.setClearIfSet(true);
            }
        }
        // Finishing answers with the handler's editor container path.
        assertEquals(handler.getEditorContainerPath(), director.finish(context, stamp));

        for (View view : new View[]{first, second}) {
            // Each view is read back through the module, so the checks see what the module holds.
            ConfigDataObject stamped = module.getView(view.getId()).getConfiguration();
            assertTrue(stamped.getBoolean("showHeadersOnNull"));
            assertFalse(stamped.isSet("allowPortalEditing"));
        }
        ConfigDataObject untouched = module.getView(other.getId()).getConfiguration();
        // The unpicked view is still the same object, not replaced by a copy.
        assertSame(other, module.getView(other.getId()));
        assertFalse(untouched.getBoolean("showHeadersOnNull"));
        assertTrue(untouched.getBoolean("allowPortalEditing"));
        // The count works out as follows: showHeadersOnNull appears twice, once for each stamped
        // view, and allowPortalEditing appears once, for Links only, because both stamped views
        // lost it.
        String stored = FileUtils.readFileToString(new File(TestHome.start(), "users/stamper/wcf.xml"), "UTF-8");
        assertEquals(2, StringUtils.countMatches(stored, "\"showHeadersOnNull\""));
        assertEquals(1, StringUtils.countMatches(stored, "\"allowPortalEditing\""));
    }

    @Test
    public void viewsOfDifferentConfigurationsOrNoViewCannotBeStamped() {
        Module module = ModuleManager.getUserModule("mixed", "mixed");
        View table = addView(module, "Hosts", true);
        // Built by hand with a different component type, so its configuration type differs from
        // the TABLE views.
        View chart = new ViewImpl("wcf.chart.time-bar", null, true);
        chart.setModule(module);
        chart.setConfiguration(ConfigDataUtils.createComponentConfig("wcf.chart.time-bar"));
        module.addView(chart);
        ViewHandler handler = new ViewHandler("/book", answering(ModuleItemHandlerContainer.class, null));
        handler.setModule(module);
        Wizard wizard = (Wizard) handler.getComponent("stampWizard");
        Map<String, String[]> parameters = new HashMap<String, String[]>();
        ActionContext context = answering(ActionContext.class, parameters);
        WizardPanel select = wizard.getDirector().getFirstPanel(context, wizard.getPath());

        // With no "view" parameter nothing is picked, and the panel refuses.
        assertFalse(select.processInput(context));
        parameters.put("view", new String[]{table.getId(), chart.getId()});
        // A TABLE view and a chart view together are refused because their configuration types
        // differ.
        assertFalse(select.processInput(context));
        parameters.put("view", new String[]{chart.getId()});
        // A single view is accepted, even one not made by addView.
        assertTrue(select.processInput(context));
    }
}

package com.raldaro.wcf.components.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.raldaro.wcf.components.PortalViews;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.EnumConfigType;
import com.raldaro.wcf.portal.PortalServer;

import java.net.URLEncoder;

import org.junit.Test;

/**
 * The sample's tree view (system:sample.41) shows the properties of the metadata root that hold data objects; expanding one
 * (the "children" action) gives the objects it holds, and expands an only child; a module item's children include its
 * type, one of the metadata's own instances. Clicking a node runs the view's nodeSelection flow.
 */
public class TreeViewComponentTest {

    @Test
    public void theTreeShowsTheRootsListsAndExpandingTheModulesGivesTheModule() throws Exception {
        String cookie = PortalServer.signIn();
        String page = PortalViews.page(cookie, "system:sample.41");
        assertTrue(page, page.contains("<span class=\"text \">Modules</span>"));
        assertFalse(page, page.contains(">Sample</span>"));

        String tree = PortalViews.path(page, "new Tree(");
        String children = PortalViews.fragment(cookie, "/fragment" + tree, "_action=children&id=system:sample.41:Root:modules");
        // the modules there are: the sample and the system module
        assertTrue(children, children.contains(">Sample</span>") && children.contains(">System</span>"));
    }

    @Test
    public void expandingAModuleItemGivesItsTypeAndANodeClickRunsTheFlow() throws Exception {
        String cookie = PortalServer.signIn();
        String page = PortalViews.page(cookie, "system:sample.41");
        String tree = PortalViews.path(page, "new Tree(");
        String items = PortalViews.fragment(cookie, "/fragment" + tree, "_action=children&id=system:sample.41:Root:moduleItems");
        String item = "system:sample.41:Root:moduleItems::default:view|system:sample.41";
        assertTrue(items, items.contains("nodeid=\"" + item + "\""));
        String children = PortalViews.fragment(cookie, "/fragment" + tree, "_action=children&id=" + URLEncoder.encode(item, "UTF-8"));
        assertTrue(children, children.contains(":itemType:default:metadata2:ModuleItemType/view\""));

        String view = tree.substring(0, tree.lastIndexOf('/'));
        String selected = PortalViews.fragment(cookie, "/fragment" + view, "_action=nodeSelection&nodeId=" + URLEncoder.encode(item, "UTF-8"));
        assertTrue(selected, !selected.contains("No flow handles the action") && selected.contains("class=\"tree\""));
    }

    /** The tree's initial expansion opens its branches once: a branch the user closes stays closed when the view is drawn again. */
    @Test
    public void aBranchClosedAfterTheInitialExpansionStaysClosed() throws Exception {
        String cookie = PortalServer.signIn();
        ConfigDataObject config = ModuleManager.getView("system:sample.41").getConfiguration();
        EnumConfigType policy = (EnumConfigType) config.getType().getProperty("initExpandPolicy").getValueType();
        config.set("initExpandPolicy", policy.getEnumDataObject("useMaxSearchDepthProperty"));
        config.set("initContextMaxSearchDepth", 1);
        try {
            String page = PortalViews.page(cookie, "system:sample.41");
            assertTrue(page, page.contains(">Sample</span>"));
            String tree = PortalViews.path(page, "new Tree(");
            assertEquals(204, PortalServer.request("/fragment" + tree, cookie, "_action=collapse&id=system:sample.41:Root:modules").getResponseCode());
            String view = PortalViews.fragment(cookie, "/fragment" + tree.substring(0, tree.lastIndexOf('/')), null);
            assertTrue(view, view.contains(">Modules</span>") && !view.contains(">Sample</span>"));
        } finally {
            config.unset("initExpandPolicy");
            config.unset("initContextMaxSearchDepth");
        }
    }
}

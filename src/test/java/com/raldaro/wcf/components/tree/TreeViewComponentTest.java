package com.raldaro.wcf.components.tree;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.raldaro.wcf.components.PortalViews;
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
        assertTrue(page, page.contains("<span class=\"text \">modules</span>"));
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
}

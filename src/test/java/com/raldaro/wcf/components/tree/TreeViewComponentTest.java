package com.raldaro.wcf.components.tree;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.raldaro.wcf.components.PortalViews;
import com.raldaro.wcf.portal.PortalServer;

import org.junit.Test;

/**
 * The sample's tree view (system:sample.41) shows the properties of the metadata root that hold data objects; expanding one
 * (the "children" action) gives the objects it holds, and expands an only child.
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
        assertTrue(children, children.contains("<span class=\"text \">Sample</span>")
                && children.contains("<span class=\"text \">System</span>"));
    }
}

package com.raldaro.wcf.portal.editors.query;

import com.raldaro.wcf.components.PortalViews;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.portal.PortalServer;
import com.raldaro.wcf.services.PersistenceService;
import com.raldaro.wcf.services.Registry;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The query editor as the definitions frame opens it: an inspect link of the sample's query 81 opens the editor,
 * "edit" shows its form, and "save" posts it: the module file holds the new display name. A function's inspect link opens
 * the function editor.
 */
public class QueryEditorTest {

    private static String cookie;

    private static String fragment(String path, String body) throws Exception {
        String content = PortalViews.fragment(cookie, "/fragment" + path, body);
        assertTrue(content, !content.contains("???") && !content.contains("{0}"));
        return content;
    }

    @Test
    public void aSavedNameIsStoredInTheModule() throws Exception {
        cookie = PortalServer.signIn();
        String location = PortalServer.request("/page/wcf.definitions", cookie, null).getHeaderField("Location");
        String frame = location.substring(location.indexOf("/page/") + "/page".length());
        assertEquals(200, PortalServer.request("/page" + frame, cookie, null).getResponseCode());
        String shown = fragment(frame, "_action=inspect&type=query&id=system:sample.81");
        assertTrue(shown, shown.contains("<td>system:sample.81</td>"));
        String editor = frame + "/editor0";
        assertTrue(fragment(editor, "_action=edit").contains("name=\"name\""));

        // The fields of the edit form as it shows the query, with a new name; save is its toolbar's action.
        fragment(editor, "_action=save&name=Loaded+modules&public=on&rootPathBase=datasourceType.metadata2:default&rootPathPath=modules"
                + "&maxDepth=0&comments=&contextHelp=&levelToAdd=&levelToWrap=&typeToAdd=&addItem=");

        String module = IOUtils.toString(Registry.getInstance(PersistenceService.class).get("system:sample", ModuleManager.WCF_DEFINITION), "UTF-8");
        String stored = StringUtils.substringBetween(module, "<query ", "</query>");
        assertTrue(module, stored.contains("id=\"81\" display-name=\"Loaded modules\"") && stored.contains("datasource-type=\"metadata2\" path=\"modules\""));
        assertEquals("Loaded modules", ModuleManager.getQuery("system:sample.81").getDisplayName());
        // The function editor opens the same way.
        assertTrue(fragment(frame, "_action=inspect&type=function&id=system:sample.85").contains("<td>system:sample.85</td>"));
    }
}

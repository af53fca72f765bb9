package com.raldaro.wcf.portal.editors.moduletype;

import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.portal.PortalServer;
import com.raldaro.wcf.services.PersistenceService;
import com.raldaro.wcf.services.Registry;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The type editor as the definitions frame opens it on a type of the sample module's types.xml: the type's row of the
 * type list opens the editor, a property is renamed and the type named, and save stores the module's namespace and
 * strings; a property without a name is refused and leaves the module as it was.
 */
public class TypeEditorTest {

    private static String cookie;

    /** The answer to an action of a component (204 for one that answers nothing); an error fails the test. */
    private static String fragment(String path, String body) throws Exception {
        HttpURLConnection connection = PortalServer.request("/fragment" + path, cookie, body);
        String content = new String(PortalServer.content(connection), "UTF-8");
        assertTrue(content, connection.getResponseCode() < 300
                && !content.matches("(?s).*\\?\\?\\?[\\w.-]+\\?\\?\\?.*") && !content.contains("{0}"));
        return content;
    }

    private static String storedType() throws Exception {
        String types = IOUtils.toString(Registry.getInstance(PersistenceService.class).get("system:sample", "types.xml"), "UTF-8");
        return StringUtils.substringBetween(types, "<type name=\"DiagramNode\"", "</type>");
    }

    @Test
    public void aRenamedPropertyIsStoredInTheModulesTypes() throws Exception {
        cookie = PortalServer.signIn();
        String location = PortalServer.request("/page/wcf.definitions", cookie, null).getHeaderField("Location");
        String frame = location.substring(location.indexOf("/page/") + "/page".length());
        assertEquals(200, PortalServer.request("/page" + frame, cookie, null).getResponseCode());
        fragment(frame, "_action=setModule&module=system:sample&type=type");
        int row = new ArrayList<Object>(TypeRegistry.getTypes("sample")).indexOf(TypeRegistry.getType("sample", "DiagramNode"));
        fragment(frame + "/type", "_action=setItem&index=" + row);
        String editor = frame + "/editor0";
        assertTrue(fragment(editor, "_action=editItem").contains("name=\"displayName\""));
        String before = storedType();

        fragment(editor, "_action=updatePropertyField&field=name&row=0&value=+");
        fragment(editor, "_action=save&displayName=Diagram+node");
        assertEquals(before, storedType());

        fragment(editor, "_action=updatePropertyField&field=name&row=0&value=label");
        fragment(editor, "_action=save&displayName=Diagram+node");
        assertTrue(storedType(), storedType().contains("<property name=\"label\" type=\"wcf:String\"/>"));
        assertEquals("Diagram node", TypeRegistry.getType("sample", "DiagramNode").getName(Locale.ENGLISH));

        // The edit image of a type annotation's value sends an action that the editor serves.
        String annotations = StringUtils.substringAfter(fragment(editor, "_action=editItem"), "typeAnnotationsTree");
        String action = StringUtils.substringBetween(annotations, "wcf:action=\"", "\"");
        fragment(editor, "_action=" + action + "&row=0");
    }
}

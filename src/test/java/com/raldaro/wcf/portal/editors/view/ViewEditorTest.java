package com.raldaro.wcf.portal.editors.view;

import com.raldaro.wcf.components.PortalViews;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.portal.PortalServer;
import com.raldaro.wcf.services.PersistenceService;
import com.raldaro.wcf.services.Registry;

import java.net.HttpURLConnection;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The view editor as the definitions frame opens it: an inspect link of a view of the sample module opens the editor,
 * "edit" shows its general form, with every text it reads found, and "save" posts the form: the view takes the fields
 * and the module file holds it.
 */
public class ViewEditorTest {

    private static String cookie;

    @BeforeClass
    public static void signIn() throws Exception {
        cookie = PortalServer.signIn();
    }

    /** Opens the definitions frame in a new book and the editor of the sample's view 80 in it, in edit mode. */
    private static String editView() throws Exception {
        return editView("80");
    }

    /** Opens the definitions frame in a new book and the editor of a view of the sample in it, in edit mode; no text is missing. */
    private static String editView(String id) throws Exception {
        String location = PortalServer.request("/page/wcf.definitions", cookie, null).getHeaderField("Location");
        String frame = location.substring(location.indexOf("/page/") + "/page".length());
        assertEquals(200, PortalServer.request("/page" + frame, cookie, null).getResponseCode());
        String shown = fragment(frame, "_action=inspect&type=view&id=system:sample." + id, 200);
        // a list value labels its items by their index, {0}, {1}, ...
        assertTrue(shown, shown.contains("<td>system:sample." + id + "</td>") && !shown.contains("???")
                && !shown.replaceAll("<label>\\{\\d+\\}</label>", "").contains("{0}"));
        String editor = frame + "/editor0";
        String form = fragment(editor, "_action=edit", 200);
        assertTrue(form, form.contains("name=\"name\"") && !form.contains("???") && !form.contains("{0}"));
        return editor;
    }

    private static String fragment(String path, String body, int status) throws Exception {
        HttpURLConnection connection = PortalServer.request("/fragment" + path, cookie, body);
        String content = new String(PortalServer.content(connection), "UTF-8");
        assertEquals(content, status, connection.getResponseCode());
        return content;
    }

    /** The definition of the sample's view 80 as the module is stored. */
    private static String storedView() throws Exception {
        String module = IOUtils.toString(Registry.getInstance(PersistenceService.class).get("system:sample", ModuleManager.WCF_DEFINITION), "UTF-8");
        assertTrue(module, module.contains("<view id=\"80\""));
        return StringUtils.substringBetween(module, "<view id=\"80\"", "</view>");
    }

    @Test
    public void aSavedFormIsStoredInTheModule() throws Exception {
        String editor = editView();
        fragment(editor, "_action=save&currentTab=general&name=Item+list&public=on&comments=Names+of+the+items", 200);

        String stored = storedView();
        assertTrue(stored, stored.contains("display-name=\"Item list\"") && stored.contains("<comments>Names of the items</comments>"));
        assertTrue(stored, stored.contains("<purpose name=\"portlet\"/>") && stored.contains("moduleItems"));
        assertEquals("Item list", ModuleManager.getView("system:sample.80").getDisplayName());
    }

    @Test
    public void aRenamedViewShowsItsNewNameInItsEditorAndOnItsPage() throws Exception {
        String editor = editView("12");
        assertTrue(fragment(editor, "_action=save&currentTab=general&name=Processor+Dial+Q7&public=on", 200).contains("Processor Dial Q7"));
        assertTrue(PortalViews.page(cookie, "system:sample.12").contains("<title>Processor Dial Q7 - Portal</title>"));
    }

    @Test
    public void aListOfColumnsShowsInTheEditorAsTheTextOfItsItems() throws Exception {
        String form = fragment(editView("20"), null, 200);
        assertTrue(form, form.contains("/> [Row table column]</div>") && !form.contains("ConfigDataObject"));
    }

    @Test
    public void everyViewOfTheSampleOpensInItsEditorWithAllItsTexts() throws Exception {
        for (View view : ModuleManager.getModule("system:sample").getViews()) {
            editView(view.getId());
        }
    }

    @Test
    public void aViewWithoutANameIsNotSaved() throws Exception {
        String before = storedView();
        String name = ModuleManager.getView("system:sample.80").getDisplayName();
        String editor = editView();

        fragment(editor, "_action=save&currentTab=general&name=+&public=on", 200);

        assertEquals(before, storedView());
        assertEquals(name, ModuleManager.getView("system:sample.80").getDisplayName());
        assertTrue(fragment(editor, null, 200).contains("name=\"name\""));
    }

    /** A refresh interval that is no whole number is refused with an error, and nothing is stored. */
    @Test
    public void aRefreshIntervalThatIsNoNumberIsNotSaved() throws Exception {
        String before = storedView();
        String answer = fragment(editView(), "_action=save&currentTab=general&name=Item+list&public=on&refreshInterval=often", 200);
        assertTrue(answer, answer.contains("often is not a whole number."));
        assertEquals(before, storedView());
    }

    /** A date that the Value's date editor cannot read is refused with an error, not stored as the current time. */
    @Test
    public void anUnreadableDateIsRefused() throws Exception {
        String configuration = editView("238") + "/configuration";
        String node = "nodeId=configuration%2F%40%7C%5Evalue";
        fragment(configuration + "/helper", "_action=edit&mode=edit&" + node, 200);
        String answer = fragment(configuration, "_action=savePV&" + node + "&selectedDate=soon&selectedTime=later", 200);
        assertTrue(answer, answer.contains("soon later is not a date and time."));
    }
}

/*
 * Drives the definitions frame and its editors through HTTP posts to fragment paths, with one
 * sign-in cookie shared by the whole class. It checks both the HTML answers and the sample module
 * as stored by the PersistenceService. Each test opens its own frame in a new book, so editor
 * numbering starts at editor0 in every test; the path of an editor, list or dialog is the frame
 * path followed by its own name. post() checks every answer for texts shown by their key or left
 * with {0}, so each screen the tests visit also checks that its texts resolve.
 */
package com.raldaro.wcf.portal.editors.frame;

import com.raldaro.wcf.components.PortalViews;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.portal.PortalServer;
import com.raldaro.wcf.services.PersistenceService;
import com.raldaro.wcf.services.Registry;

import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The definitions frame and its editors driven as the page scripts would: posts to the frame of a new book and to the
 * editors it opens, each screen free of missing texts.
 */
public class DefinitionEditorsTest {

    /** A text shown by its key, as the string lookups show a key that no bundle holds. */
    private static final Pattern MISSING_TEXT = Pattern.compile("\\?\\?\\?[\\w.-]+\\?\\?\\?");

    /**
     * Set once, before any test runs, and sent with every request.
     */
    private static String cookie;

    /**
     * Runs once for the class, so all tests post under the same session.
     */
    @BeforeClass
    public static void signIn() throws Exception {
        cookie = PortalServer.signIn();
    }

    /** The path of the definitions frame in a new book. */
    private static String frame() throws Exception {
        // The redirect's Location names the frame in the new book.
        String location = PortalServer.request("/page/wcf.definitions", cookie, null).getHeaderField("Location");
        // Keeps the part from the slash after /page onward: a Location ending in /page/b/f gives
        // /b/f.
        String frame = location.substring(location.indexOf("/page/") + "/page".length());
        // The frame page is loaded once before its fragments are posted to; its answer is not
        // kept.
        PortalViews.fragment(cookie, "/page" + frame, null);
        return frame;
    }

    /** The answer (200) to a post to a path of the frame; no text in it is missing or left unfilled. */
    private static String post(String path, String body) throws Exception {
        String content = PortalViews.fragment(cookie, "/fragment" + path, body);
        // MISSING_TEXT matches a key with three question marks on each side; {0} is a placeholder
        // that a formatted text would have filled.
        assertFalse(content, MISSING_TEXT.matcher(content).find() || content.contains("{0}"));
        return content;
    }

    private static String storedModule() throws Exception {
        // Reads the sample module's definition as stored, decoded as UTF-8.
        return IOUtils.toString(Registry.getInstance(PersistenceService.class).get("system:sample", ModuleManager.WCF_DEFINITION), "UTF-8");
    }

    @Test
    public void anAssociationAndARendererOpenInTheirEditorsAndSave() throws Exception {
        String frame = frame();
        // setModule chooses the module and the type to list, and the frame's next answer must show
        // that type in its script.
        post(frame, "_action=setModule&module=system:sample&type=association");
        // With no body, the answer is the frame's current content.
        assertTrue(post(frame, null).contains("window.currentType = 'association'"));
        // Each inspect opens a new editor tab in turn: this one is editor0 and the renderer's is
        // editor1.
        post(frame, "_action=inspect&type=association&id=system:sample.53");
        assertTrue(post(frame + "/editor0", "_action=edit").contains("name=\"name\""));
        post(frame + "/editor0", "_action=save&currentTab=general&name=Sample+question&public=on");
        post(frame, "_action=inspect&type=renderer&id=system:sample.21");
        assertTrue(post(frame + "/editor1", "_action=edit").contains("name=\"name\""));
        assertTrue(post(frame + "/editor1", "_action=save&currentTab=general&name=Short+host&public=on").contains("Short host"));

        String module = storedModule();
        // Both saved names must appear as display names in the stored module.
        assertTrue(module, module.contains("display-name=\"Sample question\"") && module.contains("display-name=\"Short host\""));
    }

    /** The toolbar's Save of the deck 225 stores it as a deck still, so that its wizard (view 224) builds on it. */
    @Test
    public void aDeckSavedInItsEditorStillMakesItsWizard() throws Exception {
        String frame = frame();
        post(frame, "_action=inspect&type=association&id=system:sample.225");
        assertTrue(post(frame + "/editor0", "_action=edit").contains("configuration"));
        // saveAndKeepOpen is the toolbar's save; the deck is then checked through wizard view 224,
        // which must still show both cards.
        post(frame + "/editor0", "_action=saveAndKeepOpen&currentTab=general&name=Sample+deck&public=on&comments=Saved");
        String wizard = PortalViews.page(cookie, "system:sample.224");
        assertTrue(wizard, wizard.contains(">Facts card</td>") && wizard.contains(">Tree card</td>"));
    }

    @Test
    public void aRefusedRendererSaveLeavesItsName() throws Exception {
        String frame = frame();
        post(frame, "_action=inspect&type=renderer&id=system:sample.103");
        post(frame + "/editor0", "_action=edit");
        // A name of one space (the plus sign in the form body) is refused with Name required.
        assertTrue(post(frame + "/editor0", "_action=save&currentTab=general&name=+&public=on").contains("Name required"));
        // The tab keeps the definition's stored name, Amount bar, and stays selected.
        assertTrue(post(frame, null).contains("<li tab-id=\"editor0\" class=\"selected\">Amount bar</li>"));
    }

    @Test
    public void aViewGetsASecondContextInput() throws Exception {
        // The editor path is built first, and the frame path is taken back from it for the
        // inspect.
        String editor = frame() + "/editor0";
        post(editor.substring(0, editor.lastIndexOf('/')), "_action=inspect&type=view&id=system:sample.62");
        post(editor, "_action=edit");
        String inputs = editor + "/typedInputs";
        // ADD_ACTION on the addNode of the context inputs adds a second input, named
        // contextInputs1.
        assertTrue(post(inputs + "/typedInputsList", "_action=ADD_ACTION&nodeId=%2FcontextInputs%40%7C%5EaddNode").contains("contextInputs1"));
        post(inputs, "_action=editType&nodeId=%2FcontextInputs%40%7C%5EcontextInputs1");
        // updateField answers 204 with no content, so it goes through PortalServer.request rather
        // than post, which expects a 200 answer.
        assertEquals(204, PortalServer.request("/fragment" + inputs, cookie,
                "_action=updateField&field=key&value=second&nodeId=%2FcontextInputs%40%7C%5EcontextInputs1").getResponseCode());
        // The key typed into the new input is written to the module only when the view is saved.
        post(editor, "_action=save&currentTab=general&name=Filtered+Item+Names&public=on");

        String module = storedModule();
        // The view's existing input key filteredItems must remain beside the new key second.
        assertTrue(module, module.contains("<entry key=\"filteredItems\"") && module.contains("<entry key=\"second\""));
    }

    @Test
    public void aFunctionTestRunsWithTheValuesGivenForItsInputs() throws Exception {
        String frame = frame();
        post(frame, "_action=inspect&type=function&id=system:sample.85");
        String editor = frame + "/editor0";
        // test opens the function's test form, which must list its mapInput.
        assertTrue(post(editor, "_action=test").contains("mapInput"));
        String inputs = editor + "/typedInputValues/inputValues/nonRequiredInputs";
        // showEditOptions on row 0 opens the value helper of the first non-required input.
        assertTrue(post(inputs, "_action=showEditOptions&row=0").contains("name=\"value\""));
        assertTrue(post(inputs + "/helper", "_action=save&value=system").contains("<span>system</span>"));
        // The results must point at the wcf.testResults test tree.
        assertTrue(post(editor, "_action=testResults").contains("wcf.testResults/testTree"));
    }

    @Test
    public void theNameCheckTestRunsItsScriptOnAnEmptyAndAGivenName() throws Exception {
        String frame = frame();
        post(frame, "_action=inspect&type=function&id=system:sample.291");
        String editor = frame + "/editor0";
        post(editor, "_action=test");
        String inputs = editor + "/typedInputValues/inputValues/requiredInputs";
        // Each run gives the value for the required input and the text the results must show; the
        // empty value must bring the script's error.
        String[][] runs = {{"", "Error: A name is required."}, {"Ann", "The function returned no results"}};
        for (String[] run : runs) {
            post(inputs, "_action=showEditOptions&row=0");
            post(inputs + "/helper", "_action=save&value=" + run[0]);
            String results = post(editor, "_action=testResults");
            // The results may not be ready at once: they are read again every 200 ms, up to 50
            // times (about ten seconds), until the test tree appears.
            for (int i = 0; i < 50 && !results.contains("testTree"); i++) {
                Thread.sleep(200);
                results = post(editor + "/wcf.testResults", null);
            }
            assertTrue(results, results.contains(run[1]));
        }
    }

    @Test
    public void aRowOfTheItemListIsSelected() throws Exception {
        String frame = frame();
        post(frame, "_action=setModule&module=system:sample&type=view");
        String list = "/fragment" + frame + "/view/itemList";
        // Each item-list action must answer 204: select row 2, extend the range to row 3, then
        // make row 1 the single range.
        for (String action : new String[]{"selectItem&rowIndex=2&selected=true", "UPDATE_RANGE&rowIndex=3", "SET_SINGLE_RANGE&rowIndex=1"}) {
            assertEquals(action, 204, PortalServer.request(list, cookie, "_action=" + action).getResponseCode());
        }
        // The selected item's label comes back in the X-JSON header of a part request, and the
        // expected label is empty.
        assertEquals("{\"label\": \"\"}", PortalServer.request(list + "?_part=GET_SELECTED_ITEM_LABEL", cookie, null).getHeaderField("X-JSON"));
    }

    @Test
    public void aNewQueryIsMadeAndSaved() throws Exception {
        String frame = frame();
        post(frame, "_action=setModule&module=system:sample&type=query");
        // Adding a query of type metadata2:Module opens its editor, which must offer the root path
        // field.
        assertTrue(post(frame + "/query", "_action=add&type=metadata2:Module").contains("name=\"rootPathPath\""));
        // Every field of the query form is posted, the empty ones included, as a submitted form
        // would send them.
        post(frame + "/editor0", "_action=save&name=All+modules&public=on&rootPathBase=datasourceType.metadata2:default&rootPathPath=modules"
                + "&maxDepth=0&comments=&contextHelp=&levelToAdd=&levelToWrap=&typeToAdd=&addItem=");

        String module = storedModule();
        assertTrue(module, module.contains("<query select=\"metadata2:Module\"") && module.contains("display-name=\"All modules\""));
    }

    @Test
    public void theNewUnitMappingDialogListsTheUnitsAndTheMappingShowsItsGroup() throws Exception {
        String frame = frame();
        post(frame, "_action=setModule&module=system:sample&type=unitMapping");
        // The new-mapping dialog lists each unit as a type|unit option value.
        assertTrue(post(frame + "/unitMapping/newUnitMapping", null).contains("<option value=\"measures:Size|MB\">Size: MB"));
        // The same entity as the option above, percent-encoded for the form body.
        post(frame + "/unitMapping", "_action=add&entityTypeId=measures%3ASize%7CMB");
        // Saving with renderer 21 must show the mapping's group, Size.
        assertTrue(post(frame + "/editor0", "_action=save&rendererId=system:sample.21").contains("<td>Size</td>"));
        assertTrue(storedModule().contains("<unit-mapping datasource-type=\"measures\" type=\"Size\" unit=\"MB\""));
    }

    @Test
    public void aSecondMappingOfTheSameUnitIsRefused() throws Exception {
        String frame = frame();
        post(frame, "_action=setModule&module=system:sample&type=unitMapping");
        // The same unit is added twice: the first mapping is saved from editor0, and the second,
        // in editor1, must be refused.
        post(frame + "/unitMapping", "_action=add&entityTypeId=measures%3ATime%7Cs");
        post(frame + "/editor0", "_action=save&rendererId=system:sample.21");
        post(frame + "/unitMapping", "_action=add&entityTypeId=measures%3ATime%7Cs");
        assertTrue(post(frame + "/editor1", "_action=save&rendererId=system:sample.23")
                .contains("The module already holds a mapping of measures:Time:s; a second one is not saved."));

        String module = storedModule();
        // The unit s must occur exactly once, so its first and last index in the module are the
        // same.
        assertTrue(module, module.contains("unit=\"s\"") && module.indexOf("unit=\"s\"") == module.lastIndexOf("unit=\"s\""));
        // The refused renderer 23 must not have been stored as the end of a mapping.
        assertFalse(module, module.contains("system:sample.23\"/>\n    </unit-mapping>"));
    }

    @Test
    public void removingAViewOrTaskInUseNamesItsUsers() throws Exception {
        String frame = frame();
        post(frame, "_action=inspect&type=view&id=system:sample.1");
        // Removing view 1 first lists the views that use it.
        assertTrue(post(frame + "/editor0", "_action=remove").contains("<li>View: System: Sample/Tabs</li>"));
        post(frame, "_action=inspect&type=task&id=system:sample.50");
        String dialog = post(frame + "/editor1", "_action=remove");
        // For task 50 the dialog names the view that uses it and offers no submit button, so the
        // removal cannot go on.
        assertTrue(dialog, dialog.contains("<li>View: System: Sample/Facts</li>") && !dialog.contains("type=\"submit\""));
    }

    /** A saved report's tab holds the editor of its main view, which removes the report: the tab closes with it. */
    @Test
    public void aRemovedReportIsNotFoundAndItsTabCloses() throws Exception {
        // A report is made first: the path of view 18's large data table is read from its page's
        // script, and its parent is the component that the export wizard and saveReport are posted
        // to.
        String table = PortalViews.path(PortalViews.page(cookie, "system:sample.18"), "new LargeDataTable");
        String root = "/fragment" + table.substring(0, table.lastIndexOf('/'));
        // The export wizard part is requested before saveReport is posted.
        PortalViews.fragment(cookie, root + "?_part=exportWizard", null);
        // The new report's id is read from the saveReport answer, between /user:admin. and the
        // next slash.
        String report = "user:admin." + StringUtils.substringBetween(PortalViews.fragment(cookie, root, "_action=saveReport"), "/user:admin.", "/");
        String frame = frame();
        post(frame, "_action=inspect&type=view&id=" + report);
        // The remove dialog for the report's main view offers a submit button; deleteItem then
        // removes the view.
        assertTrue(post(frame + "/editor0/mainViewEditor", "_action=remove").contains("type=\"submit\""));
        String shown = post(frame + "/editor0/mainViewEditor", "_action=deleteItem");
        // The answer must no longer hold the editor0 tab.
        assertFalse(shown, shown.contains("tab-id=\"editor0\""));
        // The report's page must now say that it was not found.
        assertTrue(PortalViews.page(cookie, report).contains("was not found"));
    }

    @Test
    public void aClickedRowsEditorIsShownByItsTabAndASearchInAllModulesIsListed() throws Exception {
        String frame = frame();
        post(frame, "_action=inspect&type=view&id=system:sample.80");
        post(frame, "_action=setModule&module=system:sample&type=view");
        // setItem opens the first listed row as a new tab, editor1, while the answer still shows
        // the inspected view 80; selecting editor1 then shows view 3.
        String opened = post(frame + "/view", "_action=setItem&index=0");
        assertTrue(opened, opened.contains("<li tab-id=\"editor1\">Overview</li>") && opened.contains("<td>system:sample.80</td>"));
        assertTrue(post(frame, "_action=selectTab&tab=editor1").contains("<td>system:sample.3</td>"));

        // setModule with no module switches the frame to a search in all modules, whose results
        // table must appear in the frame.
        post(frame, "_action=setModule");
        post(frame + "/filterForm", "_action=apply&searchField=Items");
        assertTrue(post(frame, null).contains("new LargeDataTable('" + frame + "/view/allModulesSearchResults'"));
    }

    @Test
    public void theEditorsDialogsShowTheirTexts() throws Exception {
        String frame = frame();
        post(frame, "_action=inspect&type=view&id=system:sample.80");
        // validate must show the validation results dialog.
        assertTrue(post(frame + "/editor0", "_action=validate").contains("Validation results"));
        // confirmCopy is posted before normalCopy; the copy is stored with (copy) after its name.
        post(frame + "/editor0", "_action=confirmCopy&copyType=normalCopy&module=system:sample");
        post(frame + "/editor0", "_action=normalCopy&targetModule=system:sample");
        assertTrue(storedModule().contains("display-name=\"Items (copy)\""));
        post(frame, "_action=setModule&module=system:sample&type=view");
        // Each pair gives a dialog's path under the frame and the title it must show.
        String[][] dialogs = {{"view/newView", "New view"}, {"task/newTask", "New task"}, {"type/newType", "New type"},
                {"typeMapping/newTypeMapping", "New type mapping"}};
        for (String[] dialog : dialogs) {
            assertTrue(dialog[0], post(frame + "/" + dialog[0], null).contains("<div class=\"title\">" + dialog[1] + "</div>"));
        }
    }

    /** A shipped definition's inspector shows the time stamp that its module's data gives it, not the start of 1970. */
    @Test
    public void aShippedDefinitionShowsWhenItWasLastModified() throws Exception {
        String frame = frame();
        String inspector = post(frame, "_action=inspect&type=view&id=system:system.83");
        // (?s) lets .* cross line breaks; the Last modified cell must hold a date in 2026, not the
        // start of 1970.
        assertTrue(inspector, inspector.matches("(?s).*Last modified</label></td><td>[^<]*2026[^<]*</td>.*"));
    }
}

package com.raldaro.wcf.components.input.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raldaro.wcf.components.PortalViews;
import com.raldaro.wcf.portal.PortalServer;

import java.net.HttpURLConnection;

import org.apache.commons.lang.StringUtils;

import org.junit.Test;

/**
 * The sample's bean input container (system:sample.136) edits the stored host gauge-host, its views' input: the text
 * input and the combo box show its name, the check box its monitored flag, the single selection offers metadata2's
 * module names and checks the host's name (Sample). A name submitted in the text input (immediate update) is set on the host, and the combo box shows it
 * too. The check box prints as PDF, and so does the single selection, with the stored name (another session).
 */
public class BeanInputsTest {

    @Test
    public void theInputsShowAndSetTheHostsProperties() throws Exception {
        String cookie = PortalServer.signIn();
        String page = PortalViews.page(cookie, "system:sample.136");
        assertTrue(page, page.contains("<span>Host name</span>") && page.contains(" value=\"Sample\"/>"));
        assertTrue(page, page.contains(" value=\"true\"/>") && page.contains("value=\"0\" checked=\"checked\">Sample&nbsp;"));
        assertTrue(page, page.contains("class=\"dropDownField\" value=\"Sample\""));

        String input = PortalViews.path(page, "new InputComponent(");
        int start = page.indexOf("new InputComponent('") + 20;
        String field = page.substring(start, page.indexOf('\'', start));
        String answer = PortalViews.fragment(cookie, "/fragment" + input, "_action=update&" + field + "=renamed");
        assertTrue(answer, answer.contains("'input_" + field + "'), {value:'renamed'}"));
        assertTrue(answer, answer.indexOf("{value:'renamed'}") != answer.lastIndexOf("{value:'renamed'}"));

        PortalViews.pdf("system:sample.138");
        String selection = PortalViews.pdf("system:sample.139");
        assertTrue(selection, selection.contains("Sample"));
    }

    /** A row chosen in the drop-down table of the combo box (system:sample.140) gives the box that row's label. */
    @Test
    public void theComboBoxShowsTheLabelOfTheRowChosenInItsTable() throws Exception {
        String cookie = PortalServer.signIn();
        String page = PortalViews.page(cookie, "system:sample.140");
        String table = "/fragment" + page.substring(page.indexOf("InputComponent.createComboxBox(")).split("'")[5];
        String rows = PortalViews.fragment(cookie, table + "?_part=rows&VISIBLE_ROWS_PARAM=20", null);
        for (int row = 1; row <= 2; row++) {
            String label = StringUtils.substringBetween(rows.substring(rows.indexOf("row-index=\"" + row + "\"")), "class=\"\">", "</div>");
            assertEquals(204, PortalServer.request(table, cookie, "_action=selectItem&rowIndex=" + row + "&selected=true").getResponseCode());
            HttpURLConnection answer = PortalServer.request(table + "?_part=GET_SELECTED_ITEM_LABEL", cookie, null);
            assertEquals("{\"label\": \"" + label + "\"}", answer.getHeaderField("X-JSON"));
        }
    }
}

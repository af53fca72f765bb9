package com.raldaro.wcf.portal.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raldaro.wcf.portal.PortalServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.htmlunit.WebClient;
import org.htmlunit.html.DomElement;
import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.html.HtmlTextInput;
import org.junit.Test;

/**
 * The sample's tables, tree tables and filters in a browser (HtmlUnit as Chrome, signed in): a script error or a failed
 * request fails the test.
 */
public class ViewsBrowserTest {

    /** The portal's tables (not the tables inside their cells). */
    private static final String TABLE = "//table[contains(concat(' ', @class, ' '), ' wcfTable ')]";

    /** View 1: the table asks for its rows; a click on the header Item sorts them, a second click the other way. */
    @Test
    public void tableShowsItsRowsAndSorts() throws Exception {
        WebClient client = PortalServer.browser();
        try {
            HtmlPage page = client.getPage(PortalServer.start() + "/page/system:sample.1");
            client.waitForBackgroundJavaScript(3000);
            List<String> items = cells(page, 0);
            assertTrue(items.toString(), items.size() > 10 && items.get(0).startsWith("system:"));

            HtmlElement header = page.getFirstByXPath(TABLE + "/thead//th[@column-index='0']//a");
            header.click();
            client.waitForBackgroundJavaScript(3000);
            int first = Integer.signum(compare(cells(page, 0)));
            assertTrue(first != 0);
            header.click();
            client.waitForBackgroundJavaScript(3000);
            assertEquals(-first, Integer.signum(compare(cells(page, 0))));

            HtmlElement row = page.getFirstByXPath(TABLE + "/tbody/tr[2]/td[1]");
            row.click();
            client.waitForBackgroundJavaScript(2000);
            assertTrue(((DomElement) row.getParentNode()).getAttribute("class").contains("selected"));
        } finally {
            client.close();
        }
    }

    /** View 46: opening the tree table's first node shows its child, closing it hides it. */
    @Test
    public void treeTableOpensAndClosesANode() throws Exception {
        WebClient client = PortalServer.browser();
        try {
            HtmlPage page = client.getPage(PortalServer.start() + "/page/system:sample.46");
            client.waitForBackgroundJavaScript(3000);
            List<String> names = cells(page, 0);
            assertEquals(names.toString(), "Sample", names.get(0));

            ((HtmlElement) page.getFirstByXPath(TABLE + "/tbody/tr[1]//img[@class='toggle']")).click();
            client.waitForBackgroundJavaScript(3000);
            assertEquals(names.size() + 1, cells(page, 0).size());
            assertEquals("Views", cells(page, 0).get(1));

            ((HtmlElement) page.getFirstByXPath(TABLE + "/tbody/tr[1]//img[@class='toggle']")).click();
            client.waitForBackgroundJavaScript(3000);
            assertEquals(names, cells(page, 0));
        } finally {
            client.close();
        }
    }

    /** View 60: typing in the filter narrows the table below it to the matching names; clearing it shows them all. */
    @Test
    public void filterNarrowsItsTable() throws Exception {
        WebClient client = PortalServer.browser();
        try {
            HtmlPage page = client.getPage(PortalServer.start() + "/page/system:sample.60");
            client.waitForBackgroundJavaScript(3000);
            int all = cells(page, 0).size();

            HtmlTextInput field = page.getFirstByXPath("//form//input[@name='matchValues']");
            field.type("Tree");
            client.waitForBackgroundJavaScript(4000);
            page = (HtmlPage) client.getCurrentWindow().getEnclosedPage();
            List<String> names = cells(page, 0);
            assertTrue(names.toString(), !names.isEmpty() && names.size() < all);
            for (String name : names) {
                assertTrue(name, name.contains("Tree"));
            }

            field = page.getFirstByXPath("//form//input[@name='matchValues']");
            for (int i = 0; i < "Tree".length(); i++) {
                field.type('\b');
            }
            client.waitForBackgroundJavaScript(4000);
            page = (HtmlPage) client.getCurrentWindow().getEnclosedPage();
            assertEquals(all, cells(page, 0).size());
        } finally {
            client.close();
        }
    }

    /** View 191: a click on a name puts a field in its cell; the value typed there is stored in the row and stays after a reload. */
    @Test
    public void editableTableCellTakesAnEditedValue() throws Exception {
        WebClient client = PortalServer.browser();
        try {
            HtmlPage page = client.getPage(PortalServer.start() + "/page/system:sample.191");
            client.waitForBackgroundJavaScript(3000);
            String other = cells(page, 0).get(1);

            ((HtmlElement) page.getFirstByXPath(TABLE + "/tbody/tr[1]/td[@column-index='0']//div[@class='wcfTableInlineEditor']")).click();
            HtmlTextInput field = page.getFirstByXPath(TABLE + "/tbody/tr[1]/td[@column-index='0']//input");
            field.select();
            field.type("renamed\n");
            client.waitForBackgroundJavaScript(3000);
            page = (HtmlPage) client.getCurrentWindow().getEnclosedPage();
            assertEquals("renamed", cells(page, 0).get(0));

            page = client.getPage(page.getUrl());
            client.waitForBackgroundJavaScript(3000);
            assertEquals(Arrays.asList("renamed", other), cells(page, 0));
        } finally {
            client.close();
        }
    }

    /** The texts of a column of the page's first table's body rows. */
    private static List<String> cells(HtmlPage page, int column) {
        List<String> texts = new ArrayList<String>();
        for (Object cell : page.getByXPath(TABLE + "/tbody/tr/td[@column-index='" + column + "']")) {
            texts.add(((DomElement) cell).asNormalizedText().trim());
        }
        return texts;
    }

    private static int compare(List<String> items) {
        return items.get(0).compareTo(items.get(1));
    }
}

// Stand-in for the report renderer library (com.raldaro.wcf.jclass, an outside renderer no registry
// serves): a table of contents: a title and entries, each with the number of the page its
// location was marked on, filled in when the document is written.
package com.raldaro.wcf.jclass.sreport;

import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

public class JCContentsList {
    private final String title;
    private final JCDocument document;
    private final List<JCContentsListEntry> entries = new ArrayList<JCContentsListEntry>();

    public JCContentsList(String title, JCDocument document, List<JCPage> templates) {
        this.title = title;
        this.document = document;
    }

    public void add(JCContentsListEntry entry) {
        entries.add(entry);
    }

    void printInto(JCFlow flow) {
        JCTextStyle saved = flow.getCurrentTextStyle();
        JCTextStyle heading = (JCTextStyle) saved.clone();
        heading.setFontStyle(Font.BOLD);
        heading.setPointSize(saved.getPointSize() + 4);
        flow.setCurrentTextStyle(heading);
        flow.print(title);
        flow.newLine();
        for (final JCContentsListEntry entry : entries) {
            JCTextStyle style = (JCTextStyle) saved.clone();
            style.setLeftIndent(new JCUnit.Measure(JCUnit.POINTS, 18.0 * entry.level));
            flow.setCurrentTextStyle(style);
            flow.newLine();
            flow.print(entry.text + "  ");
            flow.printMacro(new TextMacro() {
                public String evaluate(int pageNumber, int sectionPageCount) {
                    Integer page = PdfWriter.pageOf(document, entry.location);
                    return page == null ? "" : page.toString();
                }
            });
        }
        flow.setCurrentTextStyle(saved);
        flow.newLine();
    }
}

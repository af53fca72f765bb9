// Stand-in for the report renderer library (com.raldaro.wcf.jclass, an outside renderer no registry
// serves): one line of a table of contents, pointing at a named location.
package com.raldaro.wcf.jclass.sreport;

public class JCContentsListEntry {
    final int level;
    final String text;
    final String location;
    private boolean hyperlinkUsed;
    private boolean tagPrinted = true;

    public JCContentsListEntry(int level, String text, String location) {
        this.level = level;
        this.text = text;
        this.location = location;
    }

    public void setHyperlinkUsed(boolean used) { hyperlinkUsed = used; }
    public void setTagPrinted(boolean printed) { tagPrinted = printed; }
}

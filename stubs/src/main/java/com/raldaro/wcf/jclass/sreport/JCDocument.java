// Stand-in for the report renderer library (com.raldaro.wcf.jclass, an outside renderer no registry
// serves): a report document: its templates, named styles, front matter and the pages its
// flows fill. print() writes it as PDF through Apache PDFBox. Only the members the project calls.
package com.raldaro.wcf.jclass.sreport;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JCDocument {

    /** The stock template: a US letter page with one body frame inside one-inch margins. */
    public static final int BLANK_8p5X11 = 0;

    final Map<String, JCTextStyle> textStyles = new HashMap<String, JCTextStyle>();
    final Map<String, JCDrawStyle> drawStyles = new HashMap<String, JCDrawStyle>();
    final Map<String, JCPage> locations = new HashMap<String, JCPage>();
    final List<JCPage> pages = new ArrayList<JCPage>();
    private final List<JCPage> frontMatter = new ArrayList<JCPage>();
    private final OutputStream out;
    private List<JCPage> templates;
    private boolean compressed = true;
    private boolean inFrontMatter;
    JCFrame currentFrame;

    public JCDocument(OutputStream out, int stockTemplate) {
        this.out = out;
        JCPage letter = new JCPage("BLANK_8p5X11", new JCUnit.Point(JCUnit.INCHES, 0, 0),
                new JCUnit.Dimension(JCUnit.INCHES, 8.5, 11));
        JCFrame body = new JCFrame("body", this, new JCUnit.Point(JCUnit.INCHES, 1, 1),
                new JCUnit.Dimension(JCUnit.INCHES, 6.5, 9));
        letter.getFrameList().add(body);
        letter.getFlowFrameList().add(body);
        templates = Collections.singletonList(letter);
    }

    List<JCPage> templates() {
        return templates;
    }

    public void setTemplates(List<JCPage> templates, boolean replace) {
        if (templates != null && !templates.isEmpty()) {
            this.templates = new ArrayList<JCPage>(templates);
        }
    }

    public void setCompressed(boolean compressed) {
        this.compressed = compressed;
    }

    public JCFlow beginFrontMatter(List<JCPage> templates, JCFlowListener listener) {
        return beginFrontMatter(templates, listener, null);
    }

    public JCFlow beginFrontMatter(List<JCPage> templates, JCFlowListener listener, JCContentsList contents) {
        inFrontMatter = true;
        List<JCPage> use = templates == null || templates.isEmpty() ? this.templates : templates;
        JCFlow flow = new JCFlow(this, use, frontMatter);
        if (listener != null) {
            flow.addFlowListener(listener);
        }
        return flow;
    }

    public void endFrontMatter() {
        inFrontMatter = false;
    }

    /** Writes all pages, front matter first, as PDF to the stream given to the constructor. */
    public void print() {
        List<JCPage> all = new ArrayList<JCPage>(frontMatter);
        all.addAll(pages);
        try {
            PdfWriter.write(all, frontMatter.size(), locations, compressed, out);
        } catch (IOException e) {
            throw new IllegalStateException("The PDF could not be written", e);
        }
    }
}

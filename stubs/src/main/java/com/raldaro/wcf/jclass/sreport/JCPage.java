// Stand-in for the report renderer library (com.raldaro.wcf.jclass, an outside renderer no registry
// serves): a page, or a template that pages are copied from: its size, background and
// frames, which of them the flow fills and which hold the header and footer. Only the members the
// project calls.
package com.raldaro.wcf.jclass.sreport;

import java.awt.Color;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class JCPage implements Cloneable {

    protected String name;
    protected JCDocument document;
    protected JCUnit.Point location;
    protected JCUnit.Dimension size;
    protected Color color;
    protected int pageType;
    protected List<JCFrame> frameList = new ArrayList<JCFrame>();
    protected List<JCFrame> flowFrameList = new ArrayList<JCFrame>();
    protected List<JCFrame> headerFrameList = new ArrayList<JCFrame>();
    protected List<JCFrame> footerFrameList = new ArrayList<JCFrame>();
    protected JCPage flowPageTemplate;
    protected JCPage flowSectionTemplate;
    /** The template this page was copied from, or null for a template. */
    JCPage template;
    boolean firstTemplate;

    /** A page's width and height in points. */
    public static class PageSize {
        private final double width;
        private final double height;

        PageSize(double width, double height) {
            this.width = width;
            this.height = height;
        }

        public double getWidth() { return width; }
        public double getHeight() { return height; }
    }

    public JCPage(String name, JCUnit.Point location, JCUnit.Dimension size) {
        this.name = name;
        this.location = location;
        this.size = size;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public JCDocument getDocument() { return document; }
    public JCUnit.Point getLocation() { return location; }
    public JCUnit.Dimension getSize() { return size; }
    /** The page's width and height in points. */
    public PageSize getPageSize() { return new PageSize(size.widthPoints(), size.heightPoints()); }
    /** Marks the template the flow starts with. */
    public void setFirstTemplate(boolean first) { firstTemplate = first; }
    public void setColor(Color c) { color = c; }
    public void setPageType(int type) { pageType = type; }
    public List<JCFrame> getFrameList() { return frameList; }
    public void setFrameList(List<JCFrame> frames) { frameList = frames; }
    public List<JCFrame> getFlowFrameList() { return flowFrameList; }
    public void setFlowFrameList(List<JCFrame> frames) { flowFrameList = frames; }
    public List<JCFrame> getHeaderFrameList() { return headerFrameList; }
    public void setHeaderFrameList(List<JCFrame> frames) { headerFrameList = frames; }
    public List<JCFrame> getFooterFrameList() { return footerFrameList; }
    public void setFooterFrameList(List<JCFrame> frames) { footerFrameList = frames; }
    public JCFrame getHeaderFrame() { return headerFrameList.isEmpty() ? null : headerFrameList.get(0); }
    public JCFrame getFooterFrame() { return footerFrameList.isEmpty() ? null : footerFrameList.get(0); }
    public void setFlowPageTemplate(JCPage next) { flowPageTemplate = next; }
    public void setFlowSectionTemplate(JCPage next) { flowSectionTemplate = next; }

    void setDocument(JCDocument doc) {
        document = doc;
        for (JCFrame f : frameList) {
            f.setDocument(doc);
        }
    }

    /** A new page made from this template for the given document. */
    JCPage instantiate(JCDocument doc) {
        JCPage page;
        try {
            page = (JCPage) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        page.template = this;
        page.setDocument(doc);
        return page;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        JCPage copy = (JCPage) super.clone();
        copy.location = (JCUnit.Point) location.clone();
        copy.size = (JCUnit.Dimension) size.clone();
        Map<JCFrame, JCFrame> copies = new IdentityHashMap<JCFrame, JCFrame>();
        copy.frameList = new ArrayList<JCFrame>();
        for (JCFrame f : frameList) {
            JCFrame c = (JCFrame) f.clone();
            copies.put(f, c);
            copy.frameList.add(c);
        }
        copy.flowFrameList = copyList(flowFrameList, copies, copy.frameList);
        copy.headerFrameList = copyList(headerFrameList, copies, copy.frameList);
        copy.footerFrameList = copyList(footerFrameList, copies, copy.frameList);
        return copy;
    }

    private static List<JCFrame> copyList(List<JCFrame> frames, Map<JCFrame, JCFrame> copies, List<JCFrame> all) {
        List<JCFrame> result = new ArrayList<JCFrame>();
        for (JCFrame f : frames) {
            JCFrame c = copies.get(f);
            if (c == null) {
                c = (JCFrame) f.clone();
                copies.put(f, c);
                all.add(c);
            }
            result.add(c);
        }
        return result;
    }
}

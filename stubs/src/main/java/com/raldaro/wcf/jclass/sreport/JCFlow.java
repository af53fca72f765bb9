// Stand-in for the report renderer library (com.raldaro.wcf.jclass, an outside renderer no registry
// serves): the main text flow of a document. It fills the flow frames of each page in turn
// and starts a new page from the templates when they are full, telling its listeners. Only the
// members the project calls.
package com.raldaro.wcf.jclass.sreport;

import java.awt.Image;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JComponent;

public class JCFlow {

    private final JCDocument document;
    private final List<JCPage> pages;
    private final List<JCFlowListener> listeners = new ArrayList<JCFlowListener>();
    private JCPage template;
    private JCPage currentPage;
    private int frameIndex;
    private JCTextStyle currentTextStyle = (JCTextStyle) JCTextStyle.NORMAL.clone();
    private JCDrawStyle currentDrawStyle = (JCDrawStyle) JCDrawStyle.LINE.clone();
    private boolean ended;

    public JCFlow(JCDocument document) {
        this(document, document.templates(), document.pages);
    }

    JCFlow(JCDocument document, List<JCPage> templates, List<JCPage> pages) {
        this.document = document;
        this.pages = pages;
        this.template = templates.get(0);
        for (JCPage t : templates) {
            if (t.firstTemplate) {
                this.template = t;
                break;
            }
        }
        startPage();
    }

    public void addFlowListener(JCFlowListener listener) { listeners.add(listener); }
    public JCTextStyle getCurrentTextStyle() { return currentTextStyle; }
    public void setCurrentTextStyle(JCTextStyle style) { currentTextStyle = style; }
    public void setCurrentDrawStyle(JCDrawStyle style) { currentDrawStyle = style; }
    public JCPage getCurrentPage() { return currentPage; }

    public JCFrame getCurrentFrame() {
        List<JCFrame> frames = currentPage.getFlowFrameList();
        if (frames.isEmpty()) {
            frames = currentPage.getFrameList();
        }
        JCFrame frame = frames.get(Math.min(frameIndex, frames.size() - 1));
        document.currentFrame = frame;
        return frame;
    }

    private void startPage() {
        JCPage used = template;
        currentPage = used.instantiate(document);
        pages.add(currentPage);
        frameIndex = 0;
        if (used.flowPageTemplate != null) {
            template = used.flowPageTemplate;
        }
        fire(3);
        fire(0);
    }

    private void fire(int what) {
        JCFlowEvent event = new JCFlowEvent(this, currentPage);
        for (JCFlowListener l : new ArrayList<JCFlowListener>(listeners)) {
            switch (what) {
                case 0: l.frameBegin(event); break;
                case 1: l.frameEnd(event); break;
                case 2: l.frameComplete(event); break;
                case 3: l.pageBegin(event); break;
                case 4: l.pageEnd(event); break;
                default: l.pageComplete(event); break;
            }
        }
    }

    /** Moves on to the next flow frame, or to a new page after the last. */
    private void nextFrame() {
        fire(1);
        getCurrentFrame().complete();
        fire(2);
        if (frameIndex + 1 < currentPage.getFlowFrameList().size()) {
            frameIndex++;
            fire(0);
        } else {
            newPage();
        }
    }

    /** Ends the current frame and goes on in the next one. */
    public void newFrame() {
        nextFrame();
    }

    public void newPage() {
        fire(4);
        fire(5);
        startPage();
    }

    public void newLine() {
        JCFrame frame = getCurrentFrame();
        frame.newLine(currentTextStyle);
        if (frame.getInsertionPoint().yPoints() + currentTextStyle.lineHeight() > frame.getSize().heightPoints()
                - frame.getMargins().getBottom().getAs(JCUnit.POINTS)) {
            nextFrame();
        }
    }

    public void print(String text) {
        String rest = text;
        for (int tries = 0; rest != null && tries < 10000; tries++) {
            JCFrame frame = getCurrentFrame();
            boolean empty = frame.isEmpty();
            String left = frame.printPart(currentTextStyle, rest);
            if (left != null && left.equals(rest) && empty) {
                return; // not even one line fits an empty frame
            }
            rest = left;
            if (rest != null) {
                nextFrame();
            }
        }
    }

    public void print(JCPageTable table) {
        int row = 0;
        for (int tries = 0; row < table.getRowCount() && tries < 10000; tries++) {
            JCFrame frame = getCurrentFrame();
            frame.flowInfo.currentTextStyle = currentTextStyle;
            row = frame.printRows(table, row, frame.isEmpty());
            if (row < table.getRowCount()) {
                nextFrame();
            }
        }
    }

    public void print(JCContentsList contents) {
        contents.printInto(this);
    }

    void printMacro(TextMacro macro) {
        try {
            getCurrentFrame().print(currentTextStyle, macro);
        } catch (EndOfFrameException e) {
            nextFrame();
            try {
                getCurrentFrame().print(currentTextStyle, macro);
            } catch (EndOfFrameException ignored) {
                // the macro does not fit even an empty frame
            }
        }
    }

    void tab() {
        getCurrentFrame().tab(currentTextStyle);
    }

    public void embedImage(Image image, int alignment) {
        embed(image, alignment, null);
    }

    public void embedImage(Image image, int alignment, JCUnit.Dimension size) {
        embed(image, alignment, size);
    }

    private void embed(Image image, int alignment, JCUnit.Dimension size) {
        for (int tries = 0; tries < 2; tries++) {
            try {
                if (size == null) {
                    getCurrentFrame().embedImage(currentTextStyle, image, alignment);
                } else {
                    getCurrentFrame().embedImage(currentTextStyle, image, alignment, size);
                }
                return;
            } catch (EndOfFrameException e) {
                nextFrame();
            }
        }
    }

    public void embedComponent(JComponent component, int alignment) {
        embed(JCFrame.paint(component), alignment, null);
    }

    /** A horizontal rule across the current frame, of the given width in points. */
    public void hRule(int width) {
        JCFrame frame = getCurrentFrame();
        if (!frame.isEmpty()) {
            frame.newLine(currentTextStyle);
        }
        double y = frame.getInsertionPoint().yPoints() + width / 2.0;
        JCDrawStyle rule = (JCDrawStyle) currentDrawStyle.clone();
        frame.addLine(frame.getMargins().getLeft().getAs(JCUnit.POINTS), y,
                frame.getSize().widthPoints() - frame.getMargins().getRight().getAs(JCUnit.POINTS), y, rule);
        frame.newLine(currentTextStyle);
    }

    /** Names the place the next content goes, for the table of contents. */
    public void markNextLocation(String location) {
        document.locations.put(location, currentPage);
    }

    public void endFlow() {
        if (!ended) {
            ended = true;
            fire(1);
            getCurrentFrame().complete();
            fire(2);
            fire(4);
            fire(5);
        }
    }
}

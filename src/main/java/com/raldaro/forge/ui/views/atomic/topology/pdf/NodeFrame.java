/*
 * Builds the report frame for one topology node and fills it with label frames for the node's
 * child views. setup reads the node's client spec and acts only for CustomWidget views that
 * declare both a layout and a children list. A child layout places one child over the whole node
 * area, while a ColumnLayout stacks its specs from top to bottom. addChildFrame matches each
 * placed id against the children specs and the node's Container children, and adds a LabelFrame to
 * this frame's frame list only for Label views.
 */
package com.raldaro.forge.ui.views.atomic.topology.pdf;

import com.raldaro.forge.ui.core.entities.Container;
import com.raldaro.forge.ui.core.entities.View;
import com.raldaro.wcf.jclass.sreport.JCDocument;
import com.raldaro.wcf.jclass.sreport.JCFrame;
import com.raldaro.wcf.jclass.sreport.JCUnit;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeFrame
        extends
        JCFrame {

    private View nodeView;
    /**
     * Node area size in points that child frames are sized against.
     */
    private int nodeViewW;
    private int nodeViewH;

    public NodeFrame(@NotNull View nodeView, int nodeViewW, int nodeViewH, @NotNull JCDocument doc,
                     @NotNull JCUnit.Point loc, @NotNull JCUnit.Dimension dim) {
        super("node-" + nodeView.getId(), doc, loc, dim);
        this.nodeView = nodeView;
        this.nodeViewW = nodeViewW;
        this.nodeViewH = nodeViewH;

        // The fields are assigned first because setup reads nodeView, nodeViewW and nodeViewH.
        this.setup(doc, dim);
    }

    @SuppressWarnings({"unchecked", "boxing", "fallthrough"})
    public void setup(@NotNull JCDocument doc, @NotNull JCUnit.Dimension bounds) {
        Map<String, ?> viewSpec = this.nodeView.getClientSpec();
        if (!"CustomWidget".equals(viewSpec.get("view"))) {
            return;
        }
        Map<String, ?> viewConfig = (Map<String, ?>) viewSpec.get("config");
        Map<String, ?> layout = (Map<String, ?>) viewConfig.get("layout");
        List<Map<String, ?>> childSpecs = (List<Map<String, ?>>) viewConfig.get("children");
        if (layout == null || childSpecs == null) {
            return;
        }
        String nodeId = String.valueOf(this.nodeView.getId());
        // All child frames start at a fixed 3-point inset from the frame's top-left corner.
        int nodeViewX = 3;
        int nodeViewY = 3;
        String layoutType = (String) layout.get("type");
        if ("child".equals(layoutType)) {
            String childId = (String) layout.get("id");
            // The single child gets the full node area and no alignment.
            this.addChildFrame(childId, nodeId, childSpecs, this.nodeView, doc, nodeViewX, nodeViewY,
                    this.nodeViewW, this.nodeViewH, null);
        } else if ("layout".equals(layoutType)) {
            String layoutId = (String) layout.get("id");
            if ("ColumnLayout".equals(layoutId)) {
                Map<String, ?> layoutConfig = (Map<String, ?>) layout.get("config");
                if (layoutConfig != null) {
                    List<Map<String, ?>> specs = (List<Map<String, ?>>) layoutConfig.get("specs");
                    if (specs != null) {
                        int currentY = nodeViewY;
                        int frameW = this.nodeViewW;
                        int frameH = this.nodeViewH;
                        // First pass - sum weights and fixed heights
                        int allFixedHeight = 0;
                        int allWeight = 0;
                        // A spec with a weight counts only toward allWeight, even if it also has a
                        // fixedHeight. The fixed total includes spacers as well as children, since
                        // type is not checked in this pass.
                        for (Map<String, ?> spec : specs) {
                            Map<String, ?> constraints = (Map<String, ?>) spec.get("constraints");
                            if (constraints == null) {
                                continue;
                            }
                            Number weight = (Number) constraints.get("weight");
                            if (weight != null) {
                                allWeight += weight.intValue();
                                continue;
                            }
                            Number fixedHeight = (Number) constraints.get("fixedHeight");
                            if (fixedHeight != null) {
                                allFixedHeight += fixedHeight.intValue();
                            }
                        }
                        // Second pass - lay out frames
                        for (Map<String, ?> spec : specs) {
                            String specType = (String) spec.get("type");
                            Map<String, ?> constraints = (Map<String, ?>) spec.get("constraints");
                            if (specType == null || constraints == null) {
                                continue;
                            }
                            if ("child".equals(specType)) {
                                String childId = (String) spec.get("id");
                                if (childId == null) {
                                    continue;
                                }
                                String alignment = (String) constraints.get("alignment");
                                // frameW starts at nodeViewW and is only ever reset to nodeViewW,
                                // so every child spans the full node width; the alignment itself
                                // is passed on to the label.
                                if ("STRETCH".equals(alignment)) {
                                    frameW = this.nodeViewW;
                                }
                                Number weight = (Number) constraints.get("weight");
                                if (weight != null) {
                                    // Weighted children share the height left after the fixed
                                    // ones: with nodeViewH 100, a fixed total of 20 and weights 1
                                    // and 3, they get 20 and 60. A child with neither weight nor
                                    // fixedHeight keeps the previous child's frameH, or nodeViewH
                                    // if it is the first.
                                    frameH = (int) Math.round((this.nodeViewH - allFixedHeight)
                                            * (weight.doubleValue() / allWeight));
                                } else {
                                    Number fixedHeight = (Number) constraints.get("fixedHeight");
                                    if (fixedHeight != null) {
                                        frameH = fixedHeight.intValue();
                                    }
                                }
                                this.addChildFrame(childId, nodeId, childSpecs, this.nodeView, doc, nodeViewX, currentY,
                                        frameW, frameH, alignment);
                                // Each child and each spacer pushes the next item down, so
                                // children are stacked in spec order without overlapping.
                                currentY += frameH;
                            } else if ("spacer".equals(specType)) {
                                // Spacers only advance currentY and create no frame; a spacer
                                // without fixedHeight has no effect.
                                Number fixedHeight = (Number) constraints.get("fixedHeight");
                                if (fixedHeight != null) {
                                    currentY += fixedHeight.intValue();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    protected void addChildFrame(@NotNull String childId, @NotNull String parentId,
                                 @NotNull List<Map<String, ?>> childrenSpecs, @NotNull View parentView, @NotNull JCDocument doc, int x, int y,
                                 int w, int h, @Nullable String alignment) {
        // Only the first spec whose id matches is used; the break below ends the search even when
        // no frame was added.
        for (Map<String, ?> child : childrenSpecs) {
            if (!childId.equals(child.get("id"))) {
                continue;
            }

            String childView = (String) child.get("view");

            View realView = null;
            // The live child view is taken from the parent Container by id; if the parent is not a
            // Container or has no such child, nothing is added.
            if (parentView instanceof Container) {
                realView = ((Container) parentView).getChild(childId);
            }

            if (realView == null) {
                return;
            }

            // Only Label children produce a frame, positioned and sized in points at the given
            // area; other view types add nothing.
            if ("Label".equals(childView)) {
                JCFrame labelFrame = new LabelFrame(childId, parentId, realView, doc, new JCUnit.Point(JCUnit.POINTS, x, y),
                        new JCUnit.Dimension(JCUnit.POINTS, w, h), alignment);
                // The label becomes a sub-frame of this node frame through its frame list.
                this.getFrameList().add(labelFrame);
            }
            break;
        }
    }
}

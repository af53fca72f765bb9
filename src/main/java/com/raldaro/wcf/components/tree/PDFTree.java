/*
 * Prints a tree view component into a PDF frame as indented lines of text. renderComponent
 * refreshes the model and expands the path to the selected node. It then prints either the root
 * or, when the root is not to be shown, the root's children directly. Printing is depth-first:
 * renderNodePDF writes one node and moves the frame's insertion point down. It recurses only into
 * nodes that have visible children and are expanded, and it restores x on the way out.
 */
package com.raldaro.wcf.components.tree;

import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.jclass.sreport.EndOfFrameException;
import com.raldaro.wcf.jclass.sreport.JCFlowInfo;
import com.raldaro.wcf.jclass.sreport.JCFrame;
import com.raldaro.wcf.jclass.sreport.JCTextStyle;
import com.raldaro.wcf.jclass.sreport.JCUnit;
import com.raldaro.wcf.portal.components.tree.TreeModelException;
import com.raldaro.wcf.portal.pdf.BasePDFDelegate;
import com.raldaro.wcf.portal.pdf.ChildPDFComponent;

import java.io.IOException;
import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class PDFTree extends BasePDFDelegate<TreeViewComponent> {
    private static final Log LOG = LogFactory.getLog(PDFTree.class);


    public PDFTree(@NotNull TreeViewComponent viewComponent, @NotNull ChildPDFComponent container) {
        super(viewComponent, container);
    }

    @Override
    public void renderComponent(@NotNull RenderPDFContext pdfContext) throws IOException, EndOfFrameException {
        VCTreeState treeState =
              viewComponent.treeState;
        TreeComponentModel model = treeState.getModel();
        // A failed refresh is only logged. Rendering carries on with whatever root the model
        // returns, and a null root prints nothing.
        try {
            model.refresh(pdfContext);
        }
        catch (TreeModelException e) {
            LOG.error("Error refresing model", e);
        }
        Object root = model.getRoot();


        if (root != null) {
            // Expanding the ancestors of the selected node lets the expanded-only recursion below
            // reach and print it.
            String selectedNodeId = treeState.getTreeSelectedModel().getSelectedNodeId(pdfContext);
            if (selectedNodeId != null) {
                Object node = model.getNode(selectedNodeId);
                if (node != null) {
                    treeState.expandParents(node);
                }
            }
            treeState.expandChildIfOnlyOne(root, pdfContext);

            if (treeState.isRenderRoot()) {
                renderNodePDF(pdfContext, root);
            } else if (model.hasVisibleChildren(root, pdfContext)) {
                renderChildrenPDF(pdfContext, model.getChildren(root, pdfContext));
            }
        }
    }

    private void renderNodePDF( @NotNull RenderPDFContext pdfContext, Object node) throws IOException {
        VCTreeState treeState =
              viewComponent.treeState;
        TreeComponentModel model = treeState.getModel();

        // A hidden node is skipped together with its whole subtree.
        if (!model.isVisible(pdfContext, node))
            return;
        
        String uniqueId = model.getUniqueId(node);

        if (uniqueId.equals(treeState.getTreeSelectedModel().getSelectedNodeId(pdfContext))) {
        }

        JCFrame frame = pdfContext.getPDFCurrentFrame();
        JCFlowInfo flow_info = frame.getFlowInfo();

        JCTextStyle style = pdfContext.getPDFTextStyle();

        // keep the starting x for decrementing later
        JCUnit.Measure x = flow_info.insertion.getX();

        // Set the line height here
        JCUnit.Measure line_height = new JCUnit.Measure(JCUnit.POINTS, style.getPointSize());

        // The cursor moves down one line height before printing, so the text sits below the
        // previous line; with a 10 pt style, y grows by 10.
        JCUnit.Measure y = flow_info.insertion.getY();
        y.add(line_height);
        flow_info.insertion.setY(y);

        // print the data
        String text = model.getText(node, pdfContext);
        frame.print(style, text, flow_info.insertion);

        // Find the right line spacing
        JCUnit.Measure move_down = (JCUnit.Measure) line_height.clone();
        // This adds extra gap from the style's spacing factor: 10 pt at 1.5 adds 5 pt, and at 1.0
        // adds none. A non-zero flow line spacing replaces the line height, for example 0 - 10 +
        // 12 gives 2, for a total step of 12.
        move_down.multiply(style.getLineSpacing() - 1.0);
        if(!flow_info.lineSpacing.isZero()){
            move_down.subtract(line_height);
            move_down.add(flow_info.lineSpacing);
        }
        y.add(move_down);
        flow_info.insertion.setY(y);

        if(model.hasVisibleChildren(node, pdfContext) && treeState.isExpanded(uniqueId)){
            // indent next level
            JCUnit.Measure indented_x = (JCUnit.Measure) x.clone();
            // Each level is indented by one line height from its parent's starting x. Resetting x
            // afterwards keeps siblings aligned.
            indented_x.add(line_height);
            flow_info.insertion.setX(indented_x);
            // print children
            renderChildrenPDF( pdfContext, model.getChildren(node, pdfContext));
        }

        // decrement x
        flow_info.insertion.setX(x);

    }

    private void renderChildrenPDF(@NotNull RenderPDFContext pdfContext, @NotNull Collection<?> children) throws IOException {
        for (Object node : children) {
            renderNodePDF( pdfContext, node);
        }
    }



}

/*
 * Writes the tree table as nested XML object elements while holding the table state's lock.
 * renderComponent refreshes the model and inspects its columns, then writes either the schema or
 * the component start followed by a recursive walk from the root. renderNode writes a row element
 * with its columns, then lets renderChildren wrap the child nodes in a "Children" element when the
 * node is expanded. Children are written for the hidden root, but no row element of its own. The
 * model-refresh flag is reset after either path, and a TableModelException is only logged.
 */
package com.raldaro.wcf.components.table2.treetable;

import com.raldaro.wcf.components.table2.XMLTable;
import com.raldaro.wcf.components.tree.ListTreeNode;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.XmlContext;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.portal.components.table.TableModelException;
import com.raldaro.wcf.portal.components.table.treetable.TreeTableModel;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * XMLRenderer for the tree table component
 */
public class XMLTreeTable extends XMLTable
{

    private static final Log LOG = LogFactory.getLog( XMLTreeTable.class );

    public XMLTreeTable( TreeTableViewComponent viewComponent )
    {
        super( viewComponent );
    }

    @Override
    public void renderComponent( @NotNull XmlContext xmlContext ) throws IOException
    {
        VCTreeTableState tableState = (VCTreeTableState) viewComponent.getTableState();
        // Other code that synchronizes on the same state object cannot change the model or the
        // expansion during the refresh and the walk.
        synchronized( tableState )
        {
            try
            {
                viewComponent.refreshModel( xmlContext, false );
                viewComponent.getOriginalModel().inspectColumns( xmlContext );
                if( xmlContext.isSchema() )
                {
                    renderSchema( xmlContext );
                    // The flag is reset here as well, because the early return skips the reset
                    // below.
                    viewComponent.setModelRefreshDone( false );
                    return;
                }
                {
                    Object root = tableState.getTreeTableModel().getRoot();
                    renderComponentStart( xmlContext );
                    if( root != null )
                    {
                        renderNode( xmlContext, root, true );
                    }
                }
                viewComponent.setModelRefreshDone( false );
            }
            catch( TableModelException e )
            {
                // The failure is logged and not rethrown, so the caller gets no error and the
                // output is left incomplete.
                LOG.error( "Failed to refresh model", e );
            }
        }
    }

    private void renderNode( @NotNull XmlContext xmlContext, @NotNull Object node, boolean rootNode ) throws IOException
    {
        VCTreeTableState tableState = (VCTreeTableState) viewComponent.getTableState();
        // Only the root can be skipped, and only when the tree state is set not to render it.
        boolean renderNode = !rootNode || tableState.getTreeState().isRenderRoot(); 
        
        if( renderNode )
        {
            int row = tableState.getTreeState().getRowFromNode( node, xmlContext );
        
            renderRow( xmlContext, row );
                
            renderColumns( xmlContext, tableState.getTopColumns(), row );
        }
        // Children are written inside this node's element, or directly at the top level when the
        // row was skipped. The end element is written only if a start was written, so the tags
        // stay balanced.
        renderChildren( xmlContext, node );
        
        if( renderNode )
        {
            renderElementEnd( xmlContext );
        }
    }

    @Override
    @NotNull
    protected DataPoint getExportValue( @NotNull ComponentContext componentContext, int row, int column )
    {
        VCTreeTableState tableState = (VCTreeTableState) viewComponent.getTableState();
        // The export row index is mapped back to its tree node, and the value comes from the
        // original model rather than a filtered view.
        Object node = tableState.getTreeState().getNodeFromRow( row, componentContext );
        assert node != null;
        TreeConfigTreeTableModel model = tableState.getOriginalTreeTableModel();
        return model.getExportValueAt( componentContext, node, column );
    }

    private void renderChildren( @NotNull XmlContext xmlContext, @NotNull Object node ) throws IOException
    {
        VCTreeTableState treeState = (VCTreeTableState) viewComponent.getTableState();
        TreeTableModel model = treeState.getTreeTableModel();

        // Collapsed nodes, and nodes with no visible children, produce no Children element at all.
        boolean expanded = treeState.getTreeState().isExpanded( model.getUniqueId( node ) );

        if( expanded && model.hasVisibleChildren( node, xmlContext ) )
        {

            Writer out = xmlContext.getOut();

            out.append( "<object type=\"" );
            // The element type is "<componentId>:Children"; it is escaped because the component id
            // is written into an attribute.
            String type = viewComponent.getView().getComponentId() + ":Children";
            StringEscapeUtils.escapeXml( out, type );
            out.append( "\" id=\"Children\" label=\"Children\">\n" );

            List<?> children = model.getChildren( node, xmlContext );
            for( Object child : children )
            {
                renderNode( xmlContext, child, false );
            }

            renderElementEnd( xmlContext );
        }
    }

    private void renderRow( @NotNull XmlContext xmlContext, int row ) throws IOException
    {

        Writer out = xmlContext.getOut();

        Object node = ( (VCTreeTableState) viewComponent.getTableState() ).getTreeState().getNodeFromRow( row,
                xmlContext );

        String type;
        String id;
        String label;
        // Progressive-disclosure list nodes get the fixed text "List". Other nodes without a data
        // object get empty strings for their type, id and label.
        if( node instanceof ListTreeNode )
        {
            type = "List";
            id = "List";
            label = "List";
        }
        else
        {
            Object rowObject = getRowObject( node );
            type = rowObject != null ? getType( rowObject, xmlContext ) : "";
            id = rowObject != null ? getId( rowObject ) : "";
            label = rowObject != null ? getLabel( rowObject, xmlContext ) : "";
        }

        out.append( "<object type=\"" );
        StringEscapeUtils.escapeXml( out, type );
        out.append( "\" id=\"" );
        StringEscapeUtils.escapeXml( out, id );
        out.append( "\" label=\"" );
        StringEscapeUtils.escapeXml( out, label );
        out.append( "\">\n" );
    }

    /**
     * Returns null for a null node, and otherwise whatever data object the original model holds
     * for that node.
     */
    @Nullable
    private DataObject getRowObject( @Nullable Object node )
    {
        if( node != null )
        {
            return ( (TreeConfigTreeTableModel) viewComponent.getOriginalModel() ).getNodeDataObject( node );
        }
        else
        {
            return null;
        }
    }

}

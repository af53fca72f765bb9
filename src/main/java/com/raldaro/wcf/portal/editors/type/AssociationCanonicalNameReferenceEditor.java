/*
 * Lets the user choose an association in a tree and stores it as a reference by canonical name
 * rather than by id. setRenderData reads an optional "usage" editor option, checks it and builds
 * the tree through the base class with no filter. prepareTreeTable looks up the association for
 * the stored canonical name and selects its node. getValue goes the other way: from the selected
 * node id to the association, then to the "name" entry of its configuration.
 */
package com.raldaro.wcf.portal.editors.type;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.Association;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.references.AssociationCanonicalNameReference;
import com.raldaro.wcf.core.module.references.impl.AssociationCanonicalNameReferenceImpl;
import com.raldaro.wcf.portal.components.tree.TreeSelectionModel;
import com.raldaro.wcf.portal.editors.ConfigurationEditorMetaData;
import com.raldaro.wcf.portal.models.EntityNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

/**
 * Editor that selects an association by its canonical name.
 *
 */
public class AssociationCanonicalNameReferenceEditor extends
        BaseAssociationReferenceEditor<AssociationCanonicalNameReference> {
    private static final Log LOG = LogFactory
            .getLog(AssociationCanonicalNameReferenceEditor.class);

    public AssociationCanonicalNameReferenceEditor() {
        super("associationCanonicalNameRef");
    }

    @Override
    public void setRenderData(@NotNull ComponentContext componentContext,
            Object valueToRender, Object valueMetaData) {
        super.setRenderData(componentContext, valueToRender, valueMetaData);

        Association.Usage usage = null;
        if (valueMetaData instanceof ConfigurationEditorMetaData) {
            ConfigurationEditorMetaData md = (ConfigurationEditorMetaData) valueMetaData;
            // valueOf throws IllegalArgumentException when the option names no Usage constant.
            String u_name = md.getProperty().getEditorOption("usage");
            if (u_name != null) {
                usage = Association.Usage.valueOf(u_name);
                // checkUsage only logs; a usage without a canonical name is still used for the
                // tree.
                checkUsage(usage);
            }
        }
        // Usage stays null when the metadata is not a ConfigurationEditorMetaData or the option is
        // absent.
        initializeTreeTable(usage, null);
    }

    private static void checkUsage(Association.Usage usage) {
        if (usage.hasCanonicalName()) {
            return;
        }
        LOG.error("Association usage does not have a canonical name: " + usage);
    }

    @Override
    protected void prepareTreeTable(RenderContext renderContext) {
        if (valueToRender == null) {
            treeTable.expandFirstNodeWithChildren(renderContext);
        } else {
            TreeSelectionModel selectionModel = treeTable.getTableState()
                    .getTreeState().getTreeSelectedModel();
            // If no association has this canonical name, or its node is not an EntityNode, nothing
            // is selected and, unlike the null case, no branch is expanded.
            Association domain = ModuleManager
                    .getDomainForCanonicalName(valueToRender.getCanonicalName());
            if (domain != null) {
                Object node = treeTable.getTableState().getTreeTableModel()
                        .getNode(domain.getFullyQualifiedId());
                if (node instanceof EntityNode) {
                    // The selection uses the node's unique id, and its parents are expanded so the
                    // selected row is visible.
                    selectionModel.addSelectedNodeId(((EntityNode) node)
                            .getUniqueId());
                    treeTable.getTableState().getTreeState()
                            .expandParents(node);
                }
            }
        }
    }

    @Override
    public AssociationCanonicalNameReference getValue(ComponentContext componentContext) {
        String nodeId = treeTable.getTree().getSelectedNodeId(componentContext);
        assert (nodeId != null) : "Invalid assumption that there is a selected node";
        try {
            // The selected node id is used directly as the association id.
            Association association = ModuleManager.getAssociation(nodeId);

            // Read the canonical name from the raw configuration
            ConfigDataObject configuration = association.getConfiguration();
            // Each missing step logs and returns null, so the caller gets null instead of an
            // exception.
            if (configuration == null) {
                LOG.error("association canonical name missing, id=" + nodeId);
                return null;
            }

            Object canonicalName = configuration.get("name");
            if (canonicalName == null) {
                LOG.error("association canonical name is null, id=" + nodeId);
                return null;
            }
            // Any non-null "name" entry is accepted and turned into text with toString.
            return new AssociationCanonicalNameReferenceImpl(canonicalName
                    .toString());
        } catch (DefinitionNotFoundException e) {
            // Falls through to the final return, so an unknown id also yields null.
            LOG.error("association not found: " + nodeId);
        }
        return null;
    }
}

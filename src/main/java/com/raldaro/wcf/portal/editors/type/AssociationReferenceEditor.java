/*
 * Lets the user pick an association and stores its id as an AssociationReference. setRenderData
 * builds an AssociationFilter from the configured property, either an instance of the
 * "filter-class" option or a default one, sets its module, validity filtering and context entity,
 * and hands it to initializeTreeTable together with an optional usage. The filter field is not
 * reset, so when the metadata is not a ConfigurationEditorMetaData the filter from an earlier
 * call, or null, is passed on.
 */
package com.raldaro.wcf.portal.editors.type;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.Association;
import com.raldaro.wcf.core.module.ContextManagingEntity;
import com.raldaro.wcf.core.module.Definition;
import com.raldaro.wcf.core.module.association.AssociationFilter;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.core.module.references.AssociationReference;
import com.raldaro.wcf.core.module.references.impl.AssociationReferenceImpl;
import com.raldaro.wcf.portal.editors.ConfigurationEditorMetaData;
import com.raldaro.wcf.portal.validators.ValidatorUtils;

import org.jetbrains.annotations.NotNull;

/**
 * Editor for associations or components that can be assigned to an association.
 *
 */
public class AssociationReferenceEditor extends
        BaseAssociationReferenceEditor<AssociationReference> {
    private AssociationFilter filter;

    public AssociationReferenceEditor() {
        super("associationReference");
    }

    @Override
    public void setRenderData(@NotNull ComponentContext componentContext,
            Object valueToRender, Object valueMetaData) {
        super.setRenderData(componentContext, valueToRender, valueMetaData);

        Association.Usage usage = null;
        if (valueMetaData instanceof ConfigurationEditorMetaData) {
            ConfigurationEditorMetaData md = (ConfigurationEditorMetaData) valueMetaData;
            final ConfigProperty property = md.getProperty();
            // A null result means no class was configured for "filter-class", so a default filter
            // is built for the module; otherwise the instance gets the module.
            filter = (AssociationFilter) ValidatorUtils.getClassInstance(property,
                    "filter-class", AssociationFilter.class);
            if (filter == null) {
                filter = new AssociationFilter(md.getModule());
            } else {
                filter.setCurrentModule(md.getModule());
            }
            String u_name = property.getEditorOption("association-usage");
            if (u_name != null) {
                // valueOf throws IllegalArgumentException for a name that matches no Usage
                // constant.
                usage = Association.Usage.valueOf(u_name);
            }
            String filterByValidity = property.getEditorOption("filterByValidity");
            // Boolean.valueOf gives false for a null or non-"true" option, so validity filtering
            // is on only when the option reads "true", ignoring case.
            filter.setFilterValid(Boolean.valueOf( filterByValidity ));


            // The definition being edited becomes the filter's context entity.
            Definition definition = md.getCurrentDefinition();
            // The assertion runs only with assertions enabled; otherwise a definition of another
            // type fails at the cast below, while null passes through.
            assert (definition instanceof ContextManagingEntity) || definition == null :
                "AssociationReferences may only be assigned to associations or components.";
            filter.setContextEntity((ContextManagingEntity)definition);
        }
        initializeTreeTable( usage, filter );
    }

    @Override
    protected void prepareTreeTable(RenderContext renderContext) {
        if (valueToRender != null) {
            // The stored association id is also the node id, the same string getValue wraps.
            String selectedAssociationId = valueToRender.getAssociationId();
            treeTable.setSelectedNode(selectedAssociationId, renderContext);
        } else {
            treeTable.expandFirstNodeWithChildren(renderContext);
        }
    }

    @Override
    public AssociationReference getValue(ComponentContext componentContext) {
        String nodeId = treeTable.getTree().getSelectedNodeId(componentContext);
        assert (nodeId != null) : "Invalid assumption that there is a selected node";
        // The id is wrapped as is, with no lookup to confirm the association exists.
        return new AssociationReferenceImpl(nodeId);
    }
}

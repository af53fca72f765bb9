package com.raldaro.wcf.components.tree;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.renderer.ErrorRendererReference;
import com.raldaro.wcf.portal.components.tree.TreeModelException;
import com.raldaro.wcf.portal.components.tree.TreeState;

/**
 * Tree state whose initial expansion, root rendering and auto-selection come from component
 * configuration. The model must be both a TreeConfigTreeModel and a TreeComponentModel, because
 * both casts are applied to it.
 */
public class VCTreeState extends TreeState {

    private static final String ERROR_RENDERER_PROPERTY = "errorRenderer";
    private static final String RENDER_ROOT_PROPERTY = "renderRoot";
    private static final String INIT_CONTEXT_MAX_SEARCH_DEPTH = "initContextMaxSearchDepth";
    private static final String INIT_EXPAND_POLICY = "initExpandPolicy";

    ErrorRendererReference errorRendererReference;
    TreeSearchPolicy initExandPolicy;
    private boolean modelRefreshDone;
    private boolean initExpandDone;
    int initContextMaxSearchDepth;
    boolean autoSelectPolicy = true;

    /**
     * The configuration properties for this component instance.
     * @param configuration
     *        ConfigDataObject
     * @param selectable
     *            true if supports select
     */
    public void setConfiguration(ConfigDataObject configuration, boolean selectable) {

        setRenderRoot(configuration.getBoolean(RENDER_ROOT_PROPERTY));

        errorRendererReference = (ErrorRendererReference)
                configuration.get(ERROR_RENDERER_PROPERTY);

        initExandPolicy = configuration.getEnumValue(
                INIT_EXPAND_POLICY, TreeSearchPolicy.class);

        initContextMaxSearchDepth = configuration.getInt(
                INIT_CONTEXT_MAX_SEARCH_DEPTH);
        
        // This always overwrites the field's default of true. A missing "autoSelectPolicy" object,
        // or any value other than "firstNode", leaves it false.
        ConfigDataObject cdo = configuration.getDataObject("autoSelectPolicy");
        boolean firstNode = false;
        if (cdo != null) {
            firstNode = "firstNode".equals(cdo.getString("value"));
        }
        autoSelectPolicy = firstNode;
        
        // configure the tree model
        ((TreeConfigTreeModel) getModel()).setConfiguration(configuration, selectable);
    }


    /**
     * Refreshes the tree model.
     *
     * @param componentContext
     *        {@link ComponentContext} to use.
     *
     * @throws TreeModelException
     *         if there is an error while refreshing the model.
     */
    public void refreshModel(ComponentContext componentContext) throws TreeModelException {
        // The model refreshes at most once per instance. If refresh throws, the flag stays false
        // and the next call tries again.
        if (!modelRefreshDone) {
            getModel().refresh(componentContext);
        }
        modelRefreshDone = true;
    }

    /**
     * @param componentContext
     *        provides access to the currently logged in user and processed metadata
     */
    void prepareToRender(ComponentContext componentContext) {

        Object rootNode = getModel().getRoot();

        // An empty model, a null policy, or any other policy value leaves the tree unexpanded. The
        // policy is applied once, so the branches the user closes afterwards stay closed.
        if (rootNode != null && !initExpandDone) {
            initExpandDone = true;

            if (initExandPolicy == TreeSearchPolicy.allTree) {
                expandAllTree(componentContext);

            } else if (initExandPolicy == TreeSearchPolicy.useMaxSearchDepthProperty) {
                expandSubNodes(rootNode, initContextMaxSearchDepth, componentContext);
            }
        }
    }

    /**
     * @return the tree model typed to the internal tree component model
     */
    @Override
    public TreeComponentModel getModel() {
        // This throws ClassCastException if the installed model is not a TreeComponentModel.
        return (TreeComponentModel) super.getModel();
    }
}

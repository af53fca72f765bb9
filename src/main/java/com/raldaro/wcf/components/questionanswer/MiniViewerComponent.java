/*
 * Builds the mini viewer's view component on QuestionViewer, replacing its model with a
 * MiniViewerQuestionsModel that uses this component as its settings provider. It also supplies the
 * static category that the model narrows questions to. The category is read from the component's
 * configuration and can be missing or invalid. A failed property evaluation, an absent reference
 * and a reference to a missing definition all yield null; the two failures are logged as warnings.
 */
package com.raldaro.wcf.components.questionanswer;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.LogUtils;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.association.CategoryAssociation;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.references.AssociationReference;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class MiniViewerComponent extends QuestionViewer {

    private static final Log LOG = LogFactory.getLog(MiniViewerComponent.class);

    private static final String CATEGORY_PROPERTY_NAME = "category";

    /**
     * Create a new view component.
     *
     * @param builder The builder object to initialize the new view component.
     */
    public MiniViewerComponent(BaseViewComponent.Builder builder) {
        super(builder, false);
        // This assignment is what lets AjaxMiniViewer cast getModel() to MiniViewerQuestionsModel.
        model = new MiniViewerQuestionsModel(this);
    }

    /**
     * @see com.raldaro.wcf.components.questionanswer.QuestionSettingsProvider#getStaticCategory(com.raldaro.wcf.core.component.ComponentContext)
     */
    public CategoryAssociation getStaticCategory(@NotNull ComponentContext componentContext) {
        ConfigDataObject config = getConfiguration();
        AssociationReference ref = null;
        try {
            ref = (AssociationReference)PropertyAccessor.get(componentContext, config, CATEGORY_PROPERTY_NAME);
        } catch (RuntimeValueException rve) {
            LOG.warn(LogUtils.addViewAndUserToMessage("Error evaluating domain"), rve);
        }
        if (ref != null) {
            try {
                // A DefinitionNotFoundException is logged with the association id and treated as
                // having no category.
                return (CategoryAssociation)ref.getEntity();
            } catch (DefinitionNotFoundException dnfe) {
                LOG.warn(LogUtils.addViewAndUserToMessage("Invalid domain reference: \"" + ref.getAssociationId() +
                    "\" does not exist."), dnfe);
                return null;
            }
        }
        return null;
    }
}

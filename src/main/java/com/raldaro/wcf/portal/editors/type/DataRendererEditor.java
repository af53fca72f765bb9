/*
 * Lets the user pick a standard data renderer, optionally narrowed to renderers whose value type
 * fits a configured input type. setRenderData reads the "input-type" editor option from
 * configuration-property metadata and resolves it through TypeRegistry into the inputType field.
 * The filter built by getFilter reads that field each time it judges an entity, so the narrowing
 * follows the most recent setRenderData call. A chosen renderer id is wrapped in a
 * DataRendererReference.
 */
package com.raldaro.wcf.portal.editors.type;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.RendererEntity;
import com.raldaro.wcf.core.module.RendererType;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.core.module.filter.NonDeprecatedEntityFilter;
import com.raldaro.wcf.core.module.renderer.DataRendererReference;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;
import com.raldaro.wcf.portal.editors.ConfigurationEditorMetaData;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

/**
 * An editor for {@link DataRendererReference} objects
 */
public class DataRendererEditor extends AbstractRendererEditor<DataRendererReference> {
    
    private static final Log LOG = LogFactory.getLog(DataRendererEditor.class);

    /**
     * Becomes null when the configured name is unknown. It keeps its earlier value when later
     * metadata is not configuration metadata or has no input-type option.
     */
    private Type inputType;

    public DataRendererEditor() {
        super("dataRenderer", false);
    }

    @Override
    public void setRenderData(@NotNull ComponentContext componentContext, Object valueToRender, Object valueMetaData) {
        super.setRenderData(componentContext, valueToRender, valueMetaData);

        // Any other metadata kind leaves inputType untouched.
        if (valueMetaData instanceof ConfigurationEditorMetaData) {
            ConfigurationEditorMetaData md = (ConfigurationEditorMetaData) valueMetaData;
            ConfigProperty property = md.getProperty();
            // The option is read from the property's editor options. A null result means no
            // narrowing is set by this call.
            String inputTypeName = property.getEditorOption("input-type");
            if (inputTypeName != null) {
                inputType = TypeRegistry.getType(inputTypeName);
                if (inputType == null) {
                    LOG.error("error processing input-type editor option, type unknown: " + inputTypeName);
                }
            }
        }
    }

    @Override
    protected NonDeprecatedEntityFilter<RendererEntity> getFilter() {
        return new NonDeprecatedEntityFilter<RendererEntity>() {
            @Override
            public boolean accept(RendererEntity entity, @NotNull ComponentContext componentContext) {
                // The base filter's verdict is applied first, and a rejection there ends the
                // check.
                if (!super.accept(entity, componentContext)) {
                    return false;
                }

                // Only STANDARD renderers pass. ERROR and any other renderer types are dropped
                // here.
                if (entity.getRendererType() != RendererType.STANDARD) {
                    return false;
                }

                // The double negation reduces to this: accept when inputType is null, or when
                // TypeSupport.isAssignableFrom(inputType, entity.getValueType()) holds.
                return !((inputType != null && !TypeSupport.isAssignableFrom(inputType, entity.getValueType())));
            }
        };
    }

    @Override
    protected DataRendererReference getDataRenderer(String rendererId) {
        return new DataRendererReference(rendererId);
    }
}

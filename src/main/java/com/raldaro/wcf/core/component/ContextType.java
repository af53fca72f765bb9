package com.raldaro.wcf.core.component;

import java.util.Set;

/**
 * Type of the generated context.
 * <p/>
 * Some generated context has type defined statically like 'dataobject' while others have types defined by user via
 * component properties like fusionChartSource.
 * <p/>
 * All component types must provide methods to get the type (if applicable) and the properties it takes
 * to construct the type.
 */
public interface ContextType
{
    /**
     * Return the static type. Note that for generated context input sources with static types
     * should ignore this.
     * @return the static type for generated context entries
     */
    String getStaticType();
    
    /**
     * Returns the names of the properties that define this generated content's type.
     * @return the names of the properties that define this generated contexts' type
     */
    Set<String> getFromProperties();
}

package com.raldaro.wcf.core.component;

import com.raldaro.wcf.data.wcfdo.TriState;

/**
 * getList returns a TriState rather than a boolean because a context can be always a list, always
 * single, or configurable (MULTIPLE).
 */
public interface GeneratedContext
{
    /**
     * getForInput is unannotated and its doc says "if any", so it may return null for contexts not
     * declared for an input. The trailing comma after asInternal is legal Java.
     */
    public enum ForInput
    {
        /** Include this Generated Context only if the generating Input is not required. */
        asOptional, 
        /** This generated context should not be visible. */
        asInternal,
    }
    
    /**
     * @return componentName, output key concatenated with inputName if present
     */
    String getOutputKey();
    
    /**
     * if any, for which input was this declared context defined
     */
    ForInput getForInput();
    
    /**
     * Returns whether this Generated Context represents a list or a single value. TRUE, FALSE or MULTIPLE if it can be
     * either. 
     * @return TRUE if it will always represent a list. FALSE if it will always represent a single value. MULTIPLE if
     *         it can be defined to return either
     */
    TriState getList();
    
    /**
     * @return true if the component definition defines the generated content's type
     */
    boolean isComponentDeterminedType();
    
    /**
     * The generated context 'part' can have a type. In some cases this type is defined by the component's definition.
     * In others the type must be resolved by the component itself when at runtime or at runtime based on the properties
     * used to set up the component.
     * @return the context type of this generated context. Can be null if the type is unknown
     */
    ContextType getType();
}

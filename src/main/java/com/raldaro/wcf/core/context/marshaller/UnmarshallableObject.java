package com.raldaro.wcf.core.context.marshaller;

/**
 * Marker interface to make a certain object unmarshallable.
 * Objects implementing it are skipped when a context is marshalled.
 */
public interface UnmarshallableObject {
}

package com.raldaro.wcf.servicelayer;

/**
 * Exception thrown by the EvaluationService when an expression cannot be evaluated.
 */
public class ParameterEvaluationException extends EvaluationServiceException {

    /**
     * The only constructor here, and it always takes a cause alongside the message.
     */
    public ParameterEvaluationException(final String message, final Throwable cause) {
        super(message, cause);
    }
}

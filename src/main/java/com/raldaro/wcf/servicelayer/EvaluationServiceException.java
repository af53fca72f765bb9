package com.raldaro.wcf.servicelayer;

/**
 * Exception thrown by the Evaluation Service for all cases where the evaluation service
 * encounters a problem.  The cause property should be used to obtain more information
 * about the specific problem that was detected.
 */
public class EvaluationServiceException extends Exception {

    /**
     * Message-only form, so the cause stays null.
     */
    public EvaluationServiceException(final String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause, where details are meant to be read.
     */
    public EvaluationServiceException(final String message, final Throwable cause) {
        super(message, cause);
    }
}

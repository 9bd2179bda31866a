package com.cz.cgm.clickboxapi.common.exception;

/**
 * Unchecked error of the clickbox server, carrying the message of its cause.
 */
public class ClickboxException extends RuntimeException {

    /**
     * The message goes straight to RuntimeException; no cause object is kept.
     */
    public ClickboxException(final String message) {
        super(message);
    }
}

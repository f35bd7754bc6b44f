package com.jalsator.runtime.security.types;

import com.jalsator.runtime.security.SecurityResult;

/** A keychain failure carrying the status handed back to the caller. */
public class SecException extends Exception {
    /**
     * The status to hand back. The message only describes the failure.
     */
    public final SecurityResult error;

    public SecException(String message, SecurityResult error) {
        super(message);
        this.error = error;
    }
}

// Stand-in for the positioning SDK's "not initialised" exception.
package com.calvetra.sdk.qtracker.core.exception;

public class InitialingFailException extends RuntimeException {
    public InitialingFailException(String message) {
        super(message);
    }
}

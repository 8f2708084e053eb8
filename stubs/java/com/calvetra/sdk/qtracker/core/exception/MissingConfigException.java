// Stand-in for the positioning SDK's missing-configuration exception.
package com.calvetra.sdk.qtracker.core.exception;

public class MissingConfigException extends RuntimeException {
    public MissingConfigException() {
        super("QConfig needs an app id and an app secret");
    }
}

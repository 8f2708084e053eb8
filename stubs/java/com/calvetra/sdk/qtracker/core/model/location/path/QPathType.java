// Stand-in for the positioning SDK's path kinds.
package com.calvetra.sdk.qtracker.core.model.location.path;

public enum QPathType {
    WALK, LIFT, ESCALATOR, STAIRS
}

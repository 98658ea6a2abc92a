package org.fenmetor.app;

/** State of the filter service. */
public enum FilterState {
    STOPPED,
    STARTING,
    FILTERING,
    MODEL_FAILED,
    NO_CAPTURE_PERMISSION,
    STOPPED_BY_SYSTEM,
    CAPTURE_FAILED,
    SILENCED
}

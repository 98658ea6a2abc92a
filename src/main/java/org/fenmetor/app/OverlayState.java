package org.fenmetor.app;

/** What the blur overlay is showing right now. */
public enum OverlayState {
    STARTING,
    ON,
    ON_COVERS_VISIBLE,
    NO_OVERLAY,
    MODELS_MISSING,
    FAILING,
    NO_CAPTURE
}

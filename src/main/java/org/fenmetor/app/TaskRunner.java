package org.fenmetor.app;

/** What a remote source gets from the setup screen: the bridge, and a way to push its state to the UI. */
public final class TaskRunner {
    public final SetupBridge task;

    public TaskRunner(SetupBridge task) {
        this.task = task;
    }

    public final void pushState() {
        task.pushState();
    }
}

package org.fenmetor.app;

public final class UiRefresher
    implements rikka.shizuku.Shizuku.OnBinderReceivedListener
{
    public final SetupBridge owner;
    
    public UiRefresher(SetupBridge controller)
    {
        this.owner = controller;
    }
    
    /**
     * Safe to call from any thread; the work is posted to the activity's UI thread.
     */
    public final void refreshOnUiThread()
    {
        SetupBridge controller = owner;
        controller.activity.runOnUiThread(new DeferredAction(2, controller));
    }

    /** Shizuku's binder arrived (or was there when the bridge registered): the status is shown anew. */
    @Override
    public final void onBinderReceived()
    {
        refreshOnUiThread();
    }
}

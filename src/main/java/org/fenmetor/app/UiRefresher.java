package org.fenmetor.app;

public final class UiRefresher
    implements rikka.shizuku.Shizuku.OnBinderReceivedListener
{
    public final SetupBridge bridge;
    
    public UiRefresher(SetupBridge bridge)
    {
        this.bridge = bridge;
    }
    
    /**
     * Safe to call from any thread; the work is posted to the activity's UI thread.
     */
    public final void refreshOnUiThread()
    {
        SetupBridge bridge = this.bridge;
        bridge.activity.runOnUiThread(new DeferredAction(2, bridge));
    }

    /** Shizuku's binder arrived (or was there when the bridge registered): the status is shown anew. */
    @Override
    public final void onBinderReceived()
    {
        refreshOnUiThread();
    }
}

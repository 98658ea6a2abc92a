package org.fenmetor.app;

import android.content.ContextWrapper;

import app.task.SwitchTask;

import kotlin.jvm.functions.Function0;

public final class DeferredTask implements Function0 {

    public final int kind;

    public DeferredTask(ContextWrapper contextWrapper, Object obj, int i) {
        this.kind = i;
        this.target = contextWrapper;
        this.argument = obj;
    }

    public final Object argument;
    public final ContextWrapper target;

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (kind) {
            case 0:
                ((FilterService) target).updateAppNames((VolumeMuter) argument);
                break;
            case 4: {
                // FixController.onChange while the blur runs: redraw the covers on the main thread.
                ScreenBlur blur = (ScreenBlur) argument;
                blur.handler.post(new WorkerTask(blur, 3));
                break;
            }
            default:
                final LinkActivity linkActivity = (LinkActivity) target;
                String source = (String) argument;
                final int i = LinkActivity.mode;
                Object obj2 = null;
                try {
                    obj2 = MediaLinks.resolve(linkActivity, source);
                } catch (Throwable th) {
                    obj2 = kotlin.ResultKt.createFailure(th);
                }
                final Object finalObj2 = obj2;
                linkActivity.runOnUiThread(new SwitchTask(linkActivity, source, finalObj2, 6));
                break;
        }
        return kotlin.Unit.INSTANCE;
    }
}

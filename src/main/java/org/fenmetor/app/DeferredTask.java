/*
 * Defers one of three actions behind a Function0 chosen by kind. Target and argument are cast to
 * whatever that kind expects, so callers must pair them correctly or invoke throws
 * ClassCastException. Kind 0 refreshes app names on the FilterService, and kind 4 hands a redraw
 * to the blur's handler. Every other kind resolves a media link and passes the outcome to the
 * activity's UI thread.
 */
package org.fenmetor.app;

import android.content.ContextWrapper;

import app.task.SwitchTask;

import kotlin.jvm.functions.Function0;

public final class DeferredTask implements Function0 {

    public final int kind;

    public DeferredTask(ContextWrapper target, Object argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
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
                Object resolved = null;
                try {
                    // Any Throwable from resolving is kept as a failure value instead of escaping,
                    // so SwitchTask receives either the resolved value or that failure.
                    resolved = MediaLinks.resolve(linkActivity, source);
                } catch (Throwable failure) {
                    resolved = kotlin.ResultKt.createFailure(failure);
                }
                final Object outcome = resolved;
                linkActivity.runOnUiThread(new SwitchTask(linkActivity, source, outcome, 6));
                break;
        }
        return kotlin.Unit.INSTANCE;
    }
}

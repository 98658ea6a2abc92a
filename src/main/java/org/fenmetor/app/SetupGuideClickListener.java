/*
 * Click handler for the setup guide whose behaviour is fixed by the constructor that built it.
 */
package org.fenmetor.app;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

/** Setup guide clicks: action 0 closes the guide, action 1 opens the online setup guide. */
public final class SetupGuideClickListener implements View.OnClickListener {
    public final int action;
    public final SetupGuideActivity activity;

    /**
     * This constructor sets action 1, which opens the guide page. The single-argument constructor
     * sets action 0, which closes the activity.
     */
    public SetupGuideClickListener(Button button, SetupGuideActivity setupGuideActivity) {
        this.action = 1;
        this.activity = setupGuideActivity;
    }

    public SetupGuideClickListener(SetupGuideActivity setupGuideActivity) {
        this.action = 0;
        this.activity = setupGuideActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        SetupGuideActivity setupGuideActivity = this.activity;
        switch (this.action) {
            case 0:
                setupGuideActivity.finish();
                break;
            default:
                // A failure to start a viewer, such as when no app can open the page, is swallowed
                // so the click just does nothing.
                try {
                    setupGuideActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://shizuku.rikka.app/guide/setup/")));
                    break;
                } catch (Throwable failure) {
                    kotlin.ResultKt.createFailure(failure);
                    break;
                }
        }
    }
}

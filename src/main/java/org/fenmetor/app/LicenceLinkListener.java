package org.fenmetor.app;

import android.view.View;
import android.webkit.WebView;

/** A licence button: the licence file opens in a WebView in place of the list, under the licence's label. */
public final class LicenceLinkListener implements View.OnClickListener {
    public final LicencesActivity activity;
    public final String label;
    public final String file;

    public LicenceLinkListener(LicencesActivity activity, String label, String file) {
        this.activity = activity;
        this.label = label;
        this.file = file;
    }

    @Override
    public final void onClick(View view) {
        activity.titleView.setText(label);
        WebView webView = new WebView(activity);
        webView.loadUrl("file:///android_asset/licences/" + file);
        activity.bodyContainer.removeAllViews();
        activity.bodyContainer.addView(webView);
        // While webView is set, Back returns to the list (LicencesActivity.onBackPressed).
        activity.webView = webView;
    }
}

/*
 * Screen that takes a media link, typed in or received through an intent, resolves it on a
 * background thread and shows export progress kept in LinkExportService. handleIntent and the
 * input field both feed resolve, which checks the URL and skips a repeat of lastQuery. When no
 * export is busy it resets a non-idle export state, then starts a DeferredTask. An ExportCallback
 * registered on LinkExportService.listeners from onCreate to onDestroy redraws the export panel
 * through updateExportState, which reads the shared LinkExportService.state.
 */
package org.fenmetor.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import kotlin.jvm.internal.Intrinsics;

import actions.ActionTask;
import ui.WindowInsetsHelper;
import app.util.AppUtils;
import kotlin.concurrent.ThreadsKt;

public final class LinkActivity extends Activity {
    /**
     * Shown while a link resolves; resolve switches it on and hides resultView.
     */
    public View resolvingView;
    public View resultView;
    public View exportView;

    public EditText input;
    public TextView errorView;
    /**
     * The same instance is added to and removed from LinkExportService.listeners, so the removal
     * in onDestroy matches the one added in onCreate.
     */
    public final ExportCallback exportListener = new ExportCallback(this, 0);

    public static final int mode = 0;

    /**
     * URL most recently handed to resolve; a matching URL is ignored.
     */
    public String lastQuery;

    public ResolvedMedia resolvedLink;

    public final void handleIntent(Intent intent) {
        String text = null;
        // Shared text takes priority; the intent's data URI is used only when there is no text
        // extra.
        String sharedText = intent != null ? intent.getStringExtra("android.intent.extra.TEXT") : null;
        if (sharedText == null) {
            text = intent != null ? intent.getDataString() : null;
        } else {
            text = sharedText;
        }
        String url = MediaLinks.extractUrl(text);
        // No URL found leaves the screen as it is.
        if (url == null) {
            return;
        }
        EditText editText = this.input;
        if (editText != null) {
            editText.setText(url);
            resolve();
            return;
        }
        Intrinsics.throwUninitializedPropertyAccessException("input");
        throw null;
    }

    @Override
    public final void attachBaseContext(Context context) {
        Intrinsics.checkNotNullParameter(context, "base");
        super.attachBaseContext(LocaleHelper.wrapContext(context));
    }

    public final void resolve() {
        EditText editText = this.input;
        if (editText == null) {
            Intrinsics.throwUninitializedPropertyAccessException("input");
            throw null;
        }
        String url = MediaLinks.extractUrl(editText.getText());
        // No URL in the field shows an error and starts nothing.
        if (url == null) {
            showError(getString(2131755179));
            return;
        }
        // The same URL as the last request does nothing, so repeated submits start a single
        // resolve.
        if (url.equals(this.lastQuery)) {
            return;
        }
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(InputMethodManager.class);
        EditText inputField = this.input;
        if (inputField == null) {
            Intrinsics.throwUninitializedPropertyAccessException("input");
            throw null;
        }
        // Hides the keyboard before work begins, then clears any earlier error.
        inputMethodManager.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
        showError(null);
        // With no export busy, a non-idle state is replaced by a fresh idle status and
        // ActionTask(6) is posted on LinkExportService's handler.
        if (!AppUtils.isLinkExportBusy()) {
            if (LinkExportService.state.phase != FilterPhase.IDLE) {
                LinkExportService.state = new FilterStatus(FilterPhase.IDLE, null, 0.0f, null, false, null, 62);
                LinkExportService.mainHandler.post(new ActionTask(6));
            }
        }
        View result = this.resultView;
        if (result == null) {
            Intrinsics.throwUninitializedPropertyAccessException("result");
            throw null;
        }
        // Hides the old result and shows the resolving indicator.
        result.setVisibility(8);
        View resolving = this.resolvingView;
        if (resolving == null) {
            Intrinsics.throwUninitializedPropertyAccessException("resolving");
            throw null;
        }
        resolving.setVisibility(0);
        // Recorded before the thread starts, so a second submit of this URL during resolution is
        // dropped too.
        this.lastQuery = url;
        ThreadsKt.thread(true, false, null, "im-resolve", -1, new DeferredTask(this, url, 1));
    }

    /**
     * Null hides the error view and empties it; any other text is shown.
     */
    public final void showError(String text) {
        TextView textView = this.errorView;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("error");
            throw null;
        }
        textView.setText(text != null ? text : "");
        TextView textView2 = this.errorView;
        if (textView2 != null) {
            textView2.setVisibility(text == null ? 8 : 0);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("error");
            throw null;
        }
    }

    public final void updateExportState() {
        FilterStatus status = LinkExportService.state;
        View export = this.exportView;
        if (export == null) {
            Intrinsics.throwUninitializedPropertyAccessException("export");
            throw null;
        }
        // The whole export panel is hidden in the idle phase, and the method stops there.
        export.setVisibility(status.phase == FilterPhase.IDLE ? 8 : 0);
        if (status.phase == FilterPhase.IDLE) {
            return;
        }
        ((TextView) findViewById(2131361904)).setText(status.title);
        boolean isLinkExportBusy = AppUtils.isLinkExportBusy();
        TextView textView = (TextView) findViewById(2131361903);
        String statusText = "";
        // The status line is picked by phase ordinal; ordinals outside 1 to 4 leave it empty.
        switch (status.phase.ordinal()) {
            case 1:
                statusText = getString(2131755171);
                break;
            case 2:
                statusText = getString(2131755177);
                break;
            case 3:
                // Two strings joined by a newline, the second chosen by whether the export is a
                // video.
                statusText = getString(2131755193) + "\n" + getString(status.isVideo ? 2131755195 : 2131755194);
                break;
            case 4:
                // The status's own error text wins; a fallback string is used only when it is
                // null.
                statusText = status.error;
                if (statusText == null) {
                    statusText = getString(2131755174);
                    Intrinsics.checkNotNullExpressionValue(statusText, "getString(...)");
                    break;
                }
                break;
        }
        textView.setText(statusText);
        // The failed phase gets its own colour; every other phase shares one.
        textView.setTextColor(getColor(status.phase == FilterPhase.FAILED ? 2131099654 : 2131099678));
        ProgressBar progressBar = (ProgressBar) findViewById(2131361902);
        progressBar.setVisibility(isLinkExportBusy ? 0 : 8);
        // A negative progress means the export does not know its progress yet.
        progressBar.setIndeterminate(status.progress < 0.0d);
        // Progress is a fraction scaled to a percentage: 0.42 becomes 42.
        progressBar.setProgress((int) (status.progress * 100));
        findViewById(2131361900).setVisibility(isLinkExportBusy ? 0 : 8);
        // Views tied to a saved result show only in the DONE phase with a non-null result.
        boolean saved = status.phase == FilterPhase.DONE && status.result != null;
        findViewById(2131361901).setVisibility(saved ? 0 : 8);
        findViewById(2131361950).setVisibility(saved ? 0 : 8);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(2131492864);
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsHelper.prepareWindow(getWindow());
        }
        // Kind 1 also pads for the keyboard on API 30 and later.
        findViewById(2131361946).setOnApplyWindowInsetsListener(new InsetsPaddingListener(1));
        this.input = (EditText) findViewById(2131361921);
        this.errorView = (TextView) findViewById(2131361920);
        this.resolvingView = findViewById(2131361940);
        this.resultView = findViewById(2131361941);
        this.exportView = findViewById(2131361899);
        findViewById(2131361838).setOnClickListener(new LinkClickListener(this, 0));
        findViewById(2131361936).setOnClickListener(new LinkClickListener(this, 1));
        findViewById(2131361935).setOnClickListener(new LinkClickListener(this, 2));
        EditText editText = this.input;
        if (editText == null) {
            Intrinsics.throwUninitializedPropertyAccessException("input");
            throw null;
        }
        editText.setOnEditorActionListener(new LinkEditorActionListener(this));
        findViewById(2131361981).setOnClickListener(new LinkClickListener(this, 3));
        findViewById(2131361948).setOnClickListener(new LinkClickListener(this, 4));
        findViewById(2131361900).setOnClickListener(new LinkClickListener(this, 5));
        findViewById(2131361937).setOnClickListener(new LinkClickListener(this, 6));
        findViewById(2131361951).setOnClickListener(new LinkClickListener(this, 7));
        Intrinsics.checkNotNullParameter(this.exportListener, "l");
        // Registered before updateExportState runs below, and removed in onDestroy.
        LinkExportService.listeners.add(this.exportListener);
        // Runs after input is assigned; called earlier, it would throw.
        handleIntent(getIntent());
        updateExportState();
        // A mode 1 ExportCallback runs MediaLinks.updateYtDlp on a background thread named
        // im-ytdlp-update.
        ThreadsKt.thread(true, false, null, "im-ytdlp-update", -1, new ExportCallback(this, 1));
    }

    @Override
    public final void onDestroy() {
        Intrinsics.checkNotNullParameter(this.exportListener, "l");
        LinkExportService.listeners.remove(this.exportListener);
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newer intent before it is handled.
        setIntent(intent);
        handleIntent(intent);
    }
}

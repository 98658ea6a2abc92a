/*
 * Shows a licences screen built entirely in code: a title row with a back button sits above a body
 * frame whose contents are swapped. showContent rebuilds the body as a scrolling list of headings,
 * the NOTICE asset text and one button per licences entry, each wired to a LicenceLinkListener. A
 * non-null webView marks that the list has been replaced; back then returns to the list, and
 * destroy releases the view.
 */
package org.fenmetor.app;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import actions.ClickAction;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

import ui.WindowInsetsHelper;
import core.ResultHelper;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.text.Charsets;

public final class LicencesActivity extends Activity {
    /**
     * Assigned in onCreate; showContent throws an uninitialized-property error if it runs earlier.
     */
    public TextView titleView;
    public FrameLayout bodyContainer;
    /**
     * Non-null while something other than the list is shown; onBackPressed uses it to choose
     * between returning to the list and leaving.
     */
    public WebView webView;

    /**
     * Pairs of button label and asset file name, in the order the buttons appear.
     */
    public static final List<Pair> licences = CollectionsKt.listOf(new Pair[]{
            new Pair("GNU Affero General Public License v3 or later (Waaiya)", "LICENSE-AGPL-3.0.txt"),
            new Pair("Apache License 2.0 (AndroidX, Media3, Kotlin, Guava)", "Apache-2.0-LICENSE.txt"),
            new Pair("Third-party components, models and training data", "THIRD_PARTY_LICENSES.txt"),
            new Pair("ONNX Runtime (MIT)", "onnxruntime-LICENSE.txt"),
            new Pair("ONNX Runtime third-party notices", "onnxruntime-ThirdPartyNotices.txt"),
            new Pair("Shizuku-API (MIT)", "Shizuku-API-LICENSE.txt"),
            new Pair("Wireless debugging setup: ported from BoringSSL and AOSP adb (Apache-2.0)", "adb-wireless-pairing-NOTICE.txt"),
            new Pair("DeepFilterNet (MIT; also available under Apache-2.0)", "DeepFilterNet-LICENSE-MIT.txt"),
            new Pair("EfficientAT detector backbone (MIT)", "EfficientAT-LICENSE.txt"),
            new Pair("Chaquopy, Python in the app (MIT)", "Chaquopy-LICENSE.txt"),
            new Pair("Python (PSF License)", "Python-LICENSE.txt"),
            new Pair("yt-dlp, link reader (Unlicense)", "yt-dlp-LICENSE.txt"),
            new Pair("yt-dlp-ejs (Unlicense; includes astring MIT, meriyah ISC)", "yt-dlp-ejs-LICENSE.txt"),
            new Pair("QuickJS-NG, JavaScript engine (MIT)", "quickjs-ng-LICENSE.txt")
    });


    /**
     * Builds a selectable TextView with the given style as its default style resource, splitting
     * spacing between top and bottom padding: spacing 40 gives 20 above and 20 below, and 41 also
     * gives 20 each by integer division.
     */
    public static final TextView makeTextView(LicencesActivity activity, int spacing, String text, int style) {
        TextView textView = new TextView(activity, null, 0, style);
        textView.setText(text);
        int half = spacing / 2;
        textView.setPadding(0, half, 0, half);
        textView.setTextIsSelectable(true);
        return textView;
    }

    /**
     * Any WebView is destroyed and dropped first, so returning to the list also releases it.
     */
    public final void showContent() {
        WebView webView = this.webView;
        if (webView != null) {
            webView.destroy();
        }
        this.webView = null;
        TextView title = this.titleView;
        if (title == null) {
            Intrinsics.throwUninitializedPropertyAccessException("titleView");
            throw null;
        }
        title.setText(R.string.licences_title);
        float density = getResources().getDisplayMetrics().density;
        // 20 dp in pixels, truncated: a density of 2.625 gives 52.5, stored as 52.
        int padding = (int) (20 * density);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(1);
        // No top padding, so the list starts right under the title row.
        list.setPadding(padding, 0, padding, padding);
        String noticeHeading = getString(R.string.licences_notice);
        Intrinsics.checkNotNullExpressionValue(noticeHeading, "getString(...)");
        list.addView(makeTextView(this, padding, noticeHeading, R.style.LicencesHeading));
        Object notice;
        try {
            InputStream stream = getAssets().open("licences/NOTICE.txt");
            Intrinsics.checkNotNullExpressionValue(stream, "open(...)");
            // The asset is decoded as UTF-8 through an 8192-character buffer.
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, Charsets.UTF_8), 8192);
            try {
                notice = TextStreamsKt.readText(reader);
            } catch (Throwable failure) {
                // closeFinally closes the reader while keeping the read failure as the one
                // rethrown, and the outer catch turns it into a failure result.
                CloseableKt.closeFinally(reader, failure);
                throw failure;
            }
            CloseableKt.closeFinally(reader, null);
        } catch (Throwable e) {
            // Any failure, from a missing asset to a read error, becomes a failure result instead
            // of crashing the screen.
            notice = kotlin.ResultKt.createFailure(e);
        }
        // A failure result shows the placeholder text; otherwise the result is the notice string
        // itself.
        TextView noticeView = makeTextView(this, padding, ResultHelper.exceptionOrNull(notice) != null ? "(NOTICE.txt missing)" : (String) notice, 2131820584);
        // Left-to-right direction with text-start alignment, whatever the locale's direction.
        noticeView.setTextDirection(3);
        noticeView.setTextAlignment(2);
        list.addView(noticeView);
        String sourceText = getString(R.string.licences_source);
        Intrinsics.checkNotNullExpressionValue(sourceText, "getString(...)");
        list.addView(makeTextView(this, padding, sourceText, R.style.LicencesBody));
        String othersText = getString(R.string.licences_others);
        Intrinsics.checkNotNullExpressionValue(othersText, "getString(...)");
        list.addView(makeTextView(this, padding, othersText, R.style.LicencesSmall));
        for (Pair pair : licences) {
            String label = (String) pair.getFirst();
            String file = (String) pair.getSecond();
            Button button = new Button(this, null, 0, R.style.LicenceButton);
            button.setText(label);
            // Each listener receives this activity plus the entry's label and file name.
            button.setOnClickListener(new LicenceLinkListener(this, label, file));
            // Full width, wrapped height, with an 8 dp gap above each button.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
            layoutParams.topMargin = (int) (8 * density);
            list.addView(button, layoutParams);
        }
        FrameLayout body = this.bodyContainer;
        if (body == null) {
            Intrinsics.throwUninitializedPropertyAccessException("body");
            throw null;
        }
        // The body is emptied before the new ScrollView goes in, so repeated calls never stack
        // lists.
        body.removeAllViews();
        FrameLayout body2 = this.bodyContainer;
        if (body2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("body");
            throw null;
        }
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(list);
        body2.addView(scrollView);
    }

    @Override
    public final void attachBaseContext(Context context) {
        Intrinsics.checkNotNullParameter(context, "base");
        // The base context is wrapped by LocaleHelper before the activity uses it.
        super.attachBaseContext(LocaleHelper.wrapContext(context));
    }

    @Override
    public final void onBackPressed() {
        // Back first returns from a replaced view to the list; only on the list does it leave the
        // activity.
        if (this.webView != null) {
            showContent();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsHelper.prepareWindow(getWindow());
        }
        float density = getResources().getDisplayMetrics().density;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(1);
        root.setBackgroundColor(getColor(R.color.licences_background));
        LinearLayout titleRow = new LinearLayout(this);
        titleRow.setOrientation(0);
        // Centers the row's children vertically.
        titleRow.setGravity(16);
        int padding = (int) (4 * density);
        titleRow.setPaddingRelative(padding, padding, (int) (16 * density), padding);
        ImageButton backButton = new ImageButton(this);
        backButton.setImageResource(R.drawable.ic_arrow_back);
        backButton.setBackgroundResource(R.drawable.bg_icon_button);
        backButton.setContentDescription(getString(R.string.back));
        backButton.setOnClickListener(new ClickAction(6, this));
        // The back button is a 48 dp square.
        int buttonSize = (int) (48 * density);
        titleRow.addView(backButton, new LinearLayout.LayoutParams(buttonSize, buttonSize));
        TextView title = new TextView(this, null, 0, R.style.LicencesTitle);
        title.setPaddingRelative((int) (8 * density), 0, 0, 0);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setAccessibilityHeading(true);
        this.titleView = title;
        // Zero width with weight 1 lets the title take all remaining row width after the back
        // button, ellipsized at the end of one line.
        titleRow.addView(title, new LinearLayout.LayoutParams(0, -2, 1.0f));
        root.addView(titleRow);
        FrameLayout body = new FrameLayout(this);
        this.bodyContainer = body;
        // Zero height with weight 1 makes the body fill the height below the title row.
        root.addView(body, new LinearLayout.LayoutParams(-1, 0, 1.0f));
        // Kind 0 pads the whole root by the system bars and cutout.
        root.setOnApplyWindowInsetsListener(new InsetsPaddingListener(0));
        setContentView(root);
        // Runs last because it needs titleView and bodyContainer, both assigned above.
        showContent();
    }

    @Override
    public final void onDestroy() {
        WebView webView = this.webView;
        if (webView != null) {
            // Releases the WebView as the activity goes away.
            webView.destroy();
        }
        super.onDestroy();
    }
}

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

/**
 * Lists the app's notices and one button per licence. While webView is set, Back returns to the
 * list instead of closing the activity.
 */
public final class LicencesActivity extends Activity {
    public TextView titleView;
    public FrameLayout bodyContainer;
    public WebView webView;

    /**
     * Each pair holds a button label and a file name. The buttons appear in this order.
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
     * The spacing is split evenly above and below. For example, 40 px gives 20 px on each side.
     * The text can be selected, so it can be copied.
     */
    public static final TextView makeTextView(LicencesActivity licencesActivity, int i, String text, int resid) {
        TextView textView = new TextView(licencesActivity, null, 0, resid);
        textView.setText(text);
        int h = i / 2;
        textView.setPadding(0, h, 0, h);
        textView.setTextIsSelectable(true);
        return textView;
    }

    /**
     * Destroys any open WebView and clears the field before rebuilding the list. After this, Back
     * closes the activity.
     */
    public final void showContent() {
        WebView webView = this.webView;
        if (webView != null) {
            webView.destroy();
        }
        this.webView = null;
        TextView textView = this.titleView;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("titleView");
            throw null;
        }
        textView.setText(2131755162);
        float density = getResources().getDisplayMetrics().density;
        // 20 dp in pixels; a density of 2.0 gives 40 px.
        int h = (int) (20 * density);
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(1);
        linearLayout.setPadding(h, 0, h, h);
        String string = getString(2131755165);
        Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
        linearLayout.addView(makeTextView(this, h, string, 2131820582));
        Object r;
        // Any exception while opening or reading NOTICE.txt shows a placeholder line instead of
        // ending the screen.
        try {
            InputStream open = getAssets().open("licences/NOTICE.txt");
            Intrinsics.checkNotNullExpressionValue(open, "open(...)");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(open, Charsets.UTF_8), 8192);
            try {
                r = TextStreamsKt.readText(bufferedReader);
            } catch (Throwable th) {
                CloseableKt.closeFinally(bufferedReader, th);
                throw th;
            }
            CloseableKt.closeFinally(bufferedReader, null);
        } catch (Throwable e) {
            r = kotlin.ResultKt.createFailure(e);
        }
        TextView makeTextView = makeTextView(this, h, ResultHelper.exceptionOrNull(r) != null ? "(NOTICE.txt missing)" : (String) r, 2131820584);
        // Forces left-to-right direction, aligned to the text start, so the notice keeps its
        // layout under a right-to-left locale.
        makeTextView.setTextDirection(3);
        makeTextView.setTextAlignment(2);
        linearLayout.addView(makeTextView);
        String string2 = getString(2131755163);
        Intrinsics.checkNotNullExpressionValue(string2, "getString(...)");
        linearLayout.addView(makeTextView(this, h, string2, 2131820584));
        String string3 = getString(2131755164);
        Intrinsics.checkNotNullExpressionValue(string3, "getString(...)");
        linearLayout.addView(makeTextView(this, h, string3, 2131820585));
        for (Pair pair : licences) {
            String str = (String) pair.getFirst();
            String str2 = (String) pair.getSecond();
            Button button = new Button(this, null, 0, 2131820547);
            button.setText(str);
            button.setOnClickListener(new LicenceLinkListener(this, str, str2));
            // Full width and wrapped height, with an 8 dp gap above each button.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
            layoutParams.topMargin = (int) (8 * density);
            linearLayout.addView(button, layoutParams);
        }
        FrameLayout frameLayout = this.bodyContainer;
        if (frameLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("body");
            throw null;
        }
        // The old content is removed first, so repeated calls do not stack scroll views.
        frameLayout.removeAllViews();
        FrameLayout frameLayout2 = this.bodyContainer;
        if (frameLayout2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("body");
            throw null;
        }
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(linearLayout);
        frameLayout2.addView(scrollView);
    }

    @Override
    public final void attachBaseContext(Context context) {
        Intrinsics.checkNotNullParameter(context, "base");
        // Wrapped so this screen uses the app's chosen locale.
        super.attachBaseContext(LocaleHelper.wrapContext(context));
    }

    @Override
    public final void onBackPressed() {
        // With a licence open, Back returns to the list.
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
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(1);
        linearLayout.setBackgroundColor(getColor(2131099650));
        LinearLayout linearLayout2 = new LinearLayout(this);
        linearLayout2.setOrientation(0);
        linearLayout2.setGravity(16);
        int i = (int) (4 * density);
        // 4 dp of padding on each side, except 16 dp at the end.
        linearLayout2.setPaddingRelative(i, i, (int) (16 * density), i);
        ImageButton imageButton = new ImageButton(this);
        imageButton.setImageResource(2131230819);
        imageButton.setBackgroundResource(2131230721);
        imageButton.setContentDescription(getString(2131755010));
        imageButton.setOnClickListener(new ClickAction(6, this));
        // 48 dp square back button.
        int i2 = (int) (48 * density);
        linearLayout2.addView(imageButton, new LinearLayout.LayoutParams(i2, i2));
        TextView textView = new TextView(this, null, 0, 2131820583);
        textView.setPaddingRelative((int) (8 * density), 0, 0, 0);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setAccessibilityHeading(true);
        this.titleView = textView;
        // Zero width with weight 1 lets the title take the rest of the row and ellipsize at the
        // end.
        linearLayout2.addView(textView, new LinearLayout.LayoutParams(0, -2, 1.0f));
        linearLayout.addView(linearLayout2);
        FrameLayout frameLayout = new FrameLayout(this);
        this.bodyContainer = frameLayout;
        // Zero height with weight 1 gives the body all the height left under the title row.
        linearLayout.addView(frameLayout, new LinearLayout.LayoutParams(-1, 0, 1.0f));
        linearLayout.setOnApplyWindowInsetsListener(new InsetsPaddingListener(0));
        setContentView(linearLayout);
        // Must run after titleView and bodyContainer are set above; otherwise it throws.
        showContent();
    }

    @Override
    public final void onDestroy() {
        // Frees a WebView still open when the activity ends.
        WebView webView = this.webView;
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}

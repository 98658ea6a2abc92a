/*
 * Turns window insets into view padding so content clears the system bars and display cutout, with
 * one branch per kind. Kind 0 serves LicencesActivity and kind 1 serves LinkActivity, whose branch
 * also adds the keyboard on API 30 and later. Any other kind takes the default branch, which pads
 * the same way as kind 0.
 */
package org.fenmetor.app;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class InsetsPaddingListener implements View.OnApplyWindowInsetsListener {
    /**
     * Fixed at construction; only the values 0 and 1 have their own branch.
     */
    public final int kind;

    public InsetsPaddingListener(int kind) {
        this.kind = kind;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        switch (this.kind) {
            case 0:
                List licences = LicencesActivity.licences;
                Intrinsics.checkNotNullParameter(view, "v");
                Intrinsics.checkNotNullParameter(windowInsets, "insets");
                Insets insets;
                // API 30 and later can ask for the bar and cutout types together and get, on each
                // side, the largest inset among them.
                if (Build.VERSION.SDK_INT >= 30) {
                    insets = windowInsets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                } else {
                    // Older releases fall back to the system window insets, packed into an Insets
                    // object so the padding step below is the same.
                    insets = Insets.of(windowInsets.getSystemWindowInsetLeft(), windowInsets.getSystemWindowInsetTop(),
                            windowInsets.getSystemWindowInsetRight(), windowInsets.getSystemWindowInsetBottom());
                }
                Intrinsics.checkNotNull(insets);
                // The padding replaces whatever padding the view had on all four sides, and the
                // insets are returned unconsumed.
                view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
                return windowInsets;
            case 1:
                int i = LinkActivity.mode;
                Intrinsics.checkNotNullParameter(view, "v");
                Intrinsics.checkNotNullParameter(windowInsets, "insets");
                Insets insets2;
                if (Build.VERSION.SDK_INT >= 30) {
                    // The keyboard is included here so the link field stays above it.
                    insets2 = windowInsets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()
                            | WindowInsets.Type.ime());
                } else {
                    // Below API 30 there is no separate keyboard type, so this branch uses the
                    // same system window insets as the others.
                    insets2 = Insets.of(windowInsets.getSystemWindowInsetLeft(), windowInsets.getSystemWindowInsetTop(),
                            windowInsets.getSystemWindowInsetRight(), windowInsets.getSystemWindowInsetBottom());
                }
                Intrinsics.checkNotNull(insets2);
                view.setPadding(insets2.left, insets2.top, insets2.right, insets2.bottom);
                return windowInsets;
            default:
                Object imagesByKey = SetupGuideActivity.imagesByKey;
                Intrinsics.checkNotNullParameter(view, "v");
                Intrinsics.checkNotNullParameter(windowInsets, "insets");
                Insets insets3;
                if (Build.VERSION.SDK_INT >= 30) {
                    insets3 = windowInsets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                } else {
                    insets3 = Insets.of(windowInsets.getSystemWindowInsetLeft(), windowInsets.getSystemWindowInsetTop(),
                            windowInsets.getSystemWindowInsetRight(), windowInsets.getSystemWindowInsetBottom());
                }
                Intrinsics.checkNotNull(insets3);
                view.setPadding(insets3.left, insets3.top, insets3.right, insets3.bottom);
                return windowInsets;
        }
    }
}

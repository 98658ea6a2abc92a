/*
 * Full-screen overlay for marking areas on the screen. A SelectionView fills the window, a hint
 * bar sits near the top and a button bar sits near the bottom. The overlay opens only while
 * ScreenBlur.overlayState is set, and otherwise shows a toast and finishes. The bar always has
 * Cancel and Cover, and has Remove only when FixController reports hand covers. SelectionCallback
 * kinds 0, 1 and 2 handle the three buttons.
 */
package org.fenmetor.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import kotlin.jvm.functions.Function0;
import listeners.FunctionClickListener;

/** Fullscreen overlay: a selection view with a hint bar on top and action buttons at the bottom. */
public final class FixMistakesActivity extends Activity {

    public static final int FLAG;

    static {
        FLAG = 0;
    }

    public SelectionView selectionView;
    /**
     * The Cover button, which starts disabled and is kept in this field so it stays reachable
     * after onCreate.
     */
    public Button confirmButton;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returning after finish means no window flags or views are set up.
        if (ScreenBlur.overlayState == null) {
            Toast.makeText(this, R.string.fix_needs_blur, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Together with short-edges cutout mode, these flags let the overlay extend under the
        // system bars and the display cutout.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        Window window = getWindow();
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        window.setAttributes(attributes);

        // Scales dp values to pixels; at density 2.75, 16 dp gives 44 px.
        float dp = getResources().getDisplayMetrics().density;

        FrameLayout root = new FrameLayout(this);

        selectionView = new SelectionView(this, new SelectionListener(0, this));
        root.addView(selectionView, new FrameLayout.LayoutParams(-1, -1));

        // Instructions bar at top
        TextView instructions = new TextView(this);
        instructions.setText(getString(R.string.fix_hint));
        instructions.setTextColor(Color.WHITE);
        instructions.setTextSize(16);
        instructions.setGravity(17); // center
        int pad = (int) (16 * dp);
        int verticalPad = (int) (12 * dp);
        instructions.setPadding(pad, verticalPad, pad, verticalPad);
        instructions.setBackgroundColor(Color.argb(200, 20, 20, 20));
        FrameLayout.LayoutParams instructionsLp = new FrameLayout.LayoutParams(-1, -2, 48 /*TOP*/);
        // The top margin holds the hint bar 48 dp below the top edge.
        instructionsLp.topMargin = (int) (48 * dp);
        root.addView(instructions, instructionsLp);

        // Bottom action bar
        LinearLayout actionBar = new LinearLayout(this);
        actionBar.setOrientation(0); // horizontal
        actionBar.setGravity(17);
        actionBar.setBackgroundColor(Color.argb(200, 20, 20, 20));
        int barPad = (int) (8 * dp);
        actionBar.setPadding(barPad, barPad, barPad, barPad);
        // The buttons are built with the device default theme rather than the activity's theme.
        ContextThemeWrapper buttonTheme = new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault);
        addButton(buttonTheme, actionBar, dp, R.string.fix_cancel, new SelectionCallback(this, 0));
        // With no hand covers the bar holds only two buttons.
        if (FixController.getHandCoverCount() > 0) {
            addButton(buttonTheme, actionBar, dp, R.string.fix_remove, new SelectionCallback(this, 1));
        }
        Button confirm = addButton(buttonTheme, actionBar, dp, R.string.fix_cover, new SelectionCallback(this, 2));
        confirmButton = confirm;
        // The Cover button stays disabled until something enables it through confirmButton.
        confirm.setEnabled(false);

        FrameLayout.LayoutParams barLp = new FrameLayout.LayoutParams(-1, -2, 80 /*BOTTOM*/);
        barLp.bottomMargin = (int) (56 * dp);
        root.addView(actionBar, barLp);

        setContentView(root);
    }

    /**
     * Adds one equally weighted button to the bar. A width of 0 with weight 1 splits the width
     * evenly, so three buttons each take one third minus their 4 dp side margins.
     */
    public static final Button addButton(ContextThemeWrapper buttonTheme, LinearLayout actionBar, float density, int textId, Function0 onClick) {
        Button button = new Button(buttonTheme);
        button.setText(textId);
        button.setOnClickListener(new FunctionClickListener(5, onClick));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1f);
        lp.setMarginStart((int) (4 * density));
        lp.setMarginEnd((int) (4 * density));
        actionBar.addView(button, lp);
        return button;
    }

    @Override
    public final void attachBaseContext(Context newBase) {
        // Wrapped so that the strings in onCreate use the app's chosen locale.
        super.attachBaseContext(LocaleHelper.wrapContext(newBase));
    }
}

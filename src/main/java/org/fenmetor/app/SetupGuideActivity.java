/*
 * Shows the offline Shizuku setup guide in the app's chosen language. The open button's listener
 * gets both the button and the activity, while the close button's listener gets only the activity.
 * The static map of guide pictures is built once, in insertion order, and the setup screen reads
 * it too.
 */
package org.fenmetor.app;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import ui.WindowInsetsHelper;

/** The offline guide to setting up Shizuku, step by step with pictures, and a link to the online guide. */
public final class SetupGuideActivity extends Activity {
    /** The guide's pictures by name; the setup screen shows them too (guidePicture). */
    public static final Map<String, Integer> imagesByKey;

    static {
        Map<String, Integer> images = new LinkedHashMap<>();
        images.put("developer_options", R.drawable.guide_developer_options);
        images.put("wireless_debugging", R.drawable.guide_wireless_debugging);
        images.put("pairing_code", R.drawable.guide_pairing_code);
        images.put("shizuku_start", R.drawable.guide_shizuku_start);
        // Readers get an unmodifiable view, so the shared map can't be changed, and iteration
        // keeps the order the pictures were added.
        imagesByKey = Collections.unmodifiableMap(images);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is wrapped before the activity uses it, so resources load in the app's
        // chosen language.
        super.attachBaseContext(LocaleHelper.wrapContext(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window is prepared only on API 30 and above.
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsHelper.prepareWindow(getWindow());
        }
        setContentView(R.layout.activity_setup_guide);
        // The root's window insets are handled by InsetsPaddingListener of kind 2.
        findViewById(R.id.guide_root).setOnApplyWindowInsetsListener(new InsetsPaddingListener(2));
        Button open = findViewById(R.id.guide_open);
        open.setOnClickListener(new SetupGuideClickListener(open, this));
        findViewById(R.id.guide_close).setOnClickListener(new SetupGuideClickListener(this));
    }
}

/*
 * Sends the fix tab's methods through a Channel to the activity's bridge, the way the UI does, and
 * checks each reply. Notes are added, listed, counted in the bridge state and cleared. Bad
 * arguments and unknown methods come back as error codes. Opening the cover area needs the overlay
 * on and then launches FixMistakesActivity, removeCovers empties the hand covers, and apps lists
 * launcher entries with labels and icons. ScreenBlur.overlayState is static, so tearDown clears
 * it.
 */
package org.fenmetor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The fix tab's methods, sent to SetupBridge as the UI sends them. */
@RunWith(RobolectricTestRunner.class)
public class FixControllerTest {
    private final Channel channel = new Channel();
    private final UiActivity activity = channel.ui.get();

    @After
    public void tearDown() {
        ScreenBlur.overlayState = null;
    }

    /** The call's result, or "error " and its code. */
    private Object call(String method, Object... keysAndValues) {
        // A one-element envelope holds the result, while any other envelope carries an error code
        // first, which is turned into "error <code>" so each check compares a single value.
        List<?> envelope = channel.call(method, keysAndValues);
        return envelope.size() == 1 ? envelope.get(0) : "error " + envelope.get(0);
    }

    @Test
    public void notesAreAddedListedAndCleared() {
        // A note with both kind and where returns the count, 1, whereas a call with kind "liked"
        // and no where gets bad_args.
        assertEquals(1, call("fix.note", "kind", "missed", "where", "screen"));
        assertEquals("error bad_args", call("fix.note", "kind", "liked"));
        assertTrue(((String) call("fix.notes")).contains("missed something (from screen)"));
        // The bridge state counts the same note under features, then fix, then notes.
        assertEquals(1, ((Map) ((Map) activity.bridge.buildState().get("features")).get("fix")).get("notes"));
        call("fix.clearNotes");
        // Once the notes are cleared, the listing's count line reads 0.
        assertTrue(((String) call("fix.notes")).contains("\n0 note(s)"));
        assertEquals("error unsupported", call("fix.other"));
    }

    @Test
    public void coversAreOpenedAndRemoved() {
        // While overlayState is null, the reply is blur_off and nothing opens, and once it is ON
        // the reply is opened and FixMistakesActivity starts.
        assertEquals("blur_off", call("fix.coverArea"));
        ScreenBlur.overlayState = OverlayState.ON;
        assertEquals("opened", call("fix.coverArea"));
        assertEquals(FixMistakesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Adds a cover to the pending list directly, which removeCovers then empties.
        FixController.pendingHandCovers.add(new float[]{0f, 0f, 0.5f, 0.5f});
        call("fix.removeCovers");
        assertEquals(0, FixController.getHandCoverCount());
    }

    @Test
    public void appsListsLauncherAppsWithLabelsAndIcons() {
        // Builds one launcher entry by hand, and its nonLocalizedLabel makes the label resolve to
        // "Tube" without any resources.
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.example.tube";
        app.activityInfo.name = "com.example.tube.Main";
        app.activityInfo.applicationInfo = new ApplicationInfo();
        app.activityInfo.applicationInfo.packageName = "com.example.tube";
        app.activityInfo.applicationInfo.uid = 10123;
        app.activityInfo.applicationInfo.nonLocalizedLabel = "Tube";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), app);
        List<Map<String, Object>> apps = (List<Map<String, Object>>) call("fix.apps");
        assertEquals(1, apps.size());
        assertEquals("Tube", apps.get(0).get("label"));
        assertNotNull(apps.get(0).get("icon"));
    }
}

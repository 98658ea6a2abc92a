package org.fenmetor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import calls.Call;
import replies.Reply;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The fix tab's methods, sent to SetupBridge as the UI sends them. */
@RunWith(RobolectricTestRunner.class)
public class FixControllerTest {
    private final UiActivity activity = Robolectric.buildActivity(UiActivity.class).setup().get();

    @After
    public void tearDown() {
        ScreenBlur.overlayState = null;
    }

    private Object call(String method, Map<String, Object> args) {
        List<Object> answer = new ArrayList<>();
        activity.controller.handleCall(new Call(method, args), new Reply() {
            public void reply(Object result) { answer.add(result); }
            public void error(Object details, String code, String message) { answer.add("error " + code); }
            public void notFound() { answer.add("not found"); }
        });
        return answer.get(0);
    }

    @Test
    public void notesAreAddedListedAndCleared() {
        assertEquals(1, call("fix.note", Map.of("kind", "missed", "where", "screen")));
        assertEquals("error bad_args", call("fix.note", Map.of("kind", "liked")));
        assertTrue(((String) call("fix.notes", Map.of())).contains("missed something (from screen)"));
        assertEquals(1, ((Map) ((Map) activity.controller.buildState().get("features")).get("fix")).get("notes"));
        call("fix.clearNotes", Map.of());
        assertTrue(((String) call("fix.notes", Map.of())).contains("\n0 note(s)"));
        assertEquals("error unsupported", call("fix.other", Map.of()));
    }

    @Test
    public void coversAreOpenedAndRemoved() {
        assertEquals("blur_off", call("fix.coverArea", Map.of()));
        ScreenBlur.overlayState = OverlayState.ON;
        assertEquals("opened", call("fix.coverArea", Map.of()));
        assertEquals(FixMistakesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        FixController.pendingHandCovers.add(new float[]{0f, 0f, 0.5f, 0.5f});
        call("fix.removeCovers", Map.of());
        assertEquals(0, FixController.getHandCoverCount());
    }

    @Test
    public void appsListsLauncherAppsWithLabelsAndIcons() {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.example.tube";
        app.activityInfo.name = "com.example.tube.Main";
        app.activityInfo.applicationInfo = new ApplicationInfo();
        app.activityInfo.applicationInfo.packageName = "com.example.tube";
        app.activityInfo.applicationInfo.uid = 10123;
        app.activityInfo.applicationInfo.nonLocalizedLabel = "Tube";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), app);
        List<Map<String, Object>> apps = (List<Map<String, Object>>) call("fix.apps", Map.of());
        assertEquals(1, apps.size());
        assertEquals("Tube", apps.get(0).get("label"));
        assertNotNull(apps.get(0).get("icon"));
    }
}

package org.fenmetor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.ScrollView;

import calls.Call;
import handlers.StateEncoder;
import messaging.Messenger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The setup screen's channel jobs, through UiActivity, SetupBridge and the Flutter stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SetupBridgeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Map<?, ?>> pushes = new ArrayList<>();
    private ActivityController<UiActivity> ui;
    private Messenger messenger;

    @Before
    public void launch() {
        launch(new Intent(app, UiActivity.class).putExtra("org.fenmetor.app.PAGE", "setup"));
    }

    private void launch(Intent intent) {
        ui = Robolectric.buildActivity(UiActivity.class, intent).setup();
        messenger = ui.get().getMessenger();
        messenger.sender = (transport.MessageSender) (channel, message, callback) ->
                pushes.add((Map<?, ?>) ((List<?>) StateEncoder.INSTANCE.decode(message)).get(0));
        messenger.receive("waaiya/state", StateEncoder.INSTANCE.encodeCall(new Call("listen", null)), reply -> { });
    }

    /** The decoded envelope of one call: [result], [code, message, details], or null when not implemented. */
    private List<?> call(String method, Object... keysAndValues) {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) args.put((String) keysAndValues[i], keysAndValues[i + 1]);
        List<Object> answer = new ArrayList<>();
        messenger.receive("waaiya/app", StateEncoder.INSTANCE.encodeCall(new Call(method, args)),
                reply -> answer.add(StateEncoder.INSTANCE.decode(reply)));
        shadowOf(Looper.getMainLooper()).idle();
        return (List<?>) answer.get(0);
    }

    private Map<?, ?> state() {
        return (Map<?, ?>) call("getState").get(0);
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void startNavigatesPushesAndReleases() {
        assertEquals("setup", ((Map<?, ?>) pushes.get(0).get("navigate")).get("page"));
        ui.pause().newIntent(new Intent(app, UiActivity.class).putExtra("org.fenmetor.app.PAGE", "filter")).resume();
        assertEquals("filter", ((Map<?, ?>) pushes.get(pushes.size() - 1).get("navigate")).get("page"));
        call("pageShown");
        assertNull(state().get("navigate"));
        assertNull(call("noSuchMethod"));

        SetupBridge bridge = ui.get().controller;
        ui.pause().stop().destroy();
        assertTrue(bridge.released);
        assertFalse(FilterService.listeners.contains(bridge.listener));
    }

    @Test
    public void setSettingValidatesStoresAndPushes() {
        call("setSetting", "key", "blur_strictness", "value", 2);
        call("setSetting", "key", "filter_off_apps", "value", "com.a, com.b,com.a");
        Map<?, ?> settings = (Map<?, ?>) state().get("settings");
        assertEquals(2, settings.get("blur_strictness"));
        assertEquals("com.a,com.b", settings.get("filter_off_apps"));
        assertEquals(2, ((Map<?, ?>) pushes.get(pushes.size() - 1).get("settings")).get("blur_strictness"));
        assertEquals("bad_args", call("setSetting", "key", "prayer_sms_delay_seconds", "value", 61).get(0));
        assertEquals("bad_args", call("setSetting", "key", "audio_stereo", "value", "true").get(0));
    }

    @Test
    public void systemScreensOpen() {
        call("openWifiSettings");
        assertEquals("android.settings.WIFI_SETTINGS", nextStarted().getAction());
        call("openOverlaySettings");
        assertEquals("package:" + app.getPackageName(), nextStarted().getDataString());
        call("shareText", "text", "hello");
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("hello", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setLanguageChangesTheStatesLanguage() {
        assertEquals(1, call("setLanguage", "tag", "ms").size());
        assertEquals("ms", state().get("language"));
        assertEquals("bad_args", call("setLanguage", "tag", "xx").get(0));
    }

    @Test
    public void licencesListAndReadOnlyListedFiles() {
        Map<?, ?> licences = (Map<?, ?>) call("getLicences").get(0);
        assertTrue(((String) licences.get("notice")).contains("Affero"));
        assertEquals(LicencesActivity.licences.size(), ((List<?>) licences.get("docs")).size());
        assertTrue(((String) call("getLicenceText", "file", "yt-dlp-LICENSE.txt").get(0)).contains("public domain"));
        assertEquals("bad_args", call("getLicenceText", "file", "../cities.tsv").get(0));
    }

    @Test
    public void licenceOpensInPlaceAndBackReturnsToTheList() {
        LicencesActivity screen = Robolectric.buildActivity(LicencesActivity.class).setup().get();
        ScrollView list = (ScrollView) screen.bodyContainer.getChildAt(0);
        View button = ((android.view.ViewGroup) list.getChildAt(0)).getChildAt(4);
        button.performClick();
        assertNotNull(screen.webView);
        assertEquals(LicencesActivity.licences.get(0).g, screen.titleView.getText().toString());
        screen.onBackPressed();
        assertNull(screen.webView);
        assertFalse(screen.isFinishing());
        assertTrue(screen.bodyContainer.getChildAt(0) instanceof ScrollView);
    }

    @Test
    public void guideReportAndPictures() {
        assertTrue(((String) call("diagnosticsReport").get(0)).contains(Build.MODEL));
        List<?> png = (List<?>) call("guidePicture", "name", "pairing_code").get(0);
        assertEquals(0x50, png.get(1));
        assertEquals("bad_args", call("guidePicture", "name", "nothing").get(0));
        call("openSetupGuide");
        assertEquals(SetupGuideActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}

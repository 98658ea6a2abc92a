/*
 * Launches UiActivity on the setup page and calls its channel methods through Channel. The tests
 * check the replies, the pushed and stored state, and the activities started. A reply is a list
 * whose first item is "bad_args" when the arguments are refused. Together they cover navigation
 * pushes across a new intent, the release of SetupBridge on destroy, setting validation, system
 * screens, language, licence files and guide resources.
 */
package org.fenmetor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.ScrollView;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The setup screen's channel jobs, through UiActivity, SetupBridge and the Flutter stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SetupBridgeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Channel channel;

    @Before
    public void launch() {
        // Each test starts from a fresh launch on the setup page.
        channel = new Channel(new Intent(app, UiActivity.class).putExtra("org.fenmetor.app.PAGE", "setup")).listen();
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void startNavigatesPushesAndReleases() {
        assertEquals("setup", ((Map<?, ?>) channel.pushes.get(0).get("navigate")).get("page"));
        // A new intent for the filter page arrives while the activity is paused, and on resume the
        // last push navigates there.
        channel.ui.pause().newIntent(new Intent(app, UiActivity.class).putExtra("org.fenmetor.app.PAGE", "filter")).resume();
        assertEquals("filter", ((Map<?, ?>) channel.pushes.get(channel.pushes.size() - 1).get("navigate")).get("page"));
        // pageShown clears navigate from the state.
        channel.call("pageShown");
        assertNull(channel.state().get("navigate"));
        // An unknown method gets a null reply, not an error list.
        assertNull(channel.call("noSuchMethod"));

        // The bridge is held before the activity is destroyed, so the test can check afterwards
        // that it released itself and left FilterService's listeners.
        SetupBridge bridge = channel.ui.get().bridge;
        channel.ui.pause().stop().destroy();
        assertTrue(bridge.released);
        assertFalse(FilterService.listeners.contains(bridge.stateListener));
    }

    @Test
    public void setSettingValidatesStoresAndPushes() {
        channel.call("setSetting", "key", "blur_strictness", "value", 2);
        // Duplicates and spaces are dropped: "com.a, com.b,com.a" is stored as "com.a,com.b", with
        // the first order kept.
        channel.call("setSetting", "key", "filter_off_apps", "value", "com.a, com.b,com.a");
        Map<?, ?> settings = (Map<?, ?>) channel.state().get("settings");
        assertEquals(2, settings.get("blur_strictness"));
        assertEquals("com.a,com.b", settings.get("filter_off_apps"));
        assertEquals(2, ((Map<?, ?>) channel.pushes.get(channel.pushes.size() - 1).get("settings")).get("blur_strictness"));
        // 61 seconds is refused for this key, and a string is refused for audio_stereo even when
        // it reads true.
        assertEquals("bad_args", channel.call("setSetting", "key", "prayer_sms_delay_seconds", "value", 61).get(0));
        assertEquals("bad_args", channel.call("setSetting", "key", "audio_stereo", "value", "true").get(0));
    }

    @Test
    public void systemScreensOpen() {
        channel.call("openWifiSettings");
        assertEquals("android.settings.WIFI_SETTINGS", nextStarted().getAction());
        channel.call("openOverlaySettings");
        // The overlay settings screen is opened for this package, which is named in the intent's
        // data.
        assertEquals("package:" + app.getPackageName(), nextStarted().getDataString());
        channel.call("shareText", "text", "hello");
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent, whose EXTRA_TEXT holds the shared text.
        assertEquals("hello", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setLanguageChangesTheStatesLanguage() {
        // A one-element reply means success; the unknown tag xx is refused.
        assertEquals(1, channel.call("setLanguage", "tag", "ms").size());
        assertEquals("ms", channel.state().get("language"));
        assertEquals("bad_args", channel.call("setLanguage", "tag", "xx").get(0));
    }

    @Test
    public void licencesListAndReadOnlyListedFiles() {
        Map<?, ?> licences = (Map<?, ?>) channel.call("getLicences").get(0);
        assertTrue(((String) licences.get("notice")).contains("Affero"));
        assertEquals(LicencesActivity.licences.size(), ((List<?>) licences.get("docs")).size());
        // Only files on the licence list can be read, so a path that climbs out with .. is
        // refused.
        assertTrue(((String) channel.call("getLicenceText", "file", "yt-dlp-LICENSE.txt").get(0)).contains("public domain"));
        assertEquals("bad_args", channel.call("getLicenceText", "file", "../cities.tsv").get(0));
    }

    @Test
    public void openLicencesStartsTheScreenWhereBackReturnsToTheList() {
        channel.call("openLicences");
        Intent started = nextStarted();
        assertEquals(LicencesActivity.class.getName(), started.getComponent().getClassName());
        LicencesActivity screen = Robolectric.buildActivity(LicencesActivity.class, started).setup().get();
        ScrollView list = (ScrollView) screen.bodyContainer.getChildAt(0);
        // The fifth child of the list's content opens the first licence, as the title check below
        // confirms.
        View button = ((android.view.ViewGroup) list.getChildAt(0)).getChildAt(4);
        button.performClick();
        assertNotNull(screen.webView);
        assertEquals(LicencesActivity.licences.get(0).getFirst(), screen.titleView.getText().toString());
        // The first back closes the open licence and returns to the list; only the second back
        // finishes the screen.
        screen.onBackPressed();
        assertNull(screen.webView);
        assertFalse(screen.isFinishing());
        assertTrue(screen.bodyContainer.getChildAt(0) instanceof ScrollView);
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void guideReportAndPictures() {
        assertTrue(((String) channel.call("diagnosticsReport").get(0)).contains(Build.MODEL));
        List<?> png = (List<?>) channel.call("guidePicture", "name", "pairing_code").get(0);
        // The second byte of a PNG signature is 0x50, so the returned bytes start a PNG.
        assertEquals(0x50, png.get(1));
        assertEquals("bad_args", channel.call("guidePicture", "name", "nothing").get(0));
        // Opening the guide starts SetupGuideActivity.
        channel.call("openSetupGuide");
        assertEquals(SetupGuideActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}

/*
 * Checks the page's bridge commands against a launched MainActivity: each test posts JSON through
 * Page.post and looks at the app's state, the started intents or the JavaScript evaluated in
 * reply. Plain commands act on the activity, while messages with a component and __messageId get a
 * reply that echoes the id. Unknown or broken messages lead to no JavaScript and no started
 * activity.
 */
package nl.dorrolix.ftmpulse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.provider.Settings.System;
import android.view.View;

import java.time.Duration;
import java.util.Locale;

import nl.dorrolix.ftmpulse.helper.Routing;
import nl.dorrolix.ftmpulse.helper.Settings;
import nl.dorrolix.ftmpulse.javascriptInterface.AndroidShareHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    @Test
    public void loadingSuccessToggleSpinnerAndBackgroundAppActOnTheApp() {
        Page page = Page.launch();
        assertFalse(Settings.getInstance().getAppLoadedOnce());
        // loading_success sets the flag in the Settings singleton that Page.launch had reset.
        page.post("{\"command\":\"loading_success\"}");
        assertTrue(Settings.getInstance().getAppLoadedOnce());

        View spinner = page.activity.findViewById(R.id.spinner);
        // enabled is the string "1" or "0"; "0" makes the spinner INVISIBLE, not GONE.
        page.post("{\"command\":\"toggle_spinner\",\"enabled\":\"1\"}");
        assertEquals(View.VISIBLE, spinner.getVisibility());
        page.post("{\"command\":\"toggle_spinner\",\"enabled\":\"0\"}");
        assertEquals(View.INVISIBLE, spinner.getVisibility());

        page.post("{\"command\":\"background_app\"}");
        assertTrue(shadowOf(page.activity).isTaskMovedToBack());
    }

    @Test
    public void openCommandsStartTheirActivities() throws Exception {
        Page page = Page.launch();
        // open_iab opens a custom tab for any host.
        page.post("{\"command\":\"open_iab\",\"url\":\"https://other.example/iab\"}");
        MainActivityTest.assertCustomTab(page.nextStarted(), "https://other.example/iab");

        // open_app_or_iab falls back to a custom tab until an app handles the host; after that it
        // sends a plain view intent with no custom-tab session.
        page.post("{\"command\":\"open_app_or_iab\",\"url\":\"https://other.example/tab\"}");
        MainActivityTest.assertCustomTab(page.nextStarted(), "https://other.example/tab");
        page.installAppFor("other.example");
        page.post("{\"command\":\"open_app_or_iab\",\"url\":\"https://other.example/app\"}");
        Intent app = page.nextStarted();
        assertEquals(Uri.parse("https://other.example/app"), app.getData());
        assertFalse(app.hasExtra(androidx.browser.customtabs.CustomTabsIntent.EXTRA_SESSION));

        // open_system sends a plain ACTION_VIEW for the URL.
        page.post("{\"command\":\"open_system\",\"url\":\"https://other.example/sys\"}");
        Intent system = page.nextStarted();
        assertEquals(Intent.ACTION_VIEW, system.getAction());
        assertEquals(Uri.parse("https://other.example/sys"), system.getData());
    }

    @Test
    public void shareUrlAndTheShareHandlerOpenAChooser() {
        Page page = Page.launch();
        // The share_url command and the androidShareHandler interface build the same chooser.
        page.post("{\"command\":\"share_url\",\"url\":\"https://www.pulse-news.example/a\",\"title\":\"A\"}");
        assertShare(page.nextStarted(), "https://www.pulse-news.example/a", "A");

        ((AndroidShareHandler) page.shadow.getJavascriptInterface("androidShareHandler")).share("https://www.pulse-news.example/b", "B");
        assertShare(page.nextStarted(), "https://www.pulse-news.example/b", "B");
    }

    /**
     * The chooser wraps an ACTION_SEND of text/plain with the URL as text and the title as
     * subject.
     */
    private static void assertShare(Intent chooser, String url, String title) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(url, send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(title, send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void orientationLockSetsEachOrientation() {
        Page page = Page.launch();
        // Each lock name and the ActivityInfo constant it is expected to set.
        Object[][] locks = {
                {"all", ActivityInfo.SCREEN_ORIENTATION_FULL_USER},
                {"allButUpsideDown", ActivityInfo.SCREEN_ORIENTATION_USER},
                {"landscapeLeft", ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE},
                {"landscapeRight", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE},
                {"portrait", ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT},
                {"landscape", ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE},
                {"portraitUpsideDown", ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT}};
        for (Object[] lock : locks) {
            // With lock_orientation given, the requested orientation right after the post is the
            // lock's, not rotate_to's portrait.
            page.post("{\"command\":\"orientation_lock\",\"lock_orientation\":\"" + lock[0] + "\",\"rotate_to\":\"portrait\"}");
            // The lock name is the assertion message, so a failure names its row.
            assertEquals(lock[0].toString(), lock[1], page.activity.getRequestedOrientation());
        }
    }

    @Test
    public void rotateToReturnsToUserAfterTwoSecondsOnlyWithAutoRotate() {
        Page page = Page.launch();
        // With auto-rotate off, rotate_to's orientation still holds 3 s later.
        System.putInt(page.activity.getContentResolver(), System.ACCELEROMETER_ROTATION, 0);
        page.post("{\"command\":\"orientation_lock\",\"rotate_to\":\"landscapeLeft\"}");
        idleFor(3000);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, page.activity.getRequestedOrientation());

        // With auto-rotate on, rotate_to holds for 2 s: still set at 1900 ms, back to USER by 2100
        // ms.
        System.putInt(page.activity.getContentResolver(), System.ACCELEROMETER_ROTATION, 1);
        page.post("{\"command\":\"orientation_lock\",\"rotate_to\":\"portraitUpsideDown\"}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, page.activity.getRequestedOrientation());
        idleFor(1900);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, page.activity.getRequestedOrientation());
        idleFor(200);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, page.activity.getRequestedOrientation());
    }

    private static void idleFor(long millis) {
        // Moves only the main looper's clock, which runs the delayed return to USER.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void appDataIsSavedAndLoaded() {
        Page page = Page.launch();
        // Before any save, load_app_data answers with status not found.
        assertEquals("window.nativeAppCalls({ command: 'app_data', status: 'not found' }); ", page.post("{\"command\":\"load_app_data\"}"));
        page.post("{\"command\":\"save_app_data\",\"app_data\":{\"read\":[1,2]}}");
        // The saved app_data comes back as raw JSON inside the call.
        assertEquals("window.nativeAppCalls({ command: 'app_data', status: 'ok', app_data: {\"read\":[1,2]} }); ", page.post("{\"command\":\"load_app_data\"}"));
    }

    @Test
    public void localeComponentRepliesWithTheMessageId() throws Exception {
        // The default locale is set before launch; the reply gives the full tag nl_NL and the
        // language nl.
        Locale.setDefault(new Locale("nl", "NL"));
        Page page = Page.launch();
        JSONObject reply = Page.call(page.post("{\"component\":\"locale\",\"command\":\"getDeviceLocale\",\"__messageId\":7}"));
        assertEquals("__message_resolve", reply.getString("command"));
        assertEquals(7, reply.getInt("__messageId"));
        assertEquals("locale", reply.getString("component"));
        assertEquals("nl_NL", reply.getJSONObject("response").getString("locale"));
        assertEquals("nl", reply.getJSONObject("response").getString("language"));
    }

    @Test
    public void startupBaseHostIsStoredAndUsedFromTheNextStart() throws Exception {
        Page page = Page.launch();
        // An empty host is rejected with missing_host and leaves this run's app URL unchanged.
        String before = page.post("{\"component\":\"locale\",\"command\":\"setStartupBaseHost\",\"host\":\"\",\"__messageId\":8}");
        assertEquals("https://www.pulse-news.example/start", Routing.getAppUrl());
        JSONObject reply = Page.call(page.post("{\"component\":\"locale\",\"command\":\"setStartupBaseHost\",\"host\":\"be.pulse-news.example\",\"__messageId\":9}"));
        assertEquals("missing_host", Page.call(before).getJSONObject("response").getString("error"));
        assertEquals(9, reply.getInt("__messageId"));

        // Page.launch resets the Settings singleton, so this page reads the stored host as a new
        // process would: it starts on that host, keeps its links in the WebView and sends the old
        // default host's links out.
        Page next = Page.launch();
        assertEquals("https://be.pulse-news.example/start", next.shadow.getLastLoadedUrl());
        assertFalse(next.shadow.getWebViewClient().shouldOverrideUrlLoading(next.webView, "https://be.pulse-news.example/x"));
        assertTrue(next.shadow.getWebViewClient().shouldOverrideUrlLoading(next.webView, "https://www.pulse-news.example/x"));
    }

    @Test
    public void badMessagesAreLoggedAndIgnored() {
        Page page = Page.launch();
        assertNull(page.post("{\"command\":\"no_such_command\"}"));
        assertNull(page.post("{\"command\":\"open_iab\"}"));
        assertNull(page.post("{\"command\":"));
        assertNull(page.post("{\"url\":\"https://other.example/\"}"));
        assertNull(page.nextStarted());
    }
}

package nl.dorrolix.ftmpulse;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.webkit.WebView;

import java.lang.reflect.Field;

import nl.dorrolix.ftmpulse.helper.Settings;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Plays the web page's part against a MainActivity that Robolectric launched. */
class Page {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView webView;
    final ShadowWebView shadow;

    private Page(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.pulse_webview);
        shadow = shadowOf(webView);
    }

    /** A new process: the Settings singleton is made again from this test's application. */
    static Page launch(Intent intent) {
        try {
            Field settings = Settings.class.getDeclaredField("settings");
            settings.setAccessible(true);
            settings.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return new Page(intent);
    }

    static Page launch() {
        return launch(null);
    }

    /** Posts a bridge message and returns the last JavaScript the app evaluated. */
    String post(String json) {
        activity.postMessage(json);
        idle();
        return shadow.getLastEvaluatedJavascript();
    }

    /** The object a window.nativeAppCalls( ... ) call hands to the page. */
    static JSONObject call(String js) throws JSONException {
        return new JSONObject(js.substring(js.indexOf('{'), js.lastIndexOf('}') + 1));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Installs an app whose activity handles https links to the host. */
    void installAppFor(String host) throws Exception {
        ComponentName app = new ComponentName("com.other.app", "com.other.app.ViewActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        filter.addDataAuthority(host, null);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(app, filter);
    }
}

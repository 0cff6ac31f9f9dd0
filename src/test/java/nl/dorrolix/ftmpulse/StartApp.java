/*
 * Starts the app the way a launcher would and prints what came up. It asks the package manager for
 * the launch intent, builds the activity that intent names, and reports the WebView's loaded URL,
 * its user agent and the two JavaScript bridges.
 */
package nl.dorrolix.ftmpulse;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start command (README), not a test of the suite: Robolectric, the host here, launches the
 * app's launcher activity as a launcher would, and this prints what it loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The activity class comes from the manifest's launch entry rather than being named here,
        // so this follows whichever activity the manifest marks as the launcher.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives the activity through create, start and resume until it is visible, so the
        // WebView has loaded its first page before it is read.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        WebView webView = activity.findViewById(R.id.pulse_webview);
        ShadowWebView page = shadowOf(webView);
        System.out.println("Started " + activity.getClass().getName() + " (" + context.getString(R.string.app_name) + ")");
        System.out.println("  WebView loaded: " + page.getLastLoadedUrl());
        System.out.println("  user agent:     " + webView.getSettings().getUserAgentString());
        // getJavascriptInterface gives null for a name that was never registered, so a missing
        // bridge ends the run here with a NullPointerException.
        System.out.println("  JS interfaces:  android=" + page.getJavascriptInterface("android").getClass().getSimpleName()
                + ", androidShareHandler=" + page.getJavascriptInterface("androidShareHandler").getClass().getSimpleName());
    }
}

package nl.dorrolix.ftmpulse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import nl.dorrolix.ftmpulse.javascriptInterface.AndroidShareHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startSetsUpTheWebViewAndLoadsTheAppUrl() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.pulse_webview);
        ShadowWebView page = shadowOf(webView);

        assertSame(activity, page.getJavascriptInterface("android"));
        assertTrue(page.getJavascriptInterface("androidShareHandler") instanceof AndroidShareHandler);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" ftm_app ftm_app_android ftm_app_build_51"));
        assertEquals("https://www.pulse-news.example/start", page.getLastLoadedUrl());
    }
}

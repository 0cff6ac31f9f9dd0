/*
 * Exercises MainActivity's WebView under Robolectric: the bridge objects, settings, user agent and
 * start URL, the page lifecycle, pull-to-refresh and back, JavaScript alerts and fullscreen custom
 * views, and where links on and off the base host go. Each test launches its own Page and drives
 * the WebView's clients directly. assertCustomTab is shared with BridgeTest.
 */
package nl.dorrolix.ftmpulse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;

import nl.dorrolix.ftmpulse.javascriptInterface.AndroidShareHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startSetsUpTheWebViewAndLoadsTheAppUrl() {
        Page page = Page.launch();

        // The "android" interface is the activity itself.
        assertSame(page.activity, page.shadow.getJavascriptInterface("android"));
        assertTrue(page.shadow.getJavascriptInterface("androidShareHandler") instanceof AndroidShareHandler);
        assertTrue(page.webView.getSettings().getJavaScriptEnabled());
        assertTrue(page.webView.getSettings().getDomStorageEnabled());
        // The default user agent is kept and the app's markers are appended at its end.
        assertTrue(page.webView.getSettings().getUserAgentString().endsWith(" ftm_app ftm_app_android ftm_app_build_51"));
        assertEquals("https://www.pulse-news.example/start", page.shadow.getLastLoadedUrl());
    }

    @Test
    public void finishedPageGetsNativeAppAndRefreshAndBackWork() throws Exception {
        Page page = Page.launch();
        View spinner = page.activity.findViewById(R.id.spinner);
        SwipeRefreshLayout swipe = page.activity.findViewById(R.id.swipeContainer);
        WebViewClient client = page.shadow.getWebViewClient();

        // Starting a page shows the spinner; finishing hides it, stops the refresh and injects
        // window.nativeApp.
        client.onPageStarted(page.webView, "https://www.pulse-news.example/start", null);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        swipe.setRefreshing(true);
        client.onPageFinished(page.webView, "https://www.pulse-news.example/start");
        assertEquals(View.INVISIBLE, spinner.getVisibility());
        assertFalse(swipe.isRefreshing());
        assertTrue(page.shadow.getLastEvaluatedJavascript().startsWith("window.nativeApp = { platform: 'android'"));
        assertTrue(page.shadow.getLastEvaluatedJavascript().contains("apiLevel: 35"));

        // SwipeRefreshLayout has no getter for its listener, so the private mListener is read by
        // reflection; calling onRefresh reloads the WebView once.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertEquals(1, page.shadow.getReloadInvocations());

        // Back goes back in the WebView's history when it can, and finishes the activity when it
        // can't.
        page.shadow.setCanGoBack(true);
        page.activity.onBackPressed();
        assertEquals(1, page.shadow.getGoBackInvocations());
        assertFalse(page.activity.isFinishing());
        page.shadow.setCanGoBack(false);
        page.activity.onBackPressed();
        assertTrue(page.activity.isFinishing());
    }

    @Test
    public void alertShowsADialogAndCustomViewShowsAndHides() {
        Page page = Page.launch();
        WebChromeClient chrome = page.shadow.getWebChromeClient();
        boolean[] confirmed = {false};

        // onJsAlert returns true and shows an AlertDialog; its positive button confirms the
        // JsResult once Page.idle has run the click's posted work.
        assertTrue(chrome.onJsAlert(page.webView, "https://www.pulse-news.example/start", "Hello", new JsResult(r -> confirmed[0] = true)));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Page.idle();
        assertTrue(confirmed[0]);

        View video = new View(page.activity);
        View container = page.activity.findViewById(R.id.customViewContainer);
        boolean[] hidden = {false};
        // The custom view is moved into the container, which turns VISIBLE, and the WebView is
        // hidden.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertTrue(page.activity.inCustomView());
        assertSame(container, video.getParent());
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(View.GONE, page.webView.getVisibility());

        // hideCustomView calls the view's callback, detaches the view, restores the WebView and
        // requests portrait.
        page.activity.hideCustomView();
        assertTrue(hidden[0]);
        assertNull(video.getParent());
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(View.VISIBLE, page.webView.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page.activity.getRequestedOrientation());
    }

    @Test
    public void linksOnTheBaseHostStayOthersGoToAnAppOrACustomTab() throws Exception {
        Page page = Page.launch();
        WebViewClient client = page.shadow.getWebViewClient();
        // The spinner is hidden first, so the next check shows that a base-host link turned it on.
        page.activity.findViewById(R.id.spinner).setVisibility(View.INVISIBLE);

        assertFalse(client.shouldOverrideUrlLoading(page.webView, "https://www.pulse-news.example/article/1"));
        assertEquals(View.VISIBLE, page.activity.findViewById(R.id.spinner).getVisibility());
        assertNull(page.nextStarted());

        // A link to another host with no app for it opens a custom tab; once an app is installed
        // it gets a plain view intent with no session.
        assertTrue(client.shouldOverrideUrlLoading(page.webView, "https://elsewhere.example/a"));
        assertCustomTab(page.nextStarted(), "https://elsewhere.example/a");

        page.installAppFor("other.example");
        assertTrue(client.shouldOverrideUrlLoading(page.webView, "https://other.example/b"));
        Intent app = page.nextStarted();
        assertEquals(Intent.ACTION_VIEW, app.getAction());
        assertEquals(Uri.parse("https://other.example/b"), app.getData());
        assertFalse(app.hasExtra(CustomTabsIntent.EXTRA_SESSION));
    }

    @Test
    public void linksFromOutsideOpenAtStartAndThroughNewIntents() {
        // A url extra at launch is loaded into the WebView.
        Page page = Page.launch(new Intent().putExtra("url", "https://www.pulse-news.example/pushed"));
        assertEquals("https://www.pulse-news.example/pushed", page.shadow.getLastLoadedUrl());

        page.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.pulse-news.example/linked")));
        assertEquals("https://www.pulse-news.example/linked", page.shadow.getLastLoadedUrl());

        // An off-host url extra opens a custom tab and leaves the WebView on its last URL.
        page.controller.newIntent(new Intent().putExtra("url", "https://elsewhere.example/c"));
        assertCustomTab(page.nextStarted(), "https://elsewhere.example/c");
        assertEquals("https://www.pulse-news.example/linked", page.shadow.getLastLoadedUrl());

        // An off-host ACTION_VIEW at launch opens a custom tab too.
        Page linked = Page.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://elsewhere.example/d")));
        assertCustomTab(linked.nextStarted(), "https://elsewhere.example/d");
    }

    static void assertCustomTab(Intent intent, String url) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(url), intent.getData());
        // CustomTabsIntent puts EXTRA_SESSION in its intent, so the extra marks a custom tab
        // rather than a plain view intent.
        assertTrue(intent.hasExtra(CustomTabsIntent.EXTRA_SESSION));
    }
}

/*
 * Hosts the web app in a WebView and connects it to native features on the device. onCreate sets
 * up the WebView, exposes this activity to page scripts as "android", loads the app URL and builds
 * the native component list. URLs from notification extras or app-link intents then open inside
 * the WebView or go out to another app or a Custom Tab. The page sends JSON strings to
 * postMessage, which dispatches on "component" or "command", and replies return through sendToJS
 * and callJS as window.nativeAppCalls(...) calls run on the UI thread. Lifecycle methods keep the
 * App's current-activity reference, the fullscreen custom view and the pull-to-refresh scroll
 * listener in step.
 */
package nl.dorrolix.ftmpulse;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ShareCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import nl.dorrolix.ftmpulse.audio.polyfill.Promise;
import nl.dorrolix.ftmpulse.firebase.MyFirebaseMessagingService;
import nl.dorrolix.ftmpulse.helper.JsonHelper;
import nl.dorrolix.ftmpulse.helper.Routing;
import nl.dorrolix.ftmpulse.helper.Settings;
import nl.dorrolix.ftmpulse.javascriptInterface.AndroidShareHandler;
import nl.dorrolix.ftmpulse.nativeComponent.AudioComponent;
import nl.dorrolix.ftmpulse.nativeComponent.LocaleComponent;
import nl.dorrolix.ftmpulse.nativeComponent.NativeComponent;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "app/MainActivity";
    private WebView webView;
    private MyWebChromeClient myWebChromeClient;
    private MyWebViewClient myWebViewClient;
    private ProgressBar spinnerView;
    private SwipeRefreshLayout swipeContainer;
    /**
     * Created in onStart and removed in onStop; it is kept in a field so that removal gets the
     * same instance that was added.
     */
    private ViewTreeObserver.OnScrollChangedListener mOnScrollChangedListener;
    /**
     * Cleared back to false in MyWebViewClient.onPageFinished after each page load finishes.
     */
    protected boolean clickedLogout = false;
    /**
     * Shared settings object that persists the app-loaded flag and the app data string the page
     * saves and loads.
     */
    private Settings settings = Settings.getInstance();
    /**
     * Filled in onCreate. postMessage routes messages that carry a "component" key here by name,
     * and onDestroy and onActivityResult are forwarded to every entry in list order.
     */
    List<NativeComponent> nativeComponents;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.webview_activity);
        spinnerView = findViewById(R.id.spinner);
        // Starts hidden; page load callbacks and the toggle_spinner command show and hide it.
        spinnerView.setVisibility(View.INVISIBLE);
        // Container declared further down the class; the chrome client puts fullscreen views into
        // it.
        customViewContainer = findViewById(R.id.customViewContainer);

        // Lookup the swipe container view
        swipeContainer = findViewById(R.id.swipeContainer);
        // Setup refresh listener which reloads the page
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The reload ends in onPageFinished, which also turns off the refresh indicator.
                webView.reload();
            }
        });

        webView = findViewById(R.id.pulse_webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);

        String userAgent = webSettings.getUserAgentString();
        // Appends tokens to the default user agent so the served page can tell it runs inside this
        // Android app and which build, e.g. "<default agent> ftm_app ftm_app_android
        // ftm_app_build_51". The 51 matches buildNumber in the script injected by onPageFinished.
        String newUserAgent = userAgent + " ftm_app ftm_app_android ftm_app_build_51";

        webSettings.setUserAgentString(newUserAgent);
        // Lets media start playing without a tap on the page.
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // setSafeBrowsingEnabled only exists from API 26 (O), hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webSettings.setSafeBrowsingEnabled(false);
        }

        // Makes sure the app cache directory exists before the WebView uses its cache.
        File cacheDir = getApplicationContext().getCacheDir();
        if (!cacheDir.exists())
            cacheDir.mkdirs();


        //Enabled in debuggable builds only, for debugging with 'chrome://inspect/#devices'
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        myWebChromeClient = new MyWebChromeClient();
        // The chrome client shows page alerts as native dialogs and handles fullscreen custom
        // views.
        webView.setWebChromeClient(myWebChromeClient);


        //Handle messages from web page
        webView.addJavascriptInterface(this, "android");
        // Share handler exposed to page scripts as window.androidShareHandler, next to the
        // activity itself as window.android.
        webView.addJavascriptInterface(new AndroidShareHandler(MainActivity.this), "androidShareHandler");



        // The client keeps the activity so onPageFinished can reset clickedLogout.
        myWebViewClient = new MyWebViewClient(MainActivity.this);
        webView.setWebViewClient(myWebViewClient);

        // Starts the initial page load. A URL from the launching intent, handled below, can
        // replace it right away when that URL is on the base host.
        webView.loadUrl(Routing.getAppUrl());


        // Each component gets sendToJS as its callback for pushing events to the page.
        nativeComponents = new ArrayList<NativeComponent>();
        nativeComponents.add(new AudioComponent(this::sendToJS, MainActivity.this));
        nativeComponents.add(new LocaleComponent(this::sendToJS, MainActivity.this));

        // Both checks run on the same intent. A "url" extra and a data URI each call openUrl, so
        // an intent carrying both opens both, data URI last.
        checkOpenedFromNotification(getIntent());
        checkOpenedFromAppLink(getIntent());


    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents delivered to the running instance go through the same two checks as the launch
        // intent.
        checkOpenedFromNotification(intent);
        checkOpenedFromAppLink(intent);
    }

    private void checkOpenedFromNotification(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            Set<String> keys = extras.keySet();
            for (String key : keys) {
                Log.d(TAG, "Extra: " + key);
            }
            // Only the "url" extra is acted on; the other keys are only logged.
            String url = extras.getString("url");
            if (url != null)
                openUrl(url);
        } else {
            Log.i(TAG, "No extras");
        }
    }

    private void checkOpenedFromAppLink(Intent intent) {
        String action = intent.getAction();
        // The action is only logged; any data URI is opened whatever the action is.
        Uri url = intent.getData();
        if (url != null) {
            openUrl(url.toString());
        } else {
            Log.i(TAG, "No url " + url + " " + action);
        }
    }

    /**
     * Called from page script as window.android.postMessage(jsonString). The text must parse as
     * JSON and contain "command", or getString throws. That includes component messages, which
     * ignore the command's value. Bad input of any kind only reaches the catch block and is
     * logged. Unknown commands are logged as errors and nothing else happens.
     */
    @JavascriptInterface
    public void postMessage(String message) {
        // This callback is called on a BACKGROUND thread.
        // No UI related actions can be done here. Use runOnUiThread() for that.

        try {
            JSONObject jsonMessage = new JSONObject(message);
            String command = jsonMessage.getString("command");
            if (jsonMessage.has("component")) {
                for (int i = 0; i < nativeComponents.size(); i++) {
                    NativeComponent component = nativeComponents.get(i);
                    // The loop does not stop at the first match, so every component with this name
                    // gets the message.
                    if (jsonMessage.getString("component").equals(component.getName())) {
                        // The page's id is echoed back so it can match the reply to its request; a
                        // message without "__messageId" gets replies with id 0.
                        int messageId = jsonMessage.has("__messageId") ? jsonMessage.getInt("__messageId") : 0;
                        component.handleMessage(jsonMessage, new Promise(
                            resolve -> {
                                JSONObject json = new JSONObject();
                                JsonHelper.safePut(json, "command", "__message_resolve");
                                JsonHelper.safePut(json, "__messageId", messageId);
                                JsonHelper.safePut(json, "component", component.getName());
                                // E.g. resolving a request with id 7 sends
                                // {"command":"__message_resolve","__messageId":7,"component":<name>,"response":<value>}
                                // to window.nativeAppCalls; reject uses the same shape with
                                // "__message_reject".
                                JsonHelper.safePut(json, "response", resolve);
                                sendToJS(json);
                            },
                            reject -> {
                                JSONObject json = new JSONObject();
                                JsonHelper.safePut(json, "command", "__message_reject");
                                JsonHelper.safePut(json, "__messageId", messageId);
                                JsonHelper.safePut(json, "component", component.getName());
                                JsonHelper.safePut(json, "response", reject);
                                sendToJS(json);
                            }
                        ));
                    }
                }
            } else if (command.equals("loading_success")) {
                Log.i(TAG, "loading_success");
                // Persists that the page reported a successful load at least once.
                settings.setAppLoadedOnce(true);
            } else if (command.equals("open_iab") && jsonMessage.has("url")) {
                Log.i(TAG, "open_iab");
                String url = jsonMessage.getString("url");
                // Always uses a Custom Tab, without first checking for an app that handles the
                // URL.
                openIAB(url);
            } else if (command.equals("open_app_or_iab") && jsonMessage.has("url")) {
                Log.i(TAG, "open_app_or_iab " + jsonMessage.getString("url"));
                String url = jsonMessage.getString("url");
                openAppOrIAB(url);
            } else if (command.equals("open_system") && jsonMessage.has("url")) {
                Log.i(TAG, "open_system");
                String url = jsonMessage.getString("url");
                // Hands the URL to whichever activity handles ACTION_VIEW. If none does,
                // startActivity throws and the catch block below logs the error.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            } else if (command.equals("share_url") && jsonMessage.has("url")) {
                Log.i(TAG, "share_url");
                String url = jsonMessage.getString("url");
                String title = jsonMessage.optString("title","");
                // The title serves as both chooser title and subject and defaults to ""; the URL
                // is the shared text.
                ShareCompat.IntentBuilder.from(this)
                        .setType("text/plain")
                        .setChooserTitle(title)
                        .setSubject(title)
                        .setText(url)
                        .startChooser();
            } else if (command.equals("toggle_spinner") && (jsonMessage.has("enabled"))) {
                // getString turns a JSON number into text, so both 1 and "1" show the spinner; any
                // other value, including true, hides it.
                final String enabled = jsonMessage.getString("enabled");
                Log.i(TAG, "toggle_spinner " + enabled);
                // Posted to the UI thread because views can only be changed there.
                runOnUiThread(() -> {
                    if (enabled.equals("1")) {
                        spinnerView.setVisibility(View.VISIBLE);
                    } else {
                        spinnerView.setVisibility(View.INVISIBLE);
                    }
                });
            } else if (command.equals("orientation_lock")) {
                Log.i(TAG, "orientation_lock");
                if (jsonMessage.has("lock_orientation")) {
                    // Each known value maps to one orientation constant, e.g. "landscapeLeft" to
                    // REVERSE_LANDSCAPE and "landscapeRight" to LANDSCAPE. Unknown values leave
                    // the orientation unchanged.
                    String lockOrientation = jsonMessage.getString("lock_orientation");
                    Log.i(TAG, "lock_orientation");
                    if (lockOrientation.equals("all")) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
                    }
                    if (lockOrientation.equals("allButUpsideDown")) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                    }
                    if (lockOrientation.equals("landscapeLeft")) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    }
                    if (lockOrientation.equals("landscapeRight")) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                    if (lockOrientation.equals("portrait")) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
                    }
                    if (lockOrientation.equals("landscape")) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
                    }
                    if (lockOrientation.equals("portraitUpsideDown")) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    }
                }
                // rotate_to is only handled when no lock_orientation is given
                if (jsonMessage.has("rotate_to") && (!jsonMessage.has("lock_orientation"))) {
                    // Unlike lock_orientation, rotate_to forces an orientation only for a short
                    // time; unlockRotationAfterAWhile may release it later.
                    String rotateTo = jsonMessage.getString("rotate_to");
                    Log.i(TAG, "rotate_to " + rotateTo);
                    if (rotateTo.equals("landscapeLeft")) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        unlockRotationAfterAWhile();
                    }
                    if (rotateTo.equals("landscapeRight")) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        unlockRotationAfterAWhile();
                    }
                    if (rotateTo.equals("portrait")) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
                        unlockRotationAfterAWhile();
                    }
                    if (rotateTo.equals("portraitUpsideDown")) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                        unlockRotationAfterAWhile();
                    }
                }
            } else if (command.equals("save_app_data") && jsonMessage.has("app_data")) {
                Log.i(TAG, "save_app_data");
                // Stored as a raw string; load_app_data returns it to the page later.
                settings.setAppData(jsonMessage.getString("app_data"));
            } else if (command.equals("load_app_data")) {
                Log.i(TAG, "load_app_data");
                // The stored string is put into the script as source code, not as a quoted string,
                // so saved JSON text such as {"a":1} reaches the page as an object. If getAppData
                // returns an empty string, the page gets status 'not found' instead.
                String appData = settings.getAppData();
                if (!appData.equals("")) {
                    Log.i(TAG, "window.nativeAppCalls({ command: 'app_data', status: 'ok', app_data: " + appData + " }); ");
                    callJS("window.nativeAppCalls({ command: 'app_data', status: 'ok', app_data: " + appData + " }); ");
                } else {
                    callJS("window.nativeAppCalls({ command: 'app_data', status: 'not found' }); ");
                }
            } else if (command.equals("background_app")) {
                Log.i(TAG, "background_app");
                // Moves the whole task to the background without finishing the activity.
                moveTaskToBack(true);
            } else if (command.equals("enable_notifications")) {
                Log.i(TAG, "enable_notifications");
                // Order matters: the notification channel is created and permission is requested,
                // then the token arrives later through sendDeviceToken.
                MyFirebaseMessagingService.createNotificationChannel(getPackageName());
                MyFirebaseMessagingService.requestPermission(getApplicationContext(),MainActivity.this);
                MyFirebaseMessagingService.getToken(this::sendDeviceToken);
            } else {
                Log.e(TAG, "Unknown JS command: " + command);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error handling JSON message: " + e);
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Passes a push token to the page as a set_device_token command.
     */
    public void sendDeviceToken(String deviceToken) {
        JSONObject json = JsonHelper.single("command", "set_device_token");
        JsonHelper.safePut(json, "deviceToken", deviceToken);
        sendToJS(json);
    }

    /**
     * Wraps a URL in an open_app_link command for the page.
     */
    public void sendAppLink(String url) {
        JSONObject json = JsonHelper.single("command", "open_app_link");
        JsonHelper.safePut(json, "url", url);
        sendToJS(json);
    }

    /**
     * E.g. {"command":"set_device_token","deviceToken":"abc"} becomes window.nativeAppCalls( {...}
     * ); a JSON object is also a valid script literal. Can be called from any thread because
     * callJS moves the work to the UI thread.
     */
    private void sendToJS(JSONObject json) {
        callJS("window.nativeAppCalls( " + json.toString() + " ); ");
    }


    /**
     * Posts a task that runs after 2000 ms. It reads the system auto-rotate setting, which is 1
     * when enabled and defaults to 0 if it can't be read. Only when it is 1 does the task hand
     * orientation back to SCREEN_ORIENTATION_USER; otherwise the forced orientation stays in
     * place.
     */
    private void unlockRotationAfterAWhile() {
        new Handler().postDelayed(
        () -> {
            int systemRotation = android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION, 0);
            if (systemRotation == 1) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            }

        }, 2000);
    }

    private void callJS(String method) {
        // evaluateJavascript must run on the UI thread; the null callback discards the script's
        // result.
        runOnUiThread(() -> webView.evaluateJavascript(method, null));
    }

    private void openUrl(String url) {
        // URLs on the app's own host load inside the WebView; any other URL goes to a matching app
        // or a Custom Tab.
        if (Routing.urlHasBaseHost(url)) {
            webView.loadUrl(url);
        } else {
            openAppOrIAB(url);
        }
    }

    private void openAppOrIAB(String url) {
        // Falls back to a Custom Tab when no non-browser app accepts the URL.
        boolean opened = openApp(url);
        if (!opened) {
            openIAB(url);
        }
    }

    /**
     * Looks only at the first activity that resolves ACTION_VIEW for the URL. Its class name, or
     * its targetActivity when it is an alias, is lowercased and checked for ".browser." or
     * ".mozilla."; a match counts as a browser and returns false. E.g. "x.browser.Main" becomes
     * "x.browser.main", which contains ".browser.", so the result is false and the caller opens a
     * Custom Tab. No matching activity also returns false.
     */
    private boolean openApp(String url) {
        Uri uri = Uri.parse(url);
        PackageManager pm = getPackageManager();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        List<ResolveInfo> apps = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (apps.size() > 0) {
            String activityName = apps.get(0).activityInfo.name.toLowerCase();
            if (apps.get(0).activityInfo.targetActivity != null)
                activityName = apps.get(0).activityInfo.targetActivity.toLowerCase();

            Log.d(TAG, "openApp activityName " + activityName);
            if (!activityName.equals("") &&
                !activityName.contains(".browser.") &&
                !activityName.contains(".mozilla.")) {
                startActivity(intent);
                return true;
            }
        }
        return false;
    }

    private void openIAB(String url) {
        Log.i(TAG, "Open iab! " + url);
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                .build();
        // Asks for a package that supports Custom Tabs; when none is found the intent stays
        // without a package and the system picks a handler.
        String packageName = CustomTabsClient.getPackageName(this, null);
        if (packageName != null) {
            customTabsIntent.intent.setPackage(packageName);
        }
        customTabsIntent.launchUrl(this, Uri.parse(url));
    }

    /**
     * Keeps navigation to the app's own host inside the WebView and sends every other link out of
     * it.
     */
    private class MyWebViewClient extends WebViewClient {
        MainActivity activity;

        MyWebViewClient(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(TAG, "shouldOverrideUrlLoading: " + url + " getAppUrl: " + Routing.getAppUrl());
            if (!Routing.urlHasBaseHost(url)) {
                boolean openedInApp = openApp(url);
                if (openedInApp)
                    Log.d(TAG, "Opened in app");
                if (openedInApp)
                    return true;

                Log.d(TAG, "Opened in IAB");
                openIAB(url);

                return true;
            }
            Log.d(TAG, "no");
            spinnerView.setVisibility(View.VISIBLE);
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.i(TAG, "MainActivity: onPageStarted " + url);
            spinnerView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.i(TAG, "MainActivity: onPageFinished " + url);
            // Hides the spinner and stops the pull-to-refresh indicator for every finished load,
            // including reloads started by a swipe.
            spinnerView.setVisibility(View.INVISIBLE);
            swipeContainer.setRefreshing(false);
            if (activity.clickedLogout) {
                activity.clickedLogout = false;
            }
            // Defines window.nativeApp again after every finished page load, e.g. apiLevel: 33 on
            // an API 33 device, so page script can read platform, version and build.
            String initCode = "window.nativeApp = { platform: 'android', version: '2.6.1', buildNumber: 51, apiLevel: " + Build.VERSION.SDK_INT + " }";
            view.evaluateJavascript(initCode, null);
        }
    }

    /**
     * Fullscreen state shared by the chrome client, inCustomView and onStop; customView is
     * non-null only while a fullscreen view is showing.
     */
    private FrameLayout customViewContainer;
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;

    private class MyWebChromeClient extends WebChromeClient {
        private View fullScreenView = null;
        private CustomViewCallback fullScreenCallback = null;

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            new AlertDialog.Builder(MainActivity.this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    result.confirm();
                                }
                            })
                    .setCancelable(false)
                    .create()
                    .show();

            return true;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A second fullscreen request while one is showing is turned down at once through its
            // own callback.
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }

            customView = view;
            webView.setVisibility(View.GONE);

            view.setBackgroundColor(Color.BLACK);
            customViewContainer.setVisibility(View.VISIBLE);
            customViewContainer.addView(view);
            customViewCallback = callback;

            // Fullscreen lets the user rotate freely; onHideCustomView sets portrait again.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();

            // Returns early when no fullscreen view is showing, so calling this twice is harmless.
            if (customView == null) {
                return;
            }

            webView.setVisibility(View.VISIBLE);
            customViewContainer.setVisibility(View.GONE);

            // Hide the custom view.
            customView.setVisibility(View.GONE);
            // Remove the custom view from its container.
            customViewContainer.removeView(customView);
            // Tells the WebView that fullscreen has ended.
            customViewCallback.onCustomViewHidden();

            customView = null;

            // Sets portrait after fullscreen, whatever lock_orientation asked for earlier.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    public boolean inCustomView() {
        // True only between onShowCustomView and onHideCustomView.
        return (customView != null);
    }

    public void hideCustomView() {
        // Runs the same teardown as when the WebView itself leaves fullscreen.
        myWebChromeClient.onHideCustomView();
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView's history first; only when there is none does the default
        // behaviour run.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mOnScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override public void onScrollChanged() {
                // Pull-to-refresh works only when the page is scrolled to the top, so a downward
                // drag mid-page scrolls the page instead of reloading it.
                if (webView.getScrollY() == 0) {
                    swipeContainer.setEnabled(true);
                } else {
                    swipeContainer.setEnabled(false);
                }
            }
        };

        swipeContainer.getViewTreeObserver()
                .addOnScrollChangedListener(mOnScrollChangedListener);



    }

    @Override
    protected void onPause() {
        // Drops this activity as the App's current activity while paused; onResume sets it again.
        clearReferences();
        super.onPause();
        webView.onPause();
    }

    @Override
    protected void onResume() {
        // Registers this activity with App; clearReferences in onPause and onDestroy undoes it.
        super.onResume();
        ((App) getApplicationContext()).setCurrentActivity(this);
        webView.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaves fullscreen when stopped, so the WebView is visible again and the fullscreen
        // callback has run.
        if (inCustomView()) {
            hideCustomView();
        }
        // Removes the listener added in onStart; each start adds a fresh one.
        swipeContainer.getViewTreeObserver().removeOnScrollChangedListener(mOnScrollChangedListener);

    }

    @Override
    protected void onDestroy() {
        // Each component is torn down before the App reference is cleared.
        for (int i = 0; i < nativeComponents.size(); i++) {
            nativeComponents.get(i).onDestroy();
        }
        clearReferences();
        super.onDestroy();

    }

    private void clearReferences() {
        App app = (App) getApplicationContext();
        // Clears the reference only if App still points at this instance, so a newer activity that
        // has registered is not cleared.
        if (this.equals(app.getCurrentActivity()))
            app.setCurrentActivity(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every component receives every result; none is skipped by request code here.
        for (int i = 0; i < nativeComponents.size(); i++) {
            nativeComponents.get(i).onActivityResult(requestCode, resultCode, data);
        }
    }

}

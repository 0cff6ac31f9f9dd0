package nl.dorrolix.ftmpulse.javascriptInterface;

import android.webkit.JavascriptInterface;

import androidx.core.app.ShareCompat;

import nl.dorrolix.ftmpulse.MainActivity;

/**
 * The page's androidShareHandler: opens the system share chooser for a URL, as the share_url
 * bridge command does.
 */
public class AndroidShareHandler {
    private final MainActivity activity;

    public AndroidShareHandler(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void share(String url, String title) {
        ShareCompat.IntentBuilder.from(activity)
                .setType("text/plain")
                .setChooserTitle(title)
                .setSubject(title)
                .setText(url)
                .startChooser();
    }
}

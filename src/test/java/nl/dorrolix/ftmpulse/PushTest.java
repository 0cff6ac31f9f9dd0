/*
 * Runs push notifications end to end under Robolectric. Enabling notifications from the page must
 * create the default channel with the owl sound, ask for POST_NOTIFICATIONS and send the device
 * token back to the page, and a later token refresh must reach the page again. A push intent
 * started on the messaging service must post a notification only when it carries a title or body,
 * and a tap on that notification must open MainActivity on the pushed URL.
 */
package nl.dorrolix.ftmpulse;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessaging;

import nl.dorrolix.ftmpulse.firebase.MyFirebaseMessagingService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);

    @Test
    public void enableNotificationsMakesTheChannelAsksPermissionAndSendsTheToken() throws Exception {
        Page page = Page.launch();
        JSONObject call = Page.call(page.post("{\"command\":\"enable_notifications\"}"));

        // The channel id comes from the string resources, and the expected sound is the raw owl
        // resource addressed by package name and resource id.
        NotificationChannel channel = notifications.getNotificationChannel(page.activity.getString(R.string.default_channel_id));
        assertEquals(Uri.parse("android.resource://nl.dorrolix.ftmpulse/" + R.raw.owl), channel.getSound());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(page.activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("set_device_token", call.getString("command"));
        // getToken makes one token per install and keeps it in preferences, so asking again here
        // returns the same value the page was sent.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), call.getString("deviceToken"));

        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("refreshed-token");
        // onNewToken is called on the service outside the page, so the main looper is drained
        // before the last script the WebView evaluated is read.
        Page.idle();
        assertEquals("refreshed-token", Page.call(page.shadow.getLastEvaluatedJavascript()).getString("deviceToken"));
    }

    @Test
    public void aPushPostsANotificationThatOpensItsUrl() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // This push has only a sender and no title or body, so its RemoteMessage has no
        // notification and nothing may be posted.
        push(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "pulse"));
        assertEquals(0, shadowOf(notifications).size());

        push(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("title", "Breaking")
                .putExtra("body", "News").putExtra("url", "https://www.pulse-news.example/news"));
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.default_channel_id), notification.getChannelId());
        assertEquals("Breaking", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("News", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.notification_icon_4, notification.getSmallIcon().getResId());
        assertEquals(ContextCompat.getColor(RuntimeEnvironment.getApplication(), R.color.ftmNotificationIcon), notification.color);

        // The content intent is a PendingIntent, and its saved intent is what a tap would start.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("https://www.pulse-news.example/news", Page.launch(tap).shadow.getLastLoadedUrl());
    }

    /**
     * Starting the built service with the intent goes through onStartCommand, which turns
     * MESSAGING_EVENT extras into a RemoteMessage for onMessageReceived.
     */
    private static void push(Intent message) {
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
    }
}

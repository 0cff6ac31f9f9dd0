/*
 * Connects the app to Firebase Cloud Messaging. It fetches the device token on demand, passes
 * refreshed tokens to the current activity, and turns incoming messages that have a notification
 * payload into system notifications. A tap on such a notification opens MainActivity with the
 * message's data as extras. Before each notification is posted, the notification channel is
 * created, and the channel id used there must match the one given to the builder. A static helper
 * asks for the runtime permission to post notifications.
 */
package nl.dorrolix.ftmpulse.firebase;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import nl.dorrolix.ftmpulse.App;
import nl.dorrolix.ftmpulse.MainActivity;
import nl.dorrolix.ftmpulse.R;
import nl.dorrolix.ftmpulse.nativeComponent.TokenCallback;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

  private static final String TAG = "app/fb_messaging";

  /**
   * Request code for each notification's PendingIntent. It is held only in memory, so it starts
   * again at 1 in every new process.
   */
  private static int nextId = 1;

  public static final String URL_DATA_KEY = "notification_url";

  /**
   * Fetches the current token asynchronously. The callback runs only on success; a failure is
   * logged and the callback is never invoked, so callers must not wait for it.
   */
  public static void getToken(TokenCallback callback)
  {
    FirebaseMessaging.getInstance().getToken()
      .addOnCompleteListener(new OnCompleteListener<String>() {
        @Override
        public void onComplete(Task<String> task) {
          if (!task.isSuccessful()) {
            Log.w(TAG, "getInstanceId failed", task.getException());
            return;
          }

          // Get new FCM registration token
          String token = task.getResult();

          Log.d(TAG, "token: " + token);
          callback.onToken(token);
        }
      });
  }

  /**
   * Called by Firebase when the token changes. The new token is handed to the activity registered
   * on App, which must exist at that moment.
   */
  @Override
  public void onNewToken(String token) {
    Log.d(TAG, "Refreshed token: " + token);

    App.app.getCurrentActivity().sendDeviceToken(token);
  }

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    Log.i(TAG, "From: " + remoteMessage.getFrom());

    // Check if message contains a data payload.
    if (remoteMessage.getData().size() > 0) {
      Log.i(TAG, "Message data payload: " + remoteMessage.getData());
    }

    // Check if message contains a notification payload.
    if (remoteMessage.getNotification() != null) {
      Log.i(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
      showNotification(remoteMessage);
    }
  }

  private void showNotification(RemoteMessage remoteMessage) {
    // Creating the channel again with the same id leaves it in place, so calling this before every
    // notification is harmless.
    createNotificationChannel(getPackageName());

    Intent intent = new Intent(App.getContext(), MainActivity.class);
    // Copies every data entry into the launch intent, so MainActivity can read values such as a
    // URL once the notification is tapped.
    for (String key : remoteMessage.getData().keySet()) {
      intent.putExtra(key, remoteMessage.getData().get(key));
    }
    // Each notification gets a distinct request code through nextId++. Otherwise notifications
    // with different extras would share one PendingIntent. FLAG_ONE_SHOT lets the intent fire only
    // once, and FLAG_IMMUTABLE keeps the extras from being changed.
    PendingIntent contentIntent = PendingIntent.getActivity(
      App.getContext(),
      nextId++,
      intent,
      PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
    );

    // On API 26 and higher, the channel's sound and importance override the sound and priority set
    // here. The builder values apply only on older versions.
    NotificationCompat.Builder builder = new NotificationCompat.Builder(
      App.getContext(),
      App.getContext().getString(R.string.default_channel_id)
    )
      .setSmallIcon(R.drawable.notification_icon_4)
      .setContentTitle(remoteMessage.getNotification().getTitle())
      .setContentText(remoteMessage.getNotification().getBody())
      .setColor(ContextCompat.getColor(App.getContext(), R.color.ftmNotificationIcon))
      .setAutoCancel(true)
      .setPriority(NotificationCompat.PRIORITY_DEFAULT)
      .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
      .setDefaults(NotificationCompat.DEFAULT_ALL)
      .setContentIntent(contentIntent);

    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(App.getContext());
    // The notification id is fixed at 0, so each new notification replaces the one this method
    // posted before it.
    notificationManager.notify(0, builder.build());
  }

  /**
   * Sets up the notification channel with vibration and a custom sound taken from the app's raw
   * resources. On versions below API 26 it does nothing.
   */
  public static void createNotificationChannel(String packageName) {
    // Create the NotificationChannel, but only on API 26+ because
    // the NotificationChannel class is new and not in the support library
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      int importance = NotificationManager.IMPORTANCE_DEFAULT;
      NotificationChannel channel = new NotificationChannel(App.getContext().getString(R.string.default_channel_id), "Pulse News", importance);

      channel.setDescription("Pulse notificaties");
      channel.enableVibration(true);
      AudioAttributes audioAttributes = new AudioAttributes.Builder()
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
        .build();

      // The android.resource URI is built from the given package name and the raw resource id, so
      // the package name must be this app's own.
      channel.setSound(Uri.parse("android.resource://" + packageName + "/" + R.raw.owl), audioAttributes);

      // Register the channel with the system; you can't change the importance
      // or other notification behaviors after this
      NotificationManager notificationManager = App.getContext().getSystemService(NotificationManager.class);
      notificationManager.createNotificationChannel(channel);
    }
  }

  /**
   * Asks for the permission only when it is not already granted. The result goes to the activity's
   * permission callback with request code 99.
   */
  public static void requestPermission(Context context, Activity activity) {
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 99);
    }
  }

}

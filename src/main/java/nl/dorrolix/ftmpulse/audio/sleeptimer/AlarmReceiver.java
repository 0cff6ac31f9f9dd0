/*
 * Receives the sleep-timer alarm broadcast and turns it into a start-service request that carries
 * an action string for the audio service.
 */
package nl.dorrolix.ftmpulse.audio.sleeptimer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import nl.dorrolix.ftmpulse.audio.AudioService;

/**
 * Sleep-timer broadcast receiver: when the alarm fires, playback pauses through AudioService's
 * own "PAUSE" action.
 */
public class AlarmReceiver extends BroadcastReceiver {

  private static final String TAG = "app/AlarmReceiver";

  @Override
  public void onReceive(Context context, Intent intent)
  {
    Log.i(TAG, "Sleep timer fired");
    emit(context, "PAUSE");
  }

  /**
   * Sends the message as the intent action, so AudioService's command handling decides what the
   * action does. A service that is already running receives the intent without being recreated.
   */
  public void emit(Context context, String message)
  {
    Intent intent = new Intent(context, AudioService.class);
    intent.setAction(message);
    context.startService(intent);
  }
}

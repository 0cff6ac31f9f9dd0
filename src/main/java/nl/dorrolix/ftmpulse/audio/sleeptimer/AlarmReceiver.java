package nl.dorrolix.ftmpulse.audio.sleeptimer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Sleep-timer broadcast receiver; its received intents cause no action in these methods.
 */
public class AlarmReceiver extends BroadcastReceiver {

  private static final String TAG = "app/AlarmReceiver";

  @Override
  public void onReceive(Context context, Intent intent)
  {
  }

  public void emit(Context context, String message)
  {
  }
}

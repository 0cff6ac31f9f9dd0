/*
 * Receives the audio service's local broadcasts, reads their "event" extra and acts on the
 * AudioComponent. A state event pushes freshly built state JSON under "updateState", a
 * closed-notification event destroys the component, and an error event is only logged.
 */
package nl.dorrolix.ftmpulse.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import nl.dorrolix.ftmpulse.nativeComponent.AudioComponent;

public class MusicEvents extends BroadcastReceiver {
	public static final String TAG = "app/MusicEvents";
	public static final String PLAYBACK_STATE = "playback-state";
	public static final String PLAYBACK_ERROR = "playback-error";
	public static final String PLAYBACK_NOTIFICATION_CLOSED = "playback-notification-closed";

	private final AudioComponent audioComponent;
	private final Context context;

	public MusicEvents(Context context, AudioComponent audioComponent) {
		this.context = context;
		this.audioComponent = audioComponent;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String event = intent.getStringExtra("event");
		Log.i(TAG, "Got event: " + event);

		if (event.equals(PLAYBACK_STATE)) {
			// The JSON is built when the broadcast is delivered, so it reflects the service at
			// that moment.
			audioComponent.passEvent("updateState", audioComponent.createStateJson());
		}

		if (event.equals(PLAYBACK_ERROR)) {
			Log.i(TAG, "Error! " + event);
		}

		// This will be called when the notification is cleared
		if (event.equals(PLAYBACK_NOTIFICATION_CLOSED)) {
			audioComponent.destroy();
		}
	}
}

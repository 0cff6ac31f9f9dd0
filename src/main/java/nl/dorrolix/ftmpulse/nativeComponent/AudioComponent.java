/*
 * Bridges JSON commands to a bound AudioService: handleMessage answers "initialize" by starting
 * and binding the service, and runs every other command on the main thread, resolving or rejecting
 * the given Promise. The ServiceConnection fills the audioService field once the bind completes
 * and then resolves the stored initialize promise, so most commands reject with
 * audio_not_initialized until then. Events from the audio side arrive through a MusicEvents
 * receiver registered in the constructor, and passEvent wraps payloads with this component's name
 * before firing them through MessageForWeb. The sleep timer is one AlarmManager alarm aimed at
 * AlarmReceiver.
 */
package nl.dorrolix.ftmpulse.nativeComponent;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import nl.dorrolix.ftmpulse.App;
import nl.dorrolix.ftmpulse.audio.AudioBinder;
import nl.dorrolix.ftmpulse.audio.AudioService;
import nl.dorrolix.ftmpulse.audio.MusicEvents;
import nl.dorrolix.ftmpulse.audio.Utils;
import nl.dorrolix.ftmpulse.audio.models.Track;
import nl.dorrolix.ftmpulse.audio.polyfill.Promise;
import nl.dorrolix.ftmpulse.audio.sleeptimer.AlarmReceiver;
import nl.dorrolix.ftmpulse.helper.JsonHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioComponent extends NativeComponent {
    private static final String TAG = "app/AudioComponent";
    /**
     * Request code for the sleep-timer PendingIntent; scheduling and cancelling both build it with
     * this code and the same target, which lets AlarmManager.cancel match the alarm set earlier.
     */
    static final int SLEEP_TIMER_INTENT_ID = 665599;

    /**
     * Null until onServiceConnected, and again after destroy or a lost connection; handleMessage
     * and createStateJson test it to decide whether the player can be used.
     */
    private AudioService audioService;
    private MusicEvents eventHandler;

    /**
     * Set by the latest initialize call, which overwrites any earlier one, and resolved when the
     * bind completes.
     */
    private Promise initializePromise;

    public AudioComponent(MessageForWeb messageForWeb, Context context) {
        super(messageForWeb, context);

        // The receiver is kept in eventHandler so onDestroy can unregister this same instance.
        LocalBroadcastManager.getInstance(context).registerReceiver(
                eventHandler = new MusicEvents(context, this),
                new IntentFilter(Utils.EVENT_INTENT));
    }

    @Override
    public String getName() {
        return "audio";
    }

    @Override
    public void handleMessage(final JSONObject data, final Promise promise) {
        final String command = data.optString("command");

        // Runs on the caller's thread and is answered later from onServiceConnected. startService
        // keeps the service alive past an unbind, and bindService with flags 0 does not create the
        // service itself, so the start must come first.
        if (command.equals("initialize")) {
            Log.i(TAG, "initialize");
            this.initializePromise = promise;
            final Intent intent = new Intent(context, AudioService.class);
            context.startService(intent);
            context.bindService(intent, connection, 0);
            return;
        }

        // All other commands on UI thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            // Any exception a command throws, including a NullPointerException when "tracks" is
            // not an array, becomes an "error" rejection in the catch below.
            try {
                // Answered before the null check so the page can poll whether initialize has
                // finished; before that it reports only initialized=false.
                if (command.equals("getState")) {
                    promise.resolve(createStateJson());
                    return;
                }

                if (this.audioService == null) {
                    promise.reject(JsonHelper.rejectObject("audio_not_initialized", "call setupPlayer first"));
                    return;
                }

                // Handle other commands
                if (command.equals("removeAllTracks")) {
                    Log.i(TAG, "addTracks");
                    audioService.removeAllTracks();
                    promise.resolve();
                } else if (command.equals("addTracks") && data.has("tracks")) {
                    Log.i(TAG, "addTracks");
                    JSONArray trackArray = data.optJSONArray("tracks");
                    ArrayList<Track> tracksToAdd = new ArrayList<>();

                    // Every track is parsed before any is added, so one bad entry rejects the
                    // whole batch with parse_error and addTracks is never called.
                    try {
                        for (int i = 0; i < trackArray.length(); i++) {
                            JSONObject trackObj = trackArray.getJSONObject(i);
                            Track track = new Track();
                            track.id = trackObj.optString("id");
                            // url is the only required field: getString throws when it is absent,
                            // while the other fields fall back to defaults.
                            track.uri = Uri.parse(trackObj.getString("url"));
                            track.title = trackObj.optString("title", "Unknown Title");
                            track.artist = trackObj.optString("artist", "Unknown Artist");
                            track.duration = trackObj.optLong("duration", 0L);
                            track.articleUrl = trackObj.optString("articleUrl", "");

                            // Handle optional artwork
                            if (trackObj.has("artwork")) {
                                track.artwork = Uri.parse(trackObj.getString("artwork"));
                                // Artwork loading starts only when the key is present; otherwise
                                // artwork keeps Track's default.
                                track.loadArtwork(context);
                            }

                            track.androidListenUrl = trackObj.optString("androidListenUrl", null);

                            tracksToAdd.add(track);
                        }
                    } catch (JSONException e) {
                        promise.reject(JsonHelper.rejectObject("parse_error", "Failed to parse track data: " + e.getMessage()));
                        return;
                    }

                    audioService.addTracks(tracksToAdd);
                    promise.resolve();
                } else if (command.equals("play")) {
                    Log.i(TAG, command);
                    audioService.play();
                    promise.resolve();
                } else if (command.equals("pause")) {
                    Log.i(TAG, command);
                    audioService.pause();
                    promise.resolve();
                } else if (command.equals("seek") && data.has("to")) {
                    Log.i(TAG, command);
                    // Taken as seconds; fractions are kept, so 12.7 becomes 12700 ms.
                    final double seekSeconds = data.optDouble("to");
                    audioService.seekTo(Utils.toMillis(seekSeconds));
                    promise.resolve();
                } else if (command.equals("setRate") && data.has("rate")) {
                    Log.i(TAG, command);
                    final double rate = data.optDouble("rate");
                    this.audioService.setRate((float) rate);
                    promise.resolve();
                } else if (command.equals("skipToNext")) {
                    Log.i(TAG, command);
                    this.audioService.skipToNext();
                    promise.resolve();
                } else if (command.equals("skipToPrevious")) {
                    Log.i(TAG, command);
                    this.audioService.skipToPrevious();
                    promise.resolve();
                } else if (command.equals("destroy")) {
                    Log.i(TAG, command);
                    destroy();
                    promise.resolve();
                } else if (command.equals("scheduleSleepTimer") && data.has("atMillis")) {
                    Log.i(TAG, command);
                    // Wall-clock epoch milliseconds, as RTC_WAKEUP expects; optLong truncates a
                    // fractional value.
                    final long atMillis = data.optLong("atMillis");
                    scheduleSleepTimer(atMillis);
                    promise.resolve();
                } else if (command.equals("cancelSleepTimer")) {
                    Log.i(TAG, command);
                    cancelSleepTimer();
                    promise.resolve();
                } else {
                    Log.e(TAG, "Unknown command: " + command);
                    promise.reject(JsonHelper.rejectObject("unknown_command", "Command not recognized: " + command));
                }
            } catch (Exception e) {
                Log.e(TAG, "Error handling command: " + command, e);
                promise.reject(JsonHelper.rejectObject("error", e.getMessage()));
            }
        });
    }

    /**
     * Builds the snapshot used by getState and by destroy's stateChange event; position,
     * bufferedPosition and duration pass through Utils.toSeconds, and trackId and articleUrl are
     * given null when no track is current.
     */
    public JSONObject createStateJson() {
        JSONObject data = new JSONObject();

        JsonHelper.safePut(data, "initialized", this.audioService != null);

        if (this.audioService != null) {
            Track currentTrack = this.audioService.getCurrentTrack();
            JsonHelper.safePut(data, "trackId", currentTrack != null ? currentTrack.id : null);
            JsonHelper.safePut(data, "articleUrl", currentTrack != null ? currentTrack.articleUrl : null);
            JsonHelper.safePut(data, "position", Utils.toSeconds(this.audioService.getPosition()));
            JsonHelper.safePut(data, "bufferedPosition", Utils.toSeconds(this.audioService.getBufferedPosition()));
            JsonHelper.safePut(data, "rate", this.audioService.getRate());
            JsonHelper.safePut(data, "duration", Utils.toSeconds(this.audioService.getDuration()));
            JsonHelper.safePut(data, "state", this.audioService.getState());
            JsonHelper.safePut(data, "hasNext", this.audioService.hasNext());
            JsonHelper.safePut(data, "hasPrevious", this.audioService.hasPrevious());
        }
        return data;
    }

    /**
     * Produces {command, component: "audio", body} and hands it to the bridge; destroy uses it to
     * report the final state.
     */
    public void passEvent(String command, Object body) {
        JSONObject data = JsonHelper.single("command", command);

        JsonHelper.safePut(data, "component", getName());
        JsonHelper.safePut(data, "body", body);

        messageForWeb.fire(data);
    }

    /**
     * onServiceDisconnected is not called for a deliberate unbind, so the field is cleared here,
     * which makes the stateChange event report initialized=false.
     */
    public void destroy() {
        context.unbindService(connection);
        context.stopService(new Intent(context, AudioService.class));
        this.audioService = null;
        passEvent("stateChange", createStateJson());
    }

    /**
     * The page is gone: the receiver registered in the constructor stops relaying to it.
     */
    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(eventHandler);
    }

    // Connection for service
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The cast requires the service to return an AudioBinder from onBind.
            AudioBinder audioBinder = (AudioBinder) binder;
            audioService = audioBinder.getService();

            if (initializePromise != null) {
                initializePromise.resolve();
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Called only when the connection is lost unexpectedly; commands then reject with
            // audio_not_initialized.
            audioService = null;
        }
    };

    private void scheduleSleepTimer(long atMillis) {
        // Cancelling first keeps at most one sleep alarm pending.
        cancelSleepTimer();
        final AlarmManager am = (AlarmManager) App.getContext().getSystemService(Context.ALARM_SERVICE);
        // setAndAllowWhileIdle lets the alarm fire during Doze, and RTC_WAKEUP wakes the device at
        // that wall-clock time.
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, createSleepIntent());
    }

    private void cancelSleepTimer() {
        final AlarmManager am = (AlarmManager) App.getContext().getSystemService(Context.ALARM_SERVICE);
        am.cancel(createSleepIntent());
    }

    private PendingIntent createSleepIntent() {
        final Intent intent = new Intent(App.getContext(), AlarmReceiver.class);
        // FLAG_CANCEL_CURRENT replaces any existing PendingIntent with this request code, and
        // FLAG_IMMUTABLE keeps its intent from being altered by whoever fires it.
        return PendingIntent.getBroadcast(App.getContext(), SLEEP_TIMER_INTENT_ID, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}

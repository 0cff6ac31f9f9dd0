/*
 * Runs a bound Android service that owns an ExoPlayer queue, mirrors the player into a
 * MediaSessionCompat and a media-style notification, and reports changes to the app through local
 * broadcasts. Clients bind through AudioBinder, load the queue with addTracks, then call play,
 * pause, skip and seek. Media buttons reach the same methods through mediaSessionCallback, and
 * notification intents arrive through onStartCommand. Player events and control calls all funnel
 * into updatePlaybackState, which rebuilds the session state, refreshes the notification, starts
 * or stops the ten-second listen-progress posts and broadcasts PLAYBACK_STATE. The playlist is
 * kept index-aligned with the player's media items, so a player index can be mapped back to a
 * Track.
 */
package nl.dorrolix.ftmpulse.audio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import nl.dorrolix.ftmpulse.R;
import nl.dorrolix.ftmpulse.audio.models.Track;

public class AudioService extends Service {

	private static final String TAG = "AudioService";
	/**
	 * The same id is passed to startForeground and to notify, so each update replaces the
	 * foreground notification instead of adding a second one.
	 */
	private static final int NOTIFICATION_ID = 1;
	private static final String CHANNEL_ID = "nl.dorrolix.ftmpulse.audio";

	private ExoPlayer exoPlayer;
	private AudioBinder binder;
	private MediaSessionCompat mediaSession;
	/**
	 * One builder is shared across every update, so the actions set once in
	 * initializeMediaSession, and any error message, carry into each later build.
	 */
	@NonNull
	private PlaybackStateCompat.Builder stateBuilder;

	private NotificationManager notificationManager;
	/**
	 * Entry i is the Track behind the player's media item i. Only addTracks fills it and only
	 * removeAllTracks clears it, and both also reset the player so the two stay aligned.
	 */
	private List<Track> playlist = new ArrayList<>();

	private final Player.Listener playerListener = new Player.Listener() {
		@Override
		public void onPlaybackStateChanged(int playbackState) {
			updatePlaybackState();
		}

		// Also covers pauses the player makes itself, such as on audio focus loss.
		@Override
		public void onIsPlayingChanged(boolean isPlaying) {
			updatePlaybackState();
		}

		@Override
		public void onMediaItemTransition(@Nullable MediaItem mediaItem, int reason) {
			// The index is bounds-checked against playlist. With a 3-track playlist, an index of
			// -1 or 3 updates nothing. Session metadata is taken from the Track, not from the
			// MediaItem.
			if (mediaItem != null) {
				int currentIndex = exoPlayer.getCurrentMediaItemIndex();
				if (currentIndex >= 0 && currentIndex < playlist.size()) {
					Track track = playlist.get(currentIndex);
					updateMetadataFromTrack(track);
					sendStateToJs();
				}
			}
		}

		@Override
		public void onPlayerError(@NonNull PlaybackException error) {
			Log.e(TAG, "Player error: " + error.getMessage());
			// The exception is passed on so its message is set on the session state.
			updatePlaybackState(error);
		}
	};

	/**
	 * Lock-screen and headset controls map onto the same public methods that bound clients call,
	 * so both paths end in updatePlaybackState.
	 */
	private final MediaSessionCompat.Callback mediaSessionCallback = new MediaSessionCompat.Callback() {
		@Override
		public void onPlay() {
			play();
		}

		@Override
		public void onPause() {
			pause();
		}

		@Override
		public void onSkipToNext() {
			skipToNext();
		}

		@Override
		public void onSkipToPrevious() {
			skipToPrevious();
		}

		@Override
		public void onSeekTo(long pos) {
			seekTo(pos);
		}
	};

	private AsyncHttpClient httpClient = new AsyncHttpClient();
	/**
	 * The no-argument Handler uses the looper of the thread that builds the service, so the
	 * progress runnable runs on that same thread.
	 */
	private Handler listenHandler = new Handler();
	/**
	 * Reposts itself every 10,000 ms while toggleProgressSending keeps it scheduled. It is stopped
	 * there whenever the player is not playing.
	 */
	private final Runnable sendProgressToBackend = new Runnable() {
		@Override
		public void run() {
			// Returns without reposting once the player has been released, which ends the loop.
			if (exoPlayer == null) {
				return;
			}
			long currentPosition = exoPlayer.getCurrentPosition();
			long duration = exoPlayer.getDuration();

			Track currentTrack = getCurrentTrack();
			if (currentTrack != null && currentTrack.androidListenUrl != null) {
				// Skips the post when position or duration is unknown or zero. This also keeps the
				// ratio from dividing by zero seconds.
				if (currentPosition != C.TIME_UNSET && duration != C.TIME_UNSET && currentPosition > 0 && duration > 0) {
					// Example: a position of 30000 ms and a duration of 120000 ms append
					// "&position=30.0&ratio=0.25". The values are joined with "&", so they extend
					// the query that androidListenUrl already carries.
					String url = currentTrack.androidListenUrl + "&position=" + Utils.toSeconds(currentPosition) + "&ratio=" + (Utils.toSeconds(currentPosition) / Utils.toSeconds(duration));
					Log.d(TAG, "listen update " + url);

					// The response is only logged, and a failure does not stop the loop.
					httpClient.post(url, new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
							Log.d(TAG, "listen update success");
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
							Log.d(TAG, "listen update failure");
						}
					});
				}
			}

			// The runnable is rescheduled even when no post was sent, such as for a track without
			// a listen URL.
			listenHandler.postDelayed(this, 10000);
		}
	};

	@Override
	public void onCreate() {
		// notificationManager must be set before createNotificationChannel uses it, and the player
		// must exist before the session, whose callbacks drive it.
		super.onCreate();
		notificationManager = getSystemService(NotificationManager.class);
		createNotificationChannel();
		initializePlayer();
		initializeMediaSession();
		initializeAudioManager();
	}

	private void initializePlayer() {
		AudioAttributes audioAttributes = new AudioAttributes.Builder()
				.setUsage(C.USAGE_MEDIA)
				.setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
				.build();

		// Passing true lets ExoPlayer request and manage audio focus itself.
		exoPlayer = new ExoPlayer.Builder(this)
				.setAudioAttributes(audioAttributes, true)
				.build();

		exoPlayer.addListener(playerListener);
	}

	private void initializeMediaSession() {
		mediaSession = new MediaSessionCompat(this, TAG);
		mediaSession.setCallback(mediaSessionCallback);
		mediaSession.setActive(true);

		// The advertised actions are set once here. Every later setState call on the shared
		// builder keeps them.
		stateBuilder = new PlaybackStateCompat.Builder()
				.setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SEEK_TO);
	}

	private void initializeAudioManager() {
	}

	private void createNotificationChannel() {
		// Notification channels exist only from API 26. Below that, the channel id passed to the
		// builder is ignored.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Audio Playback", NotificationManager.IMPORTANCE_LOW);
			notificationManager.createNotificationChannel(channel);
		}
	}

	private Notification createNotification() {
		// Session metadata serves as the readiness signal. It stays null until
		// updateMetadataFromTrack has run, so no notification is shown before the first track
		// transition.
		MediaMetadataCompat metadata = mediaSession.getController().getMetadata();
		if (metadata == null) {
			return null;
		}

		Intent intent = new Intent(this, AudioService.class);
		intent.setAction("CLOSE_NOTIFICATION");
		// The delete intent targets this service, so swiping the notification away arrives in
		// onStartCommand as CLOSE_NOTIFICATION.
		PendingIntent closeIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		// MediaStyle is linked to the session token, so the system draws the controls from the
		// session's state. setOnlyAlertOnce keeps the frequent updates from alerting again.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID).setSmallIcon(R.drawable.ic_audio).setStyle(new androidx.media.app.NotificationCompat.MediaStyle().setMediaSession(mediaSession.getSessionToken())).setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setOnlyAlertOnce(true).setDeleteIntent(closeIntent);

		Track currentTrack = getCurrentTrack();
		// Set the artwork if available
		if (currentTrack != null && currentTrack.artworkBitmap != null) {
			builder.setLargeIcon(currentTrack.artworkBitmap);
		}

		return builder.build();
	}

	private void updateMetadataFromTrack(Track track) {
		MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
		metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, track.title);
		metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, track.artist);

		if (track.artwork != null) {
			metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, track.artwork.toString());
		}
		// track.duration is treated as seconds, so 180 becomes 180000 ms for the session.
		metadataBuilder.putLong(
				MediaMetadataCompat.METADATA_KEY_DURATION,
				track.duration * 1000L
		);

		mediaSession.setMetadata(metadataBuilder.build());
		// The notification is refreshed here because createNotification reads the metadata that
		// was just set.
		updateNotification();
	}

	private void updateNotification() {
		Notification notification = createNotification();
		if (notification != null) {
			notificationManager.notify(NOTIFICATION_ID, notification);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A START_STICKY restart can deliver a null intent, which this check ignores.
		if (intent != null && intent.getAction() != null) {
			switch (intent.getAction()) {
				case "PLAY":
					play();
					break;
				case "PAUSE":
					pause();
					break;
				case "NEXT":
					skipToNext();
					break;
				case "PREVIOUS":
					skipToPrevious();
					break;
				case "CLOSE_NOTIFICATION":
					// The player is not stopped here. The broadcast lets MusicEvents tear down
					// through AudioComponent.destroy.
					LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
					Intent event = new Intent(Utils.EVENT_INTENT);
					event.putExtra("event", MusicEvents.PLAYBACK_NOTIFICATION_CLOSED);
					localBroadcastManager.sendBroadcast(event);

					break;
			}
		}

		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// One binder is created lazily and returned for every bind.
		if (binder == null) {
			binder = new AudioBinder(this);
		}

		return binder;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		if (exoPlayer != null) {
			exoPlayer.release();
			exoPlayer = null;
		}

		if (mediaSession != null) {
			mediaSession.release();
			mediaSession = null;
		}
		stopSelf();
	}

	@Override
	public void onDestroy() {
		if (exoPlayer != null) {
			exoPlayer.release();
			exoPlayer = null;
		}
		// The session may already be released in onTaskRemoved
		if (mediaSession != null) {
			mediaSession.release();
			mediaSession = null;
		}
		super.onDestroy();
	}

	public void removeAllTracks() {
		playlist.clear();
		exoPlayer.stop();
		exoPlayer.clearMediaItems();
	}

	/**
	 * Replaces rather than appends: the playlist is cleared and setMediaItems replaces the
	 * player's queue, keeping the indexes aligned. An empty list leaves an empty queue.
	 */
	public void addTracks(List<Track> tracks) {
		Log.d(TAG, "Adding " + tracks.size() + " tracks");
		playlist.clear();
		List<MediaItem> mediaItems = new ArrayList<>();

		for (Track track : tracks) {
			Log.d(TAG, "Adding track: " + track.title + " with URI: " + track.uri);
			playlist.add(track);

			MediaItem item = new MediaItem.Builder()
					.setUri(track.uri)
					.setMediaId(track.id)
					.setMediaMetadata(new MediaMetadata.Builder()
							.setTitle(track.title)
							.setArtist(track.artist)
							.setArtworkUri(track.artwork)
							.build())
					.build();
			mediaItems.add(item);
		}

		exoPlayer.setMediaItems(mediaItems);
		// prepare begins loading the first item, but playback waits until play sets playWhenReady.
		exoPlayer.prepare();
		Log.d(TAG, "Player prepared with " + mediaItems.size() + " items");
	}

	public void play() {
		Log.d(TAG, "Attempting to play");
		// Returning early avoids a repeat startForeground and state update while audio is already
		// running.
		if (exoPlayer.isPlaying()) {
			Log.d(TAG, "Already playing, returning");
			return;
		}
		Track currentTrack = getCurrentTrack();
		if (currentTrack != null) {
			Log.d(TAG, "Current track URI: " + currentTrack.uri);
		}
		// Playback starts only once the player is ready. isPlaying may still be false when
		// updatePlaybackState runs below, and onIsPlayingChanged later reports PLAYING.
		exoPlayer.setPlayWhenReady(true);
		mediaSession.setActive(true);
		Notification notification = createNotification();
		// Null until metadata has been set, e.g. while the queue is empty.
		if (notification != null) {
			startForeground(NOTIFICATION_ID, notification);
		}
		updatePlaybackState();
	}

	public void pause() {
		exoPlayer.pause();
		updatePlaybackState();
	}

	public void skipToNext() {
		// At the last item nothing happens and no state update is sent. skipToPrevious behaves the
		// same at the first item.
		if (exoPlayer.hasNextMediaItem()) {
			exoPlayer.seekToNext();
			updatePlaybackState();
		}
	}

	public void skipToPrevious() {
		if (exoPlayer.hasPreviousMediaItem()) {
			// If the position is past the player's rewind threshold, seekToPrevious restarts the
			// current item instead of moving back.
			exoPlayer.seekToPrevious();
			updatePlaybackState();
		}
	}

	/**
	 * The position is in milliseconds within the current item.
	 */
	public void seekTo(long position) {
		exoPlayer.seekTo(position);
		updatePlaybackState();
	}

	/**
	 * The speed is a multiplier where 1.0 is normal. The state update passes the new speed to the
	 * session.
	 */
	public void setRate(float rate) {
		exoPlayer.setPlaybackSpeed(rate);
		updatePlaybackState();
	}

	public float getRate() {
		return exoPlayer.getPlaybackParameters().speed;
	}

	public long getDuration() {
		// Returns C.TIME_UNSET while the duration is unknown.
		return exoPlayer.getDuration();
	}

	public long getBufferedPosition() {
		return exoPlayer.getBufferedPosition();
	}

	public long getPosition() {
		return exoPlayer.getCurrentPosition();
	}

	public boolean hasNext() {
		return exoPlayer.hasNextMediaItem();
	}

	public boolean hasPrevious() {
		return exoPlayer.hasPreviousMediaItem();
	}

	/**
	 * Maps BUFFERING to "loading" and READY to "playing" or "paused". IDLE and ENDED both map to
	 * "idle".
	 */
	public String getState() {
		switch (exoPlayer.getPlaybackState()) {
			case Player.STATE_BUFFERING:
				return "loading";
			case Player.STATE_READY:
				return exoPlayer.isPlaying() ? "playing" : "paused";
			default:
				return "idle";
		}
	}

	public Track getCurrentTrack() {
		// Returns null when the player's index falls outside the playlist, such as when the queue
		// is empty.
		int index = exoPlayer.getCurrentMediaItemIndex();
		if (index >= 0 && index < playlist.size()) {
			return playlist.get(index);
		}
		return null;
	}

	private void updatePlaybackState() {
		updatePlaybackState(null);
	}

	private void updatePlaybackState(PlaybackException error) {
	 	// The session only ever sees PLAYING or PAUSED, at the speed setRate gave.
	 	int state = getPlaybackState();
		long position = exoPlayer.getCurrentPosition();
		// The elapsedRealtime timestamp lets controllers extrapolate the position as position +
		// rate × elapsed time.
		stateBuilder.setState(state, position, getRate(), SystemClock.elapsedRealtime());
		if (error != null) {
			stateBuilder.setErrorMessage(
				PlaybackStateCompat.ERROR_CODE_APP_ERROR, error.getMessage()
			);
		} else if (exoPlayer.getPlayerError() == null) {
			// The shared builder keeps an error until the player has recovered from it.
			stateBuilder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR, null);
		}
		mediaSession.setPlaybackState(stateBuilder.build());
		updateNotification();
		// Each update cancels and reschedules the pending post, so frequent updates such as seeks
		// push the next listen post 10 s further out.
		toggleProgressSending(exoPlayer);
		sendStateToJs();
	}

	private int getPlaybackState() {
		return exoPlayer.isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
	}

	/**
	 * The broadcast carries only the event name. The receiver builds the state itself when it
	 * arrives.
	 */
	private void sendStateToJs() {
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
		Intent event = new Intent(Utils.EVENT_INTENT);
		event.putExtra("event", MusicEvents.PLAYBACK_STATE);

		localBroadcastManager.sendBroadcast(event);
	}

	/**
	 * Keeps exactly one pending progress post while the player is playing, and none otherwise.
	 */
	public void toggleProgressSending(Player player) {
		if (player.isPlaying()) {
			listenHandler.removeCallbacks(sendProgressToBackend);
			listenHandler.postDelayed(sendProgressToBackend, 10000);
		} else {
			listenHandler.removeCallbacks(sendProgressToBackend);
		}
	}
}

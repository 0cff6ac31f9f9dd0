/*
 * Drives the audio component of the bridge end to end under Robolectric: each test posts JSON
 * commands through the activity, runs the main looper until the reply carrying its message id is
 * evaluated, and checks replies, events and the AudioService's own state. A local HTTP server on a
 * free port serves a small PNG as artwork and records each listen report in a queue. Tracks are
 * real WAV files in temp files, so the player decodes them on its own thread, and checks on its
 * progress poll through await instead of idling once. initialize must come before track or
 * playback commands, which are rejected until it has run.
 */
package nl.dorrolix.ftmpulse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import nl.dorrolix.ftmpulse.audio.AudioService;
import nl.dorrolix.ftmpulse.audio.MusicEvents;
import nl.dorrolix.ftmpulse.audio.Utils;
import nl.dorrolix.ftmpulse.audio.sleeptimer.AlarmReceiver;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    /**
     * Each listen report as "METHOD query"; it is filled on the server's thread and read with
     * poll, so a blocking queue is shared between the two threads.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final BlockingQueue<String> listens = new LinkedBlockingQueue<>();
    private HttpServer server;
    private Page page;
    /**
     * Set only by initialize; the helpers that read its fields need it to be non-null.
     */
    private AudioService service;
    /**
     * Message ids start at 1 and grow with each send, so a reply can be told apart from the
     * replies and events before it.
     */
    private int nextId = 1;

    /** The page, and a local server for the tracks' artwork and listen reports. */
    @Before
    public void launch() throws Exception {
        // An 8x8 PNG, encoded once and written out for every artwork request.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system pick a free port; addTracks reads the chosen one back through
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/listen", exchange -> {
            listens.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getQuery());
            // A length of -1 tells HttpServer the 204 reply has no body.
            exchange.sendResponseHeaders(204, -1);
        });
        server.createContext("/art.png", exchange -> {
            // The length is known up front from the buffer, so the body is sent with a fixed
            // length.
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        page = Page.launch();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    /** Sends a command and returns the reply that carries its message id. */
    private JSONObject send(String command, String fields) throws Exception {
        int id = nextId++;
        // A non-empty fields string must begin with a comma, since it is appended after the id;
        // send("seek", ",\"to\":2.5") with id 5 posts {...,"__messageId":5,"to":2.5}.
        page.activity.postMessage("{\"component\":\"audio\",\"command\":\"" + command + "\",\"__messageId\":" + id + fields + "}");
        // Runs one main-looper task at a time and stops as soon as the last evaluated JavaScript
        // holds this id followed by a comma, so later events cannot replace the reply before it is
        // read; it also stops once the looper is idle.
        while (!shadowOf(Looper.getMainLooper()).isIdle() && !last().contains("\"__messageId\":" + id + ",")) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // The reply is parsed before the rest of the queue runs, since that may evaluate more
        // JavaScript.
        JSONObject reply = Page.call(last());
        Page.idle();
        return reply;
    }

    private String last() {
        // String.valueOf turns a null, when nothing was evaluated yet, into the text "null", so
        // contains can be called on it.
        return String.valueOf(page.shadow.getLastEvaluatedJavascript());
    }

    private JSONObject state() throws Exception {
        // getState gets an answer even before initialize, as the first test shows.
        return send("getState", "").getJSONObject("response");
    }

    /** The body of the last event the page got. */
    private JSONObject event() {
        try {
            // optJSONObject gives null when the call has no body, which awaitEvent checks for.
            return Page.call(last()).optJSONObject("body");
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** The player works on its own thread: the looper clock runs in small steps, at most 15 s, until the condition holds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // 1500 steps of 10 ms looper time make 15 s of simulated time; the 5 ms real sleep in each
        // step gives the player's thread time to move.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        // The condition is checked once more, so a timeout fails the test.
        assertTrue(condition.getAsBoolean());
    }

    private void awaitEvent(String key, String value) throws InterruptedException {
        // optString gives numbers as text too, so the value must match the event's field as a
        // string.
        await(() -> event() != null && value.equals(event().optString(key)));
    }

    /** The system's part: AudioService created and its binder handed to bindService. */
    private void initialize() throws Exception {
        service = Robolectric.buildService(AudioService.class).create().get();
        // Robolectric hands this binder to a bind to AudioService's component, so the bindService
        // that initialize makes connects to this very instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        assertEquals("__message_resolve", send("initialize", "").getString("command"));
    }

    /** Queues 12 s stereo 16-bit PCM WAV tracks, and hands the metadata to the session's controller, which Robolectric does not. */
    private void addTracks(String... ids) throws Exception {
        StringBuilder tracks = new StringBuilder();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        for (String id : ids) {
            File file = File.createTempFile("track-" + id, ".wav");
            file.deleteOnExit();
            // 8000 frames a second × 4 bytes a frame (2 channels × 16 bits) × 12 seconds = 384000
            // bytes of samples.
            int bytes = 8000 * 4 * 12;
            // A 44-byte header and then the samples, little-endian as RIFF requires;
            // ByteBuffer.allocate zeroes the buffer, so the samples are silence.
            ByteBuffer wav = ByteBuffer.allocate(44 + bytes).order(ByteOrder.LITTLE_ENDIAN);
            // The RIFF size is the file length minus 8 (36 + data); the 16-byte fmt chunk gives
            // PCM format 1, 2 channels, 8000 Hz, 32000 bytes a second, 4-byte frames and 16 bits,
            // then the data chunk gives its size.
            wav.put("RIFF".getBytes()).putInt(36 + bytes).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                    .putShort((short) 2).putInt(8000).putInt(8000 * 4).putShort((short) 4).putShort((short) 16)
                    .put("data".getBytes()).putInt(bytes);
            Files.write(file.toPath(), wav.array());
            // Each track's url points at its file and its artwork and listen URLs at the local
            // server, with the track id in the listen query; the declared duration of 12 matches
            // the file.
            tracks.append(tracks.length() == 0 ? "" : ",").append("{\"id\":\"").append(id).append("\",\"url\":\"").append(Uri.fromFile(file))
                    .append("\",\"title\":\"T\",\"duration\":12,\"artwork\":\"").append(base).append("/art.png\",\"androidListenUrl\":\"")
                    .append(base).append("/listen?id=").append(id).append("\"}");
        }
        assertEquals("__message_resolve", send("addTracks", ",\"tracks\":[" + tracks + "]").getString("command"));
        MediaSessionCompat session = (MediaSessionCompat) field("mediaSession");
        // The compat metadata is turned into the framework type with getMediaMetadata, because the
        // shadow controller takes a MediaMetadata.
        shadowOf((MediaController) session.getController().getMediaController()).setMetadata((MediaMetadata)
                new MediaMetadataCompat.Builder().putString(MediaMetadataCompat.METADATA_KEY_TITLE, "T").build().getMediaMetadata());
    }

    private Object field(String name) throws Exception {
        // getDeclaredField finds only fields declared on AudioService itself; setAccessible lets
        // the test read private ones.
        Field field = AudioService.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(service);
    }

    @Test
    public void initializeBindsTheServiceAndGatesTheOtherCommands() throws Exception {
        assertFalse(state().getBoolean("initialized"));
        JSONObject early = send("play", "");
        assertEquals("__message_reject", early.getString("command"));
        assertEquals("audio_not_initialized", early.getJSONObject("response").getString("error"));

        initialize();
        assertTrue(state().getBoolean("initialized"));
        assertEquals("idle", state().getString("state"));
        assertEquals("__message_resolve", send("play", "").getString("command"));
        // After initialize, a command the component does not know is rejected with
        // unknown_command.
        assertEquals("unknown_command", send("fly", "").getJSONObject("response").getString("error"));

        // destroy stops the service, unbinds its one connection and puts the gate back, so pause
        // is rejected again.
        assertEquals("__message_resolve", send("destroy", "").getString("command"));
        assertEquals(AudioService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertEquals("audio_not_initialized", send("pause", "").getJSONObject("response").getString("error"));
        String before = last();
        // After destroy, neither the activity's pause, stop and destroy nor a playback-state
        // broadcast reaches the page; sendBroadcastSync delivers on this thread at once, so the
        // unchanged last script proves no event went out.
        page.controller.pause().stop().destroy();
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent(Utils.EVENT_INTENT).putExtra("event", MusicEvents.PLAYBACK_STATE));
        assertEquals(before, last());
    }

    @Test
    public void addTracksReplacesTheQueueOrRejectsTheWholeBatch() throws Exception {
        initialize();
        addTracks("t1", "t2");
        assertEquals("t1", state().getString("trackId"));
        assertTrue(state().getBoolean("hasNext"));

        // The second track has no url, so the whole batch is rejected with parse_error and the
        // queue still starts at t1 with a next track: t3 was not added either.
        JSONObject bad = send("addTracks", ",\"tracks\":[{\"id\":\"t3\",\"url\":\"file:///t3.wav\"},{\"id\":\"t4\"}]");
        assertEquals("parse_error", bad.getJSONObject("response").getString("error"));
        assertEquals("t1", state().getString("trackId"));
        assertTrue(state().getBoolean("hasNext"));

        send("removeAllTracks", "");
        assertFalse(state().has("trackId"));
        assertFalse(state().getBoolean("hasNext"));
    }

    @Test
    public void playbackIsControlledFromThePageTheServiceAndTheSession() throws Exception {
        initialize();
        addTracks("t1", "t2");
        // Each row gives the bridge command, the service intent action, the
        // MediaSessionCompat.Callback method, and the event key and value expected; after the four
        // rows the queue is back at t1, so every way starts on the same track.
        String[][] steps = {{"play", "PLAY", "onPlay", "state", "playing"}, {"pause", "PAUSE", "onPause", "state", "paused"},
                {"skipToNext", "NEXT", "onSkipToNext", "trackId", "t2"}, {"skipToPrevious", "PREVIOUS", "onSkipToPrevious", "trackId", "t1"}};
        Object session = field("mediaSessionCallback");
        // Way 0 goes through the page, way 1 through onStartCommand with the action, and way 2
        // through the session callback.
        for (int way = 0; way < 3; way++) {
            for (String[] step : steps) {
                if (way == 0) send(step[0], "");
                if (way == 1) service.onStartCommand(new Intent(step[1]), 0, 1);
                // getMethod finds the public no-argument method on Callback; invoking it on the
                // service's callback runs that object's override.
                if (way == 2) MediaSessionCompat.Callback.class.getMethod(step[2]).invoke(session);
                awaitEvent(step[3], step[4]);
            }
        }
        // The event after a seek carries the new position in seconds.
        send("seek", ",\"to\":2.5");
        assertEquals(2.5, event().getDouble("position"), 0.001);
        send("setRate", ",\"rate\":1.5");
        assertEquals(1.5, state().getDouble("rate"), 0.001);
    }

    @Test
    public void playingShowsTheMediaNotificationAndReportsListensUntilClosed() throws Exception {
        initialize();
        addTracks("t1");
        // Waits until the artwork was fetched from the server and decoded, so the notification can
        // carry a large icon.
        await(() -> service.getCurrentTrack().artworkBitmap != null);
        send("play", "");
        awaitEvent("state", "playing");

        // Playing puts the service in the foreground with a MediaStyle notification that holds the
        // session token.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(R.drawable.ic_audio, notification.getSmallIcon().getResId());
        assertEquals(Notification.MediaStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
        assertNotNull(notification.getLargeIcon());

        await(() -> !listens.isEmpty());
        // A query "id=t1&position=P&k=R" splits into "POST id", "t1", "position", P, k and R; the
        // fifth part's name is not checked, but R must be P divided by the 12 s duration, e.g. P =
        // 3 gives R = 0.25.
        String[] report = listens.poll().split("[=&]");
        assertEquals("POST id=t1&position", report[0] + "=" + report[1] + "&" + report[2]);
        assertEquals(Double.parseDouble(report[3]) / 12, Double.parseDouble(report[5]), 1e-9);
        MediaSessionCompat session = (MediaSessionCompat) field("mediaSession");
        // A transient focus loss, sent through the listener of the last focus request, pauses the
        // session.
        shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        await(() -> session.getController().getPlaybackState().getState() == PlaybackStateCompat.STATE_PAUSED);
        // Another 20 s of looper time passes while paused, and no further report comes within 1 s
        // of real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertNull(listens.poll(1, TimeUnit.SECONDS));

        // The notification's delete intent, handed to onStartCommand, closes the player: the page
        // gets an event with initialized false and the service is stopped.
        service.onStartCommand(shadowOf(notification.deleteIntent).getSavedIntent(), 0, 2);
        Page.idle();
        assertFalse(event().getBoolean("initialized"));
        assertEquals(AudioService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Removing the task makes the service stop itself.
        service.onTaskRemoved(null);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void sleepTimerAlarmPausesPlayback() throws Exception {
        initialize();
        addTracks("t1");
        send("play", "");
        awaitEvent("state", "playing");

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // 60 s ahead on the wall clock, the time base an RTC_WAKEUP alarm uses.
        long at = System.currentTimeMillis() + 60000;
        send("scheduleSleepTimer", ",\"atMillis\":" + (at - 1000));
        // Scheduling twice leaves one alarm, so the second call replaces the first.
        send("scheduleSleepTimer", ",\"atMillis\":" + at);
        assertEquals(1, alarms.getScheduledAlarms().size());
        send("cancelSleepTimer", "");
        assertEquals(0, alarms.getScheduledAlarms().size());

        send("scheduleSleepTimer", ",\"atMillis\":" + at);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(at, alarm.getTriggerAtMs());
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // Page.idle lets AlarmReceiver run; it starts the service with a PAUSE intent, which the
        // test passes to onStartCommand by hand.
        alarms.fireAlarm(alarm);
        Page.idle();
        List<Intent> started = shadowOf(app).getAllStartedServices();
        service.onStartCommand(started.get(started.size() - 1), 0, 3);
        assertEquals("PAUSE", started.get(started.size() - 1).getAction());
        awaitEvent("state", "paused");
    }
}

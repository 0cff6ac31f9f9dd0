/*
 * Answers two commands: getDeviceLocale resolves with the default Locale, and setStartupBaseHost
 * stores a non-empty host in Settings. Any other command rejects with unknown_command.
 */
package nl.dorrolix.ftmpulse.nativeComponent;

import android.content.Context;
import android.util.Log;

import java.util.Locale;

import nl.dorrolix.ftmpulse.audio.polyfill.Promise;
import nl.dorrolix.ftmpulse.helper.JsonHelper;
import nl.dorrolix.ftmpulse.helper.Settings;

import org.json.JSONObject;

public class LocaleComponent extends NativeComponent {
    private static final String TAG = "app/LocaleComponent";

    public LocaleComponent(MessageForWeb messageForWeb, Context context) {
        super(messageForWeb, context);
    }

    @Override
    public String getName() {
        return "locale";
    }

    @Override
    public void handleMessage(final JSONObject data, final Promise promise) {
        final String command = data.optString("command");

        if (command.equals("getDeviceLocale")) {
            Log.i(TAG, "getDeviceLocale");

            // For a Dutch device in the Netherlands, toString gives "nl_NL" and getLanguage gives
            // "nl".
            final Locale deviceLocale = Locale.getDefault();

            JSONObject jsonObj = new JSONObject();
            JsonHelper.safePut(jsonObj, "locale", deviceLocale.toString());
            JsonHelper.safePut(jsonObj, "language", deviceLocale.getLanguage());

            promise.resolve(jsonObj);
        } else if (command.equals("setStartupBaseHost")
                && data.has("host")
                && (!data.optString("host").equals(""))) {
            // optString turns a non-string host such as 42 into "42", which is stored as is.
            Log.i(TAG, "setStartupBaseHost");
            final String host = data.optString("host");

            Settings.getInstance().setStartupBaseHost(host);

            promise.resolve();
        } else if (command.equals("setStartupBaseHost")) {
            // Reached only after the host check above failed, so a missing or empty host rejects
            // with missing_host rather than unknown_command.
            promise.reject(JsonHelper.rejectObject("missing_host", "host is missing or empty"));
        } else {
            Log.e(TAG, "Unknown command: " + command);
            promise.reject(JsonHelper.rejectObject("unknown_command", "Command not recognized: " + command));
        }
    }
}

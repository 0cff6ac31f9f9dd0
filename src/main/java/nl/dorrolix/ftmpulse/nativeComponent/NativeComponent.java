/*
 * Base for components addressed by name: each subclass reports getName and answers handleMessage
 * through a Promise, using the Context and MessageForWeb bridge stored here. onDestroy and
 * onActivityResult do nothing unless overridden.
 */
package nl.dorrolix.ftmpulse.nativeComponent;

import android.content.Context;
import android.content.Intent;

import nl.dorrolix.ftmpulse.audio.polyfill.Promise;

import org.json.JSONObject;

public abstract class NativeComponent {
    protected final Context context;
    protected final MessageForWeb messageForWeb;

    NativeComponent(MessageForWeb bridge, Context context) {
        this.context = context;
        this.messageForWeb = bridge;
    }

    public abstract String getName();
    public abstract void handleMessage(final JSONObject data, final Promise promise);
    public void onDestroy() {
    }
    public void onActivityResult(int requestCode, int resultCode, Intent intent) { }
}

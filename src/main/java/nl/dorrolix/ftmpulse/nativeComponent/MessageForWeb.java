/*
 * Receives each JSON message a component sends out, such as passEvent's events.
 */
package nl.dorrolix.ftmpulse.nativeComponent;

import org.json.JSONObject;

public interface MessageForWeb {
    void fire(JSONObject data);
}

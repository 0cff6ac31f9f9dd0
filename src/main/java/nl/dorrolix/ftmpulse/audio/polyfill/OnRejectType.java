/*
 * Callback that receives the error value given to Promise.reject, possibly null.
 */
package nl.dorrolix.ftmpulse.audio.polyfill;

public interface OnRejectType {
    void reject(Object error);
}

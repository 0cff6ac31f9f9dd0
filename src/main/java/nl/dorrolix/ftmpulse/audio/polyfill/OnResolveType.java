/*
 * Callback that receives the result given to Promise.resolve, possibly null.
 */
package nl.dorrolix.ftmpulse.audio.polyfill;

public interface OnResolveType {
    void resolve(Object data);
}

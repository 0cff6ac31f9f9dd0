/*
 * Callback that receives one token string through onToken.
 */
package nl.dorrolix.ftmpulse.nativeComponent;

public interface TokenCallback {
    void onToken(String token);
}

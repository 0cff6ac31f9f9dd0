/*
 * Holds the broadcast action names and the millisecond/second conversions. toMillis truncates
 * toward zero, so 1.9999 s gives 1999 ms, while toSeconds keeps the fraction, so 1500 ms gives
 * 1.5.
 */
package nl.dorrolix.ftmpulse.audio;

public class Utils {

	public final static String EVENT_INTENT = "nl.dorrolix.ftmpulse.audio.event";
	public final static String CONNECT_INTENT = "nl.dorrolix.ftmpulse.audio.connect";


	public static long toMillis(double seconds) {
		return (long)(seconds * 1000);
	}
	public static double toSeconds(long milliseconds) {
		return milliseconds / 1000.0;
	}

}

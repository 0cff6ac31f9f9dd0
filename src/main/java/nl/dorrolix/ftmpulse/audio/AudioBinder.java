/*
 * Binder returned from AudioService.onBind so that bound clients in the same process can reach the
 * service instance and call its methods directly.
 */
package nl.dorrolix.ftmpulse.audio;

import android.os.Binder;

public class AudioBinder extends Binder {
	private final AudioService service;

	public AudioBinder(AudioService service) {
		this.service = service;
	}

	public AudioService getService() {
		return service;
	}
}

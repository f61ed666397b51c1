/*
 * Keeps the service in the foreground for the length of one write and removes the notification in
 * finally, whatever the outcome.
 */
package com.obnelix.rekamansuarahantu;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCacheMap) to the app-private
 * file of that name, and broadcasts SAVED, ERROR or CANCELLED with the request's extras.
 */
public class AudioCacheSaver extends AudioCacheFileService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		startForeground(R.id.audio_cache_notification, foregroundNotification());
		try {
			String filename = intent.getStringExtra("com.obnelix.rekamansuarahantu.extra.FILENAME");
			AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
			// A filename with no registered map is reported as ERROR rather than written out as an
			// empty file.
			if(cacheMap == null) {
				sendBroadcast("ERROR", intent);
			} else if(cancelled) {
				// Cancellation is checked before writing, so once a write starts it always runs to
				// the end.
				sendBroadcast("CANCELLED", intent);
			} else {
				cacheMap.write(this, filename);
				sendBroadcast("SAVED", intent);
			}
		} catch(IOException e) {
			e.printStackTrace();
			sendBroadcast("ERROR", intent);
		} finally {
			stopForeground(true);
		}
	}
}

/*
 * Acts only on the SET_DOWNLOADED action and ignores any other intent without broadcasting. It
 * finds the target map, marks the key as downloaded at the given path and pinned, and writes the
 * map to its file, all while a foreground notification is shown.
 */
package com.obnelix.rekamansuarahantu;

import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the current one: KEY becomes
 * downloaded at PATH in the map of AUDIO_CACHE_FILENAME, which is written back. Broadcasts SAVED,
 * ERROR or CANCELLED with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends AudioCacheFileService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(!"com.obnelix.rekamansuarahantu.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		startForeground(R.id.audio_cache_notification, foregroundNotification());
		try {
			String filename = intent.getStringExtra("com.obnelix.rekamansuarahantu.extra.AUDIO_CACHE_FILENAME");
			String key = intent.getStringExtra("com.obnelix.rekamansuarahantu.extra.KEY");
			String path = intent.getStringExtra("com.obnelix.rekamansuarahantu.extra.PATH");
			// The registered map of that file, else the file's own, else a new one.
			AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
			if(cacheMap == null) {
				try {
					cacheMap = AudioCacheMap.read(this, filename, null);
				} catch(FileNotFoundException e) {
					// A missing file is not an error here; the update starts from an empty map
					// instead.
					cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
			}
			// Cancellation is checked once, after loading and before any change, so a cancelled
			// request leaves both the map and the file untouched.
			if(cancelled) {
				sendBroadcast("CANCELLED", intent);
				return;
			}
			// The path is set before the status, so a status listener already sees where the file
			// is.
			cacheMap.setPath(key, path);
			// Pinning keeps the finished download from being evicted when more items are added to
			// this map later.
			cacheMap.setPinned(key, true);
			cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
			cacheMap.write(this, filename);
			sendBroadcast("SAVED", intent);
		} catch(IOException | JSONException e) {
			e.printStackTrace();
			sendBroadcast("ERROR", intent);
		} finally {
			stopForeground(true);
		}
	}
}

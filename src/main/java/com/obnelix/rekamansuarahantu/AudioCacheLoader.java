/*
 * Runs one load per intent on the IntentService worker thread. It parses the named file into a map
 * and registers that map only if the service was not destroyed while the file was being read.
 */
package com.obnelix.rekamansuarahantu;

import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private cache file FILENAME into a new map, registers it with AudioCacheService and
 * broadcasts LOADED; FILE_NOT_FOUND, ERROR or CANCELLED otherwise. Each broadcast carries the
 * request's extras, MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends AudioCacheFileService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.obnelix.rekamansuarahantu.extra.FILENAME");
		try {
			// With a null delete listener, evictions in this map are reported to no one.
			AudioCacheMap cacheMap = AudioCacheMap.read(this, filename, null);
			if(cancelled) {
				sendBroadcast("CANCELLED", intent);
			} else {
				// Registered before LOADED goes out, so the service's receiver finds it.
				AudioCacheService.registerCacheMap(filename, cacheMap);
				sendBroadcast("LOADED", intent);
			}
		} catch(FileNotFoundException e) {
			// Caught before the IOException branch because FileNotFoundException is a subclass of
			// IOException, and a missing file must get its own result instead of ERROR.
			sendBroadcast("FILE_NOT_FOUND", intent);
		} catch(IOException | JSONException e) {
			e.printStackTrace();
			sendBroadcast("ERROR", intent);
		}
	}
}

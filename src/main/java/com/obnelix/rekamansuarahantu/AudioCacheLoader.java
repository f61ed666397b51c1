package com.obnelix.rekamansuarahantu;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private cache file FILENAME into a new map, registers it with AudioCacheService and
 * broadcasts LOADED; FILE_NOT_FOUND, ERROR or CANCELLED otherwise. Each broadcast carries the
 * request's extras, MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {

	LocalBroadcastManager broadcastManager;
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	private void sendBroadcast(String result, Intent intent) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.obnelix.rekamansuarahantu.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent.getExtras());
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.obnelix.rekamansuarahantu.extra.FILENAME");
		try {
			AudioCacheMap cacheMap = AudioCacheMap.read(this, filename, null);
			if(cancelled) {
				sendBroadcast("CANCELLED", intent);
			} else {
				// Registered before LOADED goes out, so the service's receiver finds it.
				AudioCacheService.registerCacheMap(filename, cacheMap);
				sendBroadcast("LOADED", intent);
			}
		} catch(FileNotFoundException e) {
			sendBroadcast("FILE_NOT_FOUND", intent);
		} catch(IOException | JSONException e) {
			e.printStackTrace();
			sendBroadcast("ERROR", intent);
		}
	}
}

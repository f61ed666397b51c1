package com.obnelix.rekamansuarahantu;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCacheMap) to the app-private
 * file of that name, and broadcasts SAVED, ERROR or CANCELLED with the request's extras.
 */
public class AudioCacheSaver extends IntentService {

	LocalBroadcastManager broadcastManager;
	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The notification a cache file service shows while it works in the foreground, on the
	 * channel that AudioCacheService creates.
	 */
	static Notification foregroundNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.build();
	}

	private void sendBroadcast(String result, Intent intent) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.obnelix.rekamansuarahantu.AudioCacheSaver.broadcast." + result);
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
		startForeground(R.id.audio_cache_notification, foregroundNotification(this));
		try {
			String filename = intent.getStringExtra("com.obnelix.rekamansuarahantu.extra.FILENAME");
			AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
			if(cacheMap == null) {
				sendBroadcast("ERROR", intent);
			} else if(cancelled) {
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

/*
 * Gives its subclasses a shared way to report results. Each subclass passes its name to the
 * constructor, which fixes the broadcast action prefix. onCreate fetches the local broadcast
 * manager that sendBroadcast needs, so broadcasts work only after onCreate. The cancelled flag is
 * set in onDestroy and read by subclasses between the steps of onHandleIntent.
 */
package com.obnelix.rekamansuarahantu;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the services that save, load and update cache files (AudioCacheSaver, AudioCacheLoader,
 * AudioCacheUpdater): each handles one request at a time, is cancelled once destroyed, and
 * broadcasts its result with the request's extras.
 */
abstract class AudioCacheFileService extends IntentService {

	LocalBroadcastManager broadcastManager;
	/**
	 * volatile because onDestroy runs on the main thread while onHandleIntent reads the flag on
	 * the worker thread.
	 */
	volatile boolean cancelled;
	private final String broadcastPrefix;

	AudioCacheFileService(String name) {
		super(name);
		// Example: name AudioCacheLoader and result LOADED give the action
		// com.obnelix.rekamansuarahantu.AudioCacheLoader.broadcast.LOADED.
		broadcastPrefix = "com.obnelix.rekamansuarahantu." + name + ".broadcast.";
	}

	/**
	 * The notification shown while a file is written in the foreground, on the channel that
	 * AudioCacheService creates.
	 */
	final Notification foregroundNotification() {
		return new NotificationCompat.Builder(this, "audio_cache")
				.setContentTitle(getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.build();
	}

	final void sendBroadcast(String result, Intent intent) {
		Intent broadcast = new Intent();
		broadcast.setAction(broadcastPrefix + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// All of the request's extras are copied, so a receiver can tell which request a result
		// belongs to.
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
}

/*
 * Runs queued download requests, each described by intent extras, on the IntentService worker
 * thread and reports every stage as a local broadcast that carries the request's extras.
 * onHandleIntent reads a request, records its url and timestamp for cancel matching, and calls
 * downloadFile, which resolves the target file, holds a Wi-Fi lock around DownloadUtils.download
 * and hands it a DownloadProgressListener. onStartCommand runs on the main thread, so a CANCEL
 * intent sets the volatile cancelled flags of the service and of the current listener, and
 * onHandleIntent then reports CANCELLED instead of DOWNLOADED. broadcastManager is set in
 * onCreate, before any send method can run.
 */
package com.obnelix.rekamansuarahantu;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	LocalBroadcastManager broadcastManager;
	/**
	 * Listener of the current download, replaced for each request and read by onStartCommand and
	 * onDestroy to pass a cancel on.
	 */
	DownloadProgressListener progressListener;
	/**
	 * Written on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * url and timestamp belong to the latest request taken by onHandleIntent; a cancel intent is
	 * matched against them.
	 */
	private volatile String url;
	private volatile long timestamp;

	public FileDownloader() {
		super("FileDownloader");
	}
	
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
		if(fromUri != null && toPath != null) {
			File saveFile = new File(toPath);
			
			if(saveFile.isDirectory()) {
				String filename = URLUtil.guessFileName(fromUri, null, null);
				if(filename != null) {
					saveFile = new File(saveFile, filename);
				} else {
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				}
			}
			// An existing file is returned without a DOWNLOADING broadcast, and onHandleIntent
			// still reports it as DOWNLOADED.
			if(!overwrite && saveFile.exists()) {
				return saveFile;
			}
			WifiManager wifiManager = (WifiManager)this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
			try {
				if(wifiLock != null) {
					// Not reference counted, so the single release in finally frees it; a failed
					// acquire is only logged and the download goes on without the lock.
					wifiLock.setReferenceCounted(false);
					try {
						wifiLock.acquire();
					} catch(UnsupportedOperationException e) {
						e.printStackTrace();
					}
				}
				String file = saveFile.getAbsolutePath();
				sendDownloading(fromUri, file, intent);
				// The listener gets a copy of the request so progress broadcasts carry its extras,
				// and it is stored before the download starts so a cancel arriving meanwhile can
				// reach it.
				progressListener = new DownloadProgressListener(fromUri, new Intent(intent));
				DownloadUtils.download(fromUri, saveFile, acceptHeader, unacceptableMimeTypes, progressListener);
				return saveFile;
			} catch(IOException e) {
				e.printStackTrace();
				sendError(fromUri, e.getMessage(), intent);
			} finally {
				// Runs on every exit from the try block, whether the download succeeded or threw.
				if(wifiLock != null && wifiLock.isHeld()) {
					wifiLock.release();
				}
			}
		}
		return null;
	}
	
	/**
	 * Each send method builds a broadcast with its own action and the default category, copies the
	 * request's extras first and then sets its own, so its keys override request extras of the
	 * same name.
	 */
	private void sendDownloading(String fromUri, String filePath, Intent intent) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.obnelix.rekamansuarahantu.FileDownloader.broadcast.DOWNLOADING");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if(intent != null) {
		    broadcast.putExtras(intent.getExtras());
		}
		broadcast.putExtra("com.obnelix.rekamansuarahantu.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.obnelix.rekamansuarahantu.extra.TO_PATH", filePath);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void sendDownloaded(String fromUri, String filePath, Intent intent) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.obnelix.rekamansuarahantu.FileDownloader.broadcast.DOWNLOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if(intent != null) {
		    broadcast.putExtras(intent.getExtras());
		}
		broadcast.putExtra("com.obnelix.rekamansuarahantu.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.obnelix.rekamansuarahantu.extra.TO_PATH", filePath);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void sendProgress(String fromUri, long progressBytes, long totalBytes, Intent intent) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.obnelix.rekamansuarahantu.FileDownloader.broadcast.PROGRESS");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if(intent != null) {
		    broadcast.putExtras(intent.getExtras());
		}
		broadcast.putExtra("com.obnelix.rekamansuarahantu.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.obnelix.rekamansuarahantu.extra.PROGRESS_BYTES", progressBytes);
		broadcast.putExtra("com.obnelix.rekamansuarahantu.extra.TOTAL_BYTES", totalBytes);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void sendError(String fromUri, String errorMessage, Intent intent) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.obnelix.rekamansuarahantu.FileDownloader.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if(intent != null) {
		    broadcast.putExtras(intent.getExtras());
		}
		broadcast.putExtra("com.obnelix.rekamansuarahantu.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.obnelix.rekamansuarahantu.extra.ERROR_MESSAGE", errorMessage);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void sendCancelled(String fromUri, Intent intent) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.obnelix.rekamansuarahantu.FileDownloader.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if(intent != null) {
		    broadcast.putExtras(intent.getExtras());
		}
		broadcast.putExtra("com.obnelix.rekamansuarahantu.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Flags the service and the running listener so a download still in progress sees the
		// cancellation.
		cancelled = true;
		if(progressListener != null) {
			progressListener.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		this.url = intent.getStringExtra("com.obnelix.rekamansuarahantu.extra.FROM_URI");
		this.timestamp = intent.getLongExtra("com.obnelix.rekamansuarahantu.extra.TIMESTAMP", 0);
		String saveFolder = intent.getStringExtra("com.obnelix.rekamansuarahantu.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.obnelix.rekamansuarahantu.extra.ACCEPT_HEADER");
		ArrayList<String> mimeTypes = intent.getStringArrayListExtra("com.obnelix.rekamansuarahantu.extra.UNACCEPTABLE_MIME_TYPES");
		// overwrite defaults to true; a missing timestamp reads as 0.
		boolean overwrite = intent.getBooleanExtra("com.obnelix.rekamansuarahantu.extra.OVERWRITE", true);
		if(url != null && saveFolder != null) {
			File savedFile = downloadFile(url, saveFolder, acceptHeader, mimeTypes, overwrite, intent);
			// Checked before the result, so a cancelled request reports CANCELLED even when a file
			// was returned.
			if(cancelled) {
				sendCancelled(url, intent);
				return;
			}
			if(savedFile != null) {
				sendDownloaded(url, savedFile.getAbsolutePath(), intent);
			}
		} else {
			// A missing URL or target path gives an ERROR broadcast, in which the URL may be null.
			sendError(url, getString(R.string.error_invalid_parameters), intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			if(action != null && action.equals("com.obnelix.rekamansuarahantu.FileDownloader.action.CANCEL")) {
				String cancelUrl = intent.getStringExtra("com.obnelix.rekamansuarahantu.extra.FROM_URI");
				long cancelTime = intent.getLongExtra("com.obnelix.rekamansuarahantu.extra.TIMESTAMP", 0);
				// A cancel request older than the current download is ignored
				boolean cancelOK = (cancelTime == 0) || (this.timestamp == 0) || (cancelTime >= this.timestamp);
				// A null URL cancels whatever is running; otherwise it must be non-empty, equal
				// the current url and pass the time check, e.g. with current timestamp 1000 a
				// cancel time of 900 fails while 0 or 1000 passes.
				if(cancelUrl == null || (cancelUrl.length() > 0 && cancelUrl.equals(url) && cancelOK)) {
					cancelled = true;
					if(progressListener != null) {
						progressListener.cancelled = true;
					}
					sendCancelled(url, intent);
					// stopSelf() without a start id stops the service even if other requests are
					// still queued.
					stopSelf();
				}
			}
		}
		// Every intent, cancel ones included, goes on to IntentService, which queues it for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Turns DownloadUtils progress callbacks for one request into PROGRESS broadcasts and reports
	 * cancellation through the onProgress return value.
	 */
	final class DownloadProgressListener implements DownloadUtils.ProgressListener {
		
		private String fromUri;
		private Intent sourceIntent;
		private long totalBytes;
		volatile boolean cancelled;
		
		DownloadProgressListener(String fromUri, Intent sourceIntent) {
			this.fromUri = fromUri;
			this.sourceIntent = sourceIntent;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
		
		@Override
		public final int getProgressInterval() {
			// The larger of 5% of totalBytes and 2 MiB: 100 MiB gives 5 MiB, 10 MiB gives 2 MiB,
			// and an unknown total of 0 also gives 2 MiB.
			return Math.max((int)(0.05 * totalBytes), 2 * 1024 * 1024);
		}
		
		@Override
		public final boolean onProgress(long progressBytes) {
			if(!cancelled) {
				sendProgress(fromUri, progressBytes, totalBytes, sourceIntent);
			}
			return cancelled;
		}
		
	}
}

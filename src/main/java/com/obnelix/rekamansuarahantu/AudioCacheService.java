/*
 * Keeps a map of downloaded audio files, keyed by source URI, for the current cache file, and
 * hands downloading, loading and saving to separate services (FileDownloader, AudioCacheLoader,
 * AudioCacheSaver, AudioCacheUpdater). It then reacts to the local broadcasts those services send
 * back. A static registry maps each cache filename to its AudioCacheMap, so the saver and loader
 * are given only a filename. Each queued download raises a counter and keeps the service in the
 * foreground with a progress notification. Each terminal broadcast lowers the counter, and at zero
 * the cache is saved if it changed and foreground stops. Loads and saves are tracked one at a time
 * by the filename in flight.
 */
package com.obnelix.rekamansuarahantu;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The control methods delegate to cacheMap and return neutral values (false, "", an empty item)
 * once onDestroy has set cacheMap to null.
 */
public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * EXTRA_PREFIX starts every extra key, BROADCAST_PREFIX every action this service sends, and
     * ACTION_PREFIX every action onStartCommand dispatches on.
     */
    private static final String EXTRA_PREFIX = "com.obnelix.rekamansuarahantu.extra.";
    private static final String BROADCAST_PREFIX = "com.obnelix.rekamansuarahantu.AudioCache.broadcast.";
    private static final String ACTION_PREFIX = "com.obnelix.rekamansuarahantu.AudioCache.action.";

    /**
     * Used by the notification builder, and created as a channel in onCreate on API 26 and above,
     * where a channel must exist before the notification can show.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * markNotFound writes the boolean true under the key "notfound_" + filename in this
     * preferences file.
     */
    private static final String PREFERENCES_NAME = "AudioCacheService";
    private static final String PREFS_NOTFOUND_PREFIX = "notfound_";

    /**
     * Passed as the first constructor argument to every AudioCacheMap this service creates.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Set in onCreate; every broadcast method and receiver registration depends on it, so none of
     * them may run before onCreate.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * The filename the active cacheMap belongs to; it stays "" until switchCacheFile runs.
     * Downloads are tagged with it, and the receivers compare against it to tell whether a result
     * concerns the current cache. SAVE_CACHE and LOAD_CACHE fall back to it when no filename is
     * given.
     */
    String currentFilename = "";
    /**
     * When non-empty, this file is loaded once the in-flight save reports SAVED, CANCELLED or
     * ERROR; loadFile and the loader receiver clear it when they load that file.
     */
    private String queuedFilename = "";

    /**
     * These hold the filename of the save or load now in flight, with "" meaning none. They stay
     * null until onCreate registers the receivers. startSaver and loadFile skip a second start for
     * the same name, and receivers ignore results whose filename does not match.
     */
    private String savingFilename;
    private String loadingFilename;

    /**
     * Static, so it outlives any single service instance and onDestroy; it is created on the first
     * registerCacheMap call.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Every call adds one to activeDownloads and reposts under the same notification id, so
     * repeated downloads replace one notification rather than stacking.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty filename is ignored. A null map removes the entry for that name, and a
     * non-null map replaces any earlier entry.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Times are from System.currentTimeMillis: lastChangeTime is the latest status change or
     * merge, lastSaveTime is the start of the latest confirmed save, and saveStartTime is when the
     * current saver was started.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;

    /**
     * Static and context-based so the loader receiver can call it. A null or empty filename writes
     * nothing, and apply queues the write without waiting for it.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putBoolean(PREFS_NOTFOUND_PREFIX + filename, true);
                    prefsEditor.apply();
                }
            }
        }
    }

    /**
     * The map is registered under the filename before the saver starts, since the intent carries
     * only the name. A filename equal to savingFilename is skipped, so repeated requests while a
     * save runs start no second saver. saveStartTime is recorded here because SAVED copies it into
     * lastSaveTime.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, cacheMap);
            intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
            savingFilename = filename;
            saveStartTime = System.currentTimeMillis();
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Returns null for an empty name or before any map has been registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Saves under currentFilename; while that is still "", startSaver does nothing, so unsaved
     * changes before the first switchCacheFile stay pending.
     */
    private void saveCacheIfChanged() {
        if (hasPendingChanges()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Sent instead of starting a download when the cached file already exists; its extras match
     * the DOWNLOADED broadcast.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PREFIX + "ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_PREFIX + "FROM_URI", fromUri);
        broadcast.putExtra(EXTRA_PREFIX + "TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    private boolean hasPendingChanges() {
        // Changes are tracked by timestamps. lastChangeTime is set on every status change and
        // merge, while lastSaveTime is set only when the saver confirms SAVED for savingFilename,
        // to the time that save started, so changes made while it ran stay pending.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so progress updates change the same builder; setOnlyAlertOnce keeps
     * each repost from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Created on first use; adding a URI already present changes nothing. The receivers set the
     * set back to null once it empties, and isPending treats null as empty.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Uses the map in use now whatever filename is given, and startSaver registers it under that
     * filename.
     */
    final void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Attached to every map this service adopts. Each change bumps lastChangeTime, which makes
     * hasPendingChanges true until a later-started save completes.
     */
    private StatusListener cacheStatusListener = new StatusListener() {

        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            // Stamped before broadcasting, so a save that finishes after this moment still leaves
            // the change pending.
            lastChangeTime = System.currentTimeMillis();

            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PREFIX + "STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_PREFIX + "STATUS", status.name());
            broadcast.putExtra(EXTRA_PREFIX + "FILE", key);
            broadcastManager.sendBroadcast(broadcast);

            // Forwarded after the broadcast, and only when a second listener has been set.
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Passed to each AudioCacheMap this service creates or adopts, and turns the map's delete
     * result into a DELETED or ERROR broadcast.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String fromUri, String path, boolean result) {
            if (result) {
                broadcastDeleted(fromUri, path);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Static so the field initializer below can call it before the service is constructed.
     */
    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Declared after deleteListener, so the initializer sees it non-null; the status listener is
     * attached in onCreate.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * If no map is registered under filename, an empty one is installed, registered and a load is
     * started; the map in use before is dropped without merging. If a map is registered, it is
     * rebound to this service's listeners, optionally given the entries of the map in use, and
     * adopted.
     */
    final void switchCacheFile(String filename, boolean mergeOldCache) {
        AudioCacheMap existing = getCacheMap(filename);
        if (existing == null) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cacheMap.statusListener = cacheStatusListener;
            registerCacheMap(filename, cacheMap);
            loadFile(filename);
        } else {
            // Listeners are reset because a registered map may carry none or another instance's.
            existing.deleteListener = deleteListener;
            existing.statusListener = cacheStatusListener;
            // The identity check keeps a map from being merged into itself when filename is
            // already current.
            if (mergeOldCache && cacheMap != null && existing != cacheMap) {
                existing.merge(cacheMap);
            }
            cacheMap = existing;
        }
        currentFilename = filename;
    }

    /**
     * Returns true when the URI is already pending, already cached with its file on disk, or
     * queued now. Returns false for a null or empty URI, a null map, or no network. Only a download
     * that is queued here posts the notification and adds to activeDownloads.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI already pending returns true at once without a new intent or counter change, even
        // when overwrite is set.
        if (isPending(fromUri)) {
            return true;
        }

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // Unless overwriting, a cached entry whose file exists ends here as READY. A cached
            // entry with a missing file falls through and is downloaded again.
            if (!overwrite && cacheMap.isCached(fromUri)) {
                String path = cacheMap.getPath(fromUri);
                File audioFile = new File(path);
                if (audioFile.exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, path);

                    return true;
                }
            }

            // Offline, nothing is queued and nothing changes, and the method returns false.
            if (NetworkChecker.isAvailable()) {
                Notification notification = getNotificationBuilder().setContentText("").build();
                // Each queued download adds one to activeDownloads; its terminal broadcast takes
                // it back down, and foreground stops at zero.
                startForegroundNotification(notification);
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

                // The mkdirs result is not checked; it only ensures the directory exists before
                // the downloader writes into it.
                File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();

                // The target path is stored in the map before the downloader starts, so
                // getItemPath returns it while the download runs; the intent reads it back from
                // the map.
                String path = cacheMap.generatePath(fromUri);
                cacheMap.setPath(fromUri, path);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_PREFIX + "FROM_URI", fromUri);
                intent.putExtra(EXTRA_PREFIX + "TO_PATH", cacheMap.getPath(fromUri));
                intent.putExtra(EXTRA_PREFIX + "ACCEPT_HEADER", "audio/*");
                intent.putExtra(EXTRA_PREFIX + "AUTOPLAY", autoplay);
                // Tags the download with the cache current now. If the cache is switched before it
                // finishes, the receiver sends the result to AudioCacheUpdater instead.
                intent.putExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra(EXTRA_PREFIX + "TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader always gets OVERWRITE false; the overwrite argument only decides
                // whether the cached-file check above is skipped.
                intent.putExtra(EXTRA_PREFIX + "OVERWRITE", false);
                // A response with the text/html type is listed as unacceptable for an audio
                // download.
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES", mimeTypes);
                startService(intent);
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * A plain request with no overwrite and no autoplay; it returns the result of download.
     */
    @Override
    public final boolean requestDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    @Override
    public final void setItemSize(String fromUri, int size) {
        if (cacheMap != null) {
            cacheMap.setSize(fromUri, size);
        }
    }

    @Override
    public final void setItemSizeAndStatus(String fromUri, int size, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setSizeAndStatus(fromUri, size, status);
        }
    }

    @Override
    public final void setItemStatus(String fromUri, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    @Override
    public final void setItemPinned(String fromUri, boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setPinned(fromUri, pinned);
        }
    }

    /**
     * Returns true only when online and the URI is cached, whether or not a file was found to
     * delete. An empty stored path returns true with no change. A missing file is treated as
     * already deleted: it is unpinned and set READY at once, with no broadcast.
     */
    @Override
    public final boolean deleteItem(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (NetworkChecker.isAvailable()) {
                if (cacheMap.isCached(fromUri)) {
                    final String path = cacheMap.getPath(fromUri);
                    if (path != null && path.length() > 0) {
                        File audioFile = new File(path);
                        if (audioFile.exists()) {
                            // The delete runs in a FileDeleteTask, and this callback reads the
                            // cacheMap field when it finishes, so it acts on whichever map is
                            // current then.
                            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public void onFinished(boolean result) {
                                    if (result) {
                                        cacheMap.setPinned(fromUri, false);
                                        cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                                        broadcastDeleted(fromUri, path);
                                    } else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        } else {
                            cacheMap.setPinned(fromUri, false);
                            cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                        }
                    }

                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Falls back to CacheItem.empty() instead of null when no map is held.
     */
    public final CacheItem getItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public final boolean isItemDownloaded(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(fromUri);
        }
        return false;
    }

    @Override
    public final boolean isItemCached(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isCached(fromUri);
        }
        return false;
    }

    @Override
    public final String getItemPath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getPath(fromUri);
        }
        return "";
    }

    @Override
    public final String getItemName(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getName(fromUri);
        }
        return "";
    }

    @Override
    public final String getCachePath() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * Skips a name equal to loadingFilename, so a load already in flight is not started twice. The
     * result comes back as a loader broadcast handled by AudioCacheLoaderReceiver.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            // A queued file that is loaded here is dequeued, so the saver receivers do not load it
            // a second time.
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Tells listeners the named cache file is ready; sent by the loader receiver after a switch or
     * a merge.
     */
    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PREFIX + "LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PREFIX + "DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_PREFIX + "FROM_URI", fromUri);
        broadcast.putExtra(EXTRA_PREFIX + "TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PREFIX + "DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_PREFIX + "FROM_URI", fromUri);
        broadcast.putExtra(EXTRA_PREFIX + "TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PREFIX + "CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Carries an empty FILE extra and no message, for failures not tied to one URI.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PREFIX + "ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_PREFIX + "FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Same action as broadcastError, but with a message and the URI it concerns.
     */
    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PREFIX + "ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", errorMessage);
        broadcast.putExtra(EXTRA_PREFIX + "FILE", fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The number of downloads holding foreground. Each terminal broadcast lowers it, and it is
     * clamped back to 0 whenever it drops to 0 or below.
     */
    private int activeDownloads;

    /**
     * URIs queued here or reported as DOWNLOADING; null stands for empty.
     */
    private Set<String> pendingDownloads;
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Each bind gets a new ServiceBinder around this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind, not onBind, when clients bind again after
     * all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * broadcastManager must be set first because the receivers below register with it. Each
     * receiver is registered only if not already held, and the in-flight save and load names start
     * as "" when theirs is registered.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // A low-importance channel, hidden on the lock screen, with no badge, lights or vibration,
        // so progress updates stay quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has usually set cacheMap already; a new map replaces it only if it
        // is null or the shared EMPTY map.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        cacheMap.statusListener = cacheStatusListener;

        if (downloaderReceiver == null) {
            // Covers the five downloader outcomes; all go to one receiver that branches on the
            // action.
            IntentFilter downloaderFilter = new IntentFilter("com.obnelix.rekamansuarahantu.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.obnelix.rekamansuarahantu.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.obnelix.rekamansuarahantu.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.obnelix.rekamansuarahantu.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.obnelix.rekamansuarahantu.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            // Saver outcomes; each is matched against savingFilename.
            IntentFilter saverFilter = new IntentFilter("com.obnelix.rekamansuarahantu.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.obnelix.rekamansuarahantu.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.obnelix.rekamansuarahantu.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            // Loader outcomes; each is matched against loadingFilename or currentFilename.
            IntentFilter loaderFilter = new IntentFilter("com.obnelix.rekamansuarahantu.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.obnelix.rekamansuarahantu.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.obnelix.rekamansuarahantu.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.obnelix.rekamansuarahantu.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            // Results of recording a download into a cache file that is not current.
            IntentFilter updaterFilter = new IntentFilter("com.obnelix.rekamansuarahantu.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.obnelix.rekamansuarahantu.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.obnelix.rekamansuarahantu.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Only defers to the base class; removing the task does not save or stop anything here.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are unregistered first, so this instance handles no results during teardown,
     * including the SAVED from the saver it may start below. The save must run before cacheMap is
     * cleared, since startSaver passes that map and registers it for the saver to find.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCacheIfChanged();

        // Listeners are detached because the map stays in the static registry after this instance
        // is gone.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * START and SET_ITEM are accepted but do nothing. START_NOT_STICKY means the system does not
     * restart the service by itself after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_PREFIX + "START")) {

        } else if (action.equals(ACTION_PREFIX + "SAVE_CACHE")) {
            String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
            // An absent or empty FILENAME falls back to currentFilename when one is set.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // Without ONLY_IF_CHANGED the save always runs. With it, the save runs only if
            // hasPendingChanges holds: for example, lastChangeTime 1500 and lastSaveTime 1000
            // saves, while both at 1000 skips.
            if (!intent.getBooleanExtra(EXTRA_PREFIX + "ONLY_IF_CHANGED", false) || hasPendingChanges()) {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_PREFIX + "LOAD_CACHE")) {
            String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadFile(filename);
        } else if (action.equals(ACTION_PREFIX + "SET_ITEM")) {

        } else if (action.equals(ACTION_PREFIX + "DOWNLOAD")) {
            String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
            boolean overwrite = intent.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false);
            // The autoplay PendingIntent may be absent, and download adds it to the downloader
            // intent only when present.
            PendingIntent autoplayIntent = intent.<PendingIntent>getParcelableExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_PREFIX + "DELETE")) {
            String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
            deleteItem(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Only defers to the base class; no cache memory is released here.
     */
    @Override
    public void onLowMemory() {

        super.onLowMemory();
    }

    /**
     * Optional second listener that cacheStatusListener forwards each change to.
     */
    private StatusListener statusListener;

    /**
     * Handles loader results. A LOADED marked MERGE_AND_DELETE for a file that is not current
     * merges the current entries into that file's registered map, adopts it under currentFilename,
     * and deletes the source file. A plain LOADED for the current file switches to it. Other
     * outcomes are matched against loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obnelix.rekamansuarahantu.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeOnly = intent.getBooleanExtra(EXTRA_PREFIX + "MERGE_AND_DELETE", false);
                    // Merging needs MERGE_AND_DELETE and a file other than the current one; a
                    // merge request naming the current file takes no branch below except clearing
                    // loadingFilename.
                    boolean merge = mergeOnly && filename.length() > 0 && !filename.equals(currentFilename);
                    if (merge) {
                        AudioCacheMap existing = getCacheMap(filename);
                        if (existing != null) {
                            existing.deleteListener = deleteListener;
                            existing.statusListener = cacheStatusListener;
                            // The map in use is merged into the loaded map, so loaded entries
                            // receive the current ones, and the result is used from now on.
                            if (existing != cacheMap && cacheMap != null) {
                                existing.merge(cacheMap);
                            }
                            cacheMap = existing;
                            // The merged map is now registered under currentFilename, and the next
                            // lines remove its entry under the loaded file's own name.
                            registerCacheMap(currentFilename, cacheMap);

                            // getFileStreamPath resolves the name inside the app's private files
                            // directory, where the merged source file is deleted if it exists.
                            File f = getFileStreamPath(filename);
                            final String path = f.getAbsolutePath();
                            if (f.exists()) {
                                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                    @Override
                                    public void onFinished(boolean result) {
                                        // the result of deleting the merged file is ignored
                                    }
                                }).execute(path);
                            }

                            // Records in preferences that this file no longer exists once its
                            // contents are merged.
                            markNotFound(AudioCacheService.this, filename);
                            if (cacheMaps != null) {
                                cacheMaps.remove(filename);
                            }
                        } else {
                            // With no registered map there is nothing to merge, so merge is reset;
                            // because mergeOnly is still true, the switch branch is skipped too.
                            merge = false;
                        }
                    }
                    // The change time is bumped so the merged map counts as unsaved and the next
                    // save writes it.
                    if (merge) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    } else if (!mergeOnly && filename.equals(currentFilename)) {
                        // Merges the map in use into the loaded one and adopts it. If nothing is
                        // registered under filename, switchCacheFile installs an empty map, and
                        // its loadFile call does nothing because loadingFilename still names this
                        // file until it is cleared below.
                        switchCacheFile(filename, true);

                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    } else if (filename.equals(loadingFilename)) {
                        // A loaded file that is not current stays registered, and its load is no
                        // longer in flight.
                        loadingFilename = "";
                    }
                }
            } else if ("com.obnelix.rekamansuarahantu.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only the load in flight is reported as cancelled; results for other filenames
                // are ignored.
                String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                if (filename != null) {
                    if (filename.equals(loadingFilename)) {
                        broadcastCancelled(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.obnelix.rekamansuarahantu.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // A missing file during a merge is only recorded as not found, with no error. A
                // missing file for the load in flight is reported as a general error.
                String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                boolean mergeOnly = intent.getBooleanExtra(EXTRA_PREFIX + "MERGE_AND_DELETE", false);
                if (mergeOnly) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null) {
                        if (filename.equals(loadingFilename)) {
                            broadcastError();
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.obnelix.rekamansuarahantu.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Errors from merge loads are dropped; only the load in flight reports one.
                String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                boolean mergeOnly = intent.getBooleanExtra(EXTRA_PREFIX + "MERGE_AND_DELETE", false);
                if (!mergeOnly) {
                    if (filename != null) {
                        if (filename.equals(loadingFilename)) {
                            broadcastError();
                            loadingFilename = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles saver results. Each outcome counts only when its filename equals savingFilename. It
     * then clears the in-flight save and starts any queued load, so a queued file is loaded only
     * after the save before it ends.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obnelix.rekamansuarahantu.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        // The save's start time is used, not now: a save started at 1000 with a
                        // change at 1500 and SAVED at 2000 leaves lastSaveTime 1000, so the change
                        // at 1500 stays pending.
                        lastSaveTime = saveStartTime;
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PREFIX + "SAVED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcast);
                        savingFilename = "";
                        if (queuedFilename != null && queuedFilename.length() > 0) {
                            loadFile(queuedFilename);
                            queuedFilename = "";
                        }
                    }
                }
            } else if ("com.obnelix.rekamansuarahantu.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled save leaves lastSaveTime unchanged, so its changes remain pending.
                String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        broadcastCancelled(filename);
                        savingFilename = "";
                        if (queuedFilename != null && queuedFilename.length() > 0) {
                            loadFile(queuedFilename);
                            queuedFilename = "";
                        }
                    }
                }
            } else if ("com.obnelix.rekamansuarahantu.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // A failed save also leaves lastSaveTime unchanged, and listeners get an error
                // with no file named.
                String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        broadcastError();
                        savingFilename = "";
                        if (queuedFilename != null && queuedFilename.length() > 0) {
                            loadFile(queuedFilename);
                            queuedFilename = "";
                        }
                    }
                }
            }
        }
    }

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Handles downloader results. A result is acted on when its tagged cache filename is current,
     * or when the current map reports the URI as downloaded. The actions are tested one after
     * another, and each broadcast matches at most one block.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The cache filename the download was tagged with in download(), compared with the
            // file current now.
            String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
            boolean currentCache = filename != null && filename.equals(currentFilename);

            if ("com.obnelix.rekamansuarahantu.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // A result for another cache file is still applied if the current map holds
                    // the URI as downloaded.
                    boolean validItem = currentCache || cacheMap.isDownloaded(fromUri);
                    if (validItem) {
                        String toPath = intent.getStringExtra(EXTRA_PREFIX + "TO_PATH");

                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // Re-adding marks the URI pending, so later terminal broadcasts for it
                        // lower the counter.
                        addPendingDownload(fromUri);

                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PREFIX + "DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_PREFIX + "FROM_URI", fromUri);
                        broadcast.putExtra(EXTRA_PREFIX + "TO_PATH", toPath);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            if ("com.obnelix.rekamansuarahantu.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean validItem = currentCache || cacheMap.isDownloaded(fromUri);
                    if (validItem) {
                        String toPath = intent.getStringExtra(EXTRA_PREFIX + "TO_PATH");

                        // A finished download is pinned and marked DOWNLOADED before listeners
                        // hear of it.
                        cacheMap.setPinned(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        if (intent.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.<PendingIntent>getParcelableExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A PendingIntent cancelled by its creator is skipped without
                                    // error.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {

                                }
                            }
                        }

                        // Decided before the URI leaves pendingDownloads, because isPending would
                        // be false once it is removed.
                        boolean decrementActiveDownloadCounter = currentCache || isPending(fromUri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // At zero, any unsaved changes are saved before foreground stops, and
                        // stopForeground(true) also removes the progress notification.
                        if (decrementActiveDownloadCounter) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    // A download tagged with another cache file is passed to AudioCacheUpdater
                    // with all the original extras plus filename, KEY and PATH, so that file
                    // records it. Its SAVED broadcast reaches AudioCacheUpdaterReceiver, which
                    // lowers the counter if the URI is still pending.
                    if (!currentCache) {
                        String toPath = intent.getStringExtra(EXTRA_PREFIX + "TO_PATH");
                        if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.obnelix.rekamansuarahantu.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra(EXTRA_PREFIX + "KEY", fromUri);
                            updaterIntent.putExtra(EXTRA_PREFIX + "PATH", toPath);
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            if ("com.obnelix.rekamansuarahantu.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean validItem = currentCache || cacheMap.isDownloaded(fromUri);
                    if (validItem) {
                        long progressBytes = intent.getLongExtra(EXTRA_PREFIX + "PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra(EXTRA_PREFIX + "TOTAL_BYTES", 0L);
                        String toPath = intent.getStringExtra(EXTRA_PREFIX + "TO_PATH");
                        String relativeToPath;
                        // Only the last path segment is shown, found after the last '/' or, if
                        // there is none, the last '\\'; for example "/cache/a1.mp3" shows
                        // "a1.mp3".
                        if (toPath != null) {
                            int lastIndexOfSlash = toPath.lastIndexOf('/');
                            if (lastIndexOfSlash < 0) {
                                lastIndexOfSlash = toPath.lastIndexOf('\\');
                            }
                            if (lastIndexOfSlash >= 0) {
                                relativeToPath = toPath.substring(lastIndexOfSlash + 1);
                            } else {
                                relativeToPath = toPath;
                            }
                        } else {
                            relativeToPath = "";
                        }
                        // The byte counts are cast to int for setProgress; reposting under the
                        // foreground notification's id updates that notification in place.
                        NotificationCompat.Builder notificationBuilder = getNotificationBuilder()
                                .setContentText(relativeToPath)
                                .setProgress((int) totalBytes, (int) progressBytes, false);

                        Notification notification = notificationBuilder.build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.obnelix.rekamansuarahantu.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean validItem = (currentCache || cacheMap.isDownloaded(fromUri));
                    if (validItem) {
                        // A cancelled item is marked CANCELLED, and the counter drops only if this
                        // download was current or pending.
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

                        boolean decrementActiveDownloadCounter = currentCache || isPending(fromUri);
                        if (decrementActiveDownloadCounter) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.obnelix.rekamansuarahantu.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean validItem = (currentCache || cacheMap.isDownloaded(fromUri));
                    if (validItem) {
                        // The item is marked ERROR, and the error broadcast carries the
                        // downloader's message when it sent one.
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra(EXTRA_PREFIX + "ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PREFIX + "ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", errorMessage);
                            broadcast.putExtra(EXTRA_PREFIX + "FILE", fromUri);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            broadcastError();
                        }

                        boolean decrementActiveDownloadCounter = currentCache || isPending(fromUri);
                        if (decrementActiveDownloadCounter) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the results of forwarding a download to another cache file. Only URIs still pending
     * here change the counter.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obnelix.rekamansuarahantu.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_PREFIX + "KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra(EXTRA_PREFIX + "PATH");

                    if (intent.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.<PendingIntent>getParcelableExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {

                            }
                        }
                    }

                    // Pending URIs are removed and lower the counter; both paths report DOWNLOADED
                    // to listeners.
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();

                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.obnelix.rekamansuarahantu.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancel and error only release a pending URI and the counter; no status is set
                // and nothing is broadcast.
                String fromUri = intent.getStringExtra(EXTRA_PREFIX + "KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.obnelix.rekamansuarahantu.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_PREFIX + "KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}

/*
 * Exercises how AudioCacheService keeps its item map in named cache files through the
 * AudioCacheSaver and AudioCacheLoader services, driven by start commands and by direct calls.
 * Each test starts a local HTTP server, records the cache, loader and saver broadcasts, and
 * creates a fresh service. Work the service hands to other services runs only when
 * TestSupport.runStartedServices is called, so each test calls it before checking the effect. The
 * tests cover a save and reload across a simulated restart, merging an old file, downloads that
 * finish after the current file changed, and failed reads and writes.
 */
package com.obnelix.rekamansuarahantu;

import static com.obnelix.rekamansuarahantu.AudioCacheServiceTest.BROADCAST;
import static com.obnelix.rekamansuarahantu.AudioCacheServiceTest.command;
import static com.obnelix.rekamansuarahantu.TestSupport.EXTRA;
import static com.obnelix.rekamansuarahantu.TestSupport.actions;
import static com.obnelix.rekamansuarahantu.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {
    private String base;
    private List<Intent> broadcasts;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetBroadcasts();
        base = TestSupport.startServer();
        // The loader's and saver's own ERROR actions are recorded beside the cache's. Most
        // assertions compare short names such as ERROR, so the sender of an error is checked
        // through its full action.
        broadcasts = TestSupport.record(BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "DOWNLOADED", BROADCAST + "ERROR",
                "com.obnelix.rekamansuarahantu.AudioCacheLoader.broadcast.ERROR",
                "com.obnelix.rekamansuarahantu.AudioCacheSaver.broadcast.ERROR");
        startService();
    }

    /**
     * Kept apart from setUp so a test can destroy the service and build a new one, as after a
     * restart.
     */
    private void startService() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /**
     * Names the cache file a save or load works on. Without this extra, SAVE_CACHE and LOAD_CACHE
     * act on the current file, which is a.json in the first test.
     */
    private static Intent withFilename(Intent intent, String filename) {
        return intent.putExtra(EXTRA + "FILENAME", filename);
    }

    @Test
    public void saveAndLoadTheCacheFile() throws Exception {
        String uri = base + "/kept.mp3";
        service.switchCacheFile("a.json", false);
        service.requestDownload(uri);
        TestSupport.runStartedServices();
        broadcasts.clear();

        service.onStartCommand(command("SAVE_CACHE", null), 0, 2);
        TestSupport.runStartedServices();
        assertEquals(Arrays.asList("SAVED"), actions(broadcasts));
        String path = service.getItemPath(uri);
        controller.destroy();

        // A fresh process: nothing registered, the map comes from the file.
        AudioCacheService.registerCacheMap("a.json", null);
        startService();
        // With no registered map, switching gives an empty map at once and starts a loader. The
        // path stays empty until started services run, and then the item returns with its path,
        // its pin and its downloaded state.
        service.switchCacheFile("a.json", false);
        assertEquals("", service.getItemPath(uri));
        TestSupport.runStartedServices();
        assertEquals(path, service.getItemPath(uri));
        assertTrue(service.getItem(uri).pinned);
        assertTrue(service.isItemDownloaded(uri));

        broadcasts.clear();
        service.onStartCommand(command("LOAD_CACHE", null), 0, 2);
        TestSupport.runStartedServices();
        assertEquals(Arrays.asList("LOADED"), actions(broadcasts));

        // Nothing changed since the last save, so ONLY_IF_CHANGED saves nothing.
        service.onStartCommand(withFilename(command("SAVE_CACHE", null), "a.json"), 0, 3);
        TestSupport.runStartedServices();
        // The save of a.json by name has already finished, so this request starts no service, and
        // getNextStartedService returns null.
        service.onStartCommand(command("SAVE_CACHE", null).putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 4);
        assertNull(shadowOf(app()).getNextStartedService());

        // A change made while a save runs is still to be saved after SAVED.
        service.onStartCommand(command("SAVE_CACHE", null), 0, 5);
        // The pause separates the save request and the following status change in time.
        Thread.sleep(5);
        service.setItemStatus(uri, CacheItem.Status.READY);
        TestSupport.runStartedServices();
        service.onStartCommand(command("SAVE_CACHE", null).putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 6);
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void mergeAndDeleteTakesTheItemsOfAnOldFile() throws Exception {
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setPath("old", "/x/old.mp3");
        old.write(app(), "old.json");
        service.switchCacheFile("merged.json", false);
        service.setItemStatus("current", CacheItem.Status.READY);
        TestSupport.runStartedServices();

        // MERGE_AND_DELETE makes the loader add old.json's items to the current map, merged.json,
        // and then delete old.json. The test waits for that deletion, not for a broadcast.
        Intent loader = withFilename(new Intent(app(), AudioCacheLoader.class), "old.json").putExtra(EXTRA + "MERGE_AND_DELETE", true);
        Robolectric.buildIntentService(AudioCacheLoader.class, loader).create().handleIntent();
        TestSupport.idleUntil(() -> false == app().getFileStreamPath("old.json").exists());

        assertEquals("/x/old.mp3", service.getItemPath("old"));
        assertEquals(CacheItem.Status.READY, service.getItem("current").status);
        assertFalse(app().getFileStreamPath("old.json").exists());
        // After the merge the deleted file is flagged under a notfound_ key, and no map stays
        // registered for it.
        assertTrue(app().getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_old.json", false));
        assertNull(AudioCacheService.getCacheMap("old.json"));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        String uri = base + "/other.mp3";
        PendingIntent autoplay = PendingIntent.getBroadcast(app(), 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        service.switchCacheFile("first.json", false);
        // The download starts while first.json is current, but it runs only after the switch to
        // second.json. Its result is still written to first.json on disk and is absent from the
        // current map.
        service.download(uri, false, true, autoplay);
        service.switchCacheFile("second.json", false);
        TestSupport.runStartedServices();

        AudioCacheMap first = AudioCacheMap.read(app(), "first.json", null);
        assertEquals(CacheItem.Status.DOWNLOADED, first.getItem(uri).status);
        assertTrue(first.getItem(uri).pinned);
        assertTrue(first.isDownloaded(uri));
        assertFalse(service.isItemCached(uri));
        assertTrue(actions(broadcasts).contains("DOWNLOADED"));
        // The autoplay PendingIntent passed to download has been sent as a broadcast, and it is
        // the first one recorded.
        assertEquals("test.AUTOPLAY", shadowOf(app()).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void missingUnreadableAndUnregisteredFiles() throws Exception {
        service.onStartCommand(withFilename(command("LOAD_CACHE", null), "missing.json"), 0, 1);
        TestSupport.runStartedServices();
        assertEquals(Arrays.asList("ERROR"), actions(broadcasts));

        broadcasts.clear();
        // Mode 0 is Context.MODE_PRIVATE. The file holds text the loader cannot parse, so the
        // loader broadcasts its own ERROR.
        try (FileOutputStream out = app().openFileOutput("bad.json", 0)) {
            out.write("not json".getBytes());
        }
        Robolectric.buildIntentService(AudioCacheLoader.class, withFilename(new Intent(), "bad.json")).create().handleIntent();
        // A saver asked to write a filename with no registered map broadcasts ERROR and creates no
        // file.
        Robolectric.buildIntentService(AudioCacheSaver.class, withFilename(new Intent(), "unregistered.json")).create().handleIntent();
        TestSupport.idleUntil(() -> broadcasts.size() == 2);
        assertEquals(Arrays.asList("ERROR", "ERROR"), actions(broadcasts));
        assertEquals("com.obnelix.rekamansuarahantu.AudioCacheLoader.broadcast.ERROR", broadcasts.get(0).getAction());
        assertFalse(app().getFileStreamPath("unregistered.json").exists());
    }
}

/*
 * Tests AudioCacheService's download, delete and bound-client paths against a local HTTP server,
 * and tests AudioCacheMap on its own. Commands go through onStartCommand as action intents built
 * by command. The downloads the service hands off run only when TestSupport.runStartedServices is
 * called. Broadcasts under the shared BROADCAST prefix are recorded so each test can check which
 * events fired and in what order. The map tests cover eviction of the least recently used item
 * with pinned items kept, merging, and the values returned for unknown URIs.
 */
package com.obnelix.rekamansuarahantu;

import static com.obnelix.rekamansuarahantu.TestSupport.EXTRA;
import static com.obnelix.rekamansuarahantu.TestSupport.actions;
import static com.obnelix.rekamansuarahantu.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;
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
public class AudioCacheServiceTest {
    /**
     * Prefix of every action the cache service broadcasts. AudioCacheFilesTest reuses it.
     */
    static final String BROADCAST = "com.obnelix.rekamansuarahantu.AudioCache.broadcast.";
    private String base;
    private List<Intent> broadcasts;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetBroadcasts();
        base = TestSupport.startServer();
        broadcasts = TestSupport.record(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
                BROADCAST + "DELETED", BROADCAST + "ERROR");
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /**
     * Builds a service command from a short action name. A null fromUri still adds the FROM_URI
     * extra, with a null value.
     */
    static Intent command(String action, String fromUri) {
        Intent intent = new Intent("com.obnelix.rekamansuarahantu.AudioCache.action." + action);
        intent.putExtra(EXTRA + "FROM_URI", fromUri);
        return intent;
    }

    @Test
    public void downloadIntentsFillTheCache() throws Exception {
        for (String uri : new String[] {base + "/one.mp3", base + "/two.mp3"}) {
            // Both commands are queued before any download runs. The recorded order, DOWNLOADING
            // then DOWNLOADED for one URI and then again for the other, shows the downloads ran
            // one after the other.
            service.onStartCommand(command("DOWNLOAD", uri), 0, 1);
        }
        TestSupport.runStartedServices();

        for (String uri : new String[] {base + "/one.mp3", base + "/two.mp3"}) {
            File file = new File(service.getItemPath(uri));
            assertEquals(service.getCachePath(), file.getParent());
            // Each file holds the full 1000-byte body that the test server returns.
            assertEquals(1000, file.length());
            assertTrue(service.getItem(uri).pinned);
            assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
        }
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "DOWNLOADING", "DOWNLOADED"), actions(broadcasts));
        assertTrue(shadowOf(service).isForegroundStopped());

        broadcasts.clear();
        // A URI that is already downloaded is answered with ALREADY_IN_CACHE at once. No download
        // service starts, and the service stays out of the foreground.
        service.onStartCommand(command("DOWNLOAD", base + "/one.mp3"), 0, 2);
        TestSupport.runStartedServices();
        assertEquals(Arrays.asList("ALREADY_IN_CACHE"), actions(broadcasts));
        assertNull(shadowOf(app()).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteIntentRemovesTheFileAndKeepsTheItem() throws Exception {
        String uri = base + "/gone.mp3";
        service.requestDownload(uri);
        TestSupport.runStartedServices();
        File file = new File(service.getItemPath(uri));
        broadcasts.clear();

        service.onStartCommand(command("DELETE", uri), 0, 2);
        // The test waits for the DELETED broadcast rather than running started services.
        TestSupport.idleUntil(() -> false == broadcasts.isEmpty());

        assertEquals(Arrays.asList("DELETED"), actions(broadcasts));
        assertFalse(file.exists());
        // Deleting removes only the file. The item stays in the map, unpinned, READY, and with its
        // old path.
        assertFalse(service.getItem(uri).pinned);
        assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
        assertEquals(file.getPath(), service.getItemPath(uri));
    }

    @Test
    public void aBoundClientControlsItems() throws Exception {
        Intent bindIntent = new Intent(app(), AudioCacheService.class);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bindIntent,
                new ComponentName(app(), AudioCacheService.class), service.onBind(bindIntent));
        List<AudioCacheControl> bound = new ArrayList<>();
        app().bindService(bindIntent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The cast relies on onBind returning a ServiceBinder. Robolectric hands that
                // binder over because it was registered for this intent above.
                bound.add(((ServiceBinder<AudioCacheService>) binder).getService());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        TestSupport.idleUntil(() -> false == bound.isEmpty());

        AudioCacheControl control = bound.get(0);
        assertSame(service, control);
        // Each setter changes only its own field. After size 10 with QUEUED, pinning and then
        // setting size 20 leave the status QUEUED and the size 20.
        control.setItemSizeAndStatus("uri", 10, CacheItem.Status.QUEUED);
        control.setItemPinned("uri", true);
        control.setItemSize("uri", 20);
        assertEquals(20, service.getItem("uri").size);
        assertTrue(service.getItem("uri").pinned);
        assertEquals(CacheItem.Status.QUEUED, service.getItem("uri").status);
        control.setItemStatus("uri", CacheItem.Status.ERROR);
        assertEquals(CacheItem.Status.ERROR, service.getItem("uri").status);
        // An item whose status is ERROR does not count as cached.
        assertFalse(control.isItemCached("uri"));
    }

    @Test
    public void requestsWithoutAUriOrWithTheFileGoneFromDisk() throws Exception {
        // An empty URI is refused before any foreground notification is posted. Deleting a null
        // URI or one never seen returns false.
        assertFalse(service.requestDownload(""));
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertFalse(service.deleteItem(null));
        assertFalse(service.deleteItem(base + "/never.mp3"));

        String uri = base + "/lost.mp3";
        service.requestDownload(uri);
        TestSupport.runStartedServices();
        assertTrue(new File(service.getItemPath(uri)).delete());
        // isItemDownloaded checks the file on disk, so removing the file outside the service turns
        // the answer false.
        assertFalse(service.isItemDownloaded(uri));
        broadcasts.clear();

        // A cached item whose file is gone is deleted at once, quietly, and downloaded again.
        assertTrue(service.deleteItem(uri));
        assertFalse(service.getItem(uri).pinned);
        assertTrue(service.requestDownload(uri));
        TestSupport.runStartedServices();
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), actions(broadcasts));
        assertTrue(service.isItemDownloaded(uri));
    }

    @Test
    public void theMapEvictsLeastRecentlyUsedUnpinnedItems() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity is 2. The listener logs each deletion it receives as the URI followed by the
        // result.
        AudioCacheMap map = new AudioCacheMap(2, (fromUri, path, result) -> deleted.add(fromUri + " " + result));
        File file = new File(app().getCacheDir(), "a.mp3");
        assertTrue(file.createNewFile());
        map.setPath("a", file.getPath());
        map.setPinned("b", true);
        map.setStatus("c", CacheItem.Status.READY);
        map.setStatus("d", CacheItem.Status.READY);

        // Trace: adding c makes three items, so a, the oldest unpinned item, is evicted. Its file
        // is deleted and reported with the result true.
        assertEquals(Arrays.asList("a true"), deleted);
        assertFalse(file.exists());
        assertFalse(map.isCached("a"));
        assertTrue(map.getItem("b").pinned);
        // b is older than c but pinned, so c goes for d.
        assertEquals(CacheItem.Status.READY, map.getItem("d").status);
        assertEquals("", map.getPath("c"));
    }

    @Test
    public void mergeAddsOnlyMissingItemsAndUnknownUrisAreEmpty() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setPath("a", "/x/a.mp3");
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setPath("a", "/other/a.mp3");
        other.setPath("b", "/other/b.mp3");
        // merge keeps a's existing path and adds only b, which the map did not hold.
        map.merge(other);

        assertEquals("/x/a.mp3", map.getPath("a"));
        // getName returns the last segment of the stored path.
        assertEquals("b.mp3", map.getName("b"));
        assertEquals("", map.getPath("unknown"));
        assertEquals("", map.getName("unknown"));
        // An unknown URI yields empty strings and a READY item instead of null, and it does not
        // count as downloaded.
        assertFalse(map.isDownloaded("unknown"));
        assertEquals(CacheItem.Status.READY, map.getItem("unknown").status);
        // generatePath keeps the URL's extension and drops the query, and different URLs get
        // different paths.
        assertTrue(map.generatePath("http://h/x.ogg?q=1").endsWith(".ogg"));
        assertFalse(map.generatePath("http://h/x.ogg").equals(map.generatePath("http://h/y.ogg")));
    }
}

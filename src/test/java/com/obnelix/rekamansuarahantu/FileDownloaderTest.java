/*
 * Runs FileDownloader as an IntentService against a local HTTP server and checks the file it
 * writes and the broadcasts it sends. request builds a download intent with a source, a target, an
 * accept header, rejected MIME types and a timestamp. run handles the intent and waits for a
 * broadcast. The tests cover a plain download, a folder target, progress on large files, errors
 * that leave no file, and cancelling a running download from another thread.
 */
package com.obnelix.rekamansuarahantu;

import static com.obnelix.rekamansuarahantu.TestSupport.EXTRA;
import static com.obnelix.rekamansuarahantu.TestSupport.actions;
import static com.obnelix.rekamansuarahantu.TestSupport.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String BROADCAST = "com.obnelix.rekamansuarahantu.FileDownloader.broadcast.";
    private String base;
    private File dir;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetBroadcasts();
        base = TestSupport.startServer();
        dir = app().getCacheDir();
        broadcasts = TestSupport.record(BROADCAST + "DOWNLOADING", BROADCAST + "PROGRESS", BROADCAST + "DOWNLOADED",
                BROADCAST + "ERROR", BROADCAST + "CANCELLED");
    }

    /**
     * Every request rejects text/html responses and carries TIMESTAMP 42. The downloader hands
     * that timestamp back in its DOWNLOADED broadcast.
     */
    private Intent request(String path, String toPath) {
        Intent intent = new Intent(app(), FileDownloader.class);
        intent.putExtra(EXTRA + "FROM_URI", base + path);
        intent.putExtra(EXTRA + "TO_PATH", toPath);
        intent.putExtra(EXTRA + "ACCEPT_HEADER", "audio/*");
        intent.putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        intent.putExtra(EXTRA + "TIMESTAMP", 42L);
        return intent;
    }

    private void run(Intent intent) throws Exception {
        Robolectric.buildIntentService(FileDownloader.class, intent).create().handleIntent();
        // Waits until at least one broadcast has arrived before the assertions read the list.
        TestSupport.idleUntil(() -> false == broadcasts.isEmpty());
    }

    @Test
    public void downloadsTheFileAndBroadcastsWithTheRequestExtras() throws Exception {
        File file = new File(dir, "a.mp3");
        run(request("/a.mp3", file.getPath()));

        // The file must equal, byte for byte, the 1000-byte body the test server generates for
        // this path.
        assertArrayEquals(TestSupport.body("/a.mp3", 1000), Files.readAllBytes(file.toPath()));
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), actions(broadcasts));
        Intent downloaded = broadcasts.get(1);
        assertEquals(base + "/a.mp3", downloaded.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getAbsolutePath(), downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(42L, downloaded.getLongExtra(EXTRA + "TIMESTAMP", 0));
    }

    @Test
    public void aFolderTargetTakesTheFileNameOfTheUrl() throws Exception {
        // When TO_PATH is a folder, the file takes the URL's last segment as its name, so /b.mp3
        // becomes dir/b.mp3.
        run(request("/b.mp3", dir.getPath()));
        assertEquals(new File(dir, "b.mp3").getAbsolutePath(), broadcasts.get(1).getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void largeFilesReportProgress() throws Exception {
        File file = new File(dir, "big.mp3");
        run(request("/slow/big.mp3", file.getPath()));
        // Every 2 MiB of the 6 MiB: two or three, as the reads happen to end.
        List<String> actions = actions(broadcasts);
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "PROGRESS"), actions.subList(0, 3));
        assertEquals("DOWNLOADED", actions.get(actions.size() - 1));
        long progress = broadcasts.get(1).getLongExtra(EXTRA + "PROGRESS_BYTES", 0);
        // 2L << 20 is 2,097,152 bytes and 4L << 20 is 4,194,304, so the first PROGRESS report
        // falls after the first 2 MiB and before the second.
        assertTrue(progress >= 2L << 20 && progress < 4L << 20);
        // 6L << 20, or 6,291,456 bytes, is the full size of the slow body.
        assertEquals(6L << 20, broadcasts.get(1).getLongExtra(EXTRA + "TOTAL_BYTES", 0));
    }

    @Test
    public void errorsLeaveNoFile() throws Exception {
        // /page.html is refused for its text/html type, and /missing gets a 404. Both end in ERROR
        // after DOWNLOADING, with the reason in ERROR_MESSAGE.
        for (String path : new String[] {"/page.html", "/missing"}) {
            broadcasts.clear();
            File file = new File(dir, "error");
            run(request(path, file.getPath()));
            assertEquals(path, Arrays.asList("DOWNLOADING", "ERROR"), actions(broadcasts));
            assertTrue(broadcasts.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains(path.equals("/missing") ? "404" : "text/html"));
            assertFalse(file.exists());
        }

        broadcasts.clear();
        Intent noUri = request("/a.mp3", dir.getPath());
        noUri.removeExtra(EXTRA + "FROM_URI");
        run(noUri);
        // Without FROM_URI the downloader reports ERROR alone, with no DOWNLOADING before it, and
        // gives the invalid-parameters string as the message.
        assertEquals(Arrays.asList("ERROR"), actions(broadcasts));
        assertEquals(app().getString(R.string.error_invalid_parameters), broadcasts.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        File file = new File(dir, "cancelled.mp3");
        Intent intent = request("/slow/cancelled.mp3", file.getPath());
        IntentServiceController<FileDownloader> controller = Robolectric.buildIntentService(FileDownloader.class, intent).create();
        // onHandleIntent blocks until the download ends, so it runs on its own thread. Meanwhile
        // this thread waits for DOWNLOADING and then sends CANCEL, naming the download by the same
        // FROM_URI.
        Thread worker = new Thread(() -> controller.get().onHandleIntent(intent));
        worker.start();
        TestSupport.idleUntil(() -> false == broadcasts.isEmpty());

        Intent cancel = new Intent("com.obnelix.rekamansuarahantu.FileDownloader.action.CANCEL");
        cancel.putExtra(EXTRA + "FROM_URI", base + "/slow/cancelled.mp3");
        controller.get().onStartCommand(cancel, 0, 2);
        // Waits up to 10 s for the worker. The always-true idleUntil then delivers what is
        // pending.
        worker.join(10000);
        TestSupport.idleUntil(() -> true);

        assertTrue(actions(broadcasts).contains("CANCELLED"));
        assertFalse(actions(broadcasts).contains("DOWNLOADED"));
        assertFalse(file.exists());
    }
}

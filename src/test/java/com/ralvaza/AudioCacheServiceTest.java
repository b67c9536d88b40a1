/*
 * Robolectric tests that drive AudioCacheService through the controller returned by binding it,
 * against a local HTTP server started per test. They cover bookkeeping of cache entries, downloads
 * and their failures, cancelling a running download and deleting files. They also cover dropping
 * the least recently used entry and saving, switching and merging cache files. Each test records
 * the local broadcasts it expects before triggering them, then runs the started services through
 * Host and checks statuses, broadcasts and files on disk.
 */
package com.ralvaza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Fixed bytes, so a cached file can be compared byte for byte; nothing decodes them as audio.
     */
    static final byte[] TRACK = "not really an mp3, but the bytes of one".getBytes();

    private final Application app = Host.app();
    /**
     * Holds /slow responses halfway until counted down, by the cancel test or by tearDown, so no
     * handler stays blocked.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private AudioCacheController controller;

    /**
     * Serves TRACK as audio, a page as text/html, 404 under /missing, and under /slow TRACK twice,
     * the second time only once released.
     */
    static HttpServer serve(final CountDownLatch release) throws IOException {
        // Port 0 lets the system pick a free port; setUp reads the actual one to build base.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", (HttpExchange exchange) -> {
            String path = exchange.getRequestURI().getPath();
            // Paths ending in .html are served as text/html with a charset parameter, which the
            // downloader strips before rejecting the type.
            boolean page = path.endsWith(".html");
            exchange.getResponseHeaders().add("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            // A length of 0 makes HttpServer send a chunked body, so the client sees no content
            // length; /missing still sends a body with its 404.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, 0);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(TRACK);
                // Flushed so the client gets the first copy before a /slow handler blocks.
                body.flush();
                if (path.startsWith("/slow")) {
                    // Waits at most five seconds, so a test that never releases still finishes.
                    release.await(5, TimeUnit.SECONDS);
                    body.write(TRACK);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching InterruptedException cleared.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        return server;
    }

    @Before
    public void setUp() throws IOException {
        Host.reset();
        server = serve(release);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        controller = bind();
    }

    @After
    public void tearDown() {
        // Releases any stalled /slow handler before stopping the server, and restores
        // connectivity, since ConnectivityChecker keeps it in a static field shared by every test.
        release.countDown();
        server.stop(0);
        connectivity(true);
    }

    @SuppressWarnings("unchecked")
    private AudioCacheController bind() {
        // Tells Robolectric which binder to hand out for AudioCacheService: the one the service
        // itself returns from onBind.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                Host.cacheService().get().onBind(new Intent()));
        final AudioCacheController[] bound = new AudioCacheController[1];
        app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The cast relies on onBind returning a ServiceBinder of the service, and the
                // service object serves as the controller.
                bound[0] = ((ServiceBinder<AudioCacheService>) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Forgets services started during binding, so tests that check started services see only
        // those their own steps start.
        shadowOf(app).clearStartedServices();
        Host.idle();
        // Null if onServiceConnected has not run by the time Host.idle() returns.
        return bound[0];
    }

    private void connectivity(boolean available) {
        // NO_CONNECTIVITY is the inverse of available, as ConnectivityChecker reads it.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !available));
        Host.idle();
    }

    /**
     * Keeps, in order, the status names broadcast for one key, e.g. [QUEUED, ERROR].
     */
    private static List<String> statuses(List<Intent> changes, String key) {
        List<String> statuses = new ArrayList<>();
        for (Intent change : changes) {
            if (key.equals(change.getStringExtra(AudioCacheService.EXTRA_FILE))) {
                statuses.add(change.getStringExtra(AudioCacheService.EXTRA_STATUS));
            }
        }
        return statuses;
    }

    private static List<String> actions(List<Intent> broadcasts, String extra) {
        List<String> actions = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            // Keeps the action's last dot-separated word and the extra, e.g. an action ending in
            // .DOWNLOADED with path p gives "DOWNLOADED p"; a missing extra prints null.
            actions.add(broadcast.getAction().replaceAll(".*\\.", "") + " " + broadcast.getStringExtra(extra));
        }
        return actions;
    }

    private String download(String uri) {
        // Recording starts before the download, so the DOWNLOADED broadcast is caught; get(0)
        // fails the test if none came.
        List<Intent> downloaded = Host.record(AudioCacheService.BROADCAST_DOWNLOADED);
        assertTrue(controller.download(uri));
        Host.runStartedServices();
        return downloaded.get(0).getStringExtra(AudioCacheService.EXTRA_TO_PATH);
    }

    private void writeCacheFile(String name, String key) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        // Writes a cache file holding only key, with item number 7, which the tests look for after
        // loading it.
        map.setItemNumber(key, 7);
        map.save(app.getFileStreamPath(name));
    }

    private static Intent cacheIntent(String action) {
        return new Intent(action, null, Host.app(), AudioCacheService.class);
    }

    @Test
    public void bookkeepingThroughTheBinder() {
        List<Intent> changes = Host.record(AudioCacheService.BROADCAST_STATUS_CHANGE);
        controller.setItemNumberState("key", 3, CacheItem.Status.QUEUED);
        controller.setItemState("key", CacheItem.Status.ERROR);
        // Setting ERROR a second time broadcasts no further change, since only QUEUED then ERROR
        // are expected below.
        controller.setItemState("key", CacheItem.Status.ERROR);
        // Changing the number or the flag broadcasts no status change.
        controller.setItemNumber("key", 4);
        controller.setItemFlag("key", true);
        Host.idle();

        CacheItem item = controller.getItem("key");
        // The later setItemNumber overrides the 3 from setItemNumberState.
        assertEquals(4, item.itemNumber);
        assertEquals(CacheItem.Status.ERROR, item.status);
        assertEquals(Arrays.asList("QUEUED", "ERROR"), statuses(changes, "key"));
        assertTrue(controller.isItemPresent("key"));
        assertFalse(controller.isItemPresent("other"));
        // An absent key yields an empty READY item, not null.
        assertEquals(CacheItem.Status.READY, controller.getItem("other").status);
        // A flag without a file name is no file
        assertFalse(controller.hasItemFile("key"));
        assertEquals("", controller.getItemPath("key"));
        // A path that no entry owns maps to an empty key.
        assertEquals("", controller.getItemKey(controller.getCacheDirectory() + "/none.mp3"));
    }

    @Test
    public void downloadPutsTheTrackInTheCache() throws Exception {
        String uri = base + "/track.mp3";
        List<Intent> changes = Host.record(AudioCacheService.BROADCAST_STATUS_CHANGE);
        List<Intent> client = Host.record(AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED);
        // Sent when the download ends; the last assertion finds it as the app's first broadcast.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);

        assertTrue(controller.downloadItem(uri, false, true, autoplay));
        AudioCacheService service = Host.cacheService().get();
        // The service holds a foreground notification while the download is pending, and stops it
        // once the download is done.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        Host.runStartedServices();

        // QUEUED on request, then the downloader's DOWNLOADING and DOWNLOADED, all keyed by URI.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(changes, uri));
        String path = controller.getItemPath(uri);
        // The client broadcasts carry the cache path, not the URI.
        assertEquals(Arrays.asList("DOWNLOADING " + path, "DOWNLOADED " + path), actions(client, AudioCacheService.EXTRA_TO_PATH));
        assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
        // The cache file name keeps the URI's extension.
        assertTrue(path.endsWith(".mp3"));
        assertTrue(controller.hasItemFile(uri));
        assertEquals(uri, controller.getItemKey(path));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void sameUriAgainIsAlreadyInCache() {
        String uri = base + "/track.mp3";
        String path = download(uri);
        List<Intent> client = Host.record(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);

        assertTrue(controller.download(uri));
        Host.idle();

        // No service is started: the cached file answers the request at once.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(Arrays.asList("ALREADY_IN_CACHE " + path), actions(client, AudioCacheService.EXTRA_TO_PATH));
        assertTrue(shadowOf(Host.cacheService().get()).isForegroundStopped());
    }

    @Test
    public void failedDownloadsAreErrors() throws IOException {
        int closedPort;
        // Binding and closing a socket yields a port nothing listens on, so the connection is
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Three failures: HTTP 404, the unacceptable text/html type and a refused connection. Each
        // must end in ERROR, with one error broadcast and no file.
        for (String uri : new String[] {base + "/missing.mp3", base + "/page.html", "http://127.0.0.1:" + closedPort + "/a.mp3"}) {
            List<Intent> errors = Host.record(AudioCacheService.BROADCAST_ERROR);
            assertTrue(controller.download(uri));
            Host.runStartedServices();
            assertEquals(uri, CacheItem.Status.ERROR, controller.getItem(uri).status);
            assertEquals(uri, 1, errors.size());
            assertFalse(uri, new File(controller.getItemPath(uri)).exists());
        }

        // Without connectivity, download() refuses at once and starts no service.
        connectivity(false);
        assertFalse(controller.download(base + "/track.mp3"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        final String uri = base + "/slow.mp3";
        // Builds the path the cache will use, with a throwaway map that only names the file.
        final String path = controller.getCacheDirectory() + "/" + new AudioCacheMap(1, null).createFileName(uri);
        final NotificationManager notifications = (NotificationManager) Host.cacheService().get().getSystemService(Context.NOTIFICATION_SERVICE);
        controller.download(uri);
        // Built by hand, so the test can feed it the intents the controller starts.
        final FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        // On the service's own worker thread, as the system runs it, so CANCEL queues behind it
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // Progress above zero means the first copy is written and the download is stalled before
        // the second one.
        Host.await(() -> {
            Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return progress != null && progress.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        // The partial file is on disk before the cancel.
        assertTrue(new File(path).exists());

        controller.cancelDownload(uri);
        // The cancel reaches onStartCommand, which marks the URI at once while the worker is still
        // stalled.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Lets the stalled read return, so the loop sees the mark and stops.
        release.countDown();

        Host.await(() -> controller.getItem(uri).status == CacheItem.Status.CANCELLED);
        // A cancelled download leaves no partial file.
        assertFalse(new File(path).exists());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String uri = base + "/track.mp3";
        String path = download(uri);
        String other = base + "/other.mp3";
        String otherPath = download(other);
        final List<Intent> deleted = Host.record(AudioCacheService.BROADCAST_DELETED);

        // Deleting an unknown key reports false.
        assertFalse(controller.deleteItem(base + "/unknown.mp3"));
        // A local file needs no network
        connectivity(false);
        // Runs the delete intent directly, with the network off.
        Host.run(cacheIntent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, uri));
        Host.await(() -> deleted.size() == 1);

        assertFalse(new File(path).exists());
        assertEquals(path, deleted.get(0).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(controller.hasItemFile(uri));
        // The entry stays, back at READY with no file.
        assertEquals(CacheItem.Status.READY, controller.getItem(uri).status);

        // The service may go before the delete ends
        assertTrue(controller.deleteItem(other));
        // Destroying the service right after the request must not stop the pending delete.
        Host.cacheService().destroy();
        Host.await(() -> deleted.size() == 2);
        assertFalse(new File(otherPath).exists());
    }

    @Test
    public void capacityDropsTheLeastRecentlyUsedEntry() {
        String first = base + "/track.mp3";
        String path = download(first);
        List<Intent> deleted = Host.record(AudioCacheService.BROADCAST_DELETED);

        // Adding as many new entries as the cache holds pushes the downloaded first entry out; its
        // file is deleted and one DELETED broadcast names it.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            controller.setItemState(base + "/" + i, CacheItem.Status.QUEUED);
        }
        Host.idle();

        assertFalse(controller.isItemPresent(first));
        assertFalse(new File(path).exists());
        assertEquals(Arrays.asList("DELETED " + first), actions(deleted, AudioCacheService.EXTRA_FROM_URI));
    }

    @Test
    public void saveCacheSwitchesToAnotherFile() throws IOException {
        // Puts a file named second on disk, holding b with number 7.
        writeCacheFile("second", "b");
        controller.setItemNumber("d", 4);
        controller.saveCache("first");
        Host.runStartedServices();
        // The first file takes in the entries of the default cache
        assertTrue(controller.isItemPresent("d"));
        controller.setItemNumber("a", 1);
        List<Intent> client = Host.record(AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_LOADED);

        // Saves the current cache as first and switches to second; c is set before the services
        // run.
        controller.saveCache("second");
        controller.setItemNumber("c", 3);
        Host.runStartedServices();

        // The current cache is saved under its old name first, then the new file is loaded.
        assertEquals(Arrays.asList("SAVED first", "LOADED second"), actions(client, AudioCacheService.EXTRA_FILENAME));
        // After the switch the cache holds b from second and c, set since, while a went only into
        // first.
        assertEquals(7, controller.getItem("b").itemNumber);
        assertTrue(controller.isItemPresent("c"));
        assertFalse(controller.isItemPresent("a"));
        assertTrue(AudioCacheMap.load(app.getFileStreamPath("first")).isItemPresent("a"));
    }

    @Test
    public void saveAndReloadTheCurrentFile() throws Exception {
        List<Intent> client = Host.record(AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_LOADED,
                AudioCacheService.BROADCAST_ERROR);
        controller.saveCache("current");
        Host.runStartedServices();
        // A plain save of the current file.
        Host.run(cacheIntent(AudioCacheService.ACTION_SAVE_CACHE));
        Thread.sleep(2);
        // A change while a save runs is saved again
        controller.setItemState("x", CacheItem.Status.QUEUED);
        Host.runStartedServices();
        // Runs a save flagged ONLY_IF_CHANGED after the change above.
        Host.run(cacheIntent(AudioCacheService.ACTION_SAVE_CACHE).putExtra("com.ralvaza.extra.ONLY_IF_CHANGED", true));
        Host.runStartedServices();
        Host.run(cacheIntent(AudioCacheService.ACTION_SAVE_CACHE).putExtra("com.ralvaza.extra.ONLY_IF_CHANGED", true));
        // Nothing has changed since, so the second such request starts no service.
        assertNull(shadowOf(app).getNextStartedService());

        Thread.sleep(2);
        // This change after the save is lost when the file is loaded back.
        controller.setItemState("x", CacheItem.Status.ERROR);
        Host.run(cacheIntent(AudioCacheService.ACTION_LOAD_CACHE));
        Host.runStartedServices();

        // A missing file first, then the saved entry back from the file
        assertEquals(Arrays.asList("ERROR null", "SAVED current", "SAVED current", "LOADED current"),
                actions(client, AudioCacheService.EXTRA_FILENAME));
        // The reload restored the saved QUEUED over the later ERROR.
        assertEquals(CacheItem.Status.QUEUED, controller.getItem("x").status);
        Host.run(cacheIntent(AudioCacheService.ACTION_SAVE_CACHE).putExtra("com.ralvaza.extra.ONLY_IF_CHANGED", true));
        // After the reload, a save flagged ONLY_IF_CHANGED starts AudioCacheSaver.
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void requestLoadMergesAnotherFile() throws Exception {
        writeCacheFile("other", "o");
        controller.setItemNumber("p", 1);
        List<Intent> client = Host.record(AudioCacheService.BROADCAST_LOADED);

        // Merges other into the current cache rather than switching to it.
        controller.requestLoad("other");
        Host.runStartedServices();
        // The merged file is deleted once loaded.
        Host.await(() -> !app.getFileStreamPath("other").exists());

        assertEquals(Arrays.asList("LOADED other"), actions(client, AudioCacheService.EXTRA_FILENAME));
        assertEquals(7, controller.getItem("o").itemNumber);
        // Entries already present, like p, are kept.
        assertTrue(controller.isItemPresent("p"));
        controller.requestLoad("other");
        // Asking again for the now deleted file starts nothing.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadAfterASwitchIsWrittenToItsOwnFile() throws IOException {
        String uri = base + "/track.mp3";
        controller.saveCache("A");
        Host.runStartedServices();
        List<Intent> client = Host.record(AudioCacheService.BROADCAST_DOWNLOADED);

        controller.download(uri);
        // The switch to B is asked while the download is still queued.
        controller.saveCache("B");
        Host.runStartedServices();

        // The download still completes after the switch.
        assertEquals(Arrays.asList("DOWNLOADED " + uri), actions(client, AudioCacheService.EXTRA_FROM_URI));
        AudioCacheMap a = AudioCacheMap.load(app.getFileStreamPath("A"));
        // Its result is written into A, the cache that was current when it was requested, with
        // status DOWNLOADED and the file present.
        assertTrue(a.hasItemFile(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, a.getItemStatus(uri));
        assertTrue(new File(a.getItemPath(uri)).exists());
        // B, now current, has no entry for the downloaded URI.
        assertFalse(controller.isItemPresent(uri));
    }
}

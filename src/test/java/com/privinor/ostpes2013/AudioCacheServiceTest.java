/*
 * Drives AudioCacheService under Robolectric against a local HTTP server on a free port and
 * records the service's broadcasts. Each test sends an action through startCommand. When the
 * service asks for FileDownloader, AudioCacheSaver or AudioCacheLoader, the test starts that
 * service by hand from the recorded intent, because Robolectric only records start requests.
 * Broadcasts, cache state and files on disk are then checked. The server answers "/missing" with
 * 404, "/page" with an HTML type, and any other path with the AUDIO bytes.
 */
package com.privinor.ostpes2013;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Parcel;

import com.privinor.ostpes2013.CacheItem.CacheItemStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String ACTION = "com.privinor.ostpes2013.AudioCache.action.";
    private static final String BROADCAST = "com.privinor.ostpes2013.AudioCache.broadcast.";
    private static final String EXTRA = "com.privinor.ostpes2013.extra.";
    /**
     * Compared byte for byte with the downloaded file.
     */
    private static final byte[] AUDIO = { 'I', 'D', '3', 0, 1, 2, 3 };

    private Application app;
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private BroadcastRecorder broadcasts;
    /**
     * Raised for every command after the first, so each startCommand gets its own id.
     */
    private int startId = 1;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final boolean found = !exchange.getRequestURI().getPath().equals("/missing");
            final byte[] body = found ? AUDIO : new byte[0];
            exchange.getResponseHeaders().add("Content-Type", exchange.getRequestURI().getPath().equals("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // For a 404 the length -1 means no body. Writing the empty array and closing the
            // stream still ends the exchange.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();

        app = RuntimeEnvironment.getApplication();
        final List<String> actions = new ArrayList<String>();
        for (String action : Arrays.asList("STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED")) {
            actions.add(BROADCAST + action);
        }
        broadcasts = new BroadcastRecorder(app, actions.toArray(new String[0]));
        // Every test begins with the service created and started once with the START action and id
        // 1.
        controller = Robolectric.buildService(AudioCacheService.class, new Intent(ACTION + "START")).create().startCommand(0, startId);
        service = controller.get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(final String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void send(final String action, final String extra, final String value) {
        // The same service instance handles every command. Only the intent and the start id
        // change.
        controller.withIntent(new Intent(ACTION + action).putExtra(EXTRA + extra, value)).startCommand(0, ++startId);
    }

    /** Starts the service that AudioCacheService asked for, as Android would. */
    private Intent startRequested(final Class<? extends Service> serviceClass) {
        // Takes the oldest recorded start request, and the assert fails if the service asked for a
        // different class.
        final Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        // A fresh instance of the worker service handles the intent, and its outcome reaches the
        // recorder through the service's relayed broadcasts.
        Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
        return intent;
    }

    private String download(final String path) throws Exception {
        send("DOWNLOAD", "FROM_URI", url(path));
        startRequested(FileDownloader.class);
        // Both progress broadcasts must arrive before the helper returns the URL.
        broadcasts.await(BROADCAST + "DOWNLOADING");
        broadcasts.await(BROADCAST + "DOWNLOADED");
        return url(path);
    }

    @Test
    public void boundClientUsesCacheApiAndSeesStatusChanges() throws Exception {
        // The cast holds only because onBind returns a ServiceBinder of the service itself.
        final CacheApi api = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        assertSame(service, api);
        final List<String> heard = new ArrayList<String>();
        // The listener records its calls synchronously, so the list can be checked right after
        // setStatus.
        api.setListener((fileName, status) -> heard.add(fileName + " " + status));

        api.setStatus("a", CacheItemStatus.QUEUED);
        assertTrue(api.contains("a"));
        assertEquals(Arrays.asList("a QUEUED"), heard);
        // Apart from calling the listener, the service must also broadcast STATUS_CHANGE with FILE
        // and STATUS extras.
        final Intent change = broadcasts.await(BROADCAST + "STATUS_CHANGE");
        assertEquals("a", change.getStringExtra(EXTRA + "FILE"));
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));

        api.setLocalPath("a", api.generatePath("a"));
        assertEquals(new File(api.getCachePath()), new File(api.getLocalPath("a")).getParentFile());
        // Different names give different paths, through their name-based UUIDs.
        assertNotEquals(api.generatePath("a"), api.generatePath("b"));
        assertFalse(api.isCached("a"));
        api.setFlag("a", true);
        assertTrue(api.isCached("a"));
        api.setProgressAndStatus("a", 50, CacheItemStatus.DOWNLOADING);
        assertEquals(50, api.getItem("a").progress);
        assertEquals(CacheItemStatus.DOWNLOADING, api.getStatus("a"));
        // An unknown name reads as NONE without being added, as the next assert confirms.
        assertEquals(CacheItemStatus.NONE, api.getStatus("b"));
        assertFalse(api.contains("b"));
    }

    @Test
    public void mapReadsBackFromParcel() {
        final AudioCacheMap map = new AudioCacheMap();
        map.setProgressAndStatus("a", 7, CacheItemStatus.ERROR);
        map.setLocalPath("a", "/x/a");
        // Setting only the flag still creates item b, so it survives the trip through the parcel.
        map.setFlag("b", true);
        final Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // The read must start at the beginning of what was written.
        parcel.setDataPosition(0);
        final AudioCacheMap read = AudioCacheMap.CREATOR.createFromParcel(parcel);
        assertEquals(map.getCachePath(), read.getCachePath());
        assertEquals(7, read.getItem("a").progress);
        assertEquals(CacheItemStatus.ERROR, read.getStatus("a"));
        assertEquals("/x/a", read.getLocalPath("a"));
        assertTrue(read.isCached("b"));
        // a has a path and a status but no flag, so it is not cached.
        assertFalse(read.isCached("a"));
    }

    @Test
    public void downloadCachesFileAndAnswersFromCacheAfter() throws Exception {
        final String uri = download("/song.mp3");
        assertTrue(service.isCached(uri));
        assertEquals(CacheItemStatus.DOWNLOADED, service.getStatus(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getLocalPath(uri)).toPath()));

        // A second request for a cached name is answered from the cache: the test expects
        // ALREADY_IN_CACHE, the status READY, and no new downloader start.
        send("DOWNLOAD", "FROM_URI", uri);
        assertEquals(uri, broadcasts.await(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(CacheItemStatus.READY, service.getStatus(uri));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadOfPageOrMissingFileEndsInError() throws Exception {
        // "/page" answers 200 with an HTML type and "/missing" answers 404. Both must end in
        // ERROR, uncached, with no file left behind.
        for (String path : Arrays.asList("/page", "/missing")) {
            send("DOWNLOAD", "FROM_URI", url(path));
            startRequested(FileDownloader.class);
            final Intent error = broadcasts.await(BROADCAST + "ERROR");
            assertEquals(url(path), error.getStringExtra(EXTRA + "FILE"));
            assertFalse(error.getStringExtra(EXTRA + "ERROR_MESSAGE").isEmpty());
            assertEquals(CacheItemStatus.ERROR, service.getStatus(url(path)));
            assertFalse(service.isCached(url(path)));
            // getLocalPath still gives a path, but no file may remain at it.
            assertFalse(new File(service.getLocalPath(url(path))).exists());
        }
    }

    @Test
    public void deleteRemovesCachedFileOrReportsFailure() throws Exception {
        final String uri = download("/song.mp3");
        final File file = new File(service.getLocalPath(uri));
        send("DELETE", "FROM_URI", uri);
        assertEquals(uri, broadcasts.await(BROADCAST + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        // A successful delete clears the flag and sets the status to READY, not NONE.
        assertEquals(CacheItemStatus.READY, service.getStatus(uri));

        // A folder that holds a file can't be deleted.
        assertTrue(new File(file, "inner").mkdirs());
        service.setFlag(uri, true);
        send("DELETE", "FROM_URI", uri);
        final Intent error = broadcasts.await(BROADCAST + "ERROR");
        // The error text is the string resource, formatted with the file's path.
        assertEquals(app.getString(R.string.unable_to_delete_file, file.getPath()), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // A failed delete keeps the item cached.
        assertTrue(service.isCached(uri));

        // The service may be destroyed before the delete reports back.
        assertTrue(new File(file, "inner").delete());
        send("DELETE", "FROM_URI", uri);
        // The DELETED broadcast must still arrive even though the service is destroyed right after
        // the request.
        controller.destroy();
        assertEquals(uri, broadcasts.await(BROADCAST + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(file.exists());
    }

    @Test
    public void savedCacheLoadsBackAndIsSavedAgainOnDestroy() throws Exception {
        service.setLocalPath("a", "/x/a");
        service.setFlag("a", true);
        service.setStatus("a", CacheItemStatus.DOWNLOADED);
        // An empty FILENAME makes the service use its default file name, as the next asserts
        // check.
        send("SAVE_CACHE", "FILENAME", "");
        final Intent save = startRequested(AudioCacheSaver.class);
        assertEquals("com.privinor.ostpes2013_cache.dat", broadcasts.await(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals("com.privinor.ostpes2013_cache.dat", save.getStringExtra(EXTRA + "FILENAME"));

        // These changes come after the save, so the load must undo them: the flag back on and b
        // gone, because the loaded map replaces the whole current one.
        service.setFlag("a", false);
        service.setStatus("b", CacheItemStatus.QUEUED);
        send("LOAD_CACHE", "FILENAME", "com.privinor.ostpes2013_cache.dat");
        startRequested(AudioCacheLoader.class);
        broadcasts.await(BROADCAST + "LOADED");
        assertTrue(service.isCached("a"));
        assertEquals("/x/a", service.getLocalPath("a"));
        assertEquals(CacheItemStatus.DOWNLOADED, service.getStatus("a"));
        assertFalse(service.contains("b"));

        // The loaded map must still report status changes as broadcasts. The loop skips older
        // STATUS_CHANGE broadcasts until the READY one arrives.
        service.setStatus("a", CacheItemStatus.READY);
        Intent change;
        do {
            change = broadcasts.await(BROADCAST + "STATUS_CHANGE");
        } while (!"READY".equals(change.getStringExtra(EXTRA + "STATUS")));

        // Destroying the service must ask AudioCacheSaver to save to the default file.
        controller.destroy();
        assertEquals("com.privinor.ostpes2013_cache.dat", startRequested(AudioCacheSaver.class).getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void loadOfMissingFileEndsInError() throws Exception {
        // none.dat was never written, so the loader cannot open it and the service reports ERROR.
        send("LOAD_CACHE", "FILENAME", "none.dat");
        startRequested(AudioCacheLoader.class);
        broadcasts.await(BROADCAST + "ERROR");
    }

    @Test
    public void loadAskedForDuringSaveStartsAfterIt() throws Exception {
        send("SAVE_CACHE", "FILENAME", "c.dat");
        // The save request is taken but not yet run, so the save counts as still in progress.
        final Intent save = shadowOf(app).getNextStartedService();
        send("LOAD_CACHE", "FILENAME", "c.dat");
        // A load asked for while the save is in progress must be held rather than started.
        assertNull(shadowOf(app).getNextStartedService());

        Robolectric.buildService(AudioCacheSaver.class, save).create().startCommand(0, 1);
        broadcasts.await(BROADCAST + "SAVED");
        // Once SAVED arrives, the held load starts with the same file name.
        assertEquals("c.dat", startRequested(AudioCacheLoader.class).getStringExtra(EXTRA + "FILENAME"));
        broadcasts.await(BROADCAST + "LOADED");
    }
}

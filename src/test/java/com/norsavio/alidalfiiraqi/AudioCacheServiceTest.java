/*
 * Tests AudioCacheService against a loopback HttpServer started for each test, which answers every
 * path with CLIP. Paths ending in .html come back as text/html, /missing paths as 404, and /slow
 * paths as an endless chunked body until tearDown releases the latch. The service is reached as a
 * screen reaches it: started by intent, then bound through ServiceBinder. deliver() keeps one
 * ServiceController per class so that repeated starts reach the same instance. await() runs the
 * services the cache starts, the main looper and the broadcast list until the expected broadcast
 * arrives.
 */
package com.norsavio.alidalfiiraqi;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Action and extra prefixes of the intents sent to the service; send() appends the action and
     * extra names to them.
     */
    private static final String ACTION = "com.norsavio.alidalfiiraqi.AudioCache.action.";
    private static final String EXTRA = "com.norsavio.alidalfiiraqi.extra.";
    /**
     * Prefix of the broadcasts the service sends back, which await() matches on.
     */
    private static final String SENT = "com.example.audioplayer.AudioCache.broadcast.";
    /**
     * Body served for every path: 500 copies of a 17-character ASCII string, 8500 bytes in all.
     */
    private static final byte[] CLIP = "ID3 a short clip ".repeat(500).getBytes(UTF_8);

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class name, so a second start reaches the existing instance as it
     * would on Android.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Stays at 1 until tearDown, which keeps /slow responses streaming; counting it down ends
     * their loop.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    /**
     * Accept header of the latest request, written on a server thread and read on the test thread,
     * hence volatile.
     */
    private volatile String accept;
    private AudioCacheService cache;
    /**
     * Increasing start id handed to each startCommand.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // "slow" keeps sending, in chunks, until the test ends.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, path.startsWith("/slow") ? 0 : CLIP.length);
            try (OutputStream out = exchange.getResponseBody()) {
                do {
                    out.write(CLIP);
                    out.flush();
                } while (path.startsWith("/slow") && !release.await(20, TimeUnit.MILLISECONDS));
            } catch (Exception e) {
                // the client went away
            }
        });
        // A cached pool lets a /slow response hold its thread while other requests are still
        // served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        cache = bind();
    }

    @After
    public void tearDown() {
        // Releases any /slow loop before the server stops without delay.
        release.countDown();
        server.stop(0);
    }

    // The service as a screen reaches it: started with an intent, then bound through ServiceBinder.
    private AudioCacheService bind() {
        // The START delivery creates the service on its first use, and onBind is then called on
        // that same instance.
        Intent intent = new Intent(ACTION + "START", null, app, AudioCacheService.class);
        deliver(intent);
        ServiceBinder<?> binder = (ServiceBinder<?>) services.get(AudioCacheService.class.getName()).get().onBind(intent);
        // The binder hands back the service through its service reference, so the tests call its
        // methods directly.
        return (AudioCacheService) binder.service.get();
    }

    private void send(String action, String extra, String value) {
        deliver(new Intent(ACTION + action, null, app, AudioCacheService.class).putExtra(EXTRA + extra, value));
    }

    // Starts a service the way Android would: one instance per class, created on its first start.
    @SuppressWarnings("unchecked")
    private void deliver(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                // Built and created only on the first start of a class, then kept in services.
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(name, controller);
        }
        // Every delivery runs onStartCommand with flags 0 and a fresh start id, e.g. 1 and then 2.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    // Runs the services started meanwhile and the main looper until `action` has been broadcast.
    private Intent await(String action) throws InterruptedException {
        // Up to 3000 rounds with a 10 ms sleep each, about 30 seconds, before the test fails.
        for (int i = 0; i < 3000; i++) {
            Intent next;
            // Robolectric only records started services, so any service started meanwhile is
            // delivered here.
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                deliver(next);
            }
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                if (action.equals(sent.getAction())) {
                    // Clearing the broadcasts keeps a later await from matching this same one, and
                    // one more idle runs main-looper work posted meanwhile.
                    shadowOf(app).clearBroadcastIntents();
                    shadowOf(Looper.getMainLooper()).idle();
                    return sent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + action);
    }

    private File download(String uri) throws InterruptedException {
        send("DOWNLOAD", "FROM_URI", uri);
        // The file's path comes from the TO_PATH extra of the DOWNLOADED broadcast.
        return new File(await(SENT + "DOWNLOADED").getStringExtra("com.example.audioplayer.extra.TO_PATH"));
    }

    @Test
    public void downloadPutsTheFileInTheCacheFolder() throws Exception {
        String uri = base + "clip.mp3";
        File file = download(uri);

        assertTrue(file.getPath().startsWith(app.getCacheDir().getPath()));
        assertArrayEquals(CLIP, Files.readAllBytes(file.toPath()));
        assertEquals("audio/*", accept);
        assertTrue(cache.getItem(uri).cached);
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getStatus(uri));
    }

    @Test
    public void downloadOfACachedFileIsAlreadyInCacheUnlessToBeOverwritten() throws Exception {
        String uri = base + "clip.mp3";
        File file = download(uri);

        send("DOWNLOAD", "FROM_URI", uri);

        assertEquals(file.getPath(), await(SENT + "ALREADY_IN_CACHE").getStringExtra("com.example.audioplayer.extra.TO_PATH"));
        // An already cached file starts no further service for the download.
        assertNull(shadowOf(app).getNextStartedService());

        // The file is overwritten with one byte, so only a real re-download restores the full CLIP
        // bytes.
        Files.write(file.toPath(), new byte[] {1});
        // deliver is used directly because send carries only one string extra, and OVERWRITE is a
        // boolean.
        deliver(new Intent(ACTION + "DOWNLOAD", null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "OVERWRITE", true));
        await(SENT + "DOWNLOADED");
        assertArrayEquals(CLIP, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String uri = base + "clip.mp3";
        File file = download(uri);

        send("DELETE", "FROM_URI", uri);

        assertEquals(uri, await(SENT + "DELETED").getStringExtra("com.example.audioplayer.extra.FROM_URI"));
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(uri));
        // After the delete the entry is still known, back in READY status.
        assertEquals(CacheItem.Status.READY, cache.getStatus(uri));
    }

    @Test
    public void saveThenLoadBringsTheIndexBack() throws Exception {
        String uri = base + "clip.mp3";
        cache.setFilePath(uri, "/cache/audio/clip.mp3");
        cache.setDownloaded(uri, true);
        cache.updateProgress(uri, 42, CacheItem.Status.PAUSED);
        send("SAVE_CACHE", "FILENAME", "index.dat");
        await(SENT + "SAVED");
        // Removing the controller from services makes the next bind() create a new service
        // instance instead of reusing this one.
        services.remove(AudioCacheService.class.getName()).destroy();

        cache = bind();
        // The new instance lacks the entry until LOAD_CACHE reads index.dat.
        assertFalse(cache.contains(uri));
        send("LOAD_CACHE", "FILENAME", "index.dat");
        await(SENT + "LOADED");

        CacheItem item = cache.getItem(uri);
        assertTrue(item.cached);
        assertEquals(CacheItem.Status.PAUSED, item.status);
        assertEquals(42, item.progress);
        assertEquals("/cache/audio/clip.mp3", cache.getFilePath(uri));
    }

    @Test
    public void setItemAndBoundStatusChangesAreBroadcast() throws Exception {
        String uri = base + "clip.mp3";
        send("SET_ITEM", "FROM_URI", uri);
        // SET_ITEM alone does not add the address to the cache.
        assertFalse(cache.contains(uri));

        // A status set on the bound service is announced as a STATUS_CHANGE broadcast that carries
        // the address and the status name.
        cache.setStatus(uri, CacheItem.Status.PLAYING);

        Intent change = await(SENT + "STATUS_CHANGE");
        assertEquals(uri, change.getStringExtra("com.example.audioplayer.extra.FILE"));
        assertEquals("PLAYING", change.getStringExtra("com.example.audioplayer.extra.STATUS"));
        assertEquals(CacheItem.Status.PLAYING, cache.getItem(uri).status);
    }

    @Test
    public void refusedOrFailingDownloadIsAnError() throws Exception {
        // A text/html reply and a 404 both end in ERROR, with the address in the message and no
        // file at the planned path.
        for (String name : new String[] {"page.html", "missing.mp3"}) {
            String uri = base + name;
            send("DOWNLOAD", "FROM_URI", uri);

            assertTrue(await(SENT + "ERROR").getStringExtra("com.example.audioplayer.extra.ERROR_MESSAGE").contains(uri));
            assertEquals(CacheItem.Status.ERROR, cache.getStatus(uri));
            assertFalse(new File(cache.getFilePath(uri)).exists());
        }
    }

    @Test
    public void cancelledDownloadIsCancelledAndLeavesNoFile() throws Exception {
        String uri = base + "slow.mp3";
        send("DOWNLOAD", "FROM_URI", uri);
        // The slow body never ends, so the DOWNLOADING broadcast marks a download under way and
        // gives its target path.
        String path = await(SENT + "DOWNLOADING").getStringExtra("com.example.audioplayer.extra.TO_PATH");

        cache.cancelDownload(uri);

        // The cancel broadcast carries the FileDownloader prefix, not SENT.
        await("com.example.audioplayer.FileDownloader.broadcast.CANCELLED");
        assertEquals(CacheItem.Status.CANCELLED, cache.getStatus(uri));
        assertFalse(new File(path).exists());
        // Neither the target nor its .part file remains.
        assertFalse(new File(path + ".part").exists());
    }

    @Test
    public void loadOfAMissingIndexIsAnErrorAndKeepsTheCache() throws Exception {
        String uri = base + "clip.mp3";
        // The entry set before the failed load keeps its QUEUED status.
        cache.setStatus(uri, CacheItem.Status.QUEUED);

        send("LOAD_CACHE", "FILENAME", "none.dat");

        await(SENT + "ERROR");
        assertEquals(CacheItem.Status.QUEUED, cache.getStatus(uri));
    }
}

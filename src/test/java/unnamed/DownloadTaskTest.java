/*
 * Drives DownloadRequest through Downloads.connectionPool against a local HttpServer that answers
 * by path prefix. It sends the plain body, a gzip-packed body, a gzip header over a plain body, a
 * 404, or a 200 ms pause that counts overlapping requests. download queues the requests, then
 * waits on a latch that each listener callback counts down. After that it polls until the pool's
 * task list is empty. Results are keyed by path and hold the request on success or the int code on
 * failure.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

public class DownloadTaskTest
{
	private static final byte[] BODY = "castle,keep,tower".getBytes(StandardCharsets.UTF_8);
	private HttpServer server;
	/**
	 * Listener callbacks run on pool threads, hence a concurrent map.
	 */
	private final Map<String, Object> results = new ConcurrentHashMap<String, Object>();
	private final AtomicInteger running = new AtomicInteger();
	/**
	 * Highest number of /slow handlers seen running at once.
	 */
	private final AtomicInteger mostRunning = new AtomicInteger();

	@Before
	public void startServer() throws Exception
	{
		// Port 0 lets the system pick a free port, read back through getAddress in url.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = BODY;
			if (path.startsWith("/gzip"))
			{
				ByteArrayOutputStream packed = new ByteArrayOutputStream();
				try (GZIPOutputStream gzip = new GZIPOutputStream(packed)) { gzip.write(BODY); }
				body = packed.toByteArray();
			}
			// /broken gets the gzip header but the plain BODY, so decoding must fail; the test
			// expects code -2.
			if (path.startsWith("/gzip") || path.startsWith("/broken"))
				exchange.getResponseHeaders().add("Content-Encoding", "gzip");
			if (path.startsWith("/slow"))
			{
				mostRunning.accumulateAndGet(running.incrementAndGet(), Math::max);
				sleep(200);
				running.decrementAndGet();
			}
			exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
			try (OutputStream os = exchange.getResponseBody()) { os.write(body); }
		});
		// Without an executor HttpServer handles requests one at a time on its own thread, so
		// mostRunning could never exceed 1 and the concurrency check would prove nothing.
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
	}

	@After
	public void stopServer()
	{
		server.stop(0);
	}

	private static void sleep(long ms)
	{
		// Restores the interrupt flag that catching InterruptedException clears.
		try { Thread.sleep(ms); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
	}

	private URL url(String path) throws Exception
	{
		return new URL("http://127.0.0.1:" + server.getAddress().getPort() + path);
	}

	/** Downloads each path through the pool; waits until all are done and have left the pool. */
	private void download(URL... urls) throws Exception
	{
		CountDownLatch done = new CountDownLatch(urls.length);
		for (URL u : urls)
		{
			Downloads.connectionPool.execute(new DownloadRequest(u, new DownloadListener() {
				public void onConnectionFinished(DownloadRequest req) { results.put(u.getPath(), req); done.countDown(); }
				public void onConnectionFailed(int code) { results.put(u.getPath(), code); done.countDown(); }
			}));
		}
		// Bounded wait so a lost callback fails the test instead of hanging it.
		assertTrue(done.await(20, TimeUnit.SECONDS));
		// A callback can fire before its task has left the pool, so this polls up to 100 times 20
		// ms, two seconds in all.
		for (int i = 0; i < 100 && !poolIsEmpty(); i++) sleep(20);
		assertTrue(poolIsEmpty());
	}

	private static boolean poolIsEmpty()
	{
		// Reads the task list under the pool's own monitor.
		synchronized (Downloads.connectionPool) { return Downloads.connectionPool.tasks.isEmpty(); }
	}

	@Test
	public void bodyArrivesWhole() throws Exception
	{
		download(url("/castle.txt"));
		DownloadRequest req = (DownloadRequest) results.get("/castle.txt");
		assertArrayEquals(BODY, req.responseData);
		assertEquals(BODY.length, req.responseLength);
	}

	@Test
	public void gzipFailureCodesAndPoolRelease() throws Exception
	{
		int closedPort;
		// Binds a socket only to learn a free port, then closes it, so connecting there is
		// refused; the test expects code -1.
		try (ServerSocket free = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) { closedPort = free.getLocalPort(); }
		URL refused = new URL("http://127.0.0.1:" + closedPort + "/refused");
		download(url("/gzip"), url("/missing"), url("/broken"), refused);
		assertArrayEquals(BODY, ((DownloadRequest) results.get("/gzip")).responseData);
		assertEquals(404, results.get("/missing"));
		assertEquals(-2, results.get("/broken"));
		assertEquals(-1, results.get("/refused"));

		// Three times the limit, each held 200 ms by the server, so the pool must queue most of
		// them; a peak above MAX_CONNECTIONS would show it ran more at once.
		URL[] many = new URL[ConnectionPool.MAX_CONNECTIONS * 3];
		for (int i = 0; i < many.length; i++) many[i] = url("/slow" + i);
		download(many);
		for (URL u : many) assertArrayEquals(BODY, ((DownloadRequest) results.get(u.getPath())).responseData);
		assertTrue(mostRunning.get() <= ConnectionPool.MAX_CONNECTIONS);
	}
}

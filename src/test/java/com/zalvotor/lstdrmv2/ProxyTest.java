/*
 * Exercises the module's local HTTP proxy end to end: startServer, then startPlay with a lesson
 * URL, then plain HttpURLConnection requests to the proxyUrl it returns. Local lessons are built
 * in a temporary folder, and remote ones are served by a JDK HttpServer on the loopback address.
 * The checks cover whole files, byte ranges, 404 and 412 refusals, the sthPlayer page, the ULYST
 * manifest, the forwarded query, and the answers when the origin fails.
 */
package com.zalvotor.lstdrmv2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class ProxyTest extends ModuleTestBase {
    private static final String STH_HTML = "<html><body>sthPlayer</body></html>";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String startPlay(String url, Object... more) throws Exception {
        // Every play starts the server first, with the positive school and student ids that
        // startServer requires.
        assertEquals(LstDrmv2Module.DRM_SUCCESS_CODE, result(resolve(module::startServer, "schoolId", 3, "studentId", 4)));
        // copyOf pads the three fixed pairs with nulls up to the full length, and arraycopy then
        // fills those slots from more; two extra values give eight entries.
        Object[] inputs = Arrays.copyOf(new Object[] {"url", url, "mtype", 1, "sthHtml", STH_HTML}, 6 + more.length);
        System.arraycopy(more, 0, inputs, 6, more.length);
        Object drmResult = resolve(module::startPlay, inputs);
        assertEquals(LstDrmv2Module.DRM_SUCCESS_CODE, result(drmResult));
        return additionalParam(drmResult, "proxyUrl");
    }

    private static HttpURLConnection get(String url, String range) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) {
            connection.setRequestProperty("Range", range);
        }
        return connection;
    }

    private static byte[] body(HttpURLConnection connection) throws Exception {
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    private static byte[] content(File file, int length) throws Exception {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            // i * 7 is cut to a byte, so no two bytes in a 256-byte span match, and a range read
            // from the wrong offset fails the comparison.
            bytes[i] = (byte) (i * 7);
        }
        Files.write(file.toPath(), bytes);
        return bytes;
    }

    @Test
    public void startAndStopServer() throws Exception {
        assertEquals(LstDrmv2Module.DRM_SUCCESS_CODE, result(resolve(module::startServer, "schoolId", 3, "studentId", 4)));
        assertEquals(LstDrmv2Module.DRM_SUCCESS_CODE, result(resolve(module::stopServer)));
        // A second stopServer, and a stopPlay with nothing playing, must still succeed.
        assertEquals(LstDrmv2Module.DRM_SUCCESS_CODE, result(resolve(module::stopServer)));
        assertEquals(LstDrmv2Module.DRM_SUCCESS_CODE, result(resolve(module::stopPlay)));
    }

    @Test
    public void startServerNeedsPositiveSchoolAndStudentIds() throws Exception {
        assertEquals(LstDrmv2Module.ERR_START_PROXY_FAILED, result(resolve(module::startServer, "schoolId", 3)));
        assertEquals(LstDrmv2Module.ERR_START_PROXY_FAILED, result(resolve(module::startServer, "schoolId", 0, "studentId", 4)));
    }

    @Test
    public void startAndStopPlay() throws Exception {
        String proxyUrl = startPlay("https://cdn.invalid/v6/1/2/3/4/5/stream.mpd", "querypara", "sig=1");
        assertTrue(proxyUrl, proxyUrl.matches("http://127\\.0\\.0\\.1:\\d+/v6/1/2/3/4/5/stream\\.mpd\\?sig=1"));
        assertEquals(LstDrmv2Module.DRM_SUCCESS_CODE, result(resolve(module::stopPlay)));
    }

    @Test
    public void playerGetsLocalLessonFiles() throws Exception {
        File lesson = new File(folder.newFolder("lessons", "PLYST_7"), "video.mp4");
        byte[] video = content(lesson, 1000);
        String proxyUrl = startPlay("file://" + lesson.getParent() + "/index.html");
        // base is the proxy URL of the lesson folder, where the neighbouring files are requested.
        String base = proxyUrl.substring(0, proxyUrl.lastIndexOf('/') + 1);

        HttpURLConnection whole = get(base + "video.mp4", null);
        assertEquals(200, whole.getResponseCode());
        assertEquals("video/mp4", whole.getContentType());
        assertArrayEquals(video, body(whole));

        HttpURLConnection range = get(base + "video.mp4", "bytes=100-199");
        assertEquals(206, range.getResponseCode());
        // Both ends of a range are inclusive, so bytes=100-199 is 100 bytes of the 1000-byte file.
        assertEquals("bytes 100-199/1000", range.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(video, 100, 200), body(range));

        assertEquals(404, get(base + "missing.mp4", null).getResponseCode());
        assertEquals(412, get(base.substring(0, base.indexOf("/", 8)) + "/elsewhere/video.mp4", null).getResponseCode());
        assertEquals(412, get(base + "../PLYST_7/video.mp4", null).getResponseCode());

        HttpURLConnection page = get(base + "sthPlayer/sthPlayer.html", null);
        assertEquals(200, page.getResponseCode());
        // The sthPlayer page is answered with the sthHtml string given to startPlay.
        assertEquals(STH_HTML, new String(body(page), StandardCharsets.UTF_8));
    }

    @Test
    public void ulystManifestIsServedFromItsLdsFile() throws Exception {
        File lesson = folder.newFolder("ULYST_1_2_3-a");
        byte[] lds = content(new File(lesson, "stream.lds"), 300);
        String proxyUrl = startPlay("file://" + lesson + "/stream.mpd", "contentPathPrefix", "1/2/3/4", "contentId", "c9");
        HttpURLConnection manifest = get(proxyUrl, null);
        assertEquals(200, manifest.getResponseCode());
        // The manifest named in the URL is answered with the bytes of stream.lds from the same
        // folder.
        assertArrayEquals(lds, body(manifest));
    }

    @Test
    public void playerGetsRemoteLessonFilesWithThePlaysQuery() throws Exception {
        byte[] video = content(folder.newFile(), 5000);
        // A one-element array lets the handler lambda record the query the origin received.
        String[] query = new String[1];
        HttpServer origin = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        origin.createContext("/v6/1/2/3/4/5/video.mp4", exchange -> {
            query[0] = exchange.getRequestURI().getQuery();
            exchange.sendResponseHeaders(200, video.length);
            exchange.getResponseBody().write(video);
            exchange.close();
        });
        origin.start();
        try {
            String proxyUrl = startPlay("http://127.0.0.1:" + origin.getAddress().getPort() + "/v6/1/2/3/4/5/stream.mpd",
                    "querypara", "token=t1");
            // The replacement drops the query from the proxy URL, so token=t1 reaching the origin
            // shows that the proxy adds the play's query itself.
            HttpURLConnection remote = get(proxyUrl.replace("stream.mpd?token=t1", "video.mp4"), null);
            assertEquals(200, remote.getResponseCode());
            assertArrayEquals(video, body(remote));
            assertEquals("token=t1", query[0]);
        } finally {
            origin.stop(0);
        }
    }

    @Test
    public void playerIsAnsweredWhenTheRemoteFetchFails() throws Exception {
        int closedPort;
        // The port is bound and then freed at once, so nothing listens there and the proxy's fetch
        // is refused.
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        HttpURLConnection refused = get(startPlay("http://127.0.0.1:" + closedPort + "/v6/1/2/3/4/5/stream.mpd"), null);
        // The read timeout keeps the test from hanging; a refused fetch must come back as 500.
        refused.setReadTimeout(15000);
        assertEquals(500, refused.getResponseCode());

        HttpServer origin = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        origin.createContext("/v6/1/2/3/4/5/cut.mp4", exchange -> {
            // The origin promises 5000 bytes but sends 100 and closes. The proxy must still answer
            // 200 and pass on the 100 bytes it got.
            exchange.sendResponseHeaders(200, 5000);
            exchange.getResponseBody().write(new byte[100]);
            exchange.close();
        });
        origin.start();
        try {
            String proxyUrl = startPlay("http://127.0.0.1:" + origin.getAddress().getPort() + "/v6/1/2/3/4/5/stream.mpd");
            HttpURLConnection cut = get(proxyUrl.replace("stream.mpd", "cut.mp4"), null);
            cut.setReadTimeout(15000);
            assertEquals(200, cut.getResponseCode());
            assertEquals(100, body(cut).length);
        } finally {
            origin.stop(0);
        }
    }
}

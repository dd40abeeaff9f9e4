/*
 * Runs probeStages against a loopback HttpServer and against closed and silent sockets. For the
 * four stages dns, tcp, tls and http, the tests check which ones end ok, failed or not_reached.
 * They also check failed_at, http_code, raw_error and total_ms.
 */
package app.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.caltarix.app.Host;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProbeStagesTest {
    static final InetAddress LOCAL = InetAddress.getLoopbackAddress();
    HttpServer server;
    Host host;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, and backlog 0 means the default.
        server = HttpServer.create(new InetSocketAddress(LOCAL, 0), 0);
        server.createContext("/", ex -> {
            // /missing answers 404 and any other path answers 200, each with the 2-byte body ok.
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/missing") ? 404 : 200, 2);
            ex.getResponseBody().write("ok".getBytes());
            ex.close();
        });
        server.start();
        host = new Host(line -> { });
    }

    @After
    public void stop() {
        server.stop(0);
    }

    Map<?, ?> probe(String url, int timeoutMs) {
        // probeStages replies asynchronously, so the helper awaits the reply and returns its map.
        return (Map<?, ?>) host.await(host.call("probeStages", Map.of("url", url, "timeoutMs", timeoutMs))).value;
    }

    /** "dns tcp tls http" outcomes in order, e.g. "not_reached ok not_reached ok". */
    static String stages(Map<?, ?> reply) {
        StringBuilder sb = new StringBuilder();
        // The iteration order of the stages map gives the dns, tcp, tls, http sequence.
        for (Object s : ((Map<?, ?>) reply.get("stages")).values()) {
            sb.append(sb.length() == 0 ? "" : " ").append(((Map<?, ?>) s).get("outcome"));
        }
        return sb.toString();
    }

    @Test
    public void probesLocalServerClosedPortAndRejectsEmptyUrl() throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        Map<?, ?> ok = probe(url, 3000);
        // An IP literal needs no DNS lookup and plain http has no TLS, so only tcp and http report
        // ok.
        assertEquals("not_reached ok not_reached ok", stages(ok));
        assertEquals(200, ok.get("http_code"));
        assertEquals(url, ok.get("url"));
        assertNull(ok.get("failed_at"));
        // total_ms is present only when the probe succeeds. On a failure it is null.
        assertTrue((Long) ok.get("total_ms") >= 0);

        int closed;
        // Binding and then closing a ServerSocket yields a port that nothing listens on, so the
        // connect is refused during tcp.
        try (ServerSocket s = new ServerSocket(0, 1, LOCAL)) {
            closed = s.getLocalPort();
        }
        Map<?, ?> refused = probe("http://127.0.0.1:" + closed + "/", 3000);
        assertEquals("tcp", refused.get("failed_at"));
        assertEquals("not_reached failed not_reached not_reached", stages(refused));
        assertTrue((String) refused.get("raw_error"), ((String) refused.get("raw_error")).startsWith("java.net.ConnectException"));
        assertNull(refused.get("total_ms"));
        assertNull(refused.get("http_code"));

        // An empty url is rejected at once with bad_args, so this reply is not awaited.
        Host.Reply empty = host.call("probeStages", Map.of("url", ""));
        assertEquals("bad_args", empty.code);
    }

    @Test
    public void failedStageIsTheOneInProgress() throws Exception {
        int port = server.getAddress().getPort();
        // A name to resolve, and an HTTP error is no failure.
        Map<?, ?> missing = probe("http://localhost:" + port + "/missing", 3000);
        assertEquals("ok ok not_reached ok", stages(missing));
        assertEquals(404, missing.get("http_code"));
        assertNull(missing.get("raw_error"));
        // A server that accepts but never answers: over https the handshake times out in TLS (TCP
        // closed at secureConnectStart), over http the response times out in HTTP.
        try (ServerSocket silent = new ServerSocket(0, 5, LOCAL)) {
            // A backlog of 5 lets connections queue although the test never calls accept, so the
            // peer never receives a byte. The 300 ms timeout keeps the wait short.
            Map<?, ?> tls = probe("https://127.0.0.1:" + silent.getLocalPort() + "/", 300);
            assertEquals("tls", tls.get("failed_at"));
            assertEquals("not_reached ok failed not_reached", stages(tls));
            Map<?, ?> slow = probe("http://127.0.0.1:" + silent.getLocalPort() + "/", 300);
            assertEquals("http", slow.get("failed_at"));
            assertEquals("not_reached ok not_reached failed", stages(slow));
            // Okio's watchdog ("timeout") and the socket's own read timeout ("Read timed out") race.
            assertTrue((String) slow.get("raw_error"), ((String) slow.get("raw_error")).startsWith("java.net.SocketTimeoutException: "));
        }
        // A bad timeout throws before the call is built: the reply is an error.
        assertEquals("probe_failed", host.await(host.call("probeStages",
                Map.of("url", "http://127.0.0.1:" + port + "/", "timeoutMs", -1))).code);
        // No stage started: failed_at stays null, the error is kept.
        Map<?, ?> bad = probe("not a url", 3000);
        // No stage ever started, so no stage is open when the failure is recorded. failed_at stays
        // null while raw_error keeps the IllegalArgumentException.
        assertNull(bad.get("failed_at"));
        assertEquals("not_reached not_reached not_reached not_reached", stages(bad));
        assertTrue(bad.get("raw_error").toString().startsWith("java.lang.IllegalArgumentException"));
    }
}

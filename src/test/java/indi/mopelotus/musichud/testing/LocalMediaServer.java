/*
 * Serves in-memory bodies over HTTP on the loopback address, at a port the system picks. Every
 * request is recorded so tests can count hits per path and inspect headers. Each request runs on
 * its own virtual thread and reads the public volatile switches when it runs, so a test may change
 * them between requests. The response is chosen in order: an ICY-interleaved stream when
 * icyMetaInt is positive and the client asks for metadata, then a 206 slice when a Range header
 * arrives and ranges are on, otherwise the whole body, which a latch can pause partway.
 */
package indi.mopelotus.musichud.testing;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/** Test HTTP server on 127.0.0.1 serving byte arrays by path, with ranges and an ETag unless ignoreRanges. */
public final class LocalMediaServer implements AutoCloseable {
    public record Request(String path, Headers headers) {
    }

    private final HttpServer server;
    /**
     * Keyed by the URI path alone, so a query string never selects a different body.
     */
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    /**
     * A copy-on-write list, because handlers on many threads append while the test thread reads.
     */
    public final List<Request> requests = new CopyOnWriteArrayList<>();
    public volatile boolean ignoreRanges;
    /** When positive, answers requests asking for ICY metadata with this interval and a StreamTitle. */
    public volatile int icyMetaInt;
    /** When set, a whole body stops after holdAfter bytes until this latch opens. */
    public volatile CountDownLatch hold;
    /**
     * Bytes of a whole body sent before waiting on hold; not used while hold is null.
     */
    public volatile int holdAfter;

    public LocalMediaServer() throws IOException {
        // Port 0 makes the system choose a free port, which uri reads back from the bound address;
        // a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        // One virtual thread per exchange, so a handler parked on hold does not stall other
        // requests.
        server.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
        server.start();
    }

    public URI put(String path, byte[] body) {
        bodies.put(path, body);
        return uri(path);
    }

    public URI uri(String path) {
        return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + path);
    }

    public long count(String path) {
        return requests.stream().filter(r -> r.path().equals(path)).count();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // Recorded before any reply is built, so count includes requests whose response is later
        // cut off.
        requests.add(new Request(path, exchange.getRequestHeaders()));
        byte[] body = bodies.get(path);
        // The resources close in reverse order, the stream and then the exchange, which ends the
        // response on every return path.
        try (exchange; OutputStream out = exchange.getResponseBody()) {
            Headers reply = exchange.getResponseHeaders();
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (!ignoreRanges) {
                reply.add("Accept-Ranges", "bytes");
                // The tag comes from the length alone, e.g. "v1000" for 1000 bytes, so a replaced
                // body of equal length keeps the same tag.
                reply.add("ETag", "\"v" + body.length + "\"");
            }
            // ICY is checked before Range, so a metadata request gets the whole interleaved stream
            // even when it also asked for a range.
            if (icyMetaInt > 0 && "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"))) {
                reply.add("icy-metaint", Integer.toString(icyMetaInt));
                // A length of 0 sends the body chunked with no Content-Length, since the metadata
                // makes it longer than the body.
                exchange.sendResponseHeaders(200, 0);
                writeIcy(out, body);
                return;
            }
            if (range != null && !ignoreRanges) {
                // Expects "bytes=first-last", with substring(6) dropping "bytes=". For example,
                // "bytes=100-199" on a 150-byte body clamps last to 149 and sends 50 bytes with
                // Content-Range "bytes 100-149/150".
                String[] bounds = range.substring(6).split("-");
                long first = Long.parseLong(bounds[0]), last = Math.min(Long.parseLong(bounds[1]), body.length - 1);
                reply.add("Content-Range", "bytes " + first + "-" + last + "/" + body.length);
                exchange.sendResponseHeaders(206, last - first + 1);
                out.write(body, (int) first, (int) (last - first + 1));
                return;
            }
            exchange.sendResponseHeaders(200, body.length);
            // hold is read once, so the wait below uses the same latch that decided the split even
            // if a test replaces it meanwhile.
            CountDownLatch latch = hold;
            // Without a latch, at is 0: the first write sends nothing and the second sends the
            // whole body.
            int at = latch == null ? 0 : holdAfter;
            out.write(body, 0, at);
            // Flushing before the wait lets the client receive the first holdAfter bytes while the
            // rest is held back.
            out.flush();
            if (latch != null) latch.await();
            out.write(body, at, body.length - at);
        } catch (IOException | InterruptedException closedByClient) {
            // The client may stop reading early.
        }
    }

    private void writeIcy(OutputStream out, byte[] body) throws IOException {
        // Two 16-byte blocks of metadata, padded with zeros.
        byte[] meta = Arrays.copyOf("StreamTitle='Test Title';".getBytes(), 32);
        // After each full icyMetaInt bytes comes a length byte of 2 (two 16-byte blocks) and the
        // 32 metadata bytes, while a short last chunk gets none. For example, 10 bytes at interval
        // 4 go out as 4, meta, 4, meta, 2.
        for (int at = 0; at < body.length; at += icyMetaInt) {
            out.write(body, at, Math.min(icyMetaInt, body.length - at));
            if (at + icyMetaInt <= body.length) {
                out.write(2);
                out.write(meta);
            }
        }
    }

    @Override
    public void close() {
        // A delay of 0 stops the server at once, without waiting for exchanges still running.
        server.stop(0);
    }
}

/*
 * Opens media over HTTP for MediaTransport callers. open() builds a request from the caller's
 * headers, byte range and expected validators and sends it asynchronously, so the caller's
 * Cancellation can abort the wait for headers. It then registers the body so the same cancellation
 * can close it while it is read. The returned Response releases and closes the body on close();
 * any failure after the reply arrives does the same before rethrowing. representation() records
 * the validators of a whole, range-capable answer for later pinned range requests.
 */
package indi.mopelotus.musichud.client.audio.decoder.transport;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

/** {@link MediaTransport} on the JDK's HttpClient; asks for ICY metadata and pins ranges with If-Match. */
public final class HttpMediaTransport implements MediaTransport {
    /**
     * finalUri() reports where the followed redirects led.
     */
    private final HttpClient client = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(15))
            .build();

    @Override
    public Response open(URI uri, Map<String, String> headers, boolean publicOnly, ByteRange range,
            Cancellation cancellation, ExpectedRepresentation expected) throws IOException {
        // Callers refuse local files (for public sources) before asking; HttpClient opens only HTTP(S).
        HttpRequest.Builder request = HttpRequest.newBuilder(uri).header("Icy-MetaData", "1");
        // setHeader replaces, so caller headers can override Icy-MetaData, and the Range and
        // conditional headers below override the caller's.
        headers.forEach(request::setHeader);
        // First 0 and lastInclusive 1023 send bytes=0-1023.
        if (range != null) request.setHeader("Range", "bytes=" + range.first() + "-" + range.lastInclusive());
        // If the resource has changed, the server refuses the request instead of serving bytes of
        // another version.
        if (expected != null && expected.etag() != null) request.setHeader("If-Match", expected.etag());
        if (expected != null && expected.lastModified() != null) request.setHeader("If-Unmodified-Since", expected.lastModified());
        CompletableFuture<HttpResponse<InputStream>> pending =
                client.sendAsync(request.build(), HttpResponse.BodyHandlers.ofInputStream());
        // Registered only while waiting for headers and released in finally whatever the outcome.
        Closeable abort = () -> pending.cancel(true);
        cancellation.register(abort);
        HttpResponse<InputStream> response;
        try {
            response = pending.get();
        } catch (InterruptedException | CancellationException stopped) {
            pending.cancel(true);
            // Restores the interrupt flag that catching the exception cleared.
            if (stopped instanceof InterruptedException) Thread.currentThread().interrupt();
            throw new InterruptedIOException("Media request cancelled");
        } catch (ExecutionException failed) {
            // The cause is rethrown as it is when it is already an IOException.
            throw failed.getCause() instanceof IOException io ? io : new IOException(failed.getCause());
        } finally {
            cancellation.release(abort);
        }
        InputStream body = response.body();
        cancellation.register(body);
        try {
            int status = response.statusCode();
            // The caller asked for part of the resource and got all of it.
            if (range != null && status == 200) throw new RangeNotHonoredException(expected);
            HttpHeaders reply = response.headers();
            // A missing icy-metaint means 0; a malformed one throws NumberFormatException, which
            // the catch below turns into an IOException after closing the body.
            int icyMetaInt = Integer.parseInt(reply.firstValue("icy-metaint").orElse("0").trim());
            // ICY streams get no representation, so no later range is pinned to them.
            ExpectedRepresentation representation = icyMetaInt > 0 ? null : representation(status, reply);
            return new Response() {
                @Override public int status() { return status; }
                @Override public InputStream body() { return body; }
                @Override public int icyMetaInt() { return icyMetaInt; }
                @Override public URI finalUri() { return response.uri(); }
                @Override public ExpectedRepresentation representation() { return representation; }
                @Override public void close() throws IOException {
                    cancellation.release(body);
                    body.close();
                }
            };
        } catch (IOException | RuntimeException failure) {
            cancellation.release(body);
            body.close();
            if (failure instanceof IOException io) throw io;
            throw new IOException("Bad media response header", failure);
        }
    }

    /** Strong validators and the length of a whole answer served with byte ranges, else null. */
    private static ExpectedRepresentation representation(int status, HttpHeaders reply) {
        // Weak ETags are dropped, since If-Match needs a strong one.
        String etag = reply.firstValue("ETag").filter(tag -> !tag.startsWith("W/")).orElse(null);
        String modified = reply.firstValue("Last-Modified").orElse(null);
        // A 200 with Accept-Ranges bytes, Content-Length 5000000 and a strong ETag yields that
        // ETag and length; a 206 or a missing length yields null.
        long length = status == 200 && reply.firstValue("Accept-Ranges").orElse("").equalsIgnoreCase("bytes")
                ? reply.firstValueAsLong("Content-Length").orElse(-1L) : -1L;
        return length < 0 || etag == null && modified == null ? null
                : new ExpectedRepresentation(etag, modified, length);
    }
}

/*
 * Validates outbound HTTPS destinations and endpoint paths, opens connections for the integration
 * providers, and reads replies under a byte cap and an overall deadline. Callers go through open.
 * It checks the base URL with base and the endpoint with path, and rejects credentials that
 * contain CR or LF. It then delegates to the replaceable opener, which resolves the host through
 * destination before connecting. read drains the reply into a Reply and disconnects on every path.
 * token separately posts a form-encoded body to the fixed Mercado Libre token endpoint and reads
 * it through the same reader.
 */
package org.telnolia.integration.hub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.telnolia.domains.models.MAJAPIAuthentication;
import org.telnolia.integration.AJAPIAuthenticationService;

public final class HubHttp {
    /**
     * Default reply cap of 64 KiB, used by the one-argument read and therefore by token.
     */
    static final int MAX_BYTES = 65536;
    private HubHttp() {}

    public static URI base(String raw, String provider) {
        try {
            URI uri = new URI(raw == null ? "" : raw.trim());
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                || uri.getUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null
                || uri.getPort() == 0 || uri.getPort() > 65535) throw invalid();
            path(uri.getRawPath().isEmpty() ? "/" : uri.getRawPath());
            if ("MELI".equals(provider) && (!"api.mercadolibre.com".equalsIgnoreCase(uri.getHost())
                || uri.getPort() != -1 || !uri.getPath().matches("/?"))) throw invalid();
            if ("SHOPIFY".equals(provider) && (!uri.getHost().matches("[a-z0-9][a-z0-9-]*\\.myshopify\\.com")
                || uri.getPort() != -1 || !uri.getPath().matches("/?"))) throw invalid();
            return uri;
        } catch (URISyntaxException e) {
            throw invalid();
        }
    }

    /**
     * Accepts a root-relative path of at most 500 characters and returns the raw string unchanged.
     * A leading "//" is refused because it would parse as an authority.
     */
    public static String path(String raw) {
        if (raw == null || raw.isBlank() || raw.length() > 500 || !raw.startsWith("/") || raw.startsWith("//")
            || raw.contains("\\") || raw.contains("#") || raw.contains("\r") || raw.contains("\n")) throw invalid();
        try {
            URI uri = new URI(raw);
            String path = uri.getPath();
            // The test runs on the decoded path, so "/a/%2e%2e/b" becomes "/a/../b" and is
            // refused, while "/a..b" passes because ".." is not a whole segment.
            if (uri.isAbsolute() || uri.getHost() != null || path == null || path.contains("\\") || path.startsWith("//")
                || path.matches("(?s).*(^|/)\\.\\.?(/|$).*")) throw invalid();
            // Reject double-encoded sequences that could hide traversal after a second decode
            if (raw.toLowerCase(Locale.ROOT).contains("%25")) throw invalid();
            return raw;
        } catch (URISyntaxException e) {
            throw invalid();
        }
    }

    /**
     * Checks every resolved address, not just the first, so a host with one public and one
     * loopback record is refused. Site-local and IPv6 unique local addresses pass only when
     * allowPrivate is set.
     */
    static void destination(URI uri, boolean allowPrivate) throws IOException {
        for (InetAddress address : InetAddress.getAllByName(uri.getHost())) {
            byte[] bytes = address.getAddress();
            // IPv6 unique local range fc00::/7
            boolean uniqueLocal = bytes.length == 16 && (bytes[0] & 0xfe) == 0xfc;
            if (address.isAnyLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress() || address.isMulticastAddress()
                || !allowPrivate && (address.isSiteLocalAddress() || uniqueLocal)) throw invalid();
        }
    }

    static HttpURLConnection open(MAJAPIAuthentication auth, String provider, String endpoint) throws IOException {
        return open(auth, provider, endpoint, "GET");
    }

    /** Checks the destination and opens the request to it (the MELI host is pinned). */
    interface Opener {
        HttpURLConnection open(URI base, boolean allowPrivate, MAJAPIAuthentication auth, String endpoint, String method) throws IOException;
    }

    /** Opener of every request made through open. */
    static Opener opener = (base, allowPrivate, auth, endpoint, method) -> {
        // The address check runs before the connection opens; opener is a static non-final field,
        // so whatever is assigned to it replaces both steps for every call to open.
        destination(base, allowPrivate);
        return AJAPIAuthenticationService.openConnection(auth, endpoint, method);
    };

    /**
     * Order matters: the base, the endpoint and the credentials are all validated before opener is
     * called, so nothing connects on bad input. Only the REST provider may reach private
     * addresses.
     */
    static HttpURLConnection open(MAJAPIAuthentication auth, String provider, String endpoint, String method) throws IOException {
        URI base = base(auth.getBaseURL(), provider);
        path(endpoint);
        String[] values = {auth.getAccessToken(), auth.getAPIKey()};
        // A CR or LF in a value sent as a header could begin a new header line, so both credential
        // values are refused outright.
        for (String value : values) if (value != null && (value.contains("\r") || value.contains("\n")))
            throw new IllegalArgumentException("La credencial contiene caracteres de control no permitidos.");
        HttpURLConnection connection = opener.open(base, "REST".equals(provider), auth, endpoint, method);
        // With redirects off, a 3xx reply is returned as is rather than followed to a host that
        // destination never checked.
        connection.setInstanceFollowRedirects(false);
        if ("OAUTH".equals(auth.getAuthType())) {
            if (auth.getAccessToken() == null || auth.getAccessToken().isBlank())
                throw new IllegalArgumentException("Autoriza primero la cuenta de Mercado Libre.");
            connection.setRequestProperty("Authorization", "Bearer " + auth.getAccessToken());
        }
        return connection;
    }

    static Reply read(HttpURLConnection connection) throws IOException { return read(connection, MAX_BYTES); }

    /** Like read, but a non-2xx reply keeps the body of the error stream, under the same cap. */
    static Reply readIncludingError(HttpURLConnection connection, int max) throws IOException {
        return read(connection, max, true);
    }

    static Reply read(HttpURLConnection connection, int max) throws IOException {
        return read(connection, max, false);
    }

    private static Reply read(HttpURLConnection connection, int max, boolean errorBody) throws IOException {
        // The cap must lie in 1..4 MiB. The deadline is the read timeout from now, at least 1 ms,
        // so a read timeout of 0 gives a deadline 1 ms away.
        if (max < 1 || max > 4_194_304) throw new IllegalArgumentException("Límite inválido");
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(Math.max(1, connection.getReadTimeout()));
        try {
            connection.connect();
            remaining(connection, deadline);
            int status = connection.getResponseCode();
            // Non-2xx replies return their status with an empty body, unless readIncludingError
            // asked for the error stream.
            String version = connection.getHeaderField("x-version") == null ? "" : connection.getHeaderField("x-version");
            if ((status < 200 || status >= 300) && (!errorBody || connection.getErrorStream() == null))
                return new Reply(status, new byte[0], version);
            // A declared length over the cap fails before reading; an unknown length (-1) passes
            // here and is enforced chunk by chunk below.
            if (connection.getContentLengthLong() > max) throw new IOException("Respuesta demasiado grande");
            // Reaching this line with a non-2xx status means readIncludingError asked for the body
            // and an error stream exists, so that stream is read instead.
            try (InputStream in = status < 200 || status >= 300 ? connection.getErrorStream() : connection.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[4096];
                while (true) {
                    remaining(connection, deadline);
                    int read = in.read(chunk);
                    if (read == -1) break;
                    // Checked before writing, so the buffer never exceeds max. With max 5000, a
                    // first chunk of 4096 fits, but a further 905 bytes make 5001 and throw.
                    if (out.size() + read > max) throw new IOException("Respuesta demasiado grande");
                    out.write(chunk, 0, read);
                }
                return new Reply(status, out.toByteArray(), version);
            }
        } finally {
            // Runs on every exit, including the early empty-body return and the size and timeout
            // failures.
            connection.disconnect();
        }
    }

    /** Shrinks the read timeout so the whole response stays within the overall deadline. */
    private static void remaining(HttpURLConnection connection, long deadline) throws SocketTimeoutException {
        // Converts the time left to milliseconds and throws once under 1 ms is left. The cast is
        // capped at Integer.MAX_VALUE. Because it runs before the status read and before each
        // chunk, a slow trickle of bytes cannot stretch the total past the deadline.
        long remaining = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
        if (remaining <= 0) throw new SocketTimeoutException("Tiempo de respuesta agotado");
        connection.setReadTimeout((int) Math.min(remaining, Integer.MAX_VALUE));
    }

    /**
     * Form pairs are URL-encoded and joined with '&' in map iteration order. For example,
     * {grant_type=refresh_token, refresh_token=a b} gives
     * "grant_type=refresh_token&refresh_token=a+b".
     */
    static Reply token(Map<String, String> values, int timeout) throws IOException {
        URI uri = URI.create("https://api.mercadolibre.com/oauth/token");
        destination(uri, false);
        HttpURLConnection c = (HttpURLConnection) uri.toURL().openConnection();
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setConnectTimeout(timeout);
        c.setReadTimeout(timeout);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        StringBuilder form = new StringBuilder();
        values.forEach((key, value) -> {
            if (form.length() > 0) form.append('&');
            form.append(encode(key)).append('=').append(encode(value));
        });
        byte[] body = form.toString().getBytes(StandardCharsets.UTF_8);
        // Fixed-length streaming sends exactly body.length bytes with a matching Content-Length.
        c.setFixedLengthStreamingMode(body.length);
        try {
            try (OutputStream out = c.getOutputStream()) { out.write(body); }
            return read(c);
        } finally {
            // read already disconnects, but this outer finally also covers a failure while writing
            // the body.
            c.disconnect();
        }
    }

    /**
     * Form encoding turns a space into '+' and encodes every non-ASCII character as UTF-8 percent
     * escapes.
     */
    public static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    static final class Reply {
        final int status;
        final byte[] bytes;
        /** Response header x-version, empty when absent. */
        final String version;
        Reply(int status, byte[] bytes) { this(status, bytes, ""); }
        Reply(int status, byte[] bytes, String version) { this.status = status; this.bytes = bytes; this.version = version; }
        String body() { return new String(bytes, StandardCharsets.UTF_8); }
    }

    /**
     * The same message serves every rejected URL, path or address, so the reply does not reveal
     * which check failed.
     */
    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("Configura una URL HTTPS y una ruta relativa válidas; el destino no puede ser local ni de metadatos.");
    }
}

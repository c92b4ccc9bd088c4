/*
 * Sends prompts, images and texts to an Ollama server and turns its JSON replies into strings.
 * Every HTTP call goes through send, and each one re-reads the endpoint from SysConfig, so a
 * changed setting applies from the next request on. Models are picked by SQL over the catalog rows
 * keyed by that endpoint's scheme, host and port. The thinking flag comes from the same catalog
 * unless the caller forces it. One instance holds a cancelled flag and the in-flight future, so
 * cancel from another thread aborts the running request and makes every later request on that
 * instance fail at once.
 */
package org.telnolia.ai.integration.ollama;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.compiere.model.MSysConfig;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client of the Ollama HTTP API (/api/chat, /api/embed, /api/tags) at the URL of SysConfig
 * EUREKA_AI_OLLAMA_URL. Models come from the global PIA catalog (AJ_PIA_Model) of that endpoint.
 */
public class OllamaChatService {

    /** Size facts of one installed model, as /api/tags reports them. */
    public static final class ModelMetadata {
        /**
         * Null when the /api/tags entry has no details object or no parameter_size in it.
         */
        private final String parameterSize;
        /**
         * Null when the entry has no size field; otherwise the value is read with getLong.
         */
        private final Long installedBytes;
        ModelMetadata(String parameterSize, Long installedBytes) { this.parameterSize=parameterSize; this.installedBytes=installedBytes; }
        public String getParameterSize() { return parameterSize; }
        public Long getInstalledBytes() { return installedBytes; }
    }

    /**
     * Read for the session's client on every call to getConfiguredBaseUrl.
     */
    private static final String SYSCONFIG_OLLAMA_URL = "EUREKA_AI_OLLAMA_URL";
    /**
     * 20 * 1024 * 1024 = 20,971,520 bytes, checked on the raw image before Base64 encoding, which
     * makes the request body about a third larger.
     */
    private static final int MAX_IMAGE_BYTES = 20 * 1024 * 1024;

    private final Properties ctx;
    private final int connectTimeoutMs;
    private final int readTimeoutMs;
    /**
     * Set only by cancel and never cleared, so once cancelled, this instance refuses every later
     * request; the caller needs a new instance.
     */
    private volatile boolean cancelled;
    /**
     * The future that send is waiting on, published so that cancel can abort it from another
     * thread; null between requests.
     */
    private volatile CompletableFuture<HttpResponse<String>> current;

    public OllamaChatService() {
        // Defaults: the environment's context, 10 s to connect and 120 s for each whole request.
        this(Env.getCtx(), 10000, 120000);
    }

    public OllamaChatService(Properties ctx, int connectTimeoutMs, int readTimeoutMs) {
        // A null context falls back to the environment's. Timeouts below 1 ms are raised to 1,
        // because the HTTP client and request builders reject zero or negative durations.
        this.ctx = ctx == null ? Env.getCtx() : ctx;
        this.connectTimeoutMs = Math.max(1, connectTimeoutMs);
        this.readTimeoutMs = Math.max(1, readTimeoutMs);
    }

    public String ask(String prompt) throws Exception { return ask(prompt, null); }

    /**
     * A null or blank model is resolved to the configured one inside chat.
     */
    public String ask(String prompt, String model) throws Exception {
        return chat(prompt, model, null, null, null);
    }

    /** Structured output: the reply follows the JSON schema given as Ollama's format. */
    public String askJson(String prompt, String model, JSONObject schema) throws Exception {
        return chat(prompt, model, schema, null, null);
    }

    /** The short routing call: structured output without thinking. */
    public String askRoutingJson(String prompt, String model, JSONObject schema) throws Exception {
        // Boolean.FALSE overrides the catalog's ThinkingEnabled flag, so the request is sent with
        // think=false even for a thinking model.
        return chat(prompt, model, schema, null, Boolean.FALSE);
    }

    public String askImage(String prompt, byte[] bytes, String mimeType, String model) throws Exception {
        validateImage(bytes, mimeType);
        // Validation runs before encoding, so a bad or oversized image fails without any network
        // call; the Base64 text goes into the message's images array.
        return chat(prompt, model, null, Base64.getEncoder().encodeToString(bytes), null);
    }

    /** Accepts only non-empty PNG or JPEG images whose content matches the declared type. */
    public static void validateImage(byte[] bytes, String mimeType) {
        // A null type becomes empty and so matches neither accepted type.
        String mime = mimeType == null ? "" : mimeType.trim().toLowerCase(Locale.ROOT);
        // Anything shorter than 8 bytes or longer than MAX_IMAGE_BYTES is refused before any
        // header byte is read, so the index reads below stay in range.
        if (bytes == null || bytes.length < 8 || bytes.length > MAX_IMAGE_BYTES)
            throw new IllegalArgumentException("La imagen está vacía o supera el tamaño permitido.");
        // Masking with 0xFF compares each signed byte as a value from 0 to 255 against the
        // format's leading bytes; only the first four bytes for PNG and the first three for JPEG
        // are checked.
        boolean png = (bytes[0] & 0xFF) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
        boolean jpeg = (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xD8 && (bytes[2] & 0xFF) == 0xFF;
        // The content must match the declared type: a PNG declared as image/jpeg is refused, and
        // so is any other type, such as image/gif.
        if (!("image/png".equals(mime) && png || "image/jpeg".equals(mime) && jpeg))
            throw new IllegalArgumentException("La imagen no es un PNG o JPEG válido.");
    }

    /** Aborts the request in progress (from any thread); the instance stays cancelled. */
    public void cancel() {
        // The flag is set before current is read, so a request that starts after this point sees
        // it in send.
        cancelled = true;
        CompletableFuture<HttpResponse<String>> running = current;
        // A request already running is aborted by cancelling its future, which makes future.get in
        // send throw CancellationException.
        if (running != null) running.cancel(true);
    }

    /** Embedding of the text with the catalog's embedding model, as a pgvector literal "[f1,f2,...]". */
    public String embed(String text) throws Exception {
        JSONObject body = new JSONObject().put("model", getEmbeddingModel()).put("input", text == null ? "" : text);
        // Ollama returns one vector per input; with a single string as input, only the first
        // vector is read.
        JSONArray embeddings = new JSONObject(post("/api/embed", body)).optJSONArray("embeddings");
        if (embeddings == null || embeddings.length() == 0 || embeddings.getJSONArray(0).length() == 0)
            throw new IllegalStateException("Ollama no devolvió un embedding.");
        JSONArray vector = embeddings.getJSONArray(0);
        StringBuilder out = new StringBuilder("[");
        for (int i = 0; i < vector.length(); i++) {
            if (i > 0) out.append(',');
            // Each component is narrowed to float and printed with Float.toString, so very small
            // values come out in exponent form, such as 1.0E-8.
            out.append(Float.toString((float) vector.getDouble(i)));
        }
        return out.append(']').toString();
    }

    /** The active embedding model of the endpoint's catalog (default row first). */
    public String getEmbeddingModel() {
        // Looks only at System rows (client 0, org 0) for this endpoint whose name contains
        // "embed" in any case. IsDefault DESC puts a 'Y' row before 'N' rows, then the names sort
        // alphabetically, and getSQLValueString takes the first row.
        String model = DB.getSQLValueString(null, "SELECT TechnicalName FROM adempiere.AJ_PIA_Model"
                + " WHERE AD_Client_ID=0 AND AD_Org_ID=0 AND Endpoint=? AND IsActive='Y' AND LOWER(TechnicalName) LIKE '%embed%'"
                + " ORDER BY IsDefault DESC,TechnicalName", endpoint());
        if (model == null) throw new IllegalStateException("No hay modelo de embeddings activo en el catálogo PIA.");
        return model;
    }

    /** The company's initial Ilwa model, else the endpoint's default chat model, else its first active chat model. */
    public String getConfiguredModel() {
        // The client's active customization rows are ordered by AD_Org_ID, so the org 0 row wins
        // when several orgs set a model. An inactive linked model yields no row and falls through
        // to the catalog.
        String model = DB.getSQLValueString(null, "SELECT m.TechnicalName FROM adempiere.AJ_ClientCustomization c"
                + " JOIN adempiere.AJ_PIA_Model m ON m.AJ_PIA_Model_ID=c.IlwaInitialModel_ID AND m.IsActive='Y'"
                + " WHERE c.AD_Client_ID=? AND c.IsActive='Y' ORDER BY c.AD_Org_ID", Env.getAD_Client_ID(ctx));
        if (model == null)
            model = DB.getSQLValueString(null, "SELECT TechnicalName FROM adempiere.AJ_PIA_Model"
                    + " WHERE AD_Client_ID=0 AND AD_Org_ID=0 AND Endpoint=? AND IsActive='Y' AND LOWER(TechnicalName) NOT LIKE '%embed%'"
                    + " ORDER BY IsDefault DESC,TechnicalName", endpoint());
        if (model == null) throw new IllegalStateException("No hay modelo PIA activo para el servidor Ollama configurado.");
        return model;
    }

    /** The SysConfig EUREKA_AI_OLLAMA_URL of the session's client. */
    public String getConfiguredBaseUrl() {
        // The empty default lets an unset key reach the blank check below.
        String url = MSysConfig.getValue(SYSCONFIG_OLLAMA_URL, "", Env.getAD_Client_ID(ctx));
        if (url == null || url.trim().isEmpty())
            throw new IllegalStateException("Falta configurar " + SYSCONFIG_OLLAMA_URL + ".");
        return url.trim();
    }

    /** Installed models by name, from /api/tags. */
    public Map<String, ModelMetadata> listModelMetadata() throws Exception {
        // A GET with no body; a reply without a models array gives an empty map.
        JSONArray models = new JSONObject(send(HttpRequest.newBuilder(uri("/api/tags")).GET())).optJSONArray("models");
        Map<String, ModelMetadata> out = new LinkedHashMap<String, ModelMetadata>();
        for (int i = 0; models != null && i < models.length(); i++) {
            JSONObject model = models.getJSONObject(i);
            JSONObject details = model.optJSONObject("details");
            String size = details == null ? null : details.optString("parameter_size", null);
            // LinkedHashMap keeps the server's order, and a repeated name keeps the metadata of
            // its last entry.
            out.put(model.getString("name"), new ModelMetadata(size, model.has("size") ? model.getLong("size") : null));
        }
        return out;
    }

    private String chat(String prompt, String model, JSONObject schema, String image, Boolean think) throws Exception {
        // A blank model resolves through getConfiguredModel, which queries the database before any
        // HTTP call.
        String selected = model == null || model.trim().isEmpty() ? getConfiguredModel() : model.trim();
        JSONObject message = new JSONObject().put("role", "user").put("content", prompt == null ? "" : prompt);
        if (image != null) message.put("images", new JSONArray().put(image));
        JSONObject body = new JSONObject().put("model", selected).put("messages", new JSONArray().put(message))
                .put("stream", false).put("think", think != null ? think.booleanValue() : thinking(selected));
        if (schema != null) body.put("format", schema);
        JSONObject reply = new JSONObject(post("/api/chat", body)).optJSONObject("message");
        // A reply without a message object fails; a message without content returns an empty
        // string.
        if (reply == null) throw new IllegalStateException("Ollama no devolvió un mensaje.");
        return reply.optString("content", "");
    }

    /** The catalog's ThinkingEnabled flag of the model on this endpoint. */
    private boolean thinking(String model) {
        // A model missing from the catalog, or one whose flag is null, counts as non-thinking.
        return "Y".equals(DB.getSQLValueString(null, "SELECT ThinkingEnabled FROM adempiere.AJ_PIA_Model"
                + " WHERE AD_Client_ID=0 AND AD_Org_ID=0 AND Endpoint=? AND TechnicalName=?", endpoint(), model));
    }

    /** The endpoint as the catalog keys it: scheme, host and port of the configured root. */
    private String endpoint() {
        URI u = URI.create(getConfiguredBaseUrl());
        if (u.getScheme() == null || u.getHost() == null)
            throw new IllegalStateException("La URL de Ollama no es una raíz HTTP(S) válida.");
        return u.getScheme().toLowerCase(Locale.ROOT) + "://" + u.getHost() + (u.getPort() < 0 ? "" : ":" + u.getPort());
    }

    private URI uri(String path) {
        // Re-reads SysConfig on every call through endpoint.
        return URI.create(endpoint() + path);
    }

    private String post(String path, JSONObject body) throws Exception {
        return send(HttpRequest.newBuilder(uri(path)).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8)));
    }

    private String send(HttpRequest.Builder request) throws Exception {
        // Fails at once when cancel ran before this request started.
        if (cancelled) throw new CancellationException("Solicitud a Ollama cancelada.");
        // Builds a new client per request and shuts it down in finally, so no connection outlives
        // the call. The read timeout is set on the request and covers the whole exchange.
        HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofMillis(connectTimeoutMs)).build();
        CompletableFuture<HttpResponse<String>> future = client.sendAsync(
                request.timeout(Duration.ofMillis(readTimeoutMs)).build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // Publishing current before checking the flag again closes the gap in which cancel could
        // run between the first check and this assignment: either cancel sees this future, or this
        // check sees the flag.
        current = future;
        try {
            if (cancelled) future.cancel(true);
            HttpResponse<String> response = future.get();
            // Any status outside 200..299 fails; for example, 404 / 100 = 4.
            if (response.statusCode() / 100 != 2) {
                String error = response.body();
                // A JSON body is reduced to its error field; a body that is not JSON is kept
                // whole.
                try { error = new JSONObject(error).optString("error", error); } catch (RuntimeException notJson) { }
                throw new IllegalStateException("Ollama respondió " + response.statusCode() + ": " + error);
            }
            return response.body();
        } catch (ExecutionException e) {
            // Unwraps failures such as a timeout or a refused connection, so callers see the
            // underlying exception instead of ExecutionException; a cause that is not an
            // Exception, such as an Error, stays wrapped.
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        } finally {
            // Cleared on every exit, so a later cancel does not touch a finished request.
            current = null;
            client.shutdownNow();
        }
    }
}
